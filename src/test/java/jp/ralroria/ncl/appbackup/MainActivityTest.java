/*
 * Checks that MainActivity builds two tabs, User Apps and Archive, each with its indicator text
 * and an intent naming the activity behind it. It also checks that both activities, started from
 * those intents, contain the ad view.
 */
package jp.ralroria.ncl.appbackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void opensUserAppsAndArchiveTabs() {
		Device.mount();
		MainActivity main = Robolectric.setupActivity(MainActivity.class);

		// Each row holds the tag, the expected indicator text and the expected activity class
		// name; the text is read from TextView01 in the indicator view.
		String[][] tabs = {{"User Apps", "User Apps", UserAppsActivity.class.getName()},
				{"Archive", "Archive", ArchiveActivity.class.getName()}};
		for(String[] tab : tabs) {
			TextView label = (TextView)shadowOf(Device.tab(main, tab[0])).getIndicatorAsView().findViewById(R.id.TextView01);
			assertEquals(tab[1], label.getText().toString());
			assertEquals(tab[2], shadowOf(Device.tab(main, tab[0])).getContentAsIntent().getComponent().getClassName());
		}
		assertNotNull(Device.startTab(main, "User Apps", UserAppsActivity.class).get().findViewById(R.id.ad_view));
		assertNotNull(Device.startTab(main, "Archive", ArchiveActivity.class).get().findViewById(R.id.ad_view));
	}
}
