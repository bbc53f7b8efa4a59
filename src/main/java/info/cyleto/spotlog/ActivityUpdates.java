/*
 * Lists the locos updated in the last seven days, newest first, in a list bound to the app's
 * shared database. onCreate reuses the SpotLogDB held in the Globals singleton, or creates it
 * there on first use, then runs one join query and hands the cursor to a SimpleCursorAdapter that
 * copies four result columns into the row layout's views.
 */
package info.cyleto.spotlog;

import android.app.ListActivity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import info.cyleto.spotlog.adapter.Globals;

public class ActivityUpdates extends ListActivity 
{

    SpotLogDB mDB=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.updates);
        ListView lv=getListView();
        try {
            Globals g=Globals.getInstance();
            if (g.mDB==null) g.mDB = new SpotLogDB(this);
            mDB=g.mDB;
            String sSQL;
            // SUBSTR takes 5 characters from position 6, so an updated value in the YYYY-MM-DD
            // text form that date() produces shows as its MM-DD part. Selecting loco._id supplies
            // the _id column that a cursor adapter requires.
            sSQL="SELECT loco._id,Number,SUBSTR(updated,6,5) AS upd,diff,ClassCode,Comp";
            sSQL+=" FROM loco LEFT JOIN Link ON Link.Loco=Loco.webID LEFT JOIN CLASS ON link.class=class._id";
            sSQL+=" WHERE updated > date('now','-7 day')";
            sSQL+=" ORDER BY updated DESC ";
            String[] columns={"upd","Comp","Number","diff"};
            Cursor cursor=mDB.Query(sSQL);
            // startManagingCursor ties the cursor to this activity's lifecycle, so it is not
            // closed here.
            startManagingCursor(cursor);
            SimpleCursorAdapter mAdapter =
                    new SimpleCursorAdapter(this, R.layout.rowupdate,
                            cursor,
                            columns,
                            new int[] { R.id.UPDATEDATE,R.id.UPDATECOMP,R.id.UPDATENUMBER,R.id.UPDATEDESC})
                    {
                        @Override
                        public void bindView(View view, Context context, Cursor cursor)
                        {
                            super.bindView(view, context, cursor);
                        }
                    };
            lv.setAdapter(mAdapter);
        } catch (Exception e) {
            Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();        
        }
    }

}
