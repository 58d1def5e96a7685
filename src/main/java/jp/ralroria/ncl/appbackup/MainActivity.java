/*
 * Builds the two-tab main screen and starts Flurry session logging. Each tab shows a label
 * inflated from the tabview layout and hosts a full activity, user apps first and the archive
 * second.
 */
package jp.ralroria.ncl.appbackup;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

public class MainActivity extends TabActivity {

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_layout);
		
		// Flurry Log
		FlurryAgent.Builder flurryBuilder =new FlurryAgent.Builder()
	    .withLogEnabled(BuildConfig.DEBUG); 
		flurryBuilder.build(this, "YOUR_FLURRY_API_KEY");
	    // End Flurry Log
		
		TabHost tabHost = getTabHost();

		// UsesApps Tab
		TabHost.TabSpec userAppsSpec = tabHost.newTabSpec("User Apps");
		
		View tabview = View.inflate(getApplication(), R.layout.tabview, null);
		TextView tv = (TextView) tabview.findViewById(R.id.TextView01);
		tv.setText(getString(R.string.user_apps_text));
		userAppsSpec.setIndicator(tabview);
		Intent intent = new Intent(this, UserAppsActivity.class);
		userAppsSpec.setContent(intent);
		
		// Archive Tab
		TabHost.TabSpec archiveSpec = tabHost.newTabSpec("Archive");
		
		tabview = View.inflate(getApplication(), R.layout.tabview, null);
		tv = (TextView) tabview.findViewById(R.id.TextView01);
		tv.setText(getString(R.string.archive_text));
		archiveSpec.setIndicator(tabview);
		intent = new Intent(this, ArchiveActivity.class);
		archiveSpec.setContent(intent);
		
		// Tabs appear in the order they are added, so the user apps tab is the first one shown.
		tabHost.addTab(userAppsSpec);
		tabHost.addTab(archiveSpec);
	}
}
