package info.cyleto.spotlog;

import android.app.ListActivity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import info.cyleto.spotlog.adapter.Globals;

public class ActivityCodes extends ListActivity {
	SpotLogDB mDB = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.codes);
		ListView lv = getListView();
		try 
		{
			
			Globals g = Globals.getInstance();
			if(g.mDB==null)g.mDB = new SpotLogDB(this);
			mDB = g.mDB;
			
			// The subquery gives each category the _id of its lowest code as id1 (SQLite takes a
			// bare column from the row of the one MIN). It is joined back to every row of that
			// category, and rows are sorted by cat descending, then code.
			String sSQL = "SELECT _id,Code,id1,cat,description FROM codes LEFT JOIN (SELECT _id AS id1, cat as cat1, MIN(code) FROM codes GROUP BY cat) ON cat=cat1 ORDER BY cat DESC,code";
			String[] columns = new String[] { "Cat", "Code", "Description" };
			Cursor cursor = mDB.Query(sSQL);
			startManagingCursor(cursor);
			SimpleCursorAdapter mAdapter = new SimpleCursorAdapter(this,R.layout.rowcode,cursor, columns,new int[] { R.id.CATHEADER, R.id.CODE, R.id.CODEDESC }) 
			{
				@Override
				public void bindView(View view, Context context,Cursor cursor) 
				{
					super.bindView(view, context, cursor);
					try 
					{
						// show the category header only on the first row of each category
						int id = cursor.getInt(cursor.getColumnIndex("_id"));
						int gid = cursor.getInt(cursor.getColumnIndex("id1"));
						// The header shows only on the row whose _id equals its category's id1.
						// Both branches set the colours and visibility because list rows are
						// recycled.
						if (id == gid) 
						{
							TextView tvHeader = (TextView) view.findViewById(R.id.CATHEADER);
							tvHeader.setTextColor(Color.WHITE);
							tvHeader.setBackgroundColor(Color.BLUE);
							tvHeader.setVisibility(View.VISIBLE);
						} 
						else 
						{
							TextView tvHeader = (TextView) view.findViewById(R.id.CATHEADER);
							tvHeader.setVisibility(View.GONE);
							tvHeader.setTextColor(Color.BLACK);
							tvHeader.setBackgroundColor(Color.WHITE);
						}
					} 
					catch (Exception ex) 
					{ 
					}
				}
			};
			lv.setAdapter(mAdapter);
		} 
		catch (Exception ex) 
		{
			Toast.makeText(this, ex.toString(), Toast.LENGTH_LONG).show();
		}
	}

}
