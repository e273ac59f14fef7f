package org.midaza;

import java.util.ArrayList;

/** Adds command-line options to the launcher.
 *
 */
public interface LauncherExtension {
	void init (Log log);
	String[] getHelpText ();
	// process the option at index i, returning the index after it, or -1 if the option isn't known
	int processOption (ArrayList<String> options, int i);
}
