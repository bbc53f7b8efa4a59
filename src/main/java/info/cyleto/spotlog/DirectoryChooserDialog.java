/*
 * Shows the sub-folders of a folder in an alert dialog. Tapping one opens a new dialog for it by
 * calling chooseDirectory again, and ".." does the same for the parent. OK passes the path of the
 * folder on show to the listener.
 */
package info.cyleto.spotlog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * A dialog listing the sub-folders of a folder: a tap opens one, ".." goes up, OK hands the
 * folder shown to the listener.
 */
public class DirectoryChooserDialog {

	public interface ChosenDirectoryListener {
		void onChosenDir(String chosenDir);
	}

	Context context;
	ChosenDirectoryListener listener;

	public DirectoryChooserDialog(Context context, ChosenDirectoryListener listener) {
		this.context = context;
		this.listener = listener;
	}

	public void chooseDirectory(String sDir) {
		final File fDir = new File(sDir);
		final ArrayList<String> lNames = new ArrayList<String>();
		File[] fSubs = fDir.listFiles();
		// listFiles gives null when the path is not a folder or cannot be read, so the list then
		// holds only "..".
		if (fSubs != null) for (File f : fSubs) if (f.isDirectory()) lNames.add(f.getName());
		Collections.sort(lNames);
		// ".." goes in after the sort so it stays at the top; the root folder has no parent and
		// gets none.
		if (fDir.getParentFile() != null) lNames.add(0, "..");
		new AlertDialog.Builder(context)
			.setTitle(fDir.getPath())
			.setItems(lNames.toArray(new String[0]), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// which is the tapped item's position, and it matches lNames because the item
					// array was built from that list.
					String sName = lNames.get(which);
					chooseDirectory(sName.equals("..") ? fDir.getParent() : new File(fDir, sName).getPath());
				}
			})
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					listener.onChosenDir(fDir.getPath());
				}
			})
			.setNegativeButton(android.R.string.cancel, null)
			.show();
	}
}
