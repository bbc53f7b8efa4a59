/*
 * Screen with a browse button that opens FileDialog at the external storage root to pick a file to
 * create, and an export button that starts disabled and closes the screen.
 */
package info.cyleto.spotlog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

public class ActivityBackupRecords extends Activity 
{
	/**
	 * Request codes for startActivityForResult; the browse button sends REQUEST_EXPORT.
	 */
	final int REQUEST_EXPORT = 1;
	final int REQUEST_LOAD = 2;
	final int REQUEST_EXPORT_DEF = 3;
	final int REQUEST_IMPORT_DEF = 4;
	Button BrowseButton, CreateButton;
	
	EditText etFile = null;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.backupactivity);
		etFile = (EditText) findViewById(R.id.editText1);
		
		BrowseButton = (Button) findViewById(R.id.buttonBrowse);
		// Inside the anonymous listener, this is the listener, so errors are toasted through the
		// application context.
		BrowseButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				try
				{
					// browse
					File ExtSD = Environment.getExternalStorageDirectory();
			        Intent intent = new Intent(getBaseContext(), FileDialog.class);
			        // Browsing starts at the external storage root, with SELECTION_MODE passed as
			        // MODE_CREATE (0).
			        intent.putExtra("START_PATH", ExtSD);
			        intent.putExtra("SELECTION_MODE", SelectionMode.MODE_CREATE);
			        startActivityForResult(intent, REQUEST_EXPORT);
				}
				catch(Exception ex)
				{
					Toast.makeText(getApplicationContext(), ex.toString(),  Toast.LENGTH_LONG).show();
				}
			}
		});
			
		
		
		CreateButton = (Button) findViewById(R.id.buttonExport);
		CreateButton.setEnabled(false);
		CreateButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				try
				{
					etFile.getText().toString();
					finish();
				}
				catch(Exception ex)
				{
					Toast.makeText(getApplicationContext(), ex.toString(),  Toast.LENGTH_LONG).show();
				}
			}
		});

	}
	/**
	 * createNewFile makes the file if it is missing, and opening a FileOutputStream truncates any
	 * content, so after the close the file exists and is empty. Failures, such as a missing parent
	 * directory, are shown as a toast.
	 */
	public void CreateReport(String sFile, String sTitle, Date dtFrom, Date dtTo)
	{
		try
		{
			File fOut = new File(sFile);
			fOut.createNewFile();
			FileOutputStream fileos = new FileOutputStream(fOut);
			fileos.close();
			
		}
		catch(Exception ex)
		{
			Toast.makeText(this, ex.toString(), Toast.LENGTH_LONG).show();
		}
	}

}
