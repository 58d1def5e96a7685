/*
 * Base for the tab activities. initAd loads a banner ad and sets the archive folder path, and the
 * class lists the APK files in that folder, destroys the ad along with the activity, and adds an
 * options menu whose two entries open the app market. The protected action and extra names are
 * shared with subclasses for their broadcasts.
 */
package jp.ralroria.ncl.appbackup;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.io.FileUtils;

public abstract class CommonActivity extends Activity implements View.OnClickListener{
	private static final int MENU_ID_MORE_APPS = 0;
	private static final int MENU_ID_RATINGS = 1;
	
	private static final String TEST_DEVICE_ID = "AD025F9C8E0BCCC1E11132D579BED8BE";
	
	protected static String USER_APPS_ACTION = "USER_APPS_ACTION";
	protected static String ARCHIVE_ACTION = "ARCHIVE_ACTION";
	protected static String DEFAULT_FROM = "DEFAULT_FROM";
	
	private AdView adView = null;

	protected String appArchivePath = null;
	
	protected void initAd(Activity context){
		adView = (AdView)findViewById(R.id.ad_view);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        
        // appArchivePath stays null until this runs, so subclasses call initAd before
        // getArchiveFiles.
        appArchivePath = Environment.getExternalStorageDirectory().toString();
        appArchivePath = appArchivePath + "/app_archive";
	}
	
	/**
	 * 获取备份路径的APP并创建一个文件集合
	 * @return 文件集合
	 */
	protected Collection<File> getArchiveFiles(){
		String[] extensions = {"apk"};
		
        Collection<File> files = new ArrayList<File>();
        // Lists only files ending in .apk directly inside the folder, without subfolders. Any
        // exception, including the one a null path causes, is printed and the empty list is
        // returned.
        try {
			files = FileUtils.listFiles(new File(appArchivePath), 
					extensions, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return files;
	}
	
	protected void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {		
		super.onConfigurationChanged(newConfig);
	}
	
	public boolean onCreateOptionsMenu(Menu menu)
	{ 
		menu.add(0, MENU_ID_MORE_APPS, 0, this.getString(R.string.more_apps)); 
		menu.add(0, MENU_ID_RATINGS, 0, this.getString(R.string.ratings)); 
		return true; 
	}

	public boolean onOptionsItemSelected(MenuItem item)
	{ 
		// Ids other than the two menu entries return false, leaving them to the framework.
		boolean handle = true; 
		switch(item.getItemId()) 
		{ 
			case MENU_ID_MORE_APPS: 
			{ 
				Uri url = Uri.parse("market://search?q=pub:SamplePublisher"); 
				Intent intent = new Intent(Intent.ACTION_VIEW, url);
				
				startActivity(intent); 
				break; 
			} 
			case MENU_ID_RATINGS: 
			{
				Uri uri = Uri.parse("market://details?id=" + getPackageName()); 
                final Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri); 
                startActivity(goToMarket); 
				break; 
			} 
			default: 
				handle = false; 
		} 
		return handle; 
	}
}
