/*
 * Shows a latitude and longitude taken from the launching intent and lets the user type a name for
 * that spot. The update button stores the name through the shared SpotLogDB and then closes the
 * screen.
 */
package info.cyleto.spotlog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import info.cyleto.spotlog.adapter.Globals;

public class ActivityNameLocation extends Activity
{
	SpotLogDB mDB = null;
	EditText etName = null;
	double fLat,fLon;
	/**
	 * Default radius for SetLocationName; onCreate replaces it with the intent's MatchRange extra,
	 * which also falls back to 250.
	 */
	double dMatchRange = 250;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	    try
		{
	    	setContentView(R.layout.namelocation);
			
			Globals g = Globals.getInstance();
			// The database object lives in the Globals singleton, so whichever activity runs first
			// creates it and the rest reuse it.
			if(g.mDB==null)
				g.mDB=new SpotLogDB(this);
			mDB=g.mDB;
			
			fLat = getIntent().getDoubleExtra("Lat", 0);
			EditText etLat = (EditText) findViewById(R.id.textLat);
			etLat.setText(Double.toString(fLat));
			
			fLon = getIntent().getDoubleExtra("Lon", 0);
			EditText etLon = (EditText) findViewById(R.id.textLon);
			etLon.setText(Double.toString(fLon));

			dMatchRange = getIntent().getDoubleExtra("MatchRange", 250);

			String sName =  getIntent().getStringExtra("Name");
			etName = (EditText) findViewById(R.id.textName);
			etName.requestFocus();
			etName.setText(sName);

			Button bu = (Button)findViewById(R.id.buttonUpdate);	
			bu.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					DoUpdate();
				}
			});
		}
		catch(Exception ee)
		{}
	}
	
	public void DoUpdate()
	{
		String sLocName = etName.getText().toString();
		mDB.SetLocationName(fLat, fLon,sLocName,dMatchRange);
		finish();		
	}

}
