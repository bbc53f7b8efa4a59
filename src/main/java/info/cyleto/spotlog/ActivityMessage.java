package info.cyleto.spotlog;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.Toast;

import info.cyleto.spotlog.adapter.Globals;

//////////////////////////////
// displays message stored within spotlog
///////////////////////////////
public class ActivityMessage extends Activity {

	SpotLogDB mDB = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.message);

		try {
			// database access;
			Globals g = Globals.getInstance();

			if (g.mDB == null)
				g.mDB = new SpotLogDB(this);
			mDB = g.mDB;

			// Shows only the first unread message, then marks it done so it is viewed once.
			String sSQL = "SELECT * FROM Message WHERE Done IS NULL";
			String sMessage = "";
			String sid = "";
			Cursor c = mDB.Query(sSQL);

			if (c != null) {
				if (c.moveToFirst()) {
					sMessage = c.getString(c.getColumnIndex("Message")); // get
																			// message
					sid = c.getString(c.getColumnIndex("_id")); // and id
				}
			}

			if (c != null)
				c.close();

			// update message to be viewable ONCE
			mDB.db.execSQL("UPDATE Message SET done=1 WHERE _id=?", new Object[] {sid});

			// The stored message is inserted into the page as raw HTML.
			sMessage = "<html><body>"+sMessage+"<p></p><hr><i>Press 'back' to close message</i></body></html>";
			
			/* finally set message */
			WebView oWeb=(WebView)this.findViewById(R.id.webviewMessage);
			// Loaded as it is, not URL-encoded: a '%' or '#' in the message stays as written.
			oWeb.loadDataWithBaseURL(null,sMessage,"text/html","utf-8",null);
			
		
		} catch (Exception e) {
			Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
		}

	}

}
