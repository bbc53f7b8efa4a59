/*
 * Lets the user add locos to a data set and class, or, in edit mode, rename an existing class row.
 * The intent extras Comp, SubComp and Class prefill the three text fields, and the EditMode extra
 * decides which handler the single button runs. Adding builds an in-memory XML document with one
 * Company, one Class and a Loco element per number, then hands it to the shared SpotLogDB's Parse.
 * Updating runs one SQL UPDATE keyed on the original extras and closes the screen.
 */
package info.cyleto.spotlog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import info.cyleto.spotlog.adapter.Globals;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ActivityAddBook extends Activity {

	/**
	 * Shared database, assigned at the end of onCreate after the layout and listeners, so it stays
	 * null if any earlier step there throws.
	 */
	SpotLogDB mDB = null;
	/**
	 * Read from the EditMode extra, and false when the extra is absent.
	 */
	boolean bEditMode = false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try
		{
			setContentView(R.layout.activity_addbook);
			String sComp = getIntent().getStringExtra("Comp");
			String sSubComp = getIntent().getStringExtra("SubComp");
			String sClass = getIntent().getStringExtra("Class");
			bEditMode = getIntent().getBooleanExtra("EditMode",false);
			((EditText) findViewById(R.id.CELLSET)).setText(sComp);
			((EditText) findViewById(R.id.CELLSUBCLASS)).setText(sSubComp);
			((EditText) findViewById(R.id.CELLCLASS)).setText(sClass);
			// When editing, the button is relabelled Update, and the first and last number fields,
			// the checksum box and three other views are hidden, because an update only changes
			// the class's names.
			if(bEditMode)
			{
				((Button) findViewById(R.id.buttonAddLoco)).setText("Update");
				((Button) findViewById(R.id.buttonAddLoco)).setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View view) 
					{
						DoUpdate();
					}
				});
				findViewById(R.id.CELLFIRST).setVisibility(View.GONE);
				findViewById(R.id.CELLLAST).setVisibility(View.GONE);
				findViewById(R.id.cbXSUM).setVisibility(View.GONE);
				findViewById(R.id.textView4).setVisibility(View.GONE);
				findViewById(R.id.textView5).setVisibility(View.GONE);
				findViewById(R.id.textView6).setVisibility(View.GONE);
			}
			else
			{
				((Button) findViewById(R.id.buttonAddLoco)).setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View view) 
					{
						DoAdd();
					}
				});
			}
			// The database lives in the Globals singleton so that the screens shown here share one
			// SpotLogDB; whichever screen needs it first creates it.
			Globals g = Globals.getInstance();
			if(g.mDB==null)g.mDB = new SpotLogDB(this);
			mDB = g.mDB;
		}
		catch(Exception ex)
		{
		}
	}
	/**
	 * The WHERE clause uses the original extras, not the edited text, so the row is found by its
	 * old values. Each value has its single quotes doubled so it fits inside a SQL string literal.
	 * With LIKE, any % or _ in the old values acts as a wildcard. A missing extra makes replace
	 * throw, and that error is toasted while the screen stays open.
	 */
	public void DoUpdate()
	{
		try
		{
			String sComp0 = getIntent().getStringExtra("Comp");
			String sSubComp0 = getIntent().getStringExtra("SubComp");
			String sClass0 = getIntent().getStringExtra("Class");
			String sSet = ((EditText)findViewById(R.id.CELLSET)).getText().toString().trim();
			String sSubSet = ((EditText)findViewById(R.id.CELLSUBCLASS)).getText().toString().trim();
			String sClass = ((EditText)findViewById(R.id.CELLCLASS)).getText().toString().trim();
			String sSQL = "UPDATE class SET Comp='"+sSet.replace("'","''")+"',ClassCode='"+sClass.replace("'","''")+"',SubComp='"+sSubSet.replace("'","''")+"' WHERE Comp LIKE '"+sComp0.replace("'","''")+"' AND SubComp LIKE '"+sSubComp0.replace("'","''")+"' AND ClassCode LIKE '"+sClass0.replace("'","''")+"'";
			mDB.Execute(sSQL);
			this.finish();
		}
		catch(Exception ex)
		{
			Toast.makeText(this, ex.toString(), Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Checks the fields in order and toasts the first problem. Data set, class and first number
	 * are required, and a last number, if given, must be the same length as the first. After a
	 * successful add, only the first and last fields are cleared, so another batch can go into the
	 * same class.
	 */
	public void DoAdd()
	{
		String sSet = ((EditText)findViewById(R.id.CELLSET)).getText().toString().trim();
		String sSubSet = ((EditText)findViewById(R.id.CELLSUBCLASS)).getText().toString().trim();
		String sClass = ((EditText)findViewById(R.id.CELLCLASS)).getText().toString().trim();
		String sFirst = ((EditText)findViewById(R.id.CELLFIRST)).getText().toString().trim();
		String sLast = ((EditText)findViewById(R.id.CELLLAST)).getText().toString().trim();
		boolean bXsum =((CheckBox)findViewById(R.id.cbXSUM)).isChecked();
		if(sSet.length() < 1)Toast.makeText(this, "Specify data set", Toast.LENGTH_LONG).show();
		else if(sClass.length() < 1)Toast.makeText(this, "Specify class", Toast.LENGTH_LONG).show();
		else if(sFirst.length() < 1)Toast.makeText(this, "Specify first number", Toast.LENGTH_LONG).show();
		else if((sLast.length() > 0) && (sLast.length() != sFirst.length()))Toast.makeText(this, "Number lengths must be the same", Toast.LENGTH_LONG).show();
		else
		{
			// add new locos here
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			Document doc;
			try 
			{
				doc = dbf.newDocumentBuilder().newDocument();
				// The tree is Definition, then a Company whose Code and Name are both the data
				// set, then one Class, then the Loco elements.
				Element defele = doc.createElement("Definition");
				doc.appendChild(defele);

				Element eleclass = doc.createElement("Company");
				eleclass.setAttribute("Code", sSet);
				eleclass.setAttribute("Name", sSet);
				defele.appendChild(eleclass);

				Element eledet = doc.createElement("Class");
				eledet.setAttribute("Code", sClass);
				if(sSubSet.length() > 0)eledet.setAttribute("SubComp", sSubSet);
				eleclass.appendChild(eledet);

				// new locos get ids below the lowest existing web id and below -1
				int iID = mDB.GetInt("SELECT MIN(cast(webID AS Integer)) FROM Loco");
				// New ids count down from one below the lowest existing webID and below -1, which
				// Database.GetInt gives for "no row": with a minimum of 5 or none, a range gets -2,
				// -3, -4 and so on.
				if(iID > -1)iID = -1;
				iID--;
				if(sLast.length() < 1)
				{
					String sNum = sFirst;
					// With the checksum box ticked, the number gets a dash and GetXSum's result
					// appended.
					if(bXsum)
					{
						String sX = mDB.GetXSum(sNum);
						sNum+="-"+sX;
					}
					Element eleloco = doc.createElement("Loco");
					eleloco.setAttribute("Number", sNum);
					eleloco.setAttribute("id", ""+iID);
					// The mod attribute holds the text of a SQLite datetime expression, not a
					// computed date.
					eleloco.setAttribute("mod", "datetime('now','localtime')");
					eledet.appendChild(eleloco);
				}
				else
				{
					// it's a range, find length
					int n=1;
					int len = sFirst.length();
					// Counts n, the length of the trailing digit run that becomes the counter; the
					// part before it is kept as a prefix. For "AB123" (len 5), the digits at 4, 3
					// and 2 push n to 4, 'B' stops the loop, and the check below brings n back to
					// 3, giving prefix "AB" and counter "123". For an all-digit "123", the guard
					// stops at n=2, so "1" stays as the prefix. If the number ends in a letter, n
					// becomes 0 and parseInt of "" throws, which is toasted.
					while(sFirst.charAt(len-n)>='0'&& sFirst.charAt(len-n)<='9')
					{
						n++;
						if(n>=len)
						{
							n--;
							break;
						}
					}
					if(sFirst.charAt(len-n)<'0'|| sFirst.charAt(len-n)>'9') 
					{
						n--;
					}
					int n0 = Integer.parseInt(sFirst.substring(len-n));
					// The last number is cut at the same offset, so only its tail is read and its
					// prefix is never compared.
					int n1 = Integer.parseInt(sLast.substring(len-n));
					// Each value is zero-padded back to n digits: AB123 to AB125 gives AB123,
					// AB124 and AB125, with the id dropping by one each time. If the last number
					// is below the first, no Loco is added.
					for(int n2 = n0;n2 <= n1;n2++)
					{
						String sNum = sFirst.substring(0,len-n)+String.format("%0"+n+"d",n2);
						if(bXsum)
						{
							String sX = mDB.GetXSum(sNum);
							sNum+="-"+sX;
						}
						Element eleloco = doc.createElement("Loco");
						eleloco.setAttribute("Number", sNum);
						eleloco.setAttribute("id", ""+iID);
						eleloco.setAttribute("mod", "datetime('now','localtime')");
						eledet.appendChild(eleloco);
						iID--;
					}
				}
			}
			catch (ParserConfigurationException e) 
			{
				Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
				return; 
			}
			catch (OutOfMemoryError e) 
			{
				Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
				return; 
			}
			catch (Exception e) 
			{
				Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, "Adding locos", Toast.LENGTH_SHORT).show();
			// Reached only when the document was built without error, because every catch above
			// returns.
			mDB.Parse(doc, null, false);
			((EditText)findViewById(R.id.CELLFIRST)).setText("");
			((EditText)findViewById(R.id.CELLLAST)).setText("");
			Toast.makeText(this, "Add complete", Toast.LENGTH_SHORT).show();
			
		}
	}

}
