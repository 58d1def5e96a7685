package jp.ralroria.ncl.appbackup;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts App Backup on Robolectric, its host here, as a device would: mounts external storage,
 * starts MainActivity, starts each tab's activity from the intent MainActivity put on that tab,
 * lets the loading finish and prints what each screen shows.
 * Run it with: mvn test -Dtest=AppBackupLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class AppBackupLauncher {

	@Test
	public void start() {
		// Storage must be mounted, and AsyncTasks made to run inline, before MainActivity starts.
		// The tabs load their lists as they start.
		Device.mount();
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		for(String tag : new String[] {"User Apps", "Archive"}) {
			// TextView01 is the label inside each tab's indicator view.
			TextView label = (TextView)shadowOf(Device.tab(main, tag)).getIndicatorAsView().findViewById(R.id.TextView01);
			System.out.println("Tab: " + label.getText());
		}
		show("User Apps", Device.startTab(main, "User Apps", UserAppsActivity.class).get());
		// The Archive header shows the folder path, or a message when storage is not mounted.
		ArchiveActivity archive = Device.startTab(main, "Archive", ArchiveActivity.class).get();
		System.out.println(((TextView)archive.findViewById(R.id.appAllTitle)).getText());
		show("Archive", archive);
	}

	private static void show(String tag, Activity activity) {
		System.out.println("== " + tag);
		ListView list = (ListView)activity.findViewById(R.id.appList);
		// Rows are built from the adapter, so every row is printed, not just the visible ones.
		for(int i=0; i<list.getAdapter().getCount(); i++) {
			System.out.println(Device.text(list, i, R.id.appTitle) + " | " + Device.text(list, i, R.id.appVersion) + " | "
					+ Device.text(list, i, R.id.appSize) + " | " + Device.text(list, i, R.id.appArchived));
		}
	}
}
