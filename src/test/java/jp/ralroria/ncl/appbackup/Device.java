package jp.ralroria.ncl.appbackup;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.File;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** What the host does for App Backup on Robolectric: storage, tabs, installed apps, loading. */
class Device {

	/** Mounts external storage and runs each AsyncTask's background work through to its end. */
	static void mount() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Background work now runs on the calling thread. Results posted back still wait on the
		// main looper until finishLoading runs it.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/** The tab of that tag, as MainActivity set it up. */
	static TabHost.TabSpec tab(MainActivity main, String tag) {
		return shadowOf(main.getTabHost()).getSpecByTag(tag);
	}

	/** Starts the activity of MainActivity's tab of that tag, from that tab's intent. */
	static <T extends Activity> ActivityController<T> startTab(MainActivity main, String tag, Class<T> activityClass) {
		// setup() runs the activity through resume. finishLoading then fills the list before the
		// controller is returned.
		ActivityController<T> controller = Robolectric.buildActivity(activityClass, shadowOf(tab(main, tag)).getContentAsIntent()).setup();
		finishLoading();
		return controller;
	}

	/** Runs what the background work left to the main thread. */
	static void finishLoading() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The text of a view in that list's row. */
	static String text(ListView list, int row, int id) {
		// No view is offered for reuse, so the adapter builds a row for each call. It is not a
		// view the ListView shows on screen.
		return ((TextView)list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
	}

	/** The texts of that view in each of the list's rows. */
	static String[] column(ListView list, int id) {
		String[] texts = new String[list.getAdapter().getCount()];
		for(int i=0; i<texts.length; i++) {
			texts[i] = text(list, i, id);
		}
		return texts;
	}

	static CheckBox rowCheckBox(ListView list, int row) {
		return (CheckBox)list.getAdapter().getView(row, null, list).findViewById(R.id.appChecked);
	}

	/** A test APK that the build made with aapt. */
	static File apk(String name) {
		// The relative path resolves against the working directory, so tests must run from the
		// project root.
		return new File("target/test-apks/" + name + ".apk").getAbsoluteFile();
	}

	/** Installs an app on the device. */
	static void install(String packageName, String label, String versionName, String sourceDir, int flags) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.versionName = versionName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.nonLocalizedLabel = label;
		info.applicationInfo.sourceDir = sourceDir;
		// Passing ApplicationInfo.FLAG_SYSTEM makes a system app, which User Apps leaves out of
		// its list.
		info.applicationInfo.flags = flags;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	static File archiveDir() {
		// Both tabs' tests expect backups in app_archive at the root of external storage.
		return new File(Environment.getExternalStorageDirectory(), "app_archive");
	}
}
