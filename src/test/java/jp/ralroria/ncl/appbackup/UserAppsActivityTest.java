/*
 * Tests the User Apps tab against Robolectric's package manager. setUp installs four packages,
 * puts a full copy of Beta's APK and a two-byte .apk file in app_archive, then starts the tab's
 * activity from MainActivity's intent. Tests read rows through freshly built adapter views, click
 * the row, all and backup controls, and drain the main looper after each action that loads.
 */
package jp.ralroria.ncl.appbackup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Environment;
import android.view.Menu;
import android.widget.CheckBox;
import android.widget.ListView;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UserAppsActivityTest {

	private UserAppsActivity activity;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		Device.mount();
		Device.install("com.example.beta", "Beta", "1.2", Device.apk("beta").getPath(), 0);
		// Beta is installed before Alpha, so Alpha coming first in the rows shows the list is
		// sorted and not kept in install order.
		Device.install("com.example.alpha", "Alpha", "3.0", Device.apk("alpha").getPath(), 0);
		// Neither this system package nor the next one, whose APK sits under app-private, appears
		// among the expected rows.
		Device.install("com.example.system", "System", "1.0", Device.apk("beta").getPath(), ApplicationInfo.FLAG_SYSTEM);
		Device.install("com.example.secret", "Secret", "1.0", "/data/app-private/secret.apk", 0);
		// The name follows the same package.version.apk pattern that a backup writes, and this
		// copy is what marks Beta as Archived.
		FileUtils.copyFile(Device.apk("beta"), new File(Device.archiveDir(), "com.example.beta.1.2.apk"));
		// This file is the second folder entry, so the backup tests start from two.
		FileUtils.write(new File(Device.archiveDir(), "partly-copied.apk"), "PK", "UTF-8");
		activity = Device.startTab(Robolectric.setupActivity(MainActivity.class), "User Apps", UserAppsActivity.class).get();
		list = (ListView)activity.findViewById(R.id.appList);
	}

	@Test
	public void listsNonSystemAppsSortedByLabelWithArchivedMark() {
		// setUp does not install App Backup; it sorts between Alpha and Beta by label.
		assertArrayEquals(new String[] {"Alpha", "App Backup", "Beta"}, Device.column(list, R.id.appTitle));
		assertEquals("Version: 3.0", Device.column(list, R.id.appVersion)[0]);
		assertEquals(Device.apk("alpha").length() / 1024 + " KB", Device.column(list, R.id.appSize)[0]);
		assertArrayEquals(new String[] {"", "", "Archived"}, Device.column(list, R.id.appArchived));

		ShadowProgressDialog loading = shadowOf((ProgressDialog)ShadowDialog.getLatestDialog());
		assertEquals("Loading…", loading.getMessage().toString());
		// The latest dialog is the loading one, and it is no longer showing once loading is done.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void rowAndAllCheckBoxesCheckApps() {
		Device.rowCheckBox(list, 1).performClick();
		assertArrayEquals(new boolean[] {false, true, false}, checked());

		CheckBox all = (CheckBox)activity.findViewById(R.id.appAllChecked);
		all.performClick();
		assertArrayEquals(new boolean[] {true, true, true}, checked());
		all.performClick();
		assertArrayEquals(new boolean[] {false, false, false}, checked());
	}

	/**
	 * getView gets a null convertView, so each row is built anew and its checkbox state must come
	 * from the app data, not from a reused view.
	 */
	private boolean[] checked() {
		boolean[] checked = new boolean[list.getAdapter().getCount()];
		for(int i=0; i<checked.length; i++) {
			checked[i] = Device.rowCheckBox(list, i).isChecked();
		}
		return checked;
	}

	@Test
	public void backupCopiesCheckedApksAndReloads() throws Exception {
		Device.rowCheckBox(list, 0).performClick();
		activity.findViewById(R.id.backup_btn).performClick();
		Device.finishLoading();

		// Alpha's backup is named com.example.alpha.3.0.apk: package, then version, then .apk.
		File backup = new File(Device.archiveDir(), "com.example.alpha.3.0.apk");
		assertTrue(FileUtils.contentEquals(Device.apk("alpha"), backup));
		assertEquals(3, Device.archiveDir().list().length);
		// Dialog 0 is the first load's dialog, and dialog 1 is the backup's.
		assertEquals("Backing up…", shadowOf((ProgressDialog)ShadowDialog.getShownDialogs().get(1)).getMessage().toString());
		// After the reload Alpha is marked too, because its copy now exists.
		assertArrayEquals(new String[] {"Archived", "", "Archived"}, Device.column(list, R.id.appArchived));
		boolean archiveTold = false;
		// Every broadcast is scanned, so the test does not depend on where ARCHIVE_ACTION falls
		// among them.
		for(Intent intent : shadowOf(activity).getBroadcastIntents()) {
			archiveTold |= "ARCHIVE_ACTION".equals(intent.getAction());
		}
		assertTrue(archiveTold);
	}

	@Test
	public void backupNeedsACheckedAppAndMountedStorageAndTellsAFailedCopy() {
		activity.findViewById(R.id.backup_btn).performClick();
		Device.finishLoading();
		assertEquals(2, Device.archiveDir().list().length);

		Device.rowCheckBox(list, 0).performClick();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		activity.findViewById(R.id.backup_btn).performClick();
		Device.finishLoading();
		assertEquals("External storage is not available", ShadowToast.getTextOfLatestToast());
		assertEquals(2, Device.archiveDir().list().length);

		// an app whose APK can no longer be read
		Device.install("com.example.gone", "Gone", "1.0", "/data/app/gone.apk", 0);
		// A new activity reloads the list with Gone, which sorts last (Alpha, App Backup, Beta,
		// Gone), so Gone is row 3.
		activity = Robolectric.setupActivity(UserAppsActivity.class);
		Device.finishLoading();
		list = (ListView)activity.findViewById(R.id.appList);
		Device.rowCheckBox(list, 3).performClick();
		// Storage is mounted again so that the failure can only come from the unreadable APK.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		activity.findViewById(R.id.backup_btn).performClick();
		Device.finishLoading();
		assertEquals("Backup failed", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void menuOpensMarket() {
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		String[][] items = {{"More Apps", "market://search?q=pub:SamplePublisher"},
				{"Ratings", "market://details?id=jp.ralroria.ncl.appbackup"}};
		// Items are checked in menu order, and each selection must start a VIEW intent whose data
		// string is the market URI.
		for(int i=0; i<items.length; i++) {
			assertEquals(items[i][0], menu.getItem(i).getTitle().toString());
			activity.onOptionsItemSelected(menu.getItem(i));
			Intent intent = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, intent.getAction());
			assertEquals(items[i][1], intent.getDataString());
		}
	}
}
