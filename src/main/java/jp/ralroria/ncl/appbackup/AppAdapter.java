/*
 * Binds each App in the list to a row inflated from the app layout, showing its icon, title,
 * prefixed version, size and an archived label, and keeps the row's checkbox in step with the
 * App's checked flag. The two label prefixes are read from resources once in the constructor, so
 * getView only has to concatenate them.
 */
package jp.ralroria.ncl.appbackup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class AppAdapter extends ArrayAdapter<App> {
	
	private LayoutInflater layoutInflater;
	private String versionTitle = null;
	private String archivedTitle = null;
	
	public AppAdapter(Context context, int textViewResourceId, List<App> objects) {
		super(context, textViewResourceId, objects);
		layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		versionTitle = context.getString(R.string.app_version);
		archivedTitle = context.getString(R.string.app_archived);
	}
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	final App app = this.getItem(position);
    	
        if(convertView == null){
            // A new row is inflated only when the list passes no recycled one. Recycled rows are
            // overwritten field by field below, so every field must be set on each call, including
            // clearing the archived label.
            convertView = layoutInflater.inflate(R.layout.app, null);
        }
        
        ImageView imageView = (ImageView)convertView.findViewById(R.id.appThumbnail);
        imageView.setImageDrawable(app.getThumbnail());
        
        TextView textView = (TextView)convertView.findViewById(R.id.appTitle);
        textView.setText(app.getTitle());
        
        textView = (TextView)convertView.findViewById(R.id.appVersion);
        textView.setText(versionTitle + app.getVersion()); 
                  
        textView = (TextView)convertView.findViewById(R.id.appSize);
        textView.setText(app.getFormatSize());
        
        textView = (TextView)convertView.findViewById(R.id.appArchived);
        if( app.isArchived() ) {
        	textView.setText(archivedTitle);
        }else{
        	textView.setText(null);
        }
        
        CheckBox checkBox = (CheckBox)convertView.findViewById(R.id.appChecked);
        // The listener is replaced before setChecked runs, so a recycled row never writes into the
        // App it showed before. The setChecked call then fires this listener with the App's own
        // value, which leaves that value unchanged.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				app.setChecked(isChecked);
			}
        	
        });
        
        checkBox.setChecked(app.isChecked());

        return convertView;
    }
}
