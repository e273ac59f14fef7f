package org.midaza.launch;

import java.awt.GraphicsEnvironment;

import javax.swing.JOptionPane;

/**
 * Shows a launch error in a dialog where there is a display.
 */
public class LauncherUI {

	public static void reportErrorUI(String errorMessage, String programName) {
		if (GraphicsEnvironment.isHeadless()) return;
		try {
			JOptionPane.showMessageDialog(null, errorMessage, programName,
				JOptionPane.ERROR_MESSAGE);
		}
		catch (Throwable t) {}
	}
}
