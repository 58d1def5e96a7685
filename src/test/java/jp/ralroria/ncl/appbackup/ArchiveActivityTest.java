/*
 * Tests the Archive tab on Robolectric. setUp mounts storage, copies two test APKs and one text
 * file into app_archive, opens MainActivity, starts the Archive activity from its tab's intent and
 * keeps the list view in a field. Each test clicks checkboxes and buttons, then drains the main
 * looper with finishLoading before it reads results, because work that the background hands to the
 * main thread waits there until then.
 */
package jp.ralroria.ncl.appbackup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ArchiveActivityTest {

	private MainActivity main;
	private ArchiveActivity activity;
	private ListView list;
	private File alpha;
	private File beta;

	@Before
	public void setUp() throws Exception {
		// Must run before any activity starts, so the folder reads as mounted and the first load
		// runs inline.
		Device.mount();
		// file names in the other order than the titles
		alpha = new File(Device.archiveDir(), "b.apk");
		// The titles are Alpha and Beta but the files are b.apk and a.apk, so a sort by file name
		// would put Beta first.
		beta = new File(Device.archiveDir(), "a.apk");
		FileUtils.copyFile(Device.apk("alpha"), alpha);
		FileUtils.copyFile(Device.apk("beta"), beta);
		// This file is not an APK, so it must not become a row and the list stays at two.
		FileUtils.write(new File(Device.archiveDir(), "notes.txt"), "not an apk", "UTF-8");
		main = Robolectric.setupActivity(MainActivity.class);
		activity = Device.startTab(main, "Archive", ArchiveActivity.class).get();
		list = (ListView)activity.findViewById(R.id.appList);
	}

	@Test
	public void listsBackupsReadFromTheirFilesSortedByTitle() {
		assertArrayEquals(new String[] {"Alpha", "Beta"}, Device.column(list, R.id.appTitle));
		assertArrayEquals(new String[] {"Version: 3.0", "Version: 1.2"}, Device.column(list, R.id.appVersion));
		// Row 0 is Alpha; its size text is the copy's length divided by 1024, rounded down.
		assertEquals(alpha.length() / 1024 + " KB", Device.column(list, R.id.appSize)[0]);
		TextView header = (TextView)activity.findViewById(R.id.appAllTitle);
		assertEquals("Folder: " + Device.archiveDir().getPath(), header.getText().toString());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		// A fresh activity is started after unmounting, so the header is set from the new storage
		// state.
		header = (TextView)Device.startTab(main, "Archive", ArchiveActivity.class).get().findViewById(R.id.appAllTitle);
		assertEquals("External storage is not available", header.getText().toString());
	}

	@Test
	public void restoreStartsTheInstallerForCheckedBackupsOnly() {
		Device.rowCheckBox(list, 1).performClick();
		activity.findViewById(R.id.restore_btn).performClick();
		// while the list reloads, the rows it shows are the ones that count
		Device.rowCheckBox(list, 1).performClick();
		Device.rowCheckBox(list, 0).performClick();
		activity.findViewById(R.id.restore_btn).performClick();
		Device.finishLoading();

		// Each getNextStartedActivity call takes the next intent off a queue, so these reads also
		// check order: Alpha's file, then Beta's, then none.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("application/vnd.android.package-archive", intent.getType());
		assertEquals(Uri.fromFile(alpha), intent.getData());
		assertEquals(Uri.fromFile(beta), shadowOf(activity).getNextStartedActivity().getData());
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(2, list.getAdapter().getCount());
	}

	@Test
	public void deleteRemovesCheckedBackupsAndTellsUserApps() {
		Device.install("com.example.alpha", "Alpha", "3.0", Device.apk("alpha").getPath(), 0);
		ActivityController<UserAppsActivity> userApps = Device.startTab(main, "User Apps", UserAppsActivity.class);
		ListView userList = (ListView)userApps.get().findViewById(R.id.appList);
		assertEquals("Archived", Device.text(userList, 0, R.id.appArchived));

		((CheckBox)activity.findViewById(R.id.appAllChecked)).performClick();
		Device.rowCheckBox(list, 1).performClick();
		activity.findViewById(R.id.delete_btn).performClick();
		Device.finishLoading();

		assertFalse(alpha.exists());
		assertTrue(beta.exists());
		// The list view is looked up again, so the check reads what the activity shows after its
		// reload.
		list = (ListView)activity.findViewById(R.id.appList);
		assertArrayEquals(new String[] {"Beta"}, Device.column(list, R.id.appTitle));
		// Pausing and resuming User Apps, then draining the looper, lets it rebuild its rows; only
		// then must Alpha's mark be empty.
		userApps.pause().resume();
		Device.finishLoading();
		userList = (ListView)userApps.get().findViewById(R.id.appList);
		assertEquals("", Device.text(userList, 0, R.id.appArchived));
	}
}
