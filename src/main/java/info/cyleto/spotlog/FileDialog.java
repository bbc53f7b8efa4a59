/*
 * A ListActivity for browsing files, starting at the File in the START_PATH extra, or at "/" when
 * there is none. ShowDir fills lNames and gives the list a new adapter over it, and
 * onListItemClick finds the tapped name by its position in that same list. A tapped folder is
 * listed in turn, while any other choice ends the activity with RESULT_PATH.
 */
package info.cyleto.spotlog;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Lists the folder given as START_PATH (a File). A folder opens, ".." goes up; a file (or, with
 * SELECTION_MODE MODE_SELECTFOLDER, a folder) is returned as RESULT_PATH.
 */
public class FileDialog extends ListActivity {

	File fDir;
	int iMode = SelectionMode.MODE_OPEN;
	ArrayList<String> lNames = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		File fStart = (File) getIntent().getSerializableExtra("START_PATH");
		iMode = getIntent().getIntExtra("SELECTION_MODE", SelectionMode.MODE_OPEN);
		ShowDir(fStart != null ? fStart : new File("/"));
	}

	void ShowDir(File fFolder) {
		fDir = fFolder;
		setTitle(fDir.getPath());
		// The list is reused for each folder, so it is emptied before ".." and the new names go
		// in.
		lNames.clear();
		if (fDir.getParentFile() != null) lNames.add("..");
		// list() gives null for a folder it cannot read, which leaves only "..".
		String[] sFiles = fDir.list();
		if (sFiles != null) {
			// Only the names are sorted, so ".." stays first.
			Arrays.sort(sFiles);
			lNames.addAll(Arrays.asList(sFiles));
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, lNames));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		String sName = lNames.get(position);
		File fChosen = sName.equals("..") ? fDir.getParentFile() : new File(fDir, sName);
		// In MODE_SELECTFOLDER every tap returns a result, ".." included, since ".." resolves to
		// the parent folder. A plain file returns in every mode.
		if (fChosen.isDirectory() && iMode != SelectionMode.MODE_SELECTFOLDER) {
			ShowDir(fChosen);
			return;
		}
		Intent resultIntent = new Intent();
		resultIntent.putExtra("RESULT_PATH", fChosen.getPath());
		setResult(RESULT_OK, resultIntent);
		finish();
	}
}
