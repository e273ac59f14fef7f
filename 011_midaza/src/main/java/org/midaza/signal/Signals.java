/*
 * Sets the JVM's HUP handler to SIG_IGN and keeps the previous handler so that resetHup can
 * restore it.
 */
package org.midaza.signal;

import org.midaza.Log;

import sun.misc.Signal;
import sun.misc.SignalHandler;

/** Ignores the hangup signal while the runtime runs with --nohup.
 *
 */
public class Signals {
	private static SignalHandler oldHandler;

	public static synchronized void ignoreHup(Log log) {
		try {
			oldHandler = Signal.handle(new Signal("HUP"), SignalHandler.SIG_IGN);
		} catch (IllegalArgumentException e) {
			log.debug("Signals: HUP not supported: " + e.getMessage());
		}
	}

	public static synchronized void resetHup(Log log) {
		// If ignoreHup never saved a handler, nothing is changed; clearing the field afterwards
		// makes a second reset a no-op.
		if (oldHandler != null) {
			Signal.handle(new Signal("HUP"), oldHandler);
			oldHandler = null;
		}
	}
}
