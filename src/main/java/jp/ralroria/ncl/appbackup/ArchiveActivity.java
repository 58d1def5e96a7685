/*
 * Lists the APK files in the archive folder on external storage and lets the user tick them, then
 * opens an install view for each ticked file or deletes it. Loading runs in AsyncArchiveTask: the
 * file list is read on the calling thread, each file is parsed in the background into an App, and
 * the sorted result replaces the apps list and gets a fresh AppAdapter. The isShowArchive flag is
 * set on creation and by an ARCHIVE_ACTION broadcast, and it makes the next onResume reload the
 * list. After a restore or delete, the list reloads at once and USER_APPS_ACTION is broadcast.
 */
package jp.ralroria.ncl.appbackup;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class ArchiveActivity extends CommonActivity {

	private static final String LOG = "ArchiveActivity";
	
	/**
	 * Each finished load replaces this list, so ticks do not survive a reload. onClick reads the
	 * ticks from here.
	 */
	private List<App> apps = new ArrayList<App>();

	private Activity mContext = null;
	private CheckBox appAllChecked = null;
	private Button restoreButton = null;
	private Button deleteButton = null;	

	private boolean isShowArchive = false;
	private AppAdapter appAdapater = null;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.archive_layout);
		
		mContext = this;	
		// initAd also sets appArchivePath, which the title text below and getArchiveFiles both
		// need, so it must run before them.
		initAd(mContext);
		
		this.isShowArchive = true;
		
		restoreButton = (Button)findViewById(R.id.restore_btn); 
		restoreButton.setOnClickListener(this);
		
		deleteButton = (Button)findViewById(R.id.delete_btn);  
		deleteButton.setOnClickListener(this);
		
		appAllChecked = (CheckBox)findViewById(R.id.appAllChecked); 
		appAllChecked.setOnClickListener(this);
		
        TextView appAllTitleText = (TextView)findViewById(R.id.appAllTitle); 
        if( Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ) {
        	appAllTitleText.setText(this.getString(R.string.sd_card_path) + appArchivePath);
        }else{
            appAllTitleText.setText(this.getString(R.string.not_available_storage));	
        }
		
        IntentFilter filter = new IntentFilter();
        filter.addAction(ARCHIVE_ACTION);
        registerReceiver(archiveReceiver, filter);
	}
	
	protected void onResume() {
		super.onResume();

		// The flag is cleared before loading, so resuming again without a new broadcast does not
		// reload.
		if( this.isShowArchive ) {
			this.isShowArchive = false;
			
			Collection<File> files = getArchiveFiles();
			new AsyncArchiveTask().execute(files);		
		}
	}
	
	protected void onDestroy() {
		if( archiveReceiver != null ) {
			unregisterReceiver(archiveReceiver);
		}
		super.onDestroy();
	}
	
	/**
	 * This only marks the list as stale. The reload waits for this activity's next onResume
	 * instead of running while it is in the background.
	 */
	BroadcastReceiver archiveReceiver = new BroadcastReceiver() {
		
	    public void onReceive(Context context, Intent intent) {
	    	isShowArchive = true;   	
	    }
	};	
	
	@Override
	public void onClick(View view) {
		boolean isUpdate = false;
		if(view.getId() == R.id.restore_btn ) {
			for( int i=0; i<apps.size(); i++ ) {
				App app = apps.get(i);
				if( app.isChecked() ) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
		            intent.setDataAndType(Uri.fromFile(new File(app.getSourceDir())), 
		                    "application/vnd.android.package-archive");
		            startActivity(intent);
		            isUpdate = true;
				}			
			}
		}else if(view.getId() == R.id.delete_btn ) {
			for( int i=0; i<apps.size(); i++ ) {
				App app = apps.get(i);
				if( app.isChecked() ) {
					File file = new File(app.getSourceDir());
					// isUpdate is set only when a deletion succeeds, so a failed delete triggers
					// neither a reload nor the broadcast.
					if( file.delete() ) {
						isUpdate = true;
					}
				}
			}
		}else if(view.getId() == R.id.appAllChecked ) {
			CheckBox checkBox = (CheckBox)view;
			boolean check = checkBox.isChecked();
			
			// With a non-empty list, every App takes the header box's state, the rows are redrawn,
			// and the early return skips the reload. With an empty list nothing changes, and since
			// isUpdate is false nothing else happens.
			if( apps != null && apps.size() > 0 ) {
				for ( int i=0; i<apps.size(); i++ ) {
					App app = apps.get(i);
					app.setChecked( check );
				}
				appAdapater.notifyDataSetChanged();
				return;
			}
		}
		
		if( isUpdate ) {
			// The reload rebuilds the list from disk. The broadcast carries DEFAULT_FROM set to
			// "restore_delete" for any receiver of USER_APPS_ACTION.
			Collection<File> files = getArchiveFiles();
			new AsyncArchiveTask().execute(files);
			
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(USER_APPS_ACTION);
			broadcastIntent.putExtra(DEFAULT_FROM, "restore_delete");
			sendBroadcast(broadcastIntent);		
		}
	}

	/**
	 * Results are collected in loadedApps on the worker thread and published to the activity only
	 * in onPostExecute, which runs on the UI thread.
	 */
	private class AsyncArchiveTask extends AsyncTask<Collection<File>, Void, String> {
	    private ProgressDialog mProgressDialog = null;
	    private List<App> loadedApps = null;
	    
	    public AsyncArchiveTask() {
	    	loadedApps = new ArrayList<App>();
	    }
	    
	    @Override
	    protected void onPreExecute() {
	        mProgressDialog = new ProgressDialog(mContext);
	        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	        mProgressDialog.setMessage(getString(R.string.loading_text));
	        // Cancelling only closes the dialog; the task keeps running and onPostExecute still
	        // fills the list.
	        mProgressDialog.setCancelable(true);
	        mProgressDialog.show();
	    }
	    
		@Override
		protected String doInBackground(Collection<File>... params) {
			Collection<File> archiveApps = params[0];
			Iterator<File> iter = archiveApps.iterator();
			while(iter.hasNext()) {
				File archivefile = iter.next();
				
				// Files that fail to parse come back as null and are left out, so the list can be
				// shorter than the file count.
				App app = getApkFileInfo(archivefile.getPath());
				if(app!=null){
					loadedApps.add(app);
				}	
			}
			
			// Collator orders titles by the default locale's rules rather than by raw char values.
			// Titles are never null here, because getApkFileInfo sets one on every path that
			// returns an App.
			Collections.sort(loadedApps, new Comparator<App>() {
				private final Collator sCollator = Collator.getInstance();

				public int compare(App t1, App t2) {
					return sCollator.compare(t1.getTitle(), t2.getTitle());
				}
			});
			return null;
		}

		/**
		 * Returns null for a missing file, for a path not ending in ".apk" (in any letter case),
		 * or for any failure while parsing. Otherwise it returns an App with icon, title, package
		 * name, version, path and size.
		 */
		public App getApkFileInfo(String apkPath) {		
			App appInfoData = null;
	        File apkFile = new File(apkPath);   
	        if(!apkFile.exists() || !apkPath.toLowerCase().endsWith(".apk")){
	        	return null;
	        }
	        	
	        String PATH_PackageParser  = "android.content.pm.PackageParser";
	        String PATH_AssetManager   = "android.content.res.AssetManager";
			try {           
			    // 反射得到pkgParserCls对象并实例化,无参数  
			    Class<?> pkgParserCls = Class.forName(PATH_PackageParser);  
			    Class<?>[] typeArgs = new Class[0];  
			    Constructor<?> pkgParserCt = pkgParserCls.getConstructor(typeArgs);  
			    Object[] valueArgs = new Object[0];  
			    Object pkgParser = pkgParserCt.newInstance(valueArgs);            
			 
			    // 从pkgParserCls类中得到parsePackage方法 
			    typeArgs = new Class[2];  
			    typeArgs[0] = File.class;  
			    typeArgs[1] = Integer.TYPE;  
			    Method pkgParser_parsePackageMtd = pkgParserCls.getDeclaredMethod("parsePackage", typeArgs);            
			    valueArgs = new Object[2];  
			    valueArgs[0] = new File(apkPath);  
			    valueArgs[1] = 0;  
			 
			    // 执行pkgParser_parsePackageMtd方法并返回pkgParserPkg  
			    Object pkgParserPkg = pkgParser_parsePackageMtd.invoke(pkgParser, valueArgs);  
			    if( pkgParserPkg==null ){
			        return null;
			    }
			    // 从pkgParserPkg中得到applicationInfo信息  
			    Field appInfoFld = pkgParserPkg.getClass().getDeclaredField("applicationInfo");  
			    if (appInfoFld.get(pkgParserPkg) == null){
			        return null;
			    }
			    
			    ApplicationInfo info = (ApplicationInfo) appInfoFld.get(pkgParserPkg);                 
			    // 通过反射得到assetMag对象和assetMag_addAssetPathMtd方法  
			    // 以便以后通过该方法获取相关对象  
			    Class<?> assetMagCls = Class.forName(PATH_AssetManager);  
			    Object assetMag = assetMagCls.newInstance(); //实例化AssetManager  
			    typeArgs = new Class[1];  
			    typeArgs[0] = String.class;  
			    Method assetMag_addAssetPathMtd = assetMagCls.getDeclaredMethod("addAssetPath", typeArgs);  
			    valueArgs = new Object[1];  
			    valueArgs[0] = apkPath;                
			    // Adding the APK path lets this AssetManager resolve resource ids from the
			    // archived file instead of from this app.
			    assetMag_addAssetPathMtd.invoke(assetMag, valueArgs);                 
			    // 得到Resources对象并实例化得到r对象，有参数  
			    Class<Resources> c = Resources.class;  
			    Resources res = mContext.getResources();  
			    typeArgs = new Class[3];  
			    typeArgs[0] = assetMag.getClass();  
			    typeArgs[1] = res.getDisplayMetrics().getClass();  
			    typeArgs[2] = res.getConfiguration().getClass();  
			    // The Resources are built with this device's display metrics and configuration, so
			    // the icon and label that get picked match the current screen density and locale.
			    Constructor<Resources> resCt = c.getConstructor(typeArgs);  
			    valueArgs = new Object[3];  
			    valueArgs[0] = assetMag;  
			    valueArgs[1] = res.getDisplayMetrics();  
			    valueArgs[2] = res.getConfiguration();  
			    res = resCt.newInstance(valueArgs);
			    
			    appInfoData = new App();  
			    if( info != null ) {  
			    	// Set Thumbnail
			        if( info.icon != 0 ) {  
			            Drawable icon = res.getDrawable(info.icon);  
			            appInfoData.setThumbnail(icon);
			        }
			        
			        // Set Title
			        if( info.labelRes != 0 ) {  
			        	appInfoData.setTitle(res.getText(info.labelRes).toString().trim());  
			        }else{
			        	String name = apkFile.getName();
			        	// The name always has a dot here because the path passed the ".apk" check,
			        	// so "backup.apk" gives the title "backup".
			        	int last =  name.lastIndexOf( "." );
			        	appInfoData.setTitle(name.substring(0, last));
			        }
			        ((AssetManager)assetMag).close();
			        
			        // Set PackageName
			        String pkgName = info.packageName;
			        appInfoData.setPackageName(pkgName);
			        
			        // Set Version
			        PackageManager pm = mContext.getPackageManager();                      
				    PackageInfo packageInfo = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
				    if(packageInfo!=null){
					    appInfoData.setVersion(packageInfo.versionName);
				    }
				    
				    // Set Path
				    appInfoData.setSourceDir(apkPath);
				    // Set Size
				    appInfoData.setSize(apkFile.length());
			    }else{
			    	appInfoData = null;
			    }
			} catch (Exception e) {
				// Any reflection or parse failure is printed and the file is skipped instead of
				// ending the task.
				e.printStackTrace();
				appInfoData = null;
			}
			return appInfoData;  
		}
		
		@Override
		protected void onPostExecute(String result) {	
			// Assigning a new list and adapter, rather than updating the old one, drops every
			// earlier tick.
			apps = loadedApps;
			appAdapater = new AppAdapter(mContext, 0, apps);
			ListView listView = (ListView)findViewById(R.id.appList);
			listView.setAdapter(appAdapater);
			mProgressDialog.dismiss();
		}
	}
}
