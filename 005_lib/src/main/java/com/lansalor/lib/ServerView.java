package com.lansalor.lib;

import java.io.File;
import java.util.ArrayList;

import org.midaza.RuntimeErrorException;

/**
 * How a ServerControl reports state, errors and prompts. ServerLog shows that a view is attached
 * with control.setView.
 */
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
     * ServerLog logs a fatal error at error level and a non-fatal one at debug level.
     */
    public void reportServerError(RuntimeErrorException e, boolean fatal);

    public void showAboutInformation(String header, ArrayList<String> info, String build);

    public void showProperties(String header, String value);

    public void showLog(String level, int start);

    public boolean approvePackageLicense(String id, String license);

    public boolean serverLicenseCheck();

    public void showUpdates(String header, ArrayList<String> changes);

    public void showNewVersion(String currentVersion, String version, String type, String description);

    public boolean newVersionCheck();

    public void checkUpdates();

    public void updateLog(int level);

    public void updateLogStart(int start);

    public void updateLogLevel(String level);

    public void updateWatchServerView(String view);

    public File getContentDir();

    /**
     * Views with no user to answer prompts, such as ServerLog, return false.
     */
    public boolean isInteractive();

    public void dispose();
}
