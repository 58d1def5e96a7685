/*
 * Lists the device's user-installed apps, marks those already backed up, and copies the APK files
 * of the checked ones into the archive folder. AsyncAppTask does the loading: getArchiveApps turns
 * each archive file into a package-plus-version key, and the background pass builds App entries,
 * flagging those whose key matches. onPostExecute then swaps the entries into the shared apps list
 * behind a new adapter. The backup button passes the checked entries to AsyncCopyAppTask, which on
 * finish broadcasts USER_APPS_ACTION back to this activity's receiver so the list reloads. A
 * "restore_delete" broadcast instead sets a flag that onResume uses to reload.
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
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class UserAppsActivity extends CommonActivity {
    @SuppressWarnings("unused")
	private static final String LOG = UserAppsActivity.class.getSimpleName();
    private Activity mContext = null;
    private CheckBox appAllChecked = null;
    private Button backupButton = null;
    /**
     * Shared between the UI thread and the loader: AsyncAppTask replaces the whole list in
     * onPostExecute, so check marks set before a reload are lost.
     */
    private List <App> apps = new ArrayList<App>();
    /**
     * Set by a "restore_delete" broadcast and cleared in onResume, so the reload waits until the
     * activity is visible again.
     */
    private boolean isShowUserApps = false;
    private AppAdapter appAdapater = null;
    /**
     * Registered in onCreate and unregistered in onDestroy, so it only hears broadcasts while this
     * activity exists, including the one AsyncCopyAppTask sends about itself.
     */
    BroadcastReceiver userAppsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String defAction = intent.getStringExtra(DEFAULT_FROM);
            // After a backup the archive keys are recomputed before reloading, so the newly copied
            // APKs show as archived.
            if("copy".equals(defAction)) {
                List <String> archiveFileNames = getArchiveApps();
                AsyncAppTask asyncTask = new AsyncAppTask();
                asyncTask.execute(archiveFileNames);
            } else if("restore_delete".equals(defAction)) {
                isShowUserApps = true;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_apps_layout);
        mContext = this;
        initAd(mContext);
        // The archive keys are computed here on the UI thread and handed to the task, which
        // compares against them in the background.
        List <String> archiveFileNames = getArchiveApps();
        AsyncAppTask asyncTask = new AsyncAppTask();
        asyncTask.execute(archiveFileNames);
        backupButton = (Button)findViewById(R.id.backup_btn);
        backupButton.setOnClickListener(this);
        appAllChecked = (CheckBox)findViewById(R.id.appAllChecked);
        appAllChecked.setOnClickListener(this);
        IntentFilter userAppsFilter = new IntentFilter();
        userAppsFilter.addAction(USER_APPS_ACTION);
        registerReceiver(userAppsReceiver, userAppsFilter);
    }

	@Override
	protected void onResume() {
		super.onResume();
		// Consumes the flag once, so a later resume without a new broadcast does not reload again.
		if(isShowUserApps) {
            isShowUserApps = false;
            List <String> archiveFileNames = getArchiveApps();
            AsyncAppTask asyncTask = new AsyncAppTask();
            asyncTask.execute(archiveFileNames);
		}
	}

    @Override
    protected void onDestroy() {
        if(userAppsReceiver != null) {
            unregisterReceiver(userAppsReceiver);
        }
        super.onDestroy();
    }

    /**
     * Builds one key per readable archive file by joining the package name and versionName with no
     * separator, the same form doInBackground builds for each installed app. getPackageArchiveInfo
     * returns null for files it cannot parse as a package, and those files are skipped.
     */
    private List <String> getArchiveApps() {
        List <String> archiveFileNames = new ArrayList<String>();
        Collection<File> files = getArchiveFiles();
        PackageManager pm = getPackageManager();
        Iterator<File> it = files.iterator();
        while(it.hasNext()) {
            File f = it.next();
            PackageInfo pInfo = pm.getPackageArchiveInfo(f.getPath(), PackageManager.GET_ACTIVITIES);
            if(pInfo != null) {
                archiveFileNames.add(pInfo.packageName + pInfo.versionName);
            }
        }
        return archiveFileNames;
    }

	@Override
	public void onClick(View v) {
        if(v.getId() == R.id.backup_btn) {
            // Only the exact mounted state counts, so read-only or missing storage shows the toast
            // and nothing is copied.
            if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                List<App> asyncApps = new ArrayList<App>();
                for(int i=0; i<apps.size(); i++) {
                    App app = apps.get(i);
                    if(app.isChecked()) {
                        asyncApps.add(app);
                    }
                }
                // With nothing checked no task starts and no progress dialog appears.
                if(asyncApps.size() > 0) {
                    AsyncCopyAppTask asyncCopyAppTask = new AsyncCopyAppTask();
                    asyncCopyAppTask.execute(asyncApps);
                }
            } else {
                Toast.makeText(this, getString(R.string.not_available_storage), Toast.LENGTH_LONG).show();
            }
        } else if(v.getId() == R.id.appAllChecked) {
            // The checkbox's new state is copied onto every entry and the adapter is refreshed so
            // the rows redraw.
            CheckBox checkbox = (CheckBox)v;
            boolean isChecked = checkbox.isChecked();
            // Returns before touching the adapter when no apps have been loaded.
            if(apps == null || apps.size() <= 0) return;
            for(int i=0; i<apps.size(); i++) {
                App app = apps.get(i);
                app.setChecked(isChecked);
            }
            appAdapater.notifyDataSetChanged();
        }
	}

    private class AsyncAppTask extends AsyncTask<List<String>, Void, String> {
        private ProgressDialog mProgressDialog = null;
        /**
         * Filled off the UI thread and only published to apps in onPostExecute, so the list on
         * screen is never changed halfway through.
         */
        private List<App> loadedApps = null;
        public AsyncAppTask() {
            loadedApps = new ArrayList<App>();
        }
        @Override
        protected void onPreExecute() {
            mProgressDialog = new ProgressDialog(mContext);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setMessage(getString(R.string.loading_text));
            mProgressDialog.setCancelable(true);
            mProgressDialog.show();
        }
        @Override
        protected String doInBackground(List<String>... params) {
            PackageManager pm = getPackageManager();
            List<String> archiveFileNames = params[0];
            final List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
            // Sorting by display label gives an alphabetical list before the filter runs.
            Collections.sort(packages, new ApplicationInfo.DisplayNameComparator(pm));
            for(final ApplicationInfo appInfo : packages) {
                // FLAG_SYSTEM is one bit of the flags mask; any app with that bit set is left out.
                if((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM) {
                    continue;
                }
                // Entries with no source path, or with "app-private" in the path, are left out.
                if(appInfo.sourceDir != null && appInfo.sourceDir.indexOf("app-private") == -1) {
                    final Drawable icn = appInfo.loadIcon(pm);
                    final CharSequence nameSeq = appInfo.loadLabel(pm);
                    PackageInfo pInfo;
                    try {
                        // If the package is gone between listing and lookup, NameNotFoundException
                        // skips it instead of adding a half-filled entry.
                        pInfo = pm.getPackageInfo(appInfo.packageName, PackageManager.GET_META_DATA);
                    } catch (PackageManager.NameNotFoundException e) {
                        continue;
                    }
                    App app = new App();
                    app.setThumbnail(icn);
                    app.setTitle(nameSeq.toString());
                    app.setPackageName(appInfo.packageName);
                    app.setVersion(pInfo.versionName);
                    app.setSourceDir(appInfo.sourceDir);
                    File file = new File(appInfo.sourceDir);
                    // File.length gives the APK size in bytes, or 0 if the file cannot be read.
                    app.setSize(file.length());
                    // An app counts as archived when a backup of the same package and version exists
                    if(archiveFileNames.size() > 0) {
                        for(int i=0; i<archiveFileNames.size(); i++) {
                            String archiveFileName = archiveFileNames.get(i);
                            // For example, package com.example.app with versionName 1.2 is matched
                            // against the key com.example.app1.2; a different version of the same
                            // package stays unarchived.
                            if(archiveFileName.equals(appInfo.packageName+pInfo.versionName)) {
                                app.setArchived(true);
                                break;
                            }
                        }
                    }
                    loadedApps.add(app);
                }
            }
            return null;
        }
        @Override
        protected void onPostExecute(String result) {
            apps = loadedApps;
            // A fresh adapter is created on each load; onClick's select-all uses it to refresh the
            // rows.
            appAdapater = new AppAdapter(mContext, 0, apps);
            ListView aList = (ListView)findViewById(R.id.appList);
            aList.setAdapter(appAdapater);
            mProgressDialog.dismiss();
        }
    }
    
    private class AsyncCopyAppTask extends AsyncTask<List<App>, Integer, String> {
        private ProgressDialog mProgressDialog = null;
        @Override
        protected void onPreExecute() {
            mProgressDialog = new ProgressDialog(mContext);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setMessage(getString(R.string.backuping_text));
            mProgressDialog.setCancelable(true);
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.show();
        }
        @Override
        protected String doInBackground(List<App>... params) {
            // Receives only the entries checked when the button was pressed, so later check
            // changes do not alter this run.
            List<App> asyncApps = params[0];
            // Stays null while every copy succeeds; any IOException sets the failure message, and
            // the remaining apps are still copied.
            String result = null;
            mProgressDialog.setMax(asyncApps.size());
            for(int i=0; i<asyncApps.size(); i++) {
                App aApp = asyncApps.get(i);
                try {
                    // The target name joins package, version and ".apk" with dots, e.g.
                    // com.example.app version 1.2 becomes com.example.app.1.2.apk.
                    FileUtils.copyFile(new File(aApp.getSourceDir()), new File(appArchivePath + "/" + aApp.getPackageName() + "." + aApp.getVersion() + ".apk"));
                } catch (IOException e) {
                    e.printStackTrace();
                    result = getString(R.string.backup_failed);
                }
                // Progress counts finished apps, so three apps report 1, 2 and 3 against a maximum
                // of 3.
                publishProgress(i+1);
            }
            return result;
        }
        @Override
        protected void onProgressUpdate(Integer... values) {
            mProgressDialog.setProgress(values[0]);
        }
        @Override
        protected void onPostExecute(String result) {
            mProgressDialog.dismiss();
            // A toast appears only if some copy failed; success is silent.
            if(result != null) {
                Toast.makeText(mContext, result, Toast.LENGTH_LONG).show();
            }
            Intent intent = new Intent();
            // Sends "copy" to this activity's own receiver, which reloads the list with new
            // archive keys.
            intent.setAction(USER_APPS_ACTION);
            intent.putExtra(DEFAULT_FROM, "copy");
            sendBroadcast(intent);
            Intent restoreIntent = new Intent();
            // A separate ARCHIVE_ACTION broadcast follows for any receiver registered for that
            // action.
            restoreIntent.setAction(ARCHIVE_ACTION);
            sendBroadcast(restoreIntent);
        }
    }

	@Override
	protected void onStart() {
	    super.onStart();
        // Starts the analytics session on every start; onStop ends it, so the two calls stay
        // paired.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

}
