/*
 * Wraps one SQLite database that the constructor opens at once through an inner SQLiteOpenHelper,
 * which runs the given create statement when the file is new and again on a version change. Most
 * helpers paste caller-supplied table names, columns, conditions and already quoted values
 * straight into SQL text, with sSQL and quoteIdentifier doing the quoting. Export walks every user
 * table into an XML file of tables, columns and rows. Import reads that shape back, adding missing
 * tables and columns before inserting each row. DoDBChecksAndUpgrades is an empty hook run after
 * opening, after DropAndRecreate and after Import.
 */
package info.cyleto.spotlog;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;
import android.util.Xml;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class Database  {

    /**
     * The open connection that every query and write uses; open() sets it, and after close() it
     * must be reopened before further calls.
     */
    protected SQLiteDatabase db;

    private String DATABASE_NAME="";
    private int DATABASE_VERSION=1;
    /**
     * Read by DBHelper.onCreate, so it must be set before the helper first opens the database.
     */
    private String DATABASE_CREATE = "";
    final Context context;

    private DBHelper dbHelper;

    /**
     * Opening here means getWritableDatabase runs onCreate with dbCreate for a new file, or
     * onUpgrade when iVer is above the stored version, before the constructor returns; the hook
     * then runs on the open connection.
     */
    public Database(Context _context,String dbName,int iVer,String dbCreate)
    {
        context = _context;
        DATABASE_NAME=dbName;
        DATABASE_VERSION=iVer;
        DATABASE_CREATE=dbCreate;
        dbHelper = new DBHelper(context, DATABASE_NAME,
                null, DATABASE_VERSION);
        open();
        DoDBChecksAndUpgrades();
    }

    /**
     * Empty here; being public and non-final, a subclass can override it to check or extend the
     * schema, and it runs at the end of the constructor, DropAndRecreate and Import.
     */
    public void DoDBChecksAndUpgrades()
    {
    }

    // ---opens the database---
    public void open() throws SQLException
    {
        // Creates or upgrades the file through DBHelper when needed, and throws if it cannot be
        // opened for writing.
        db = dbHelper.getWritableDatabase();
    }

    // ---closes the database---
    public void close()
    {
        db.close();
    }

    /**
     * Adds a table holding only an autoincrement _id when none of that name exists; an existing
     * table is left as it is. Errors show as a toast and are not thrown.
     */
    public void CheckCreateTable(String sTableName)
    {
        try {
            String sSQL="CREATE TABLE IF NOT EXISTS "+quoteIdentifier(sTableName);
            sSQL+=" (_id integer primary key autoincrement)";
            db.execSQL(sSQL);
        } catch (Exception e) {
            Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    public void CheckCreateColumn(String sTableName,String sCol,String sType,String sLen)
    {
        CheckCreateTable(sTableName);
        boolean bColExists=false;
        String sSQL;
        // rawQuery throws when the column does not exist, so bColExists stays false and the
        // exception itself is dropped.
        try {
            sSQL="SELECT " + quoteIdentifier(sCol) + " FROM " + quoteIdentifier(sTableName);
            Cursor c=db.rawQuery(sSQL, null);
            if (c!=null) {bColExists=true;c.close();}
        } catch (Exception e)
        {
        }
        if(!bColExists)
        {
            // An exact "int" or "bit", or "integer" in any casing (as Import passes it), maps to
            // INT. Any other type string gives TEXT.
            String s = "TEXT";
            // For example, sType "INTEGER" passes the case-insensitive check below and gives INT,
            // while "BIT" matches none of the checks and gives TEXT.
            if (sType.equals("int")) {s = "INT";}
            if (sType.equalsIgnoreCase("integer")) {s = "INT";}
            if (sType.equals("bit")) {s = "INT";} //BOOLEAN is 0,1 on SQL server
            try {
                // Rows already in the table get NULL in the new column.
                sSQL="ALTER TABLE " + quoteIdentifier(sTableName) + " ADD COLUMN " + quoteIdentifier(sCol) + " " + s;
                db.execSQL(sSQL);
            } catch (Exception e) {
                Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Wraps a name in backticks, which SQLite reads as identifier quotes, and doubles any backtick
     * inside, so a`b becomes `a``b`; a null name becomes the text null.
     */
    private static String quoteIdentifier(String sName)
    {
        return "`" + String.valueOf(sName).replace("`", "``") + "`";
    }

    /**
     * The table name is pasted in unquoted; the caller owns and must close the returned cursor.
     */
    public Cursor GetCursor(String sTable)
    {
        return db.rawQuery("SELECT * FROM " + sTable, null);
    }
    Cursor GetCursor(String sTable,String sOrder)
    {
        return db.rawQuery("SELECT * FROM " + sTable + " ORDER BY " + sOrder, null);
    }

    public void Execute(String sSQL)
    {
        db.execSQL(sSQL);
    }

    /**
     * Turns text into a SQL string literal: null counts as empty, single quotes are doubled, then
     * the ends are trimmed. For example, " it's " gives 'it''s', and blank input gives ''.
     */
    String sSQL(String sVal) //escaped string quoted
    {
        if(sVal==null) sVal="";
        sVal=sVal.replace("'","''");
        sVal=sVal.trim();
        if (sVal.length()==0) return "''";
        return "'" + sVal + "'";
    }


    /**
     * Returns the _id of the first row SQLite yields for the raw sWhere condition, or -1 when none
     * matches; the cursor is closed either way.
     */
    int GetID(String sTable,String sWhere)
    {
        int id=-1;
        String sSQL="SELECT _id FROM "+sTable+" WHERE "+sWhere;
        Cursor c = db.rawQuery(sSQL, null);
        if (c!=null)
        {
            if (c.moveToFirst())
            {
                int X = c.getColumnIndex("_id");
                id= c.getInt(X);
            }
        }
        if (c!=null) c.close();
        return id;
    }

    /**
     * Returns the first column of the first matching row as text, an empty string when no row
     * matches, and null when the stored value is NULL.
     */
    public String GetString(String sTable,String sCol,String sWhere)
    {
        String sResult="";
        String sSQL="SELECT "+sCol+" FROM "+sTable+" WHERE "+sWhere;
        Cursor c = db.rawQuery(sSQL, null);
        if (c!=null)
        {
            if (c.moveToFirst())
            {
                sResult=c.getString(0);
            }
        }
        if (c!=null) c.close();
        return sResult;
    }

    /**
     * Runs any query and returns the first column of its first row, or -1 when there is no row, so
     * a stored -1 and no row look the same.
     */
    public int GetInt(String sSQL)
    {
        int iResult=-1;
        Cursor c = db.rawQuery(sSQL, null);
        if (c!=null)
        {
            if (c.moveToFirst())
            {
                iResult=c.getInt(0);
            }
        }
        if (c!=null) c.close();
        return iResult;
    }

    /**
     * sValue must already be a SQL literal, such as sSQL's output. Lookup tries an exact match
     * first, then LIKE, which ignores ASCII case and treats % and _ as wildcards; only when both
     * miss is a row inserted and found again with LIKE. For example, sValue 'abc' finds an
     * existing ABC row on the second try instead of adding one.
     */
    protected int GetIDorAdd(String sTable,String sCol,String sValue)
    {
        int i;
        String sWhere=sCol+"="+sValue;
        i=GetID(sTable,sWhere);
        if (i>=0) return i;
        sWhere=sCol+" LIKE "+sValue;
        i=GetID(sTable,sWhere);
        if (i>=0) return i;
        String sSQL="INSERT INTO "+sTable+" ("+sCol+") VALUES ("+sValue+")";
        db.execSQL(sSQL);
        i=GetID(sTable,sWhere);
        return i;
    }

    /**
     * sFields and sValues are comma-separated lists pasted in as they are, so values must already
     * be quoted literals in matching order.
     */
    public void Insert(String sTable,String sFields,String sValues)
    {
        String sSQL="INSERT INTO "+sTable+" ("+sFields+") VALUES ("+sValues+")";
        db.execSQL(sSQL);
    }

    /**
     * Upserts on the first field: Fields and Values must be the same length and non-empty, with
     * each value a SQL literal. A quoted key is matched with LIKE, any other with =. On a match
     * every field is written to that row's _id, which is returned. Otherwise a row is inserted and
     * looked up again by equality, giving -1 if that finds nothing.
     */
    protected int InsertorUpdate(String sTable,String[] Fields, String[] Values)
    {
        int i=-1;
        String sSQL="SELECT * FROM " + sTable + " WHERE "+Fields[0]+"="+Values[0];
        if(Values[0].startsWith("'")) sSQL="SELECT * FROM " + sTable + " WHERE "+Fields[0]+" LIKE "+Values[0];
        Cursor c=db.rawQuery(sSQL, null);
        // Only the first matching row is updated, even when the key matches several.
        if (c!=null && c.moveToFirst()) {
            int X = c.getColumnIndex("_id");
            i = c.getInt(X);
            // For example, Fields {Number, diff} and Values {'123', 'x'} search WHERE Number LIKE
            // '123'; a hit with _id 7 runs UPDATE ... SET Number='123',diff='x' WHERE _id=7.
            sSQL = "UPDATE "+sTable+" SET ";
            for (int n=0;n<Fields.length;n++)
            {
                sSQL=sSQL+Fields[n];
                sSQL=sSQL+"=";
                sSQL=sSQL+Values[n];
                if (n<Fields.length-1) sSQL=sSQL+",";
            }
            sSQL=sSQL+" WHERE _id="+i;
            db.execSQL(sSQL);
            c.close();
        } else {
            if (c!=null) c.close();
            sSQL="INSERT INTO "+sTable+" (";
            for (int n=0;n<Fields.length;n++)
            {
                sSQL=sSQL+Fields[n];
                if (n<Fields.length-1) sSQL=sSQL+",";
            }
            sSQL=sSQL+") VALUES (";
            for (int n=0;n<Values.length;n++)
            {
                sSQL=sSQL+Values[n];
                if (n<Values.length-1) sSQL=sSQL+",";
            }
            sSQL=sSQL+")";
            db.execSQL(sSQL);
            sSQL="SELECT * FROM "+sTable+" WHERE "+Fields[0]+"="+Values[0];
            c = db.rawQuery(sSQL, null);
            if (c!=null && c.moveToFirst()) {
                int X = c.getColumnIndex("_id");
                i = c.getInt(X);
            }
            if (c!=null) c.close();
        }
        return i;
    }

    /**
     * Same upsert as InsertorUpdate but keyed on the first two fields, both compared with =, so at
     * least two fields are needed.
     */
    protected int InsertorUpdate2(String sTable,String[] Fields, String[] Values)
    {
        int i=-1;
        String sSQL="SELECT * FROM " + sTable +
                " WHERE "+Fields[0]+"="+Values[0]+
                " AND "+Fields[1]+"="+Values[1];
        Cursor c=db.rawQuery(sSQL, null);
        if (c!=null && c.moveToFirst()) {
            int X = c.getColumnIndex("_id");
            i = c.getInt(X);
            sSQL = "UPDATE "+sTable+" SET ";
            for (int n=0;n<Fields.length;n++)
            {
                sSQL=sSQL+Fields[n];
                sSQL=sSQL+"=";
                sSQL=sSQL+Values[n];
                if (n<Fields.length-1) sSQL=sSQL+",";
            }
            sSQL=sSQL+" WHERE _id="+i;
            db.execSQL(sSQL);
            c.close();
        } else {
            if (c!=null) c.close();
            sSQL="INSERT INTO "+sTable+" (";
            for (int n=0;n<Fields.length;n++)
            {
                sSQL=sSQL+Fields[n];
                if (n<Fields.length-1) sSQL=sSQL+",";
            }
            sSQL=sSQL+") VALUES (";
            for (int n=0;n<Values.length;n++)
            {
                sSQL=sSQL+Values[n];
                if (n<Values.length-1) sSQL=sSQL+",";
            }
            sSQL=sSQL+")";
            db.execSQL(sSQL);
            sSQL="SELECT * FROM "+sTable+" WHERE "+
                    Fields[0]+"="+Values[0]+
                    " AND "+Fields[1]+"="+Values[1];
            c = db.rawQuery(sSQL, null);
            if (c!=null && c.moveToFirst()) {
                int X = c.getColumnIndex("_id");
                i = c.getInt(X);
            }
            if (c!=null) c.close();
        }
        return i;
    }

    /**
     * The caller owns and must close the returned cursor.
     */
    public Cursor Query(String sSQL)
    {
        return db.rawQuery(sSQL, null);
    }

    /**
     * Builds a text summary of each user table: the row count, then the column names taken from
     * one random row. A table t with 3 rows and columns _id and Number gives "t: (3)\n[_id Number
     * ]\n"; an empty table shows empty brackets, since the names come from a row. Errors are
     * appended to the text rather than thrown.
     */
    public String getStats()
    {
        String sResult="";
        try{
            Cursor c = db.rawQuery
                    ("select name from sqlite_master where type = 'table'", null);
            if(c!=null && c.moveToFirst())
            {
                do {
                    String sTable=c.getString(c.getColumnIndex("name"));
                    // Skips SQLite's and Android's own bookkeeping tables by name prefix.
                    if (!(sTable.startsWith("android_") || sTable.startsWith("sqlite_")))
                    {
                        String sql = "SELECT COUNT(*) FROM "+sTable;
                        SQLiteStatement statement = db.compileStatement(sql);
                        long count = statement.simpleQueryForLong();
                        statement.close();
                        sResult+=sTable+": (";
                        sResult+=count;
                        sResult+=")\n[";
                        Cursor c2=db.rawQuery("select * from "+sTable+" ORDER BY RANDOM() LIMIT 1;", null);
                        if (c2!=null && c2.moveToFirst()) {
                            int i=c2.getColumnCount();
                            for(int colIdx=0;colIdx<i;colIdx++)
                            {
                                sResult+=c2.getColumnName(colIdx);
                                sResult+=" ";
                            }
                        }
                        if (c2!=null) c2.close();
                        sResult+="]\n";
                    }
                } while (c.moveToNext());
            }
            if(c!=null) c.close();
        } catch (Exception e) {
            sResult+=e.toString();
        }
        return sResult;
    }

    /**
     * Write failures are printed to the stack trace and swallowed, so the caller gets no signal.
     */
    public void OutHTML(OutputStreamWriter osw, String sText) {
        String s=sText;
        s=s.replace("\ufffd","&uuml;");
        s=s.replace("\ufffd","&ouml;");
        try {
            osw.write(s);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Drops every table except those with the android_ or sqlite_ prefix and then calls the hook;
     * the constructor's create statement is not rerun here. Errors show as a toast.
     */
    void DropAndRecreate()
    {
        try {
            Cursor c = db.rawQuery  ("select name from sqlite_master where type = 'table'", null);
            if(c!=null && c.moveToFirst())
            {
                do {
                    String sTable=c.getString(c.getColumnIndex("name"));
                    if (!(sTable.startsWith("android_") || sTable.startsWith("sqlite_")))
                    {
                        db.execSQL("DROP TABLE IF EXISTS " + sTable);
                    }
                } while (c.moveToNext());
            }
            if(c!=null) c.close();
            DoDBChecksAndUpgrades();
        } catch (Exception e) {
            Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Creates or overwrites sFilename with a fixed HTML page holding only a heading; errors show
     * as a toast.
     */
    public void Report(String sFilename)
    {
        try {
            File fOut=new File(sFilename);
            fOut.createNewFile();
            FileOutputStream fileos= null;
            fileos=new FileOutputStream(fOut);
            OutputStreamWriter osw=new OutputStreamWriter(fileos);

            osw.write("<HTML>");
            osw.write("<HEAD>");

            osw.write("</HEAD>");
            osw.write("<BODY>");
            osw.write("<h1>Database</h1>\n");

            osw.write("</BODY>");
            osw.write("</HTML>");
            osw.flush();
            fileos.close();
        } catch (Exception e) {
            Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
        }

    }


    /**
     * Writes an HTML table of row counts per user table. Names starting android_, sqlite_ or
     * hidden_ are left out but still emit an empty row element. IOExceptions from the writer reach
     * the caller.
     */
    public void WriteStatsHTML(OutputStreamWriter osw) throws IOException {
        osw.write("<table>");
        osw.write("<tr><td>Table</td><td>rows</td></tr>");
        Cursor c = db.rawQuery
                ("select name from sqlite_master where type = 'table'", null);
        if(c!=null && c.moveToFirst())
        {
            do {
                osw.write("<tr>");
                String sTable=c.getString(c.getColumnIndex("name"));
                if ((!(sTable.startsWith("android_") || sTable.startsWith("sqlite_"))) && (!(sTable.startsWith("hidden_"))))
                {
                    osw.write("<td>"+sTable+"</td>");
                    Cursor cc=Query("SELECT COUNT(*) FROM "+sTable);
                    cc.moveToFirst();
                    int iCount=cc.getInt(0);
                    cc.close();
                    osw.write("<td>"+iCount+"</td>");
                }
                osw.write("</tr>");
            } while (c.moveToNext());
        }
        if(c!=null) c.close();
        osw.write("</table>");
    }

    /**
     * Writes every user table except hidden_ ones to sFilename as indented UTF-8 XML. A database
     * element holds one table element per table, with name and count attributes. Inside it,
     * columns holds a name and type for each column, and rows holds one row element per record,
     * with its non-NULL values as attributes. An empty table gets only its name and count. On any
     * error the stream is closed, a toast is shown and the partial file stays.
     */
    public void Export(String sFilename)
    {
        FileOutputStream fileos= null;
        try {
            //Create XML
            File newxmlfile=new File(sFilename);
            newxmlfile.createNewFile();
            fileos=new FileOutputStream(newxmlfile);
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(fileos, "UTF-8");
            serializer.startDocument(null, true);
            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            serializer.startTag(null, "database");
            Cursor c = db.rawQuery
                    ("select name from sqlite_master where type = 'table'", null);
            if(c!=null && c.moveToFirst())
            {
                do {
                    String sTable=c.getString(c.getColumnIndex("name"));
                    if ((!(sTable.startsWith("android_") || sTable.startsWith("sqlite_"))) && (!(sTable.startsWith("hidden_"))))
                    {
                        serializer.startTag(null, "table");
                        serializer.attribute(null, "name", sTable);
                        Cursor cc=Query("SELECT COUNT(*) FROM "+sTable);
                        cc.moveToFirst();
                        int iCount=cc.getInt(0);
                        cc.close();
                        serializer.attribute(null, "count", ""+iCount);
                        //Get column names and types
                        Cursor c2=db.rawQuery("select * from "+sTable, null);
                        if (c2!=null && c2.moveToFirst()) {
                            serializer.startTag(null,"columns");
                            int i=c2.getColumnCount();
                            for(int colIdx=0;colIdx<i;colIdx++)
                            {
                                String sCol=c2.getColumnName(colIdx);
                                serializer.startTag(null,"column");
                                serializer.attribute(null,"name",sCol);
                                // The type of the column's values, NULLs skipped: text (or real,
                                // blob) if any value has it, else integer. SQLite returns
                                // lowercase names such as integer or text.
                                String sql = "SELECT typeof("+sCol+") FROM "+sTable+" WHERE "+sCol+" IS NOT NULL ORDER BY typeof("+sCol+")='integer'"; //INTEGER,TEXT,REAL,BLOB
                                // Kept when every value in the column is NULL.
                                String sType="String";
                                Cursor c3=db.rawQuery(sql, null);
                                if (c3!=null && c3.moveToFirst())
                                    {
                                        sType=c3.getString(0);
                                    }
                                if (c3!=null) c3.close();
                                serializer.attribute(null,"type",sType);
                                serializer.endTag(null,"column");
                            }
                            serializer.endTag(null,"columns");
                            serializer.startTag(null,"rows");
                            do
                            {
                                serializer.startTag(null,"row");
                                for(int colIdx=0;colIdx<i;colIdx++)
                                {
                                    String sCol=c2.getColumnName(colIdx);
                                    // A NULL value leaves its attribute out, so Import leaves that
                                    // column unset.
                                    if (c2.getString(colIdx)!=null) serializer.attribute(null,sCol,c2.getString(colIdx));
                                }
                                serializer.endTag(null, "row");
                            } while (c2.moveToNext());
                            serializer.endTag(null, "rows");
                        }
                        if (c2!=null) c2.close();
                        serializer.endTag(null, "table");
                    }
                } while (c.moveToNext());
            }
            if(c!=null) c.close();

            serializer.endTag(null, "database");
            serializer.endDocument();
            serializer.flush();
            fileos.close();

        } catch (Exception e) {
            Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
            try {
                if (fileos!=null) fileos.close();
            } catch (IOException e2) {
            }
        }
    }

    /**
     * Streams Export's XML format back in: a table element creates the table if needed, and each
     * column element adds a missing column and notes the integer ones. Each row's attributes, or
     * the text of child elements named after columns, fill a ContentValues that is inserted when
     * the row ends. Ids are dropped, so inserted rows get new _id values. Any exception stops the
     * import with a toast, leaving rows already inserted, and the hook still runs.
     */
    public void Import(XmlPullParser xIn) throws XmlPullParserException, IOException {
        try {
            String sTable="";
            String sIntCols="";
            boolean bInRow=false;
            ContentValues newEntry=null;
            int iET = xIn.getEventType();
            // Name of the most recent start tag; the TEXT case uses it as the column for element
            // text.
            String sNode="";
            while (iET!=XmlPullParser.END_DOCUMENT) {
                switch(iET) {
                    case XmlPullParser.START_TAG:
                        sNode = xIn.getName();
                        if (sNode.equals("table")) {
                            sTable=xIn.getAttributeValue(null,"name");
                            CheckCreateTable(sTable);
                            // Reset per table so integer columns from an earlier table are not
                            // applied here.
                            sIntCols = "";
                        } else if (sNode.equals("column")) {
                            String sColName = xIn.getAttributeValue(null, "name");
                            String sColType = xIn.getAttributeValue(null, "type");
                            String sColLen = xIn.getAttributeValue(null, "length");
                            // A column element missing its name or type attribute throws here and
                            // stops the import. An id column is renamed so it matches the _id
                            // column that CheckCreateTable gives new tables.
                            if (sColName.equals("id")) sColName = "_id";
                            // For example, type int becomes INTEGER, which CheckCreateColumn maps
                            // to INT and the check below adds to sIntCols; Export's lowercase
                            // integer goes the same way, while text stays TEXT.
                            if (sColType.equalsIgnoreCase("int")) sColType = "INTEGER";
                            if (sColType.equalsIgnoreCase("null")) sColType = "INTEGER";
                            CheckCreateColumn(sTable, sColName, sColType, sColLen);
                            // sIntCols lists the integer columns, each between spaces, so contains()
                            // matches whole names only.
                            if (sColType.equalsIgnoreCase("integer")) sIntCols += " " + sColName + " ";
                            if (sColType.equalsIgnoreCase("bit")) sIntCols += " " + sColName + " ";
                        } else if (sNode.equals("row")) {
                            // A fresh ContentValues per row; the row's attributes are read
                            // straight from the start tag.
                            newEntry = new ContentValues();
                            bInRow=true;
                            for (int n=0;n<xIn.getAttributeCount();n++) {
                                String sCol=xIn.getAttributeName(n);
                                String sVal=xIn.getAttributeValue(n);
                                if (sCol.equalsIgnoreCase("id") || sCol.equalsIgnoreCase("_id") ) {
                                    // id is not imported
                                } else if (sIntCols.contains(" " + sCol + " ")) {
                                    // true and false map to 1 and 0; any other text must parse as
                                    // an int, so a value such as 1.5 throws NumberFormatException
                                    // and ends the import at this row.
                                    int x=0;
                                    if (sVal.equalsIgnoreCase("false")) x=0;
                                    else if (sVal.equalsIgnoreCase("true")) x=1;
                                    else x=Integer.parseInt(sVal);
                                    // Keys are quoted so db.insert names the column with
                                    // backticks.
                                    newEntry.put(quoteIdentifier(sCol),x);
                                } else {
                                    // Turns &gt; and &lt; left in the text back into > and <.
                                    sVal=sVal.replace("&gt;",">");
                                    sVal=sVal.replace("&lt;","<");
                                    newEntry.put(quoteIdentifier(sCol),sVal);
                                }
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        sNode = xIn.getName();
                        if (sNode.equals("row")) {
                            // SQLiteDatabase.insert returns -1 instead of throwing when a row
                            // fails, so such a row is skipped without notice and the import goes
                            // on.
                            db.insert(quoteIdentifier(sTable), null, newEntry);
                            bInRow=false;
                        }
                        break;
                    case XmlPullParser.TEXT:
                        // Whitespace between child elements is no value.
                        if (bInRow && !xIn.isWhitespace()) {
                            // The text belongs to the element opened last, so <Number>12</Number>
                            // inside a row puts 12 under Number.
                            String sCol=sNode;
                            String sVal=xIn.getText();
                            if (sCol.equalsIgnoreCase("id"))
                            {
                                // id is not imported
                            } else if (sIntCols.contains(" " + sCol + " "))
                            {
                                int x;
                                if (sVal.equalsIgnoreCase("false")) x=0;
                                else if (sVal.equalsIgnoreCase("true")) x=1;
                                else x=Integer.parseInt(sVal);
                                newEntry.put(quoteIdentifier(sCol),x);
                            } else {
                                sVal=sVal.replace("&gt;",">");
                                sVal=sVal.replace("&lt;","<");
                                newEntry.put(quoteIdentifier(sCol),sVal);
                            }
                        }
                        break;
                }
                // Advance first, then reread the event type that the loop tests.
                xIn.next();
                iET = xIn.getEventType();
            }
        } catch (Exception e) {
            Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
        }
        // Runs whether or not the import succeeded.
        DoDBChecksAndUpgrades();
    }

    /**
     * Non-static so onCreate can read the enclosing object's DATABASE_CREATE.
     */
    private class DBHelper extends SQLiteOpenHelper
    {
        public DBHelper(Context context, String name,
                        SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        // Called when no database exists in disk and the helper class needs
        // to create a new one.
        @Override
        public void onCreate(SQLiteDatabase _db)
        {
            // execSQL runs one statement, so DATABASE_CREATE must hold a single statement.
            _db.execSQL(DATABASE_CREATE);
        }

        // Called when there is a database version mismatch meaning that
        // the version of the database on disk needs to be upgraded to
        // the current version.
        @Override
        public void onUpgrade(SQLiteDatabase _db, int _oldVersion,
                              int _newVersion)
        {
            // Log the version upgrade.
            Log.w("TaskDBAdapter", "Upgrading from version " +
                    _oldVersion + " to " +
                    _newVersion + ", which will destroy all old data");

            // Create a new one.
            onCreate(_db);
        }
    }

}
