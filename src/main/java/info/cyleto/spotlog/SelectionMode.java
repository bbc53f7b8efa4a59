/*
 * Three int constants, 0 to 2, for creating, opening or choosing a folder; the class holds no
 * state.
 */
package info.cyleto.spotlog;

public class SelectionMode {
	  // known folder access modes
	  public static final int MODE_CREATE = 0;
	  public static final int MODE_OPEN = 1;
	  public static final int MODE_SELECTFOLDER = 2;
	}
