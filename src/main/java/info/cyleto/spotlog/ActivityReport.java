/*
 * Builds a report of recorded entries grouped by date, location or company, shows the HTML from
 * SpotLogDB in a WebView and saves the same text to a file. Optional date, location, company and
 * custom filters are combined into one WHERE fragment, which goes to the chosen Create…Report
 * method. The two date fields are edited through EditTime. Request codes 101 and 102 tell
 * onActivityResult which field to update, and both fields hold text in the sdf pattern, which
 * DoReport parses back.
 */
package info.cyleto.spotlog;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import info.cyleto.spotlog.adapter.Globals;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ActivityReport extends Activity 
{
    private String[] arraySpinner;
    private String sMode = "Date Range";
	
		/**
		 * Pattern for the text in both date fields; it is used both to write that text and to
		 * parse it back.
		 */
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		SpotLogDB mDB = null;
		
	    @Override
	    protected void onCreate(Bundle savedInstanceState) 
	    {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.report);
	        
	        Spinner spinner = (Spinner) findViewById(R.id.spinner);

	        // DoReport compares the selected text with Location and Company, so any other choice,
	        // including Date, gives the date report.
	        arraySpinner = new String[] {
	            "Date", "Location", "Company"
	        };
	        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, arraySpinner);
	        spinner.setAdapter(adapter);
    		
    		final TextView tv = (TextView)findViewById(R.id.textViewDateRangeStart);
    		tv.setOnClickListener(new View.OnClickListener()
    	    {
	            public void onClick(View v)
	            {
	            	DoEditStartDate();
	            }
	        });
	    	        
    		final TextView tvEDR = (TextView)findViewById(R.id.textViewDateRangeEnd);
    		tvEDR.setOnClickListener(new View.OnClickListener()
    	    {
	            public void onClick(View v)
	            {
	            	DoEditEndDate();
	            }
	        });
    		
    		SimpleDateFormat sdfout = new SimpleDateFormat("dd/MM/yyyy");
    		Calendar cal = Calendar.getInstance();
    		// The end date starts as today; the start date keeps whatever text the layout gives
    		// it.
    		tvEDR.setText(sdfout.format(cal.getTime()));
    		
    		final Button bu = (Button)findViewById(R.id.buttonCreateReport );	
    		bu.setOnClickListener(new View.OnClickListener()
    		{
    			public void onClick(View v)
    			{   				
    				DoReport();
    			}
    		});
    	        	       	  
	    }
	    
	    protected void DoReport()
	    {
	    	// Every input panel and the button are hidden so only the report is left; nothing in
	    	// this class shows them again.
	    	findViewById(R.id.LocationPanel).setVisibility(View.GONE);
    	 	findViewById(R.id.CompanyPanel).setVisibility(View.GONE);
    	 	findViewById(R.id.DateRangePanel).setVisibility(View.GONE);
    	 	findViewById(R.id.reportbypanel).setVisibility(View.GONE);    
    	 	findViewById(R.id.buttonCreateReport ).setVisibility(View.GONE);
    	 	findViewById(R.id.textFilter).setVisibility(View.GONE);
    	 	findViewById(R.id.CustomPanel).setVisibility(View.GONE);
    	 	

    		WebView wv = (WebView) findViewById(R.id.webviewReport);
    		
	        Spinner spinner = (Spinner) findViewById(R.id.spinner);
            String sMode = spinner.getSelectedItem().toString();

            String sWhere = "";
            String sLocation = ((TextView)findViewById(R.id.editTextLocation)).getText().toString().trim();
            String sCompany = ((TextView)findViewById(R.id.editTextComp)).getText().toString().trim();
            String sCustom = ((TextView)findViewById(R.id.editTextCustom)).getText().toString().trim();
            
    		SimpleDateFormat sdfout = new SimpleDateFormat("yyyy-MM-dd"); 
            
    		CheckBox cbDate = (CheckBox)findViewById(R.id.checkBoxFilterDate);
            // The date bounds are yyyy-MM-dd strings, which compare correctly with Date values
            // stored as yyyy-MM-dd HH:mm:ss. If the start fails to parse, the calendar stays on
            // today; if the end fails, it stays on the start date.
            if(cbDate.isChecked())
            {
        		Calendar cal = Calendar.getInstance();
            	try
            	{
            		String sDate = ((TextView)findViewById(R.id.textViewDateRangeStart)).getText().toString().trim();
            		cal.setTime(sdf.parse(sDate));
            	}
            	catch (Exception e) {}
            	
            	sWhere +=" Date>='" + sdfout.format(cal.getTime()) + "' ";
            	
            	try
            	{
            		String sDate = ((TextView)findViewById(R.id.textViewDateRangeEnd)).getText().toString().trim();
            		cal.setTime(sdf.parse(sDate));
            	}
            	catch (Exception e) {}
            	// One day is added and the bound is exclusive, so the whole end day is included:
            	// an end of day D becomes Date < D+1, which keeps an entry at 23:59 on D.
            	cal.add(Calendar.DAY_OF_MONTH, 1);
            	sWhere +=" AND Date<'" + sdfout.format(cal.getTime()) + "' ";
                	
            }
            
            
            // Each filter is joined with AND only when sWhere already holds something, so with no
            // filters an empty string is passed on.
            if(sLocation.length() > 0)
            {
                if(sWhere.length() > 0)
                	sWhere += " AND ";
                // LIKE lets the user type % wildcards; without them it is an exact match that
                // ignores case for ASCII letters in SQLite. Single quotes are doubled so the text
                // stays inside the literal.
                sWhere += "Record.Location LIKE '"+sLocation.replace("'", "''")+"'"; 
            }
            
            if(sCompany.length()> 0)
            {
                if(sWhere.length() > 0)
                	sWhere += " AND ";
                sWhere += "Comp LIKE '"+sCompany.replace("'", "''")+"'"; 
            }
            if(sCustom.length()> 0)
            {
                if(sWhere.length() > 0)
                	sWhere += " AND ";
                // The custom text is appended as written, so it must already be SQL that fits the
                // report's query.
                sWhere += sCustom; 
            }
            
    		Globals g = Globals.getInstance();
    		if(g.mDB==null)
    			g.mDB=new SpotLogDB(this);
    		mDB=g.mDB;
    		
            String sReport;

            if(sMode.compareTo("Location")==0)
            	sReport = mDB.CreateLocationReport(sWhere);
            else if(sMode.compareTo("Company")==0)
            	sReport = mDB.CreateCompanyReport(sWhere);
            else
            	sReport = mDB.CreateDateReport(sWhere);
            
            wv.loadData(sReport, "text/html", null);


			try
			{
				// The default folder is the parent of the public Pictures folder; the BackupFolder
				// preference overrides it.
				String fDocs=Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParent();
				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
				String sFolder=sharedPref.getString("BackupFolder", fDocs);

    			Calendar cal = Calendar.getInstance();
    			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd"); 
    			String strdate = sdf.format(cal.getTime());

				// The name only carries the day, and FileWriter truncates, so a second report on
				// the same day replaces the first file.
				String mFileName = "Report " + strdate + ".htm";
				File file = new File(sFolder, mFileName);
				FileWriter fileWriter = new FileWriter(file);
				BufferedWriter out = new BufferedWriter(fileWriter);
				out.write(sReport);
				out.close();
		    	String sMessage = "Report saved as " + mFileName;
		    	Toast.makeText(this, sMessage, Toast.LENGTH_SHORT).show();
			}
			catch (FileNotFoundException ex) 
			{
				// File errors only raise a toast; the report stays on screen.
				Toast.makeText(this, ex.toString(), Toast.LENGTH_LONG).show();
			}
			catch (IOException ex) 
			{
				Toast.makeText(this, ex.toString(), Toast.LENGTH_LONG).show();
			}
	    }
	    
	    
		/**
		 * Sends the start field's date to EditTime as the day of month and epoch milliseconds,
		 * with DateOnly set. If the text does not parse, it falls back to now. Request code 101
		 * marks the start field.
		 */
		public void DoEditStartDate()
		{
			try  
			{
			
				Intent i = new Intent(this,EditTime.class);

				try
				{ 
					Date dtRecord = new Date();
					try
					{
						String sDate = ((TextView)findViewById(R.id.textViewDateRangeStart)).getText().toString().trim();
			    		dtRecord = sdf.parse(sDate);			
			    	}
			    	catch (Exception e) {}

					i.putExtra("Date", dtRecord.getDate());
					i.putExtra("Time", dtRecord.getTime());
					i.putExtra("DateOnly", 1);
				}
				catch (Exception ee)
				{}		
			
				startActivityForResult(i,101);	
			}
			catch (Exception  e) 
			{
				Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
			}		
		}
		
		/**
		 * Works like DoEditStartDate but for the end field, with request code 102.
		 */
		public void DoEditEndDate()
		{
			try  
			{
			
				Intent i = new Intent(this,EditTime.class);

				try
				{ 
					Date dtRecord = new Date();
					try
					{
						String sDate = ((TextView)findViewById(R.id.textViewDateRangeEnd)).getText().toString().trim();
			    		dtRecord = sdf.parse(sDate);			
			    	}
			    	catch (Exception e) {}

					i.putExtra("Date", dtRecord.getDate());
					i.putExtra("Time", dtRecord.getTime());
					i.putExtra("DateOnly", 1);
				}
				catch (Exception ee)
				{}		
				startActivityForResult(i,102);	
			}
			catch (Exception  e) 
			{
				Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
			}		
		}
		
		
		/**
		 * The returned date is formatted with sdf so DoReport can parse it again, and the request
		 * code picks which field gets it; any other code is ignored.
		 */
		public void onActivityResult(int requestCode, int resultCode, Intent data) 
		{
		    if (resultCode == Activity.RESULT_OK) 
		    {
		    	try
		    	{
		    		long lTime = data.getLongExtra("Time", 0);
		    		int lDate = (int) data.getLongExtra("Date", 0);
		    		Date dtRecord = new Date();
		       		dtRecord.setDate(lDate);
		       		dtRecord.setTime(lTime);
		       		String sDate = sdf.format(dtRecord);
		       		
		       		if(requestCode == 101)
		       		{
			       		TextView tvDate = (TextView)findViewById(R.id.textViewDateRangeStart);
			        	tvDate.setText(sDate);
		       		}
		       		if(requestCode == 102)
		       		{
			       		TextView tvDate = (TextView)findViewById(R.id.textViewDateRangeEnd);
			        	tvDate.setText(sDate);
		       		}
		       		
		    	}
		    	catch (Exception  e) 
		    	{
		    		Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
		    	}     
		    }
		}

	    
}
