/*
 * Shows the settings screen from its XML resource and turns a click on the BackupFolder preference
 * into a folder picker. The picker starts at the stored folder, or at the parent of the public
 * Pictures folder when none is stored. The listener then writes the chosen path back under the
 * same key.
 */
package info.cyleto.spotlog;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.io.File;

public class ActivityUserSettings extends PreferenceActivity {

	final int REQUEST_SAVE = 1;
	final int REQUEST_LOAD = 2;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);

		Preference folderPref = findPreference("BackupFolder");
		final Activity activity=this;
		folderPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
                File fPictures= Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                String fDocs=fPictures.getParent();//Documents normally
				// The default only sets the starting folder; nothing is stored until a folder is
				// chosen.
				String sFolder = PreferenceManager.getDefaultSharedPreferences(activity).getString("BackupFolder", fDocs);
                if (activity==null) Toast.makeText(activity,"Null context",Toast.LENGTH_LONG).show();
				DirectoryChooserDialog directoryChooserDialog =
						new DirectoryChooserDialog(activity,
								new DirectoryChooserDialog.ChosenDirectoryListener()
								{
									@Override
									public void onChosenDir(String chosenDir) 
									{
										Toast.makeText(activity, "Chosen directory: " + chosenDir, 
												Toast.LENGTH_LONG).show();
						                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
						                SharedPreferences.Editor editor = sharedPref.edit();
						                editor.putString("BackupFolder", chosenDir);
						                // commit() writes the preference at once and blocks until
						                // it is saved.
						                editor.commit();
									}
								}); 
				try {
			        directoryChooserDialog.chooseDirectory(sFolder);
				} catch (Exception e) {
					Toast.makeText(activity, e.toString(), Toast.LENGTH_LONG).show();        						
				}
				// Returning true marks the click as handled.
				return true;
			}
		});
	}
	
}
