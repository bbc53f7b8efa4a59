package info.cyleto.spotlog.adapter;

import info.cyleto.spotlog.SpotLogDB;

/**
 * One instance for the whole app: the shared database and the text of the dataset load in progress.
 */
public class Globals {

	private static Globals instance;

	public SpotLogDB mDB = null;
	public String sParseProgress = "";

	public static synchronized Globals getInstance()
	{
		if (instance == null) instance = new Globals();
		return instance;
	}
}
