package org.midaza;

import java.util.ArrayList;

/** Filters the launcher's help text and options.
 *
 */
public interface LauncherEventHandler {
	void init (Log log);
	String[] filterHelpText (String[] helpText);
	void filterOption (ArrayList<String> options, int i);
	void endOptions (ArrayList<String> options);
}
