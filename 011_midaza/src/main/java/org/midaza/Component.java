package org.midaza;

/** A part of the runtime that a context creates, initialises, starts and stops.
 *
 */
public interface Component {
	void init (Log log, Context context);
	void start ();
	void stop ();
}
