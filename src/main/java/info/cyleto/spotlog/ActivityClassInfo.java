/*
 * Shows one class row and its name/value info list, and steps to the previous or next class of the
 * same company. The iClassID extra sets the starting row, sClassID holds the current id, and sComp
 * holds the company read from that row. MovePrev and MoveNext list that company's classes ordered
 * by Num0, move sClassID one place and call ShowInfo to redraw.
 */
package info.cyleto.spotlog;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import info.cyleto.spotlog.adapter.Globals;

import java.io.File;

public class ActivityClassInfo extends Activity 
{
	SpotLogDB mDB = null;
	/**
	 * Current class _id as text. It is compared with ids rendered from getInt, so it must be in
	 * the same plain decimal form.
	 */
	String sClassID = "";
	/**
	 * Company of the shown class, set by ShowInfo and used by the navigation queries; null when
	 * the Comp column is null.
	 */
	String sComp = "";

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.classinfo);
		Globals g = Globals.getInstance();
		if(g.mDB==null)g.mDB = new SpotLogDB(this);
		mDB = g.mDB;
		sClassID = getIntent().getStringExtra("iClassID");
		((Button) findViewById(R.id.buttonBookPrev)).setOnClickListener(new View.OnClickListener() 
        {
			public void onClick(View view) 
			{
				MovePrev();
			}
		});
		((Button) findViewById(R.id.buttonBookNext)).setOnClickListener(new View.OnClickListener() 
        {
			public void onClick(View view) 
			{
				MoveNext();
			}
		});
		ShowInfo();
	}
	public void ShowInfo()
	{
		try
		{
			// sClassID goes into the SQL unquoted. If no row matches, moveToFirst fails and the
			// first read from the cursor throws, which is toasted.
			String sSQL= "SELECT * FROM class WHERE _id="+sClassID;
			Cursor cursor = mDB.Query(sSQL);
			cursor.moveToFirst();
			// Empty labels show each value as it is; ShowField hides the view when the value is
			// missing or blank.
			ShowField(cursor,    "", "Comp", R.id.textClassComp);
			ShowField(cursor, "", "ClassCode", R.id.textClassCode);
			ShowField(cursor, "", "Note", R.id.textClassNote);
			ShowField(cursor, "", "Desc", R.id.textClassDesc);
			sComp = cursor.getString(cursor.getColumnIndex("Comp"));
			String sPhoto = cursor.getString(cursor.getColumnIndex("Photo"));
			ImageView iView = (ImageView)findViewById(R.id.imageClassPicHolder);
			if(sPhoto!= null)
			{
				// Photo is appended to the external files directory path with no separator added.
				// If that file does not exist, the image view keeps whatever it showed before.
				String sFilePath = getExternalFilesDir(null)+sPhoto;
				File imgFile = new File(sFilePath);
				if(imgFile.exists())
				{
					Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
					iView.setImageBitmap(myBitmap);
				}
			}
			else
			{
				iView.setImageBitmap(null);
			}
			if(cursor!= null) cursor.close();
		}
		catch (Exception ex) 
		{
			Toast.makeText(this, ex.toString(), Toast.LENGTH_LONG).show();
		}
		try 
		{
			String[] columns = new String[] { "Name", "Value" };
			String sSQL = "SELECT * FROM ClassInfo WHERE Class="+sClassID;
			Cursor cursor = mDB.Query(sSQL);
			// The adapter needs an _id column and keeps using the cursor, so the cursor is not
			// closed here; the previous class's cursor is closed as its adapter is replaced.
			SimpleCursorAdapter mAdapterInfo = new SimpleCursorAdapter(this,R.layout.rowinfo,cursor,columns,new int[] {R.id.CELLINFONAME, R.id.CELLINFOVALUE});
			ListView lvInfo = (ListView) findViewById(R.id.listClassInfo);
			if (lvInfo.getAdapter() != null) ((SimpleCursorAdapter) lvInfo.getAdapter()).getCursor().close();
			lvInfo.setAdapter(mAdapterInfo);
		}
		catch (Exception ex) 
		{
			Toast.makeText(this, ex.toString(), Toast.LENGTH_LONG).show();
		}
	}

	
	public void MovePrev()
	{
		try 
		{
			// Quotes in the company are doubled for the SQL literal; a null sComp becomes the
			// literal text null.
			String sSQL = "SELECT Class._id FROM class WHERE Comp='" + (sComp == null ? null : sComp.replace("'","''")) + "' ORDER BY Num0";
			Cursor cursor = mDB.Query(sSQL);
			cursor.moveToFirst();
			String sPrev = "";
			// Walks the ordered ids while remembering the previous one. On a match, sClassID moves
			// back one; at the first class it stays. If the current id is not found, nothing
			// changes, and an empty result makes getInt throw, which is toasted.
			do 
			{
				String sClsID = ""+cursor.getInt(0);
				if (sClsID.compareTo(sClassID) == 0) 
				{
					if (sPrev.length()>0) sClassID = sPrev;
					break;
				}
				sPrev = sClsID;
			} while (cursor.moveToNext());
			ShowInfo();
			if (cursor != null)	cursor.close();
		} 
		catch (Exception ex) 
		{
			Toast.makeText(this, ex.toString(), Toast.LENGTH_LONG).show();
		}
	}
	
	public void MoveNext()
	{
		try 
		{
			String sSQL = "SELECT Class._id FROM class WHERE Comp='" + (sComp == null ? null : sComp.replace("'","''")) + "' ORDER BY Num0";
			Cursor cursor = mDB.Query(sSQL);
			cursor.moveToFirst();
			do
			{
				String sClsID = ""+cursor.getInt(0);
				if (sClsID.compareTo(sClassID) == 0) 
				{
					// At the last class moveToNext fails and the id is kept, so Next there redraws
					// the same class.
					if (cursor.moveToNext()) 
					{
						sClsID = "" + cursor.getInt(0);
						sClassID = sClsID;
					}
					break;
				}
			}
			while (cursor.moveToNext());		
			ShowInfo();
			if (cursor != null) cursor.close();
		} 
		catch (Exception ex) 
		{
			Toast.makeText(this, ex.toString(), Toast.LENGTH_LONG).show();
		}
	}

	
	/**
	 * Hides the view when the column is missing, or its value is null or blank after trimming;
	 * otherwise shows label plus value. Labels are compared with ==, so they match the literals
	 * "Form: " and "(" that callers pass. With "(", the value abc shows as (abc), and with "Form:
	 * ", pipes become spaces.
	 */
	public void ShowField(Cursor c, String sLabel, String sField, int iControl)
	{
		TextView tv = (TextView)findViewById(iControl);
		int icol = c.getColumnIndex(sField);
		if(icol < 0) tv.setVisibility(View.GONE);
		else
		{
			String sVal = c.getString(icol);// get current item
			if(sVal == null) tv.setVisibility(View.GONE);
			else
			{
				sVal = sVal.trim();
				if(sVal.length() < 1) tv.setVisibility(View.GONE);
				else
				{
					if (sLabel == "Form: ") sVal = sVal.replace("|", " ").trim();
					sVal = sLabel+sVal;
					if (sLabel == "(") sVal += ")";
					tv.setText(sVal);
					tv.setVisibility(View.VISIBLE);
				}
			}
		}	
	}
}
