/*
 * Runs SQL typed by the user against the host activity's database and shows query results as rows
 * in the list. Text beginning with "select" goes through mDB.Query. The resulting cursor feeds a
 * row layout of up to ten field views. Any other text goes through mDB.Execute, then re-runs the
 * grid's earlier query. The fragment keeps one cursor field across calls, swaps it for each new
 * query result and closes it in onDestroy.
 */
package info.cyleto.spotlog;

import android.content.res.Configuration;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

public class FragDB extends ListFragment {

    SpotLogActivity Main;
    TextView tvSQL;
    SpotLogDB mDB = null;
    ListView lv = null;
    Cursor cursor ;
    SimpleCursorAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.db, container, false);
  
        tvSQL = (TextView) rootView.findViewById(R.id.editText1);
        
        // The host must be a SpotLogActivity, since the database object is borrowed from it rather
        // than opened here.
        Main = (SpotLogActivity)getActivity();
        mDB =  Main.mDB;

        Button button = (Button) rootView.findViewById(R.id.button1);
        button.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v){
				DoExecSQL();
			}
		});

        return rootView;
    }
    
    public void onResume() {
    	 super.onResume();
    }
    
    public void onCreate(Bundle save) {
    	super.onCreate(save);
    	// Retaining the instance keeps the cursor and adapter alive across configuration changes
    	// such as rotation.
    	setRetainInstance(true);
    }
    
    public void onDestroy() {
    	super.onDestroy();
    	// Releases whichever query result the grid was showing last.
    	if (cursor!=null) cursor.close();
    }
    
    public void DoExecSQL() {
    	String sSQL = tvSQL.getText().toString();
   
    	lv= getListView();
    	int n;
    	String[] columns;
    	int[] colmap;
		
		try {
			
			// The check is on the raw text, so leading spaces before "select" send the statement
			// down the Execute branch.
			if (sSQL.toLowerCase().startsWith("select")) {
				//Select SQL
				Toast.makeText(getActivity(), sSQL, Toast.LENGTH_SHORT).show();
				
				// If Query throws, cursor keeps this old value, because the assignment never
				// happens.
				Cursor cOld = cursor;
				cursor = mDB.Query(sSQL);
				if (cursor!= null && cursor.moveToFirst()) {
					n = cursor.getColumnCount();
					// The cap matches the screen width: a 12-column result shows its first 10
					// columns in landscape and its first 5 in portrait.
					if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
						if (n>10) {n=10;}
					} else {
						if (n>5) {n=5;}
					}
					
					columns = new String[n];
					colmap = new int[n];
					
					// Column i of the result is bound to view FieldN with N = i + 1, so the arrays
					// always line up one-to-one.
					if (n>0) {colmap[0]= R.id.Field1;}
					if (n>1) {colmap[1]= R.id.Field2;}
					if (n>2) {colmap[2]= R.id.Field3;}
					if (n>3) {colmap[3]= R.id.Field4;}
					if (n>4) {colmap[4]= R.id.Field5;}
					if (n>5) {colmap[5]= R.id.Field6;}
					if (n>6) {colmap[6]= R.id.Field7;}
					if (n>7) {colmap[7]= R.id.Field8;}
					if (n>8) {colmap[8]= R.id.Field9;}
					if (n>9) {colmap[9]= R.id.Field10;}
					
					// Counting down fills the names for indexes n-1 to 0, so only the first n
					// result columns are shown.
					while(n>0) {
						n--;
						columns[n] = cursor.getColumnName(n);
					}
					
					// The adapter needs an _id column: a result without one takes the row's position
					// as its id.
					final int iCols = cursor.getColumnCount();
					// iCols is one past the last real column index, so it never collides with one;
					// with a 3-column result, index 3 is the added _id.
					Cursor c = cursor.getColumnIndex("_id")>=0 ? cursor : new CursorWrapper(cursor) {
						public int getColumnIndexOrThrow(String sCol) {return sCol.equals("_id") ? iCols : super.getColumnIndexOrThrow(sCol);}
						public long getLong(int i) {return i==iCols ? getPosition() : super.getLong(i);}
					};
					mAdapter= new SimpleCursorAdapter(getActivity(),R.layout.databaserow,c,columns,colmap);
					lv.setAdapter(mAdapter);
					// The grid no longer shows the earlier result.
					if (cOld!=null) cOld.close();
				}else {
					// The grid keeps the earlier result.
					if (cursor!=null) cursor.close();
					// The earlier cursor stays the grid's data, so the next non-select statement
					// still has something to requery.
					cursor = cOld;
					Toast.makeText(getActivity(), R.string.stringNoResults, Toast.LENGTH_SHORT).show();
				}
				
			} else {
				//Other SQL
				mDB.Execute(sSQL);
				// Refreshes the grid from an earlier SELECT, if there is one.
				if (cursor!=null) {
					// requery re-runs the last SELECT, so rows changed by the statement just
					// executed show up without retyping the query.
					cursor.requery();
					mAdapter.notifyDataSetChanged();
				}
			}
			
		} catch (Exception e) {
			// Errors from either branch end here, so a bad statement leaves the grid and cursor as
			// they were before the call.
			Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_LONG).show();
		}

	}

}
