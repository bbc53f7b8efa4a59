/*
 * Lets the user pick a date and, unless the DateOnly extra is 1, a 24-hour time, then returns them
 * to the calling activity. onCreate seeds both pickers from the incoming Time extra, which is in
 * milliseconds. The Update button rebuilds a Date from the pickers and finishes with RESULT_OK.
 * The result carries the day of month as Date and the full millisecond value as Time.
 */
package info.cyleto.spotlog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.Date;

public class EditTime extends Activity {
	DatePicker dtDate = null;
	TimePicker dtTime = null;
	Date dT;
	
    @Override 
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edittime);
        
        dtDate=(DatePicker)findViewById(R.id.datePicker1);
        dtTime=(TimePicker)findViewById(R.id.timePicker1);
        
        dtTime.setIs24HourView(true);
        
        // A missing Time extra gives 0, the Unix epoch, so the pickers then open on the epoch in
        // the device's time zone.
        long lTime = getIntent().getLongExtra("Time", 0);
        int lDate = (int)getIntent().getLongExtra("Date", 0);
        int iDateOnly = getIntent().getIntExtra("DateOnly", 0);
        
        // Only the exact value 1 hides the time picker; any other value shows both pickers.
        if (iDateOnly ==1) {
        	dtTime.setVisibility(View.GONE);
        }
        
        
        dT = new Date();
        
   
        dT.setDate(lDate);
        // setTime replaces the whole instant, so the pickers below show the date and time carried
        // by the Time extra.
        dT.setTime(lTime);
        
        dtTime.setCurrentHour(dT.getHours());
        dtTime.setCurrentMinute(dT.getMinutes());
        // Date counts years from 1900, so 1900 is added back for the picker's calendar year.
        dtDate.updateDate(dT.getYear()+1900,dT.getMonth(),dT.getDate());
        
        
        Button Button1 = (Button)findViewById(R.id.buttonUpdate);
        Button1.setOnClickListener(new View.OnClickListener() { 
        					public void onClick(View v){
        						try {
        							// The deprecated constructor takes the year minus 1900,
        							// undoing the +1900 used when seeding; seconds and
        							// milliseconds start at zero.
        							dT=new Date(dtDate.getYear()-1900,dtDate.getMonth(),dtDate.getDayOfMonth());
            						dT.setHours(dtTime.getCurrentHour());
            						dT.setMinutes(dtTime.getCurrentMinute());
            						Intent resultIntent = new Intent();
            						// Only the day of month (1 to 31) is returned as Date; the
            						// full chosen instant is in Time.
            						resultIntent.putExtra("Date", (long)dT.getDate());
            						resultIntent.putExtra("Time", dT.getTime());
            						setResult(Activity.RESULT_OK, resultIntent);
            						finish();
        						} catch (Exception e) {
        							// Any failure keeps the activity open and shows the exception
        							// text instead of returning a result.
        							Toast.makeText(getApplicationContext(), e.toString(),  Toast.LENGTH_LONG).show();
        						}
        					} 
        });
    }
}
