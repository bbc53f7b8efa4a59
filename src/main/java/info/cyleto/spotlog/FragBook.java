/*
 * Browses a rail-vehicle logbook stored in SQLite at four levels: companies grouped by country, a
 * company's classes (or its unseen locos in book mode), a class's locos, and one loco's sighting
 * records. dMode holds the level and sSelect the key of the item being shown, while sComp, sClass
 * and sNumber remember parent keys and the row to reselect, so DoBack can climb one level and
 * restore the list position. Refresh, run on every resume, rewires listeners and dispatches on
 * dMode to a Show method. Each Show method switches the visible header panel, queries mDB, and
 * replaces mAdapter on the shared ListView, closing the old adapter's cursor first. Row clicks
 * descend through DoClick, the Prev and Next buttons step between siblings, and context menus, the
 * edit-loco activity and the photo picker write through mDB and then requery the list.
 */
package info.cyleto.spotlog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class FragBook extends ListFragment {


    /**
     * The declaration order is the drill-down order. DoClick moves one step to the right and
     * DoBack one step to the left.
     */
    enum DisplayMode {TOP, COMPANY, CLASS, RECORDS};
    /**
     * onCreate calls setRetainInstance(true), so this field survives rotation, and the next
     * Refresh redraws whatever level the user had reached.
     */
    DisplayMode dMode = DisplayMode.TOP;

    /**
     * The host activity, which supplies the shared database and whose Refresh is called after a
     * record is added from a context menu.
     */
    SpotLogActivity Main;
    /**
     * Borrowed from the host in onCreateView and not opened or closed here.
     */
    SpotLogDB mDB = null;

    /**
     * Shared by the Show and Move methods for one-row lookups and for list queries. Each Show
     * method assigns the list's own query here last, which is why the result and context-menu
     * handlers can requery this field to refresh what is on screen.
     */
    Cursor cursor;
    /**
     * The adapter currently on lv. Before a new one replaces it, its cursor is closed.
     */
    SimpleCursorAdapter mAdapter;

    /**
     * Key of the item being shown, and its meaning depends on dMode. At COMPANY it is a company
     * code, at CLASS a class _id, and at RECORDS a loco _id, except on the lone-loco path, where
     * it is the class _id.
     */
    String sSelect;
    /**
     * Assigned in Refresh from getListView, so it stays null until the first resume.
     */
    ListView lv=null;
    View rootView = null;

    /**
     * Company code of the company being browsed. ShowTop clears it and ShowCompany sets it from
     * sSelect. It also names the photo subfolder.
     */
    String sComp = "";
    /**
     * Class _id as a string. After DoBack from a class, ShowCompany uses it to scroll to that
     * class and then empties it.
     */
    String sClass = "";

    /**
     * Loco _id that ShowClass should scroll to after returning from a loco's records. Every
     * forward navigation empties it.
     */
    String sNumber = "";
    /**
     * ClassCode of the class last shown, used to build the photo file name.
     */
    String sClassCode = "";
    /**
     * Request code for the file dialog. The loco editor uses the literal 18 instead.
     */
    final int REQUEST_PHOTO=5;

    /**
     * In book mode, the company level lists unseen locos instead of classes, and the class level
     * lists only unseen locos. The field mirrors the pref_BookMode preference.
     */
    boolean bBookMode = false;

    /**
     * Inflates the layout but leaves lv unset. getListView only works once this view is attached,
     * so list setup waits for Refresh in onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
    {
        // inflate the book layout
        rootView = inflater.inflate(R.layout.book, container, false);
        Main = (SpotLogActivity)getActivity();
        mDB = Main.mDB;
        // Only a positive _id leads to deletion.
        int idb = mDB.GetInt("SELECT _id FROM comp WHERE compcode='db'");
        // A company with code 'db' is removed through the same DeleteSet call that the
        // delete-company menu uses, each time this view is created.
        if (idb>0) mDB.DeleteSet("db",""+idb,getActivity());
        return rootView;
    }

    /**
     * Reads the book-mode preference before any view exists, so the first Refresh already knows
     * which company layout to use.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        try
        {
            super.onCreate(savedInstanceState);
            // Keeping the instance keeps dMode, sSelect and the parent keys across configuration
            // changes, so rotation does not reset navigation to the top.
            setRetainInstance(true);
            Main = (SpotLogActivity)getActivity();
            bBookMode = PreferenceManager.getDefaultSharedPreferences(Main).getBoolean("pref_BookMode",false);

        }
        catch (Exception err){Toast.makeText(getActivity(), err.toString(), Toast.LENGTH_LONG).show();}
    }

    /**
     * Redraws the current level and reattaches the context menu. The order matters because Refresh
     * is what assigns lv.
     */
    @Override
    public void onResume()
    {
        try
        {
            super.onResume();
            // Must come before registerForContextMenu, since lv is null until Refresh assigns it
            // on the first resume.
            Refresh();
            registerForContextMenu(lv);
            // Re-read so that later navigation reflects a preference changed while paused. The
            // Refresh above ran with the value held before this line.
            bBookMode = PreferenceManager.getDefaultSharedPreferences(Main).getBoolean("pref_BookMode",false);

        }
        catch (Exception err){Toast.makeText(getActivity(), err.toString(), Toast.LENGTH_LONG).show();}
    }

    @Override
    public void onPause()
    {
        try
        {
            // Pairs with the registration made in onResume.
            unregisterForContextMenu(lv);
            unregisterForContextMenu(lv);
            super.onPause();
        }
        catch (Exception err){Toast.makeText(getActivity(), err.toString(), Toast.LENGTH_LONG).show();}
    }


    /**
     * Rebinds the row-click handler, the Prev, Next and Edit buttons and the five coded loco
     * fields, then redraws the level stored in dMode. Called on resume and when book mode changes,
     * so all state must already be in the fields.
     */
    public void Refresh()
    {
        try
        {

            // Requires the fragment's content view, which exists after onCreateView.
            lv = getListView();
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    // For a cursor adapter, getItem returns the shared cursor moved to the clicked
                    // row, and DoClick reads its columns directly.
                    Cursor cur = (Cursor) mAdapter.getItem(position);
                    if (id!=R.id.relativeLayoutButtons)
                    DoClick(cur);
                }
            });

            ((Button)rootView.findViewById(R.id.buttonBookPrev)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MovePrev();
                }
            });
            ((Button)rootView.findViewById(R.id.buttonBookNext)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MoveNext();
                }
            });
            ((Button)rootView.findViewById(R.id.buttonBookEdit)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ButtonEdit();
                }
            });

            ((TextView)rootView.findViewById(R.id.textLocoLivery)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each coded loco field sends its own category name with its text view, so
                    // ShowCodeToast can look up the meaning of the code shown in that field.
                    ShowCodeToast("Livery",R.id.textLocoLivery);
                }
            });
            ((TextView)rootView.findViewById(R.id.textLocoDepot)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ShowCodeToast("Depot",R.id.textLocoDepot);
                }
            });
            ((TextView)rootView.findViewById(R.id.textLocoOwner)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ShowCodeToast("Owner",R.id.textLocoOwner);
                }
            });
            ((TextView)rootView.findViewById(R.id.textLocoPool)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ShowCodeToast("Pool",R.id.textLocoPool);
                }
            });
            ((TextView)rootView.findViewById(R.id.textLocoStatus)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ShowCodeToast("Status",R.id.textLocoStatus);
                }
            });


            // Each level redraws from the state fields alone, with no arguments.
            switch (dMode)
            {
                case TOP: ShowTop(); break;
                case COMPANY: ShowCompany(); break;
                case CLASS: ShowClass(); break;
                // A lone loco's class (sSelect is sClass) is shown again through ShowClass.
                case RECORDS: if (sSelect==sClass) {dMode = DisplayMode.CLASS; ShowClass();} else ShowLoco(); break;
            }
        }
        catch (Exception err){Toast.makeText(getActivity(), err.toString(), Toast.LENGTH_LONG).show();}
    }

    /**
     * At CLASS, opens ActivityAddBook in edit mode for the current class. At RECORDS, opens the
     * loco editor for a result. TOP and COMPANY do nothing, and the button bar is hidden at those
     * levels anyway.
     */
    private void ButtonEdit()
    {
        try
        {
            switch (dMode)
            {
                case TOP: break;
                case COMPANY: break;

                case CLASS:
                {
                    // sSelect is a class _id at this level.
                    String sSQL = "SELECT * FROM class WHERE _id=" + sSelect;
                    Cursor c = mDB.Query(sSQL);
                    // Reads the first row only, so the class is expected to exist.
                    c.moveToFirst();
                    String sSubComp = c.getString(c.getColumnIndex("SubComp"));
                    c.close();

                    Intent intent = new Intent(getActivity(), ActivityAddBook.class);
                    intent.putExtra("Comp", sComp);
                    intent.putExtra("SubComp", sSubComp);
                    // GetClass looks up ClassCode by sClass, which ShowClass set from sSelect.
                    intent.putExtra("Class", GetClass());
                    intent.putExtra("EditMode",true);
                    startActivity(intent);
                    break;
                }
                case RECORDS:
                {
                    // either sClass is actually the class id, or it is a loco id

                    int iWebID = mDB.GetInt("SELECT webid FROM loco WHERE _id=" + sSelect);
                    // On the lone-loco path sSelect holds the class _id, so the loco lookup above
                    // does not apply and the webid is taken from the class's Link row instead.
                    if (sClass==sSelect)
                    {
                        // get webid of first loco of this class
                        String sSQL = "SELECT Loco FROM Link WHERE Class=" + sSelect;
                        // GetInt takes the value from the query's first column.
                        iWebID  = mDB.GetInt(sSQL);
                    }

                    Integer.parseInt(sClass);
                    Intent intent = new Intent(Main.getApplicationContext(), ActivityEditLoco.class);
                    intent.putExtra("Class", sClass);
                    intent.putExtra("ID", iWebID);
                    // Result code 18 is handled in onActivityResult, which may delete the loco and
                    // step back a level.
                    startActivityForResult(intent, 18);

                    break;
                }
            }
        }
        catch (Exception err){Toast.makeText(getActivity(), err.toString(), Toast.LENGTH_LONG).show();}
    }

    /**
     * Looks up and shows the meaning of a code displayed in a loco field. The text is read from
     * the view, so it carries the label ShowField prefixed.
     */
    private void ShowCodeToast(String sCat, int textFieldID)
    {
        try
        {
            TextView tv = (TextView)rootView.findViewById(textFieldID);
            String sCode = tv.getText().toString();
            int iColon = sCode.indexOf(":");
            // Keeps what follows the first colon. For example, "Depot: AB" becomes "AB". Text with
            // no colon, or a colon at position 0, is used whole.
            if (iColon>0) sCode = sCode.substring(iColon+1).trim();

            // The category and code are passed as they stand. Nothing is shown when the returned
            // definition is empty.
            String sDef = mDB.getCodeDefintion(sCat, sCode);
            if (sDef.length()>0)
            {
                Toast toast = Toast.makeText(getActivity(), sDef, Toast.LENGTH_LONG);
                // Recolours the message text of the toast's default view so the definition stands
                // out in yellow.
                TextView v = (TextView) toast.getView().findViewById(android.R.id.message);
                v.setTextColor(Color.YELLOW);
                toast.show();
            }
        }
        catch (Exception err){Toast.makeText(getActivity(), err.toString(), Toast.LENGTH_LONG).show();}
    }

    /**
     * At CLASS and RECORDS, walks the sibling list in a fixed order while remembering the previous
     * id. When the current id is reached, that previous id becomes the selection and the level is
     * redrawn. At TOP and COMPANY it only redraws.
     */
    public void MovePrev()
    {
        try
        {
            String sPrev = "";
            String sSQL;

            switch (dMode)
            {
                case TOP: ShowTop(); break;
                case COMPANY: ShowCompany(); break;

                case CLASS:
                {
                    // Same order as ShowCompany's default list: by SubComp, then Num0 with spaces
                    // removed and read as an integer. For example, "37 401" sorts as 37401.
                    sSQL = "SELECT Class._id FROM class WHERE Comp=" + DatabaseUtils.sqlEscapeString(sComp) + " "
                            + "ORDER BY SubComp, CAST(REPLACE(Num0,' ','') AS INTEGER)";

                    cursor = mDB.Query(sSQL);
                    cursor.moveToFirst();
                    sPrev = "";
                    do
                    {
                        String sClsID = "" + cursor.getInt(0);
                        if (sClsID.compareTo(sSelect)==0)
                        {
                            // At the first row sPrev is still empty, so the selection stays where
                            // it is.
                            if (sPrev.length()>0) sSelect = sPrev;
                            break;
                        }
                        sPrev = sClsID;
                    }
                    while (cursor.moveToNext());
                    if (cursor != null) cursor.close();
                    // ShowClass also copies the new sSelect into sClass.
                    ShowClass();
                    break;
                }
                case RECORDS:
                {
                    // A lone loco's class (sSelect is sClass) has nothing to step to.
                    if (sSelect==sClass) break;
                    // Lists the class's live locos by number with spaces removed. Deleted links
                    // and deleted locos are left out, so they are never stepped onto.
                    sSQL = "SELECT Loco._id FROM Link "
                            + "LEFT JOIN Loco ON Link.Loco=Loco.webID "
                            + "WHERE Link.Class=" + sClass
                            + " aND link.del IS NULL AND loco.del IS NULL "
                            + "ORDER BY cast(replace(Number,' ','') AS int) ";

                    cursor = mDB.Query(sSQL);
                    cursor.moveToFirst();
                    do
                    {
                        String sLocoID = "" + cursor.getInt(0);
                        if (sLocoID.compareTo(sSelect)==0)
                        {
                            // As for classes, the first loco keeps the selection unchanged.
                            if (sPrev.length()>0) sSelect = sPrev;
                            break;
                        }
                        sPrev = sLocoID;
                    }
                    while (cursor.moveToNext());
                    if (cursor != null) cursor.close();
                    // Redraws the records of the loco now in sSelect.
                    ShowLoco();
                }
            }
        }
        catch (Exception err){Toast.makeText(getActivity(), err.toString(), Toast.LENGTH_LONG).show();}
    }

    /**
     * Mirrors MovePrev. When the current id is found, the cursor is advanced one row and that row
     * becomes the selection. At the last row there is no next row, so nothing changes.
     */
    public void MoveNext()
    {
        try
        {
            String sSQL;

            switch (dMode)
            {
                case TOP: ShowTop(); break;
                case COMPANY: ShowCompany(); break;

                case CLASS:
                {
                    sSQL = "SELECT Class._id FROM class WHERE Comp=" + DatabaseUtils.sqlEscapeString(sComp) + " "
                            +"ORDER BY SubComp,CAST(REPLACE(Num0,' ','') AS INTEGER)";

                    cursor = mDB.Query(sSQL);
                    cursor.moveToFirst();
                    do
                    {
                        String sClsID = "" + cursor.getInt(0);
                        if (sClsID.compareTo(sSelect)==0)
                        {
                            // moveToNext returns false on the last row, which leaves sSelect as it
                            // was.
                            if (cursor.moveToNext())
                            {
                                sClsID = "" + cursor.getInt(0);
                                sSelect = sClsID;
                            }
                            // Stops the scan once the step is taken. Otherwise the loop would go
                            // on comparing the remaining rows against the new selection.
                            break;
                        }
                    }
                    while (cursor.moveToNext());
                    if (cursor != null) cursor.close();

                    ShowClass();
                    break;
                }
                case RECORDS:
                {
                    // A lone loco's class (sSelect is sClass) has nothing to step to.
                    if (sSelect==sClass) break;
                    sSQL = "SELECT Loco._id FROM Link "
                            + "LEFT JOIN Loco ON Link.Loco=Loco.webID "
                            + "WHERE Link.Class=" + sClass
                            + "  aND link.del IS NULL AND loco.del IS NULL "
                            + "ORDER BY cast(replace(Number,' ','') AS int) ";

                    cursor = mDB.Query(sSQL);
                    cursor.moveToFirst();
                    do
                    {
                        String sLocoID = "" + cursor.getInt(0);
                        if (sLocoID.compareTo(sSelect)==0)
                        {
                            if (cursor.moveToNext())
                            {
                                sLocoID = "" + cursor.getInt(0);
                                sSelect = sLocoID;
                            }
                            break;
                        }
                    }
                    while (cursor.moveToNext());
                    if (cursor != null) cursor.close();

                    ShowLoco();
                }
            }
        }
        catch (Exception err){Toast.makeText(getActivity(), err.toString(), Toast.LENGTH_LONG).show();}
    }

    /**
     * Climbs one level and redraws, restoring sSelect to the parent key that the target Show
     * method expects. At TOP there is nothing above, so nothing happens.
     */
    public void DoBack()
    {
        try
        {
            switch (dMode)
            {
                case TOP: break;
                case COMPANY:
                {
                    dMode = DisplayMode.TOP; // back to top
                    ShowTop();
                    break;
                }
                case CLASS:
                {
                    // ShowCompany copies sSelect into sComp, so the company code goes back into
                    // sSelect. sClass still holds this class's _id, and ShowCompany scrolls to it.
                    sSelect = sComp;
                    sNumber = "";
                    dMode = DisplayMode.COMPANY; // back to company
                    ShowCompany();
                    break;
                }
                case RECORDS:
                {
                    // sSelect holds a class id rather than a loco _id only when ShowClass jumped
                    // straight to a lone loco. In that case the class level is skipped and the
                    // view returns to the company. ShowClass then leaves sSelect and sClass the
                    // same object, as ButtonEdit tests; a loco _id may equal a class _id in value.
                    // Otherwise the loco _id is kept in sNumber so ShowClass can reselect its row.
                    if (sSelect==sClass)
                    {
                        sSelect = sComp;
                        sNumber = "";
                        dMode = DisplayMode.COMPANY; // back to company
                        ShowCompany();
                    }
                    else
                    {
                        sNumber = sSelect;
                        sSelect = sClass;
                        dMode = DisplayMode.CLASS; // back to class
                        ShowClass();
                    }

                    break;
                }
            }
        }
        catch (Exception err){Toast.makeText(getActivity(), err.toString(), Toast.LENGTH_LONG).show();}
    }

    /**
     * Descends one level from the clicked row. It sets sSelect to the key the next Show method
     * reads and switches dMode before redrawing.
     */
    public void DoClick(Cursor cur)
    {
        try
        {
            switch (dMode)
            {
                case TOP:
                {
                    // Company rows are keyed by CompCode rather than _id, because the company
                    // level queries comp by code.
                    sSelect = cur.getString(cur.getColumnIndex("CompCode"));
                    dMode = DisplayMode.COMPANY;
                    ShowCompany();
                    break;
                }
                case COMPANY:
                {
                    sNumber = "";

                    // click could come from normal display by company or display by book
                    sSelect = "" + cur.getInt(cur.getColumnIndex("_id"));

                    // In book mode the company list shows locos, so the row _id is a loco _id. Its
                    // class is found through Link, and the view opens at that class.
                    if (bBookMode)
                    {
                    sSelect = "" + mDB.GetInt("SELECT Class._id FROM loco " +
                            "LEFT JOIN LINK ON Link.Loco=Loco.webid "+
                            "LEFT JOIN Class ON Link.Class=Class._id "+
                            "WHERE loco._id=" + cur.getInt(cur.getColumnIndex("_id")));
                    }

                    dMode = DisplayMode.CLASS;
                    ShowClass();
                    break;
                }
                case CLASS:
                {
                    sNumber = "";
                    // The class-level list selects Loco.*, so the row _id is the loco _id that
                    // ShowLoco queries by.
                    sSelect = "" + cur.getInt(cur.getColumnIndex("_id"));
                    dMode = DisplayMode.RECORDS;
                    ShowLoco();
                    break;
                }
                // Record rows have no deeper level.
                case RECORDS: break;
            }
        }
        catch (Exception err){Toast.makeText(getActivity(), err.toString(), Toast.LENGTH_LONG).show();}
    }

    /**
     * Shows the company list grouped by country, with only the list visible. Clearing sComp and
     * sClass means no later level inherits a stale parent.
     */
    public void ShowTop()
    {
        try
        {
            sComp = "";
            sClass = "";

            // hide all except list view (countries/companies)
            ((LinearLayout)rootView.findViewById(R.id.LocoPanel)).setVisibility(View.GONE);
            ((LinearLayout)rootView.findViewById(R.id.CompPanel)).setVisibility(View.GONE);
            ((LinearLayout)rootView.findViewById(R.id.ClassPanel)).setVisibility(View.GONE);
            rootView.findViewById(R.id.relativeLayoutButtons).setVisibility(View.GONE);

            // DoNotMatch and hide are selected only so that bindView can grey out or collapse
            // rows.
            String sSQL = "SELECT _id, CompName, Country, DoNotMatch, id1,CompCode,[hide] ";
            sSQL += "FROM Comp ";

            // The subquery picks each country's first company by name as id1. bindView draws the
            // country banner and flag only on the row whose _id equals it.
            sSQL += " LEFT JOIN ( ";
            // For each distinct country, the inner SELECT returns the _id of its alphabetically
            // first company whether hidden or not. For example, with companies "Alpha" and "Beta"
            // in one country, id1 is Alpha's _id.
            sSQL += " SELECT (SELECT _id FROM Comp AS c2 WHERE c2.Country=Con1 ORDER BY CompName LIMIT 1) AS id1, Con1 ";
            sSQL += " FROM ( ";
            sSQL += " SELECT country AS Con1 ";
            sSQL += " FROM Comp ";
            sSQL += " ) ";
            // GROUP BY gives one row per country, so the join below attaches exactly one id1 to
            // each company.
            sSQL += " GROUP BY Con1";
            sSQL += " )";

            sSQL += " ON Country=Con1";
            // Hidden companies are dropped, except the one that carries the country banner. A
            // hidden country therefore still shows its banner row, with the name cells collapsed,
            // so its Show menu item stays reachable.
            sSQL += " WHERE hide IS NULL OR hide=0 OR _id=id1";
            sSQL += " ORDER BY Country, CompName";



            String[] columns = new String[] { "Country", "CompName", "CompCode" };
            cursor = mDB.Query(sSQL);

            // The old adapter's cursor is closed before the new adapter takes over the list.
            if (mAdapter != null) mAdapter.getCursor().close();
            mAdapter = new SimpleCursorAdapter(getActivity(),R.layout.rowtop, cursor, columns, new int[] {R.id.CELLCOUNTRY, R.id.CELLNAME, R.id.CELLCODE} )
            {
                @Override
                public void bindView(View view, Context context, Cursor cursor)
                {
                    // determine first instance of country for annotation
                    int id = cursor.getInt(cursor.getColumnIndex("_id"));
                    int gid = cursor.getInt(cursor.getColumnIndex("id1"));

                    // A NULL hide reads as 0, so an unset flag counts as shown.
                    int hide=cursor.getInt(cursor.getColumnIndex("hide"));


                    int iDNMatch =  cursor.getInt(cursor.getColumnIndex("DoNotMatch"));

                    String sCountry = cursor.getString(cursor.getColumnIndex("Country"));

                    // Only the country's first company draws the blue country banner and flag,
                    // which turns the sorted list into visual groups.
                    if (id==gid)
                    {
                        TextView tvCountry =((TextView)view.findViewById(R.id.CELLCOUNTRY));
                        tvCountry.setTextColor(Color.WHITE);
                        tvCountry.setBackgroundColor(Color.BLUE);
                        tvCountry.setVisibility(View.VISIBLE);

                        // also add country graphic
                        sCountry = cursor.getString(cursor.getColumnIndex("Country"));

                        ImageView imageView = (ImageView) view.findViewById(R.id.CountryImage);
                        imageView.setBackgroundColor(Color.BLUE);
                        imageView.setVisibility(View.VISIBLE);

                        // A result of 0 falls back to the generic country drawable, so a flag
                        // image is always set on banner rows.
                        int iBitmapID = mDB.GetCountryFlag(sCountry);
                        if (iBitmapID==0) iBitmapID = R.drawable.country;


                        if (iBitmapID>0)
                        {
                            Bitmap bitmap;
                            Resources res = context.getResources();
                            bitmap= BitmapFactory.decodeResource(res, iBitmapID);
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                    else
                    {
                        ((TextView)view.findViewById(R.id.CELLCOUNTRY)).setVisibility(View.GONE);
                        ((ImageView) view.findViewById(R.id.CountryImage)).setVisibility(View.GONE);
                    }

                    // Only the banner row of a hidden country gets here, given the WHERE clause,
                    // and its company cells are collapsed to leave just the banner.
                    if (hide>0)
                    {
                        ((TextView)view.findViewById(R.id.CELLNAME)).setVisibility(View.GONE);
                        ((TextView)view.findViewById(R.id.CELLCODE)).setVisibility(View.GONE);

                    }
                    else
                    {
                        ((TextView)view.findViewById(R.id.CELLNAME)).setVisibility(View.VISIBLE);
                        ((TextView)view.findViewById(R.id.CELLCODE)).setVisibility(View.VISIBLE);
                    }

                    // Companies marked do-not-match are greyed. Because views are recycled, the
                    // colour is reset to black in the other branch.
                    if (iDNMatch>0)
                    {
                        ((TextView)view.findViewById(R.id.CELLNAME)).setTextColor(Color.GRAY);
                        ((TextView)view.findViewById(R.id.CELLCODE)).setTextColor(Color.GRAY);
                    }
                    else
                    {
                        ((TextView)view.findViewById(R.id.CELLNAME)).setTextColor(Color.BLACK);
                        ((TextView)view.findViewById(R.id.CELLCODE)).setTextColor(Color.BLACK);
                    }

                    // The superclass fills in the mapped text after the visibility and colour
                    // changes above.
                    super.bindView(view, context, cursor);
                }
            };

            lv.setAdapter(mAdapter);
        }
        catch (Exception err){Toast.makeText(getActivity(), err.toString(), Toast.LENGTH_LONG).show();}
    }

    /**
     * Book-mode company level. It fills the company header, then lists the company's unseen locos
     * ordered by subcompany and number, with a subcompany banner on the first loco of each group.
     */
    public void ShowCompanyNeeded()
    {
        try
        {
            // sSelect holds the company code clicked at TOP, or the one restored by DoBack.
            sComp = sSelect;

            System.currentTimeMillis();

            // hide loco panel goes to subcomp level
            ((LinearLayout)rootView.findViewById(R.id.LocoPanel)).setVisibility(View.GONE);
            ((LinearLayout)rootView.findViewById(R.id.CompPanel)).setVisibility(View.VISIBLE);
            ((LinearLayout)rootView.findViewById(R.id.ClassPanel)).setVisibility(View.GONE);
            rootView.findViewById(R.id.relativeLayoutButtons).setVisibility(View.GONE);

            try
            {
                String sSQL = "SELECT * FROM comp WHERE CompCode=" + DatabaseUtils.sqlEscapeString(sSelect);
                cursor = mDB.Query(sSQL);
                cursor.moveToFirst();

                ShowField(cursor,"","Country",R.id.textCompCountry);
                ShowField(cursor,"","CompName",R.id.textCompName);
                ShowField(cursor,"","CompCode",R.id.textCompCode);
                ShowField(cursor,"","Note",R.id.textCompNote);

                String sSort = cursor.getString(cursor.getColumnIndex("Sorting"));
                if (sSort==null) sSort="";
                sSort.trim();

                if (cursor != null) cursor.close();
            }
            catch (Exception err){Toast.makeText(getActivity(), err.toString(), Toast.LENGTH_LONG).show();}


            // get only the unseen locos of this company
            try
            {
                // NumZ comes from the derived table below and is NULL for rows that table does not
                // match.
                String sSQL = "SELECT Loco._id,SubComp,ClassCode,Number,NumZ FROM Loco ";
                sSQL+= " LEFT JOIN Link ON Link.Loco=Loco.webid ";
                sSQL+= " LEFT JOIN Class ON Link.Class=Class._id";

                sSQL+= " LEFT JOIN (";
                // For each SubComp, NumZ is the lowest unseen number, and CC is taken from that
                // same row, which is how SQLite treats bare columns next to MIN. For example, with
                // unseen 20001, 37401 and 37402 in one subcompany, NumZ is 20001 and CC is that
                // loco's class.
                sSQL+= " SELECT SubComp AS SC,ClassCode AS CC, MIN(CAST(REPLACE(Number,' ','') AS INTEGER)) AS NumZ FROM loco";
                sSQL+= " LEFT JOIN Link ON Link.Loco=Loco.webid ";
                sSQL+= " LEFT JOIN Class ON Link.Class=Class._id";
                sSQL+= " WHERE Class.Comp=" + DatabaseUtils.sqlEscapeString(sSelect);
                sSQL+= " AND (Loco.Seen IS NULL OR Loco.Seen<1) and loco.del IS NULL AND link.del IS NULL";
                sSQL+= " GROUP BY subcomp )";
                // Only locos of the class holding the minimum get a NumZ. Every other row joins to
                // NULL, which reads as 0 and is never bannered.
                sSQL+= " ON subcomp=SC AND classcode=CC ";

                sSQL+= " WHERE Class.Comp=" + DatabaseUtils.sqlEscapeString(sSelect);
                // Uses the same filter as the derived table, so the loco that set NumZ is always
                // in the list.
                sSQL+= " AND (Loco.Seen IS NULL OR Loco.Seen<1) and loco.del IS NULL AND link.del IS NULL";
                sSQL+= " ORDER BY SubComp, CAST(REPLACE(Number,' ','') AS INTEGER) ";

                String[] columns = new String[] {"SubComp", "ClassCode", "Number" };

                cursor = mDB.Query(sSQL);
                if (mAdapter != null) mAdapter.getCursor().close();
                mAdapter = new SimpleCursorAdapter(getActivity(), R.layout.rowcompanyunseen, cursor, columns, new int[] {R.id.CELLSUBCOMP, R.id.CELLCLASS, R.id.CELLNUMBER} )
                {
                    @Override
                    public void bindView(View view, Context context, Cursor cursor)
                    {
                        // Number is read with the cursor's integer conversion and compared with
                        // NumZ, the numeric minimum. A NumZ of 0 never marks a row.
                        int Num = cursor.getInt(cursor.getColumnIndex("Number"));
                        int NumZ = cursor.getInt(cursor.getColumnIndex("NumZ"));

                        if (Num==NumZ && NumZ != 0)
                        {
                            TextView tvCELLSUBCOMP =((TextView)view.findViewById(R.id.CELLSUBCOMP));
                            tvCELLSUBCOMP.setTextColor(Color.WHITE);
                            tvCELLSUBCOMP.setBackgroundColor(Color.BLUE);
                            tvCELLSUBCOMP.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            ((TextView)view.findViewById(R.id.CELLSUBCOMP)).setVisibility(View.GONE);
                        }

                        super.bindView(view, context, cursor);
                    }
                };

                // columnIndex is the cursor column, and 1 is SubComp in this query. Its first
                // {...} group is removed before display. Returning false hands every other case
                // back to the adapter's default binding.
                mAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder()
                {
                    @Override
                    public boolean setViewValue(View view, Cursor cursor, int columnIndex)
                    {
                        boolean handled = true; // assume true
                        if (columnIndex == 1)
                        {
                            String sSubComp = cursor.getString(columnIndex);
                            // Text with no brace is left to the default binding.
                            if (sSubComp.contains("{"))
                            {
                                int iStart = sSubComp.indexOf("{");
                                int iEnd = sSubComp.indexOf("}",iStart);
                                sSubComp = sSubComp.substring(0,iStart) + sSubComp.substring(iEnd+1);

                                TextView textView = (TextView) view;
                                textView.setText(sSubComp);
                            }
                            else return false; // don't bother if nothing to change

                        } else handled = false; // let the adapter bind other columns

                        return handled;
                    }
                });

                lv.setAdapter(mAdapter);

                // sClass has no meaning at this level, so it is emptied.
                sClass = "";
            }
            catch (Exception err){Toast.makeText(getActivity(), err.toString(), Toast.LENGTH_LONG).show();}
        }
        catch (Exception err){Toast.makeText(getActivity(), err.toString(), Toast.LENGTH_LONG).show();}
    }


    /**
     * Company level. Book mode defers to ShowCompanyNeeded. Otherwise it fills the company header,
     * lists the company's classes with subcompany banners and symbols, and scrolls back to the
     * class last visited.
     */
    public void ShowCompany()
    {
        if (bBookMode) ShowCompanyNeeded();
        else
        {

        try
        {
            // From here on sComp is the parent key used by ShowClass, the photo path and MovePrev.
            sComp = sSelect;

            String  sSQL;
            System.currentTimeMillis();

            // hide loco panel goes to subcomp level
            LinearLayout llLocoPanel = (LinearLayout)rootView.findViewById(R.id.LocoPanel);
            llLocoPanel.setVisibility(View.GONE);

            LinearLayout llCompPanel = (LinearLayout)rootView.findViewById(R.id.CompPanel);
            llCompPanel.setVisibility(View.VISIBLE);

            LinearLayout llClassPanel = (LinearLayout)rootView.findViewById(R.id.ClassPanel);
            llClassPanel.setVisibility(View.GONE);

            rootView.findViewById(R.id.relativeLayoutButtons).setVisibility(View.GONE);

            String sSort = "";


            // fill the fields with comp values
            try
            {
                sSQL = "SELECT * FROM comp WHERE CompCode=" + DatabaseUtils.sqlEscapeString(sSelect);
                cursor = mDB.Query(sSQL);
                cursor.moveToFirst();

                ShowField(cursor,"","Country",R.id.textCompCountry);
                ShowField(cursor,"","CompName",R.id.textCompName);
                ShowField(cursor,"","CompCode",R.id.textCompCode);
                ShowField(cursor,"","Note",R.id.textCompNote);

                // Sorting holds an optional ORDER BY clause for this company's classes. It is
                // trimmed and used only when non-empty.
                sSort = cursor.getString(cursor.getColumnIndex("Sorting"));
                if (sSort==null) sSort="";
                sSort = sSort.trim();

                if (cursor != null) cursor.close();

            }
            catch (Exception err){Toast.makeText(getActivity(), err.toString(), Toast.LENGTH_LONG).show();}


            // get classes for this company
            try
            {
                sSQL ="SELECT *, (Seen||'/'||Total) AS NSeenTotal  FROM Class  WHERE Comp=" + DatabaseUtils.sqlEscapeString(sSelect);

                sSQL = "SELECT *, (Seen||'/'||Total) AS NSeenTotal ";
                sSQL += "FROM Class ";
                sSQL += " LEFT JOIN ( ";
                sSQL += " SELECT (SELECT _id FROM (SELECT * ";
                sSQL += " FROM Class ";
                sSQL += " WHERE Comp=" + DatabaseUtils.sqlEscapeString(sSelect) + " AND subcomp=scmp";

                // The token "num" is replaced by the numeric Num0 expression. For example,
                // "SubComp, num DESC" becomes "SubComp, CAST(REPLACE(Num0,' ','') AS INTEGER)
                // DESC". The replace is case-sensitive, so "Num0" itself is untouched.
                if (sSort.length()>0) sSQL += " ORDER BY " + sSort.replace("num","CAST(REPLACE(Num0,' ','') AS INTEGER)");
                else sSQL += " ORDER BY SubComp, CAST(REPLACE(Num0,' ','') AS INTEGER)";
                // id1 is the first class of each SubComp in the list's order. The derived table
                // holds Class's own columns, so a positional Sorting such as "2" names the same column.
                sSQL += " LIMIT 1)) AS id1, scmp ";
                // Lists every subcompany of the company, and the GROUP BY below reduces this to
                // one row each.
                sSQL += " FROM (SELECT subcomp AS scmp FROM Class WHERE Comp=" + DatabaseUtils.sqlEscapeString(sSelect) + ") ";
                sSQL += " GROUP BY scmp";
                sSQL += " )";


                // Attaches to each class the id1 of its own subcompany.
                sSQL += " ON subcomp=scmp";
                sSQL += " WHERE Comp=" + DatabaseUtils.sqlEscapeString(sSelect);

                // Uses the same order as id1's subquery, so the bannered class is the first of its
                // subcompany in this list.
                if (sSort.length()>0) sSQL += " ORDER BY " + sSort.replace("num","CAST(REPLACE(Num0,' ','') AS INTEGER)");
                else sSQL += " ORDER BY SubComp, CAST(REPLACE(Num0,' ','') AS INTEGER)";

                // NSeenTotal joins the counts as text. For example, Seen 3 and Total 10 give
                // "3/10".
                String[] columns = new String[] { "ClassCode", "Num0", "Num1", "NSeenTotal" };

                cursor = mDB.Query(sSQL);
                if (mAdapter != null) mAdapter.getCursor().close();
                mAdapter = new SimpleCursorAdapter(getActivity(), R.layout.rowcompany, cursor, columns, new int[] {R.id.CELLCLASS, R.id.CELLNUM0, R.id.CELLNUM1, R.id.CELLSEEN} )
                        {
                            @Override
                            public void bindView(View view, Context context, Cursor cursor)
                            {
                        // determine first instance of subcomp for annotation
                        int id = cursor.getInt(cursor.getColumnIndex("_id"));
                        int id1 = cursor.getInt(cursor.getColumnIndex("id1"));

                        // The first class of each subcompany reuses the country cell as a blue
                        // banner showing the subcompany name with its braces removed by
                        // sRemoveBraces.
                        if (id==id1)
                        {
                            TextView tvCountry =((TextView)view.findViewById(R.id.CELLCOUNTRY));
                            tvCountry.setTextColor(Color.WHITE);
                            tvCountry.setBackgroundColor(Color.BLUE);
                            tvCountry.setVisibility(View.VISIBLE);

                            String sSubComp = cursor.getString(cursor.getColumnIndex("SubComp"));
                            sSubComp = mDB.sRemoveBraces(sSubComp);
                            tvCountry.setText(sSubComp);
                        }
                        else
                        {
                            ((TextView)view.findViewById(R.id.CELLCOUNTRY)).setVisibility(View.GONE);

                        }

                        // code for an image view

                        ImageView imageView = (ImageView) view.findViewById(R.id.ClassImage);
                        // Photo holds a path relative to an app files directory, such as the
                        // "/pic/<company>/<class>.jpg" that the photo handler writes.
                        String sPhoto = cursor.getString(cursor.getColumnIndex("Photo"));

                        if (sPhoto!=null)
                        {
                            // try external directory first
                            String sFilePath = getActivity().getExternalFilesDir(null) + sPhoto;
                            File folder = new File( getActivity().getExternalFilesDir(null)+ "/pic");

                            // When the external pic folder does not exist, the same relative path
                            // is looked up under internal storage, mirroring where the photo
                            // handler falls back to saving.
                            if (!folder.exists())
                            {
                                // try internal directory
                                sFilePath = getActivity().getFilesDir() + sPhoto;
                            }

                            File imgFile = new  File(sFilePath);
                            if(imgFile.exists())
                            {
                                Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                                imageView.setImageBitmap(myBitmap);

                            }
                        }
                        else
                        {
                            // With no photo, the class symbol for this class _id is used, or the
                            // null symbol when GetClassSymbol returns 0 or less.
                            int iBitmapID = mDB.GetClassSymbol(id);
                            Bitmap bitmap;
                            if (iBitmapID>0)
                            {
                                Resources res = context.getResources();

                                bitmap = BitmapFactory.decodeResource(res, iBitmapID);
                                imageView.setImageBitmap(bitmap);
                            }
                            else
                            {
                                 // load the null symbol
                                bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.symnull );
                                imageView.setImageBitmap(bitmap);
                            }
                        }

                                super.bindView(view, context, cursor);
                            }
                        };

                // columnIndex counts cursor columns, so index 1 is the second column of Class's
                // own layout. Its first {...} group is removed, and other columns use default
                // binding.
                mAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder()
                {
                    @Override
                    public boolean setViewValue(View view, Cursor cursor, int columnIndex)
                    {
                        boolean handled = true; // assume true
                        if (columnIndex == 1)
                        {
                            String sClassCode = cursor.getString(columnIndex);
                            if (sClassCode.contains("{"))
                            {
                                int iStart = sClassCode.indexOf("{");
                                int iEnd = sClassCode.indexOf("}",iStart);
                                sClassCode = sClassCode.substring(0,iStart) + sClassCode.substring(iEnd+1);

                                TextView textView = (TextView) view;
                                textView.setText(sClassCode);
                            }
                            else return false; // don't bother if nothing to change

                        } else handled = false; // let the adapter bind other columns

                        return handled;
                    }
                });
                lv.setAdapter(mAdapter);

                // Set when DoBack left a class. The row whose _id matches is scrolled into view.
                if (sClass.length()>0)
                {
                    Cursor c = mAdapter.getCursor();
                    int iSetLength = mAdapter.getCount();
                    for (int i = 0; i < iSetLength; i++)
                    {
                        c.moveToPosition(i);
                        String sRow = c.getString(c.getColumnIndex("_id"));
                        if (sRow.equalsIgnoreCase(sClass))
                        {
                            lv.setSelection(i);
                            break;
                        }
                    }
                }
                // Emptied so that a later visit to this company does not jump to an old class.
                sClass = "";
            }
            catch (Exception err){Toast.makeText(getActivity(), err.toString(), Toast.LENGTH_LONG).show();}


        }
        catch (Exception err){Toast.makeText(getActivity(), err.toString(), Toast.LENGTH_LONG).show();}
        }
    }


    /**
     * Class level. It fills the class header, photo and, in landscape, the info list, then either
     * lists the class's locos or, for a one-loco class, jumps straight to that loco's records
     * while keeping both panels visible.
     */
    public void ShowClass()
    {
        try
        {
            // sClass becomes the same String object as sSelect. The lone-loco path below restores
            // both from one saved reference, and later sSelect==sClass checks rely on that
            // identity.
            sClass = sSelect;
            int iClassCount = 0;

            // show only the class panel, the buttons and the list view
            LinearLayout llLocoPanel = (LinearLayout)rootView.findViewById(R.id.LocoPanel);
            llLocoPanel.setVisibility(View.GONE);

            LinearLayout llCompPanel = (LinearLayout)rootView.findViewById(R.id.CompPanel);
            llCompPanel.setVisibility(View.GONE);

            LinearLayout llClassPanel = (LinearLayout)rootView.findViewById(R.id.ClassPanel);
            llClassPanel.setVisibility(View.VISIBLE);

            // The button bar with Info, Edit and Photo is shown only at this level. ShowLoco hides
            // Info and Photo.
            rootView.findViewById(R.id.relativeLayoutButtons).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.buttonBookInfo).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.buttonBookEdit).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.buttonBookPhoto).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.buttonBookEdit).setEnabled(true);
            rootView.findViewById(R.id.buttonBookPhoto).setEnabled(true);

            // Listeners are set again on each call, replacing the previous ones.
            rootView.findViewById(R.id.buttonBookInfo).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LaunchInfoView();
                }
            });
            rootView.findViewById(R.id.buttonBookPhoto).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SetPhoto();
                }
            });

            // fill the non-editable fields with class values
            try
            {
                String sSQL = "SELECT * FROM class WHERE _id=" + sSelect;
                cursor = mDB.Query(sSQL);
                cursor.moveToFirst();

                ShowField(cursor,"","Comp", R.id.textClassComp);
                ShowField(cursor,"","ClassCode",R.id.textClassCode);
                ShowField(cursor,"","Note",R.id.textClassNote);
                ShowField(cursor,"","Desc",R.id.textClassDesc);


                sClassCode = cursor.getString(cursor.getColumnIndex("ClassCode"));
                // Total decides below whether the class has a single loco.
                iClassCount  = cursor.getInt(cursor.getColumnIndex("Total"));

                // show sub company
                String sSubComp = cursor.getString(cursor.getColumnIndex("SubComp"));
                if (sSubComp!=null)
                {
                    // This local sComp shadows the field, so the header becomes "Comp/SubComp"
                    // while the browsing state is left untouched.
                    String sComp = cursor.getString(cursor.getColumnIndex("Comp")).trim();
                    sSubComp = mDB.sRemoveBraces(sSubComp);

                    TextView tv = (TextView) rootView.findViewById(R.id.textClassComp);
                    tv.setText(sComp + "/" + sSubComp);
                }

                // these fields will launch class info view
                rootView.findViewById(R.id.textClassComp).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LaunchInfoView();
                    }
                });
                rootView.findViewById(R.id.textClassCode).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LaunchInfoView();
                    }
                });
                rootView.findViewById(R.id.textClassNote).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LaunchInfoView();
                    }
                });
                rootView.findViewById(R.id.textClassDesc).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LaunchInfoView();
                    }
                });

                // The photo path is resolved the same way as for the company list rows.
                String sPhoto = cursor.getString(cursor.getColumnIndex("Photo"));

                ImageView iView = (ImageView) rootView.findViewById(R.id.imageClassPicHolder);
                if (sPhoto!=null)
                {
                    File folder = new File( getActivity().getExternalFilesDir(null)+ "/pic");
                    String sFilePath = getActivity().getExternalFilesDir(null) + sPhoto;

                    if (!folder.exists())
                    {
                        // try internal directory
                        sFilePath = getActivity().getFilesDir() + sPhoto;
                    }

                    File imgFile = new  File(sFilePath);

                    if(imgFile.exists())
                    {
                        Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                        iView.setImageBitmap(myBitmap);
                    }
                    else
                    {
                        iView.setImageBitmap(null);
                    }

                    // enable activity view to open when photo clicked
                    iView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            LaunchInfoView();
                        }
                    });
                }
                else // try getting class image
                {
                    // With no photo, the class symbol is shown. A result of 0 or less clears the
                    // image.
                    int iBitmapID = mDB.GetClassSymbol(Integer.parseInt(sClass));
                    if (iBitmapID>0)
                    {
                        Bitmap bitmap;
                        Resources res = getResources();
                        bitmap= BitmapFactory.decodeResource(res, iBitmapID);
                        iView.setImageBitmap(bitmap);
                    }
                    else
                    {
                        iView.setImageBitmap(null);

                    }
                }


                if (cursor != null) cursor.close();
            }
            catch (Exception err){Toast.makeText(getActivity(), err.toString(), Toast.LENGTH_LONG).show();}


            // info view
            try
            {
                String[] columns = new String[] { "Name", "Value" };

                // Name and Value rows describe the class.
                String sSQL = "SELECT * FROM ClassInfo WHERE Class=" + sSelect;
                cursor = mDB.Query(sSQL);

                SimpleCursorAdapter mAdapterInfo;
                mAdapterInfo = new SimpleCursorAdapter(getActivity(), R.layout.rowinfo, cursor, columns, new int[] {R.id.CELLINFONAME, R.id.CELLINFOVALUE} );

                // in landscape, adjust height of info view to number of rows, at most 5.5 lines high
                ListView lvInfo = (ListView) rootView.findViewById(R.id.listClassInfo);

                // The info list is filled only in landscape. In portrait its cursor is closed at
                // once and the list keeps whatever adapter it had.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                {
                    double dRowCount = mAdapterInfo.getCount();
                    // Height is the first row's measured height times the row count, capped at 5.5
                    // rows. For example, with 40 px rows, 3 rows give 120 px and 8 rows give 220
                    // px, leaving half a row visible.
                    if (dRowCount>5) dRowCount=5.5;

                    if (dRowCount>0)
                    {
                        // The first row is measured unconstrained as a template for every row's
                        // height.
                        View item = mAdapterInfo.getView(0, null, lvInfo);
                        item.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                        ViewGroup.LayoutParams params = lvInfo.getLayoutParams();
                        int iHeight = (int) (item.getMeasuredHeight() * dRowCount);
                        params.height = iHeight;

                        lvInfo.setLayoutParams(params);
                    }
                    // The previous info adapter's cursor is closed before replacing it.
                    if (lvInfo.getAdapter() != null) ((SimpleCursorAdapter) lvInfo.getAdapter()).getCursor().close();
                    lvInfo.setAdapter(mAdapterInfo);
                }
                else cursor.close();
            }
            catch (Exception err){Toast.makeText(getActivity(), err.toString(), Toast.LENGTH_LONG).show();}

            // loco view
            try
            {
                String[] columns = new String[] { "PNum", "Status", "Name" };
                int[] colmap = {R.id.CELLNUMBER, R.id.CELLSTATUS, R.id.CELLNAME};

                // load loco numbers in correct sequence
                String sSQL = "SELECT Loco.*, CASE WHEN Link.PNumber IS NULL THEN Loco.Number ELSE Link.PNumber END AS PNum FROM Link LEFT JOIN Loco on Loco.webID=Link.Loco WHERE Link.class=" + sSelect
                        + " AND Link.del IS NULL"
                        + " AND Loco.Del IS NULL";

                // check global preference for hiding scrapped locos
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(Main);
                // With the preference set, locos with status X or (X) are left out of the list.
                boolean bHideScrapped = sharedPref.getBoolean("pref_hidescrapped",false);
                if (bHideScrapped) sSQL+= " AND status !='X' AND status !='(X)' " ;

                // Book mode narrows the list to unseen locos, as at the company level.
                if (bBookMode)sSQL += " AND (Loco.seen IS NULL OR Loco.seen<1) ";
                // PNum prefers Link.PNumber over the loco's own number. Rows sort numerically with
                // spaces removed, then by text, so "37 401" sorts as 37401.
                sSQL += " ORDER BY cast(replace(PNum,' ','') AS int),PNum ";

                // if only one locomotive in class, then show it and make it active
                if (iClassCount==1)
                {
                    // ShowLocoByWebID overwrites sSelect with the loco _id. The class _id is put
                    // back into both sSelect and sClass as one object, which marks this state as a
                    // lone loco for Refresh, DoBack and the Move methods.
                    String sSel = sSelect;
                    sSQL = "SELECT Loco FROM Link WHERE Class=" +sSelect;
                    // The class's Link row gives the loco webid that ShowLocoByWebID expects.
                    ShowLocoByWebID(mDB.GetInt(sSQL));
                    sSelect = sSel;
                    sClass = sSel;

                    // make class and loco panels visible
                    llClassPanel.setVisibility(View.VISIBLE);
                    // ShowLoco hid the class panel, so both panels are shown again to keep the
                    // class header above the records.
                    llLocoPanel.setVisibility(View.VISIBLE);
                }
                else
                {
                    cursor = mDB.Query(sSQL);
                    if (mAdapter != null) mAdapter.getCursor().close();
                    mAdapter = new SimpleCursorAdapter(getActivity(), R.layout.rowloco, cursor, columns, colmap )
                    {

                        @Override
                        public void bindView(View view, Context context, Cursor cursor)
                        {


                            // load up photo / haulage icon
                            ImageView imageView = (ImageView) view.findViewById(R.id.PhotoIcon);
                            // Photo and Haul together choose one of four icon states. Each branch
                            // sets the image so recycled rows do not keep an old icon.
                            int iPh = cursor.getInt(cursor.getColumnIndex("Photo"));
                            int iHaul = cursor.getInt(cursor.getColumnIndex("Haul"));

                            if (iPh>0 && iHaul>0)
                            {
                                Bitmap bitmap;
                                bitmap= BitmapFactory.decodeResource(context.getResources(), R.drawable.haulcam);
                                imageView.setImageBitmap(bitmap);
                            }
                            else if (iHaul>0)
                            {
                                Bitmap bitmap;
                                bitmap= BitmapFactory.decodeResource(context.getResources(), R.drawable.haul);
                                imageView.setImageBitmap(bitmap);
                            }
                            else if (iPh>0)
                            {
                                Bitmap bitmap;
                                bitmap= BitmapFactory.decodeResource(context.getResources(), R.drawable.camera);
                                imageView.setImageBitmap(bitmap);
                            }
                            else
                            {
                                imageView.setImageBitmap(null);
                            }

                            imageView = (ImageView) view.findViewById(R.id.TickIcon);
                            // Seen above 0 shows the tick. Mark seen stores 2 and mark unseen
                            // stores -1.
                            if (cursor.getInt(cursor.getColumnIndex("Seen"))>0)
                            {
                                Bitmap bitmap;
                                bitmap= BitmapFactory.decodeResource(context.getResources(), R.drawable.tick);
                                imageView.setImageBitmap(bitmap);
                            }
                            else
                            {
                                imageView.setImageBitmap(null);
                            }
                            super.bindView(view, context, cursor);
                        }
                    };

                    lv.setAdapter(mAdapter);

                    // select the chosen row if one is set
                    if (sNumber.length()>0)
                    {
                        // Set when DoBack left a loco. The row with that loco _id is scrolled into
                        // view.
                        Cursor c = mAdapter.getCursor();
                        int iSetLength = mAdapter.getCount();
                        for (int i = 0; i < iSetLength; i++)
                        {
                            c.moveToPosition(i);
                            String sRow = c.getString(c.getColumnIndex("_id"));
                            if (sRow.equalsIgnoreCase(sNumber))
                            {
                                lv.setSelection(i);
                                break;
                            }
                        }
                    }
                }
            }
            catch (Exception err){Toast.makeText(getActivity(), err.toString(), Toast.LENGTH_LONG).show();}
        }
        catch (Exception err){Toast.makeText(getActivity(), err.toString(), Toast.LENGTH_LONG).show();}
    }

    /**
     * Opens the class info activity for sClass. Request code 0 needs no result handling.
     */
    public void LaunchInfoView()
    {
        Intent i = new Intent(getActivity(),ActivityClassInfo.class);

        // The class id goes in as a string extra.
        try{i.putExtra("iClassID",sClass);}catch(Exception e){}
        startActivityForResult(i,0);
    }


    /**
     * Returns sComp, or an empty string when it is empty.
     */
    public String GetComp()
    {
        return sComp.length()>0 ? sComp : "";
    }

    /**
     * Looks up the SubComp of the current class, or returns an empty string when no class is set.
     */
    public String GetSubComp()
    {
        return sClass.length()>0 ? mDB.GetString("class", "SubComp", "_id=" + sClass) : "";
    }

    /**
     * Looks up the ClassCode of the current class, or returns an empty string when no class is
     * set.
     */
    public String GetClass()
    {
        return sClass.length()>0 ? mDB.GetString("class", "ClassCode", "_id=" + sClass) : "";
    }

    /**
     * Opens the file picker at the app's external files folder. The chosen file comes back under
     * REQUEST_PHOTO and is copied in as the class photo.
     */
    public void SetPhoto()
    {
        File fStartPath =  getActivity().getExternalFilesDir(null);

        Intent intent1 = new Intent(getActivity(), FileDialog.class);
        // The start folder is passed as a File, which travels as a Serializable extra.
        intent1.putExtra("START_PATH", fStartPath);
        intent1.putExtra("SELECTION_MODE", SelectionMode.MODE_OPEN);
        startActivityForResult(intent1, REQUEST_PHOTO);
    }


    /**
     * Handles two results. Code 18 comes from the loco editor, which may ask for deletion.
     * REQUEST_PHOTO comes from the file picker, whose chosen image is stored and shown as the
     * class photo.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // This requires mAdapter and the list cursor already set by an earlier Show method.
        if (requestCode == 18)
        {
            if (data!=null)
            {
                // Delete set to 1 removes the loco's link to sClass through DeleteLoco and then
                // steps back a level.
                int iDel = data.getIntExtra("Delete", 0);
                if (iDel == 1)
                {
                    int iWebID = data.getIntExtra("Record", 0);
                    int iClass = Integer.parseInt(sClass);

                    mDB.DeleteLoco(iWebID, iClass, getActivity());
                    DoBack();
                }
            }
            // Runs whether or not data came back, so the list always reflects any edit.
            cursor.requery();
            mAdapter.notifyDataSetChanged();
        }

        // Copies the picked file to pic/<company>/<classcode>.jpg, records that relative path on
        // the class, shows it, and downsizes it if it is wide.
        if (requestCode == REQUEST_PHOTO)
        {
            // copy the file chosen in the file dialog into the picture folder
            try
            {
                String sPhotoPath = data.getStringExtra("RESULT_PATH");

                // sComp is directory name
                File folder = new File( getActivity().getExternalFilesDir(null)+ "/pic");
                // Folders are created one level at a time because mkdir does not create parents.
                if (!folder.exists()) folder.mkdir();

                File folder1 = new File( getActivity().getExternalFilesDir(null)+ "/pic/" + sComp);
                if (!folder1.exists()) folder1.mkdir();

                // If the external folder still does not exist, the same pic/<company> layout is
                // created under internal storage, which is where the readers fall back to looking.
                if (!folder1.exists())
                {
                    folder = new File( getActivity().getFilesDir()+ "/pic");
                    if (!folder.exists()) folder.mkdir();

                    folder1 = new File( getActivity().getFilesDir()+ "/pic/" + sComp);
                    if (!folder1.exists()) folder1.mkdir();
                }

                // Slashes are removed from the class code so it stays one file name. For example,
                // "37/4" becomes "374.jpg".
                String sFile = folder1.getPath() + "/" + sClassCode.replace("/","") +".jpg";

                InputStream in = new FileInputStream(sPhotoPath);
                OutputStream out = new FileOutputStream(sFile);

                // Copies in 1 KB chunks until read returns -1 at the end of the file.
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0){out.write(buf, 0, len);}
                in.close();
                out.close();

                // update class image DB
                String sFile1 = "/pic/" + sComp + "/" + sClassCode.replace("/","") +".jpg";
                // The stored path is relative so ShowCompany and ShowClass can prefix whichever
                // files directory holds the pic folder.
                mDB.Execute("UPDATE class SET Photo=" + DatabaseUtils.sqlEscapeString(sFile1) + " WHERE _id=" + sClass);



                // display new image
                ImageView iView = (ImageView) rootView.findViewById(R.id.imageClassPicHolder);

                // shrink image file if it is over a certain size
                sFile1 = folder1.getPath() + "/" + sClassCode.replace("/","") +".jpg";

                File imgFile = new  File(sFile1);
                if(imgFile.exists())
                {
                    Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());

                    // shrink it if too large width
                    int w = myBitmap.getWidth();
                    int h = myBitmap.getHeight();

                    int Max = 320;

                    // An image wider than 320 px is scaled to 320 wide, keeping its aspect ratio;
                    // h*Max is multiplied before dividing so integer division loses less. For
                    // example, 1280x960 becomes 320x240. The scaled image overwrites the copied
                    // file at JPEG quality 100.
                    if (w>Max)
                    {
                        Bitmap resized = Bitmap.createScaledBitmap(myBitmap , Max, h*Max/w, true);
                        iView.setImageBitmap(resized);

                        // save over existing file
                        File file = new File(sFile1);
                        file.createNewFile();
                        FileOutputStream ostream = new FileOutputStream(file);
                        resized.compress(Bitmap.CompressFormat.JPEG, 100, ostream);
                        ostream.close();
                    }
                    else
                    {
                        iView.setImageBitmap(myBitmap);
                    }
                }
                else
                {
                    iView.setImageBitmap(null);
                }



                // Tapping the new photo opens the class info view, as in ShowClass.
                iView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LaunchInfoView();
                    }
                });
            }
            catch (Exception err){Toast.makeText(getActivity(), err.toString(), Toast.LENGTH_LONG).show();}
        }
    }

    /**
     * Shows one cursor column in a text view with a label in front. The view is hidden when the
     * column does not exist or its value is null or blank. The first {...} group is removed, and
     * the labels "Form: " and "(" also reformat '|'-separated lists.
     */
    public void ShowField(Cursor c, String sLabel, String sField, int iControl)
    {
        View view = getView();
        TextView tv = (TextView)view.findViewById(iControl); // cast to TextView

        int icol = c.getColumnIndex(sField);
        // An absent column gives -1, which lets one call cover tables that lack the field.
        if (icol<0) tv.setVisibility(View.GONE); // field does not exist in DB
        else
        {
            String sVal = c.getString(icol);
            if (sVal == null) tv.setVisibility(View.GONE);
            else
            {
                sVal = sVal.trim();
                if (sVal.length() < 1) tv.setVisibility(View.GONE);
                else
                {
                    // remove { and } from text if present
                   if (sVal.contains("{"))
                   {
                       // Only the first brace group is removed. For example, "Ab{x}c" becomes
                       // "Abc".
                       int iStart = sVal.indexOf("{");
                       int iEnd = sVal.indexOf("}",iStart);
                       sVal = sVal.substring(0,iStart) + sVal.substring(iEnd+1);
                    }

                    // Form lists drop leading and trailing bars and show inner ones as "/ ". For
                    // example, "|A|B|" becomes "A/ B".
                    if (sLabel=="Form: ")
                    {
                        sVal = sVal.trim();
                        while (sVal.startsWith("|")) sVal = sVal.substring(1).trim();
                        while (sVal.endsWith("|")) sVal = sVal.substring(0,sVal.length()-1).trim();
                        sVal=sVal.replace("|", "/ ").trim();
                    }

                    // AltNumber lists become comma-separated and closed with ")". For example,
                    // "|123|456" becomes "123, 456)", and with the label it reads "(123, 456)".
                    if (sLabel=="(")
                    {
                        sVal=sVal.replace("|", ", ").trim();

                        if (sVal.startsWith(",")) sVal = sVal.substring(1);
                        if (sVal.endsWith(",")) sVal = sVal.substring(0,sVal.length()-1);

                        sVal = sVal.trim();
                        sVal = sVal + ")";
                    }

                    // The label goes on last, so the trimming above never touches it.
                    sVal = sLabel + sVal;
                    tv.setText(sVal);
                    tv.setVisibility(View.VISIBLE);
                }
            }
        }
    }


    /**
     * Opens the record level for a loco given its webid. It resolves the loco _id, its class _id
     * and its company code, so DoBack and the Move methods find their parent keys.
     */
    public void ShowLocoByWebID(int iLoc)
    {
        try
        {
            sSelect = ""+iLoc;
            dMode = DisplayMode.RECORDS;

            // get details about this loco
            try
            {
                // Class._id is aliased as ClassCode, so sClass receives the class _id, not the
                // code.
                String sSQL = "SELECT Loco.*,Loco._id AS Lid, Class._id AS ClassCode,Class.Comp AS CompCode FROM Loco "
                        + "LEFT JOIN Link ON Link.Loco=Loco.webid "
                        + "LEFT JOIN Class ON Link.Class=Class._id "
                        + "WHERE Loco.webid=" + sSelect;

                cursor = mDB.Query(sSQL);
                // Only a found row replaces the state fields.
                if (cursor.moveToFirst())
                {
                    sClass = ""+cursor.getInt(cursor.getColumnIndex("ClassCode"));
                    sComp = cursor.getString(cursor.getColumnIndex("CompCode"));
                    sSelect = cursor.getString(cursor.getColumnIndex("Lid"));
                }

                if (cursor != null) cursor.close();
            }
            catch (Exception err){Toast.makeText(getActivity(), err.toString(), Toast.LENGTH_LONG).show();}

            // ShowLoco reads sSelect as the loco _id.
            ShowLoco();
        }
        catch (Exception err){Toast.makeText(getActivity(), err.toString(), Toast.LENGTH_LONG).show();}
    }


    /**
     * Record level. It fills the loco panel from the loco row, then lists that loco's records by
     * date with photo and haulage icons.
     */
    public void ShowLoco()
    {
        try
        {
            ((LinearLayout) rootView.findViewById(R.id.LocoPanel)).setVisibility(View.VISIBLE);
            ((LinearLayout) rootView.findViewById(R.id.CompPanel)).setVisibility(View.GONE);
            ((LinearLayout) rootView.findViewById(R.id.ClassPanel)).setVisibility(View.GONE);

            rootView.findViewById(R.id.relativeLayoutButtons).setVisibility(View.VISIBLE);
            // At this level only Edit stays, which ButtonEdit routes to the loco editor.
            rootView.findViewById(R.id.buttonBookInfo).setVisibility(View.GONE);
            rootView.findViewById(R.id.buttonBookEdit).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.buttonBookEdit).setEnabled(true);
            rootView.findViewById(R.id.buttonBookPhoto).setVisibility(View.GONE);


            // Stays -1 if the loco lookup below fails.
            int iWebId=-1;
            // loco fields
            try
            {
                String sSQL = "SELECT * FROM loco WHERE _id=" + sSelect;
                cursor = mDB.Query(sSQL);
                cursor.moveToFirst();

                // Records refer to the loco by webID, not by _id.
                iWebId = cursor.getInt(cursor.getColumnIndex("webID"));

                ShowField(cursor, "Number: ", "Number", R.id.textLocoNumber);
                // The "(" label makes ShowField format AltNumber as a bracketed list.
                ShowField(cursor, "(", "AltNumber", R.id.textLocoAltNumber);

                ShowField(cursor, "Name: ", "Name", R.id.textLocoName);
                ShowField(cursor, "Status: ", "Status", R.id.textLocoStatus);
                ShowField(cursor, "Livery: ", "Livery", R.id.textLocoLivery);
                ShowField(cursor, "Pool: ", "Pool", R.id.textLocoPool);


                ShowField(cursor, "Depot: ", "Depot", R.id.textLocoDepot);
                ShowField(cursor, "Base: ", "Base", R.id.textLocoBase);
                ShowField(cursor, "Location: ", "Location", R.id.textLocoLocation);


                ShowField(cursor, "Owner: ", "Owner", R.id.textLocoOwner);
                ShowField(cursor, "Note: ", "Note", R.id.textLocoNote);
                ShowField(cursor, "Form: ", "Form", R.id.textLocoForm);



                if (cursor != null) cursor.close();
            }
            catch (Exception err){Toast.makeText(getActivity(), err.toString(), Toast.LENGTH_LONG).show();}

            try
            {
                String[] columns = new String[] { "dDate", "Number", "Location", "Note" };

                // fetch date format from preferences
                String sDateFormat = PreferenceManager.getDefaultSharedPreferences(Main).getString("pref_DateFormat", "%Y-%m-%d");
                sDateFormat+=" %H:%M";

                // Deleted records are left out, and the rest are listed oldest first.
                String sSQL = "SELECT *,strftime('" + sDateFormat + "', date) as dDate FROM record WHERE loco="+iWebId+" AND del IS NULL ORDER BY Date";

                cursor = mDB.Query(sSQL);

                if (mAdapter != null) mAdapter.getCursor().close();
                mAdapter = new SimpleCursorAdapter(getActivity(), R.layout.rowlocorecord, cursor, columns, new int[] {R.id.CELLDATE, R.id.CELLNUMBER, R.id.CELLLOCATION, R.id.CELLNOTE} )
                {

                    @Override
                    public void bindView(View view, Context context, Cursor cursor)
                    {
                        // In record rows, the TickIcon view holds the photo or haulage icon.
                        ImageView imageView = (ImageView) view.findViewById(R.id.TickIcon);

                        int iPh = cursor.getInt(cursor.getColumnIndex("Photo"));
                        int iHaul = cursor.getInt(cursor.getColumnIndex("Haul"));

                        if (iPh>0 && iHaul>0)
                        {
                            Bitmap bitmap;
                            bitmap= BitmapFactory.decodeResource(context.getResources(), R.drawable.haulcam);
                            imageView.setImageBitmap(bitmap);
                        }
                        else if (iHaul>0)
                        {
                            Bitmap bitmap;
                            bitmap= BitmapFactory.decodeResource(context.getResources(), R.drawable.haul);
                            imageView.setImageBitmap(bitmap);
                        }
                        else if (iPh>0)
                        {
                            Bitmap bitmap;
                            bitmap= BitmapFactory.decodeResource(context.getResources(), R.drawable.camera);
                            imageView.setImageBitmap(bitmap);
                        }
                        else
                        {
                            imageView.setImageBitmap(null);
                        }

                        String sNote = cursor.getString(cursor.getColumnIndex("Note"));
                        if (sNote==null) sNote="";
                        sNote = sNote.trim();

                        TextView tvNote = (TextView)view.findViewById(R.id.CELLNOTE);

                        // Rows without a note collapse the note cell. Recycled rows are shown
                        // again in the other branch.
                        if (sNote.length() < 1) tvNote.setVisibility(View.GONE);
                        else tvNote.setVisibility(View.VISIBLE);

                        super.bindView(view, context, cursor);
                    }
                };

                lv.setAdapter(mAdapter);
            }
            catch (Exception err){Toast.makeText(getActivity(), err.toString(), Toast.LENGTH_LONG).show();}


        }
        catch (Exception err){Toast.makeText(getActivity(), err.toString(), Toast.LENGTH_LONG).show();}
    }

    /**
     * Builds the long-press menu for the current level. All items are in group 3, which
     * onContextItemSelected checks, and the item ids pick the action there.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        try
        {
            AdapterView.AdapterContextMenuInfo info1 = (AdapterView.AdapterContextMenuInfo) menuInfo;
            // For a cursor adapter the item id is the row's _id. It is a comp _id at TOP, a class
            // _id at COMPANY (a loco _id in book mode), and a loco _id at CLASS.
            int iId = (int)info1.id;

            switch (dMode)
            {
                case TOP:
                {
                    Cursor c = mDB.Query("SELECT * FROM comp WHERE _id=" + iId);
                    c.moveToFirst();
                    String sMenuTitle = c.getString(c.getColumnIndex("CompCode"));
                    String sCountry = c.getString(c.getColumnIndex("Country"));
                    int iDNMatch = c.getInt(c.getColumnIndex("DoNotMatch"));

                    menu.setHeaderTitle(sMenuTitle);
                    menu.add(3, 10, 0, getString(R.string.stringDeleteCompany));
                    menu.add(3, 20, 0, getString(R.string.stringDoNotMatch));
                    menu.add(3,25,0, "Do not match all " + sCountry + " sets");
                    menu.add(3, 30, 0, "Hide " + sCountry + " sets");
                    menu.add(3, 33, 0, "Show " + sCountry + " sets");

                    // Item index 1 is the do-not-match entry, which shows as a checkbox reflecting
                    // the company's flag.
                    menu.getItem(1).setCheckable(true);
                    if (iDNMatch>0) menu.getItem(1).setChecked(true);
                    if (c != null) c.close();

                    break;
                }
                case COMPANY:
                {
                    // In book mode company rows are locos, so the only action offered is adding a
                    // record.
                    if (bBookMode)
                    {
                        Cursor c = mDB.Query("SELECT Number,ClassCode,SubComp FROM loco " +
                                "LEFT JOIN LINK ON Link.Loco=Loco.webid "+
                                "LEFT JOIN Class ON Link.Class=Class._id "+
                                "WHERE loco._id=" + iId);
                        c.moveToFirst();
                        String sMenuTitle = c.getString(c.getColumnIndex("SubComp")) + ": " +
                                c.getString(c.getColumnIndex("ClassCode")) + ": " +
                                c.getString(c.getColumnIndex("Number"));

                        menu.setHeaderTitle(sMenuTitle);
                        if (c!= null) c.close();
                        menu.add(3, 22, 0, "Add Record");
                    }
                    else
                    {

                    Cursor c = mDB.Query("SELECT * FROM class WHERE _id=" + iId);
                    c.moveToFirst();

                    String sMenuTitle = c.getString(c.getColumnIndex("Comp")) + ": " +
                            c.getString(c.getColumnIndex("ClassCode"));


                    menu.setHeaderTitle(sMenuTitle);
                    menu.add(3, 11, 0, getString(R.string.stringDeleteClass));

                    if (c != null) c.close();
                    }
                    break;
                }
                case CLASS:
                {
                    Cursor c = mDB.Query("SELECT Comp,ClassCode,Number,loco.Seen FROM loco " +
                            "LEFT JOIN Link ON Link.Loco=Loco.webid " +
                            "LEFT JOIN Class on Class._id=Link.Class " +
                            "WHERE loco._id=" + iId);
                    c.moveToFirst();
                    String sMenuTitle = c.getString(c.getColumnIndex("Comp")) + ": " +
                            c.getString(c.getColumnIndex("ClassCode")) + ": " +
                            c.getString(c.getColumnIndex("Number"));

                    menu.setHeaderTitle(sMenuTitle);

                    int iSeen=0;

                    try{iSeen = c.getInt(c.getColumnIndex("Seen"));}catch(Exception e){}

                    menu.add(3, 12, 0, getString(R.string.stringDeleteLoco));
                    // Seen above 1 counts as seen here, because mark seen stores 2, so the menu
                    // offers the opposite action.
                    if (iSeen>1) menu.add(3, 16, 0, getString(R.string.stringMarkUnSeen));
                    else menu.add(3, 15, 0, getString(R.string.stringMarkSeen));

                    menu.add(3,18,0,"Edit Loco");
                    menu.add(3,22,0,"Add Record");

                    if (c != null) c.close();
                    break;
                }
                case RECORDS: break;
            }
        }
        catch (Exception err){Toast.makeText(getActivity(), err.toString(), Toast.LENGTH_LONG).show();}
    }

    /**
     * Runs the chosen action against the long-pressed row, then requeries the list cursor so the
     * change shows. It returns true when the action was handled at the CLASS or COMPANY level, and
     * false otherwise.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        try
        {
            AdapterView.AdapterContextMenuInfo info1 = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            int iId = (int)info1.id;

            String sMenu = Integer.toString(iId);

            int menuItemIndex = item.getItemId();
            int menuGroupID = item.getGroupId();


            // Items outside group 3 are left for other handlers.
            if (menuGroupID!=3) return false;

            switch (dMode)
            {
                case TOP:
                {
                    final String sCompany = mDB.GetString("comp", "CompCode", "_id=" + sMenu);
                    final String sCountry = mDB.GetString("comp", "Country", "_id=" + sMenu);
                    // This local sComp is the comp _id string and shadows the field. DeleteSet
                    // receives both the code and the _id.
                    final String sComp = sMenu;

                    if (menuItemIndex==10)
                    {
                        // ask user whether to delete company
                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    // Only the Yes button deletes.
                                    case DialogInterface.BUTTON_POSITIVE: mDB.DeleteSet(sCompany, sComp, getActivity()); break;
                                }
                            }
                        };

                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(getString(R.string.stringDeleteCompany) + ": " + sCompany + "?")
                                .setPositiveButton(getString(R.string.stringYes), dialogClickListener)
                                .setNegativeButton(getString(R.string.stringNo), dialogClickListener)
                                .show();
                    }

                    // Flips the flag, treating any positive value as set.
                    if (menuItemIndex==20)
                    {
                        // toggle the do-not-match flag of this company
                        int iMatch = mDB.GetInt("SELECT DoNotMatch FROM comp WHERE _id="+sMenu);
                        if (iMatch>0) mDB.Execute("UPDATE comp SET DoNotMatch=0 WHERE _id=" + sMenu);
                        else mDB.Execute("UPDATE comp SET DoNotMatch=1 WHERE _id=" + sMenu);
                    }

                    // Marks every company of the row's country as do-not-match.
                    if (menuItemIndex==25)
                    {
                        String sCo = mDB.GetString("comp", "Country", "_id=" + sMenu);


                       mDB.Execute("UPDATE comp SET DoNotMatch=1 WHERE Country=" + DatabaseUtils.sqlEscapeString(sCo));
                    }

                    // Hides every company of the country. ShowTop still keeps the country's banner
                    // row so it can be shown again.
                    if (menuItemIndex==30)
                    {
                                            mDB.Execute("UPDATE comp SET hide=1 WHERE country=" + DatabaseUtils.sqlEscapeString(sCountry));
                    }

                    if (menuItemIndex==33)
                    {
                        mDB.Execute("UPDATE comp SET hide=0 WHERE country=" + DatabaseUtils.sqlEscapeString(sCountry));
                    }


                    // Refreshes the company list for every TOP action, using the cursor ShowTop
                    // assigned.
                    cursor.requery();
                    mAdapter.notifyDataSetChanged();
                    break;
                }
                case COMPANY:
                {
                    // Deletes the class by its _id through DeleteClass, then refreshes the class
                    // list.
                    if (menuItemIndex==11)
                    {
                        mDB.DeleteClass(iId,getActivity());
                        cursor.requery();
                        mAdapter.notifyDataSetChanged();
                        return true;
                    }

                    // Logs a sighting now. It inserts a record with the loco's number and webid,
                    // stamped with the local time, then updates the loco's seen state, the class
                    // counts and the first flag, and refreshes both this list and the host.
                    if (menuItemIndex==22)
                    {
                        Cursor c = mDB.Query("SELECT Comp,ClassCode,Number,loco.Seen,loco.webID FROM loco " +
                                "LEFT JOIN Link ON Link.Loco=Loco.webid " +
                                "LEFT JOIN Class on Class._id=Link.Class " +
                                "WHERE loco._id=" + iId);
                        c.moveToFirst();

                        String sNumber = c.getString(c.getColumnIndex("Number"));
                        int iWebId = c.getInt(c.getColumnIndex("webID"));
                        c.close();

                        // Only Number is a string value, and it is escaped for SQL.
                        mDB.Insert("Record", "Number,Loco,Date,mod", DatabaseUtils.sqlEscapeString(sNumber) + "," + iWebId + ",datetime('now','localtime'),datetime('now','localtime')");
                        mDB.UpdateLocoSeenFromLocoWebID(iWebId);
                        mDB.UpdateClassSeenFromLocoWebID(iWebId);
                        mDB.UpdateFirstFlagFromLocoWebID(iWebId);
                        cursor.requery();
                        mAdapter.notifyDataSetChanged();
                        Main.Refresh();
                        return true;
                    }

                    break;
                }
                case CLASS:
                {
                    // Deletes the loco's link to the current class, found by webid, then refreshes
                    // the loco list.
                    if (menuItemIndex==12)
                    {
                        Toast.makeText(getActivity(), getString(R.string.stringDeleteLoco)+": "+sMenu,Toast.LENGTH_SHORT).show();
                        int iWebID = mDB.GetInt("SELECT webid FROM loco WHERE _id=" + iId);
                        int iClass = Integer.parseInt(sClass);

                        mDB.DeleteLoco(iWebID,iClass,getActivity());
                        cursor.requery();
                        mAdapter.notifyDataSetChanged();
                        return true;
                    }

                    if (menuItemIndex==18)
                    {
                        int iWebID = mDB.GetInt("SELECT webid FROM loco WHERE _id=" + iId);
                        Integer.parseInt(sClass);
                        Intent intent;

                        intent = new Intent(Main.getApplicationContext(),ActivityEditLoco.class);
                        intent.putExtra("Class",sClass);
                        intent.putExtra("ID",iWebID);
                        startActivityForResult(intent,18);

                        return true;
                    }

                    if (menuItemIndex==15)
                    {
                        // Seen 2 marks the loco seen and mod records the change time. Class counts
                        // are then recomputed from the loco.
                        mDB.Execute("UPDATE loco SET Seen=2, mod=datetime('now','localtime')  WHERE _id=" + iId);
                        cursor.requery();
                        mAdapter.notifyDataSetChanged();

                        // update class counts
                        mDB.UpdateClassCountsFromLoco_ID(iId);
                        return true;
                    }
                    if (menuItemIndex==16)
                    {
                        // Seen -1 marks the loco unseen, followed by the same count update.
                        mDB.Execute("UPDATE loco SET Seen=-1,mod=datetime('now','localtime')  WHERE _id=" + iId);
                        cursor.requery();
                        mAdapter.notifyDataSetChanged();


                        // update class counts
                        mDB.UpdateClassCountsFromLoco_ID(iId);
                        return true;
                    }
                    if (menuItemIndex==22)
                    {
                        Cursor c = mDB.Query("SELECT Comp,ClassCode,Number,loco.Seen,loco.webID FROM loco " +
                                "LEFT JOIN Link ON Link.Loco=Loco.webid " +
                                "LEFT JOIN Class on Class._id=Link.Class " +
                                "WHERE loco._id=" + iId);
                        c.moveToFirst();

                        String sNumber = c.getString(c.getColumnIndex("Number"));
                        int   iWebId = c.getInt(c.getColumnIndex("webID"));
                        c.close();

                        mDB.Insert("Record", "Number,Loco,Date,mod", DatabaseUtils.sqlEscapeString(sNumber) + "," + iWebId + ",datetime('now','localtime'),datetime('now','localtime')");
                        mDB.UpdateLocoSeenFromLocoWebID(iWebId);
                        mDB.UpdateClassSeenFromLocoWebID(iWebId);
                        mDB.UpdateFirstFlagFromLocoWebID(iWebId);
                        cursor.requery();
                        mAdapter.notifyDataSetChanged();
                        Main.Refresh();
                        return true;
                    }


                    break;
                }
                case RECORDS:
                {
                    break;
                }
            }
        }
        catch (Exception err){Toast.makeText(getActivity(), err.toString(), Toast.LENGTH_LONG).show();}

        // Reached for TOP actions, the RECORDS level, unmatched items and exceptions.
        return false;
    }

    /**
     * Sets book mode, persists it, and redraws the current level in the matching layout.
     */
    public void BookMode(boolean b)
    {
        bBookMode = b;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(Main);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("pref_BookMode",b);
        // commit writes synchronously, so the next read of the preference sees the new value.
        editor.commit();
        Refresh();
    }

    /**
     * Re-reads the stored preference and updates the field, so callers get the saved value.
     */
    public boolean GetBookMode()
    {
        bBookMode = PreferenceManager.getDefaultSharedPreferences(Main).getBoolean("pref_BookMode",false);
        return bBookMode;
    }

}
