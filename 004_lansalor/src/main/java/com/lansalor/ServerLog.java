package com.lansalor;

import com.lansalor.lib.ServerControl;
import com.lansalor.lib.ServerView;
import com.lansalor.lib.UpdateOffer;

import java.io.File;
import java.util.ArrayList;

import org.midaza.Context;
import org.midaza.Log;
import org.midaza.RuntimeActions;

/**
 * View for server that logs all of messages sent to it.  Used when server is running in non-interactive mode.
 *
 */
public class ServerLog implements ServerView {

	/** Model for server. */
	private ServerControl control;
	
	/** Log to write messages to. */
	private Log log;
	
	/** Application runtime. */
	private Context context;
	
	/** Interface to runtime actions. */
	private RuntimeActions runtime;
	
	/**
	 * Constructs a new ServerLog.
	 * 
	 * @param control is a reference to the server control (model)
	 * @param log to write messages to
	 * @param context is the runtime for the application
	 */
	public ServerLog( ServerControl control, Log log, Context context ) {
	
		this.control = control;
		this.log = log;
		this.context = context;
	}

	/**
	 * Second phase constructor.
	 */
	public void init() {

		/* Register the view and runtime log listener with the server model. */
		control.setView( this );
		runtime = (RuntimeActions)context.getService( "org.midaza.lib.RuntimeService", RuntimeActions.class );
		runtime.addEventListener( this.control );
	}

	/**
	 * Logs a message.
	 * 
	 * @param message
	 */
	public void showStarting( String message ) {
		
		log.info( message );
	}

	/**
	 * Logs a message.
	 * 
	 * @param message
	 */
	public void showRunning( String message ) {
		
		log.info( message );
	}

	/**
	 * Logs a message.
	 * 
	 * @param message
	 */
	public void showStopping( String message ) {
		
		log.info( message );
	}

	/**
	 * Logs a message.
	 * 
	 * @param message
	 */
	public void showStopped( String message ) {
		
		log.info( message );
	}

	/**
	 * Logs a message.
	 * 
	 * @param message
	 */
	public void showRestarting( String message ) {
		
		log.info( message );
	}

	/**
	 * Logs a message.
	 * 
	 * @param message
	 */
	public void showClosing( String message ) {
		
		log.info( message );
	}

	/**
	 * Logs a message.
	 * 
	 * @param message
	 */
	public void showExiting( String message ) {
		
		log.info( message );
	}

	/**
	 * Non-interactive mode, ignores error message.
	 * 
	 * @param message
	 */
	public void showError( String message ) {
		
		// ignore
	}

	/**
	 * Non-interactive mode, ignores failure message.
	 * 
	 * @param message
	 */
	public void showFailure( String message ) {
		
		// ignore
	}
	
	/**
	 * Non-interactive mode, ignores 'about' information.
	 * 
	 * @param title
	 * @param messages
	 * @param copyright
	 */
	public void showAboutInformation( String title, ArrayList<String> messages, String copyright ) {
		
		// ignore
	}

	/**
	 * Non-interactive mode, silently does nothing.
	 * 
	 * @param key
	 * @param value
	 */
	public void showProperties( String key, String value ) {
		
		// ignore
	}

	/**
	 * Non-interactive mode, silently does nothing.
	 * 
	 * @param line to show
	 * @param numLines to show
	 */
	public void showLog( String line, int numLines ) {
		
		// ignore
	}
	
	/**
	 * Non-interactive mode, silently declines all package licenses.
	 * 
	 * @param title
	 * @param license
	 * 
	 */
	public boolean approvePackageLicense( String title, String license ) {
		
		return false;
	}
	
	/**
	 * Non-interactive mode, ignores update message.
	 * 
	 * @param title
	 * @param updateMessages
	 */
	public void showUpdates( String title, ArrayList<String> updateMessages ) {
		
		// ignore
	}
	
	/**
	 * Non-interactive mode, ignores update message.
	 * 
	 * @param message
	 */
	public void showUpdatesAvailable( String message ) {
		
		// ignore
	}
	
	/**
	 * Non-interactive mode, ignores update offer.
	 * 
	 * @param updateOffers
	 */
	public void offerUpdates( ArrayList<UpdateOffer> updateOffers ) {
		
		// ignore
	}
	
	/**
	 * Non-interactive mode, ignores log updates.
	 * 
	 * @param numberOfLines in log
	 */
	public void updateLog( int numberOfLines ) {
		
		// ignore
	}
	
	/**
	 * Non-interactive mode, ignores log start updates.
	 * 
	 * @param startLine
	 */
	public void updateLogStart( int startLine ) {

		// ignore
	}

	/**
	 * Gets the content directory.
	 * 
	 * @return null, as there is no content directory for this view
	 */
	@Override
	public File getContentDir() {

		return null;
	}

	/**
	 * Indicates that the view is not interactive.
	 * 
	 * @return true if interactive, otherwise false
	 */
	@Override
	public boolean isInteractive() {

		return false;
	}

	/**
	 * Disposes of this view.
	 */
	public void dispose() {

		// ignore
	}

}
