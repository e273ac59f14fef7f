/*
 * Presents server state through a Log instead of a window. The status methods from starting to
 * exiting and infoMessage write their message at info level, while errors go to reportError or to
 * debug output. The other view callbacks have empty bodies or answer false or null. After
 * construction, init must be called: it makes this object the control's view and subscribes the
 * control to runtime events, and until then the control does not report here.
 */
package com.lansalor.lib;

import java.io.File;
import java.util.ArrayList;

import org.midaza.Context;
import org.midaza.Log;
import org.midaza.RuntimeActionException;
import org.midaza.RuntimeActions;
import org.midaza.RuntimeErrorException;

public class ServerLog implements ServerView {

    private ServerControl control;
    private Log log;
    private Context context;
    /**
     * Set only by init, from the runtime service found through the context.
     */
    private RuntimeActions runtime;

    public ServerLog(ServerControl control, Log log, Context context) {

        this.control = control;
        this.log = log;
        this.context = context;
    }

    /**
     * setView runs before addEventListener, so any runtime event that reaches the control after it
     * subscribes already finds this view in place.
     */
    public void init() {

        control.setView(this);
        runtime = (RuntimeActions) context.getService("org.midaza.lib.RuntimeService", RuntimeActions.class);
        runtime.addEventListener(control);
    }

    public void showStarting(String message) {

        log.info(message);
    }

    public void showRunning(String message) {

        log.info(message);
    }

    public void showStopping(String message) {

        log.info(message);
    }

    public void showStopped(String message) {

        log.info(message);
    }

    public void showRestarting(String message) {

        log.info(message);
    }

    public void showClosing(String message) {

        log.info(message);
    }

    public void showExiting(String message) {

        log.info(message);
    }

    public void showError(String message) {

    }

    public void showFailure(String message) {

    }

    public void infoMessage(String message) {

        log.info(message);
    }

    /**
     * A fatal error goes to reportError and a non-fatal one only to debug output. In either case a
     * RuntimeActionException is also passed, together with the exception object, to errorEx.
     */
    public void reportServerError(RuntimeErrorException e, boolean fail) {
        if (fail) {
            log.reportError(e.getMessage());
        } else {
            log.debug(e.getMessage());
        }

        if (e instanceof RuntimeActionException) {
            log.errorEx("ServerLog.reportServerError called with RuntimeActionException", e);
        }

    }

    public void showAboutInformation(String serverName, ArrayList<String> aboutLines, String hostAndPort) {
    }

    public void showProperties(String serverName, String serverCompName) {
    }

    public void showLog(String serverName, int logDataLength) {
    }

    /**
     * Answers false for every license id.
     */
    public boolean approvePackageLicense(String id, String license) {

        return false;
    }

    public boolean serverLicenseCheck() {

        return false;
    }

    public void showUpdates(String serverName, ArrayList<String> packages) {
    }

    public void showNewVersion(String serverName, String programName, String version, String newVersion) {
    }

    public boolean newVersionCheck() {

        return false;
    }

    public void checkUpdates() {
    }

    public void updateLog(int logDataLength) {
    }

    public void updateLogStart(int start) {
    }

    public void updateLogLevel(String level) {
    }

    public void updateWatchServerView(String view) {
    }

    public File getContentDir() {

        return null;
    }

    public boolean isInteractive() {

        return false;
    }

    public void dispose() {
    }
}
