/*
 * Declares the callbacks through which a server control shows status changes, errors, about and
 * property information, log data, license prompts and update notices. ServerLog implements them by
 * writing to a Log, and is attached to its control with setView.
 */
package com.lansalor.lib;

import java.io.File;
import java.util.ArrayList;

import org.midaza.RuntimeErrorException;

public interface ServerView {

    public void showStarting(String message);

    public void showRunning(String message);

    public void showStopping(String message);

    public void showStopped(String message);

    public void showRestarting(String message);

    public void showClosing(String message);

    public void showExiting(String message);

    public void showError(String message);

    public void showFailure(String message);

    public void infoMessage(String message);

    /**
     * The fatal flag selects the severity: ServerLog sends fatal errors to reportError and the
     * others to debug output.
     */
    public void reportServerError(RuntimeErrorException e, boolean fatal);

    public void showAboutInformation(String serverName, ArrayList<String> aboutLines, String hostAndPort);

    public void showProperties(String serverName, String serverCompName);

    public void showLog(String serverName, int logDataLength);

    public boolean approvePackageLicense(String id, String license);

    public boolean serverLicenseCheck();

    public void showUpdates(String serverName, ArrayList<String> packages);

    public void showNewVersion(String serverName, String programName, String version, String newVersion);

    public boolean newVersionCheck();

    public void checkUpdates();

    public void updateLog(int logDataLength);

    public void updateLogStart(int start);

    public void updateLogLevel(String level);

    public void updateWatchServerView(String view);

    /**
     * May return null, as ServerLog does.
     */
    public File getContentDir();

    public boolean isInteractive();

    public void dispose();
}
