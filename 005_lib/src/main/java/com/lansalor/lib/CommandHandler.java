/*
 * Turns console command lines into actions on the selected media server, a ServerControl held in
 * the volatile field control, and writes all results through the Output interface. Construct the
 * handler, then call init before running commands: init reads the program name and gives the
 * control a CommandHandlerView when it has none. Commands go through runCommand to doRunCommand,
 * which compares the text against each command word in turn and returns false for any rejected or
 * failed command. A non-null observer puts the handler in remote mode, which enables close,
 * refresh and select and changes the help text and error prompts. The inner view records the
 * status the server pushes to it and calls back into showAboutInformation, showProperties and
 * showUpdates to print.
 */
package com.lansalor.lib;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.midaza.Component;
import org.midaza.Context;
import org.midaza.Log;
import org.midaza.LogErrorException;
import org.midaza.RuntimeActionException;
import org.midaza.RuntimeActions;
import org.midaza.RuntimeErrorException;
import org.midaza.lib.Observer;

public class CommandHandler
{
    /**
     * Fallback property names, used when the server returns an empty "propNames" list. A leading
     * dot marks a global property (".logFile"), and a dot after the first character splits group
     * from name ("http.port" is property "port" in group "http").
     */
    private static final String[] PROPERTY_NAMES_0_63 = {
        "albumSortTags", "alphaGroup", "contentDir", "delayStart", "displayName", "http.persistent", "http.port",
        "indexTags", "listViewAlbums", ".logFile", "mergeFolderAlbums", "ohnet.port", "ohnet.subnet", "showExtras",
        "tagOptions", "tagUpdates", "transcode", "upnpComposer", "writeAllTags", "writeTagChanges"
    };
    
    /**
     * Printed for help when there is no observer, that is, when the console runs in the same
     * program as the server.
     */
    private static final String[] HELP_LOCAL = new String[] {
        "Commands:",
        " rescan     restarts the media server and rescans the media library",
        " props      shows current properties for the media server",
        " prop n=v   sets media server property name n to value v",
        " about      shows version and status information for the media server",
        " stop       stops the media server without exiting the application",
        " restart    restarts the stopped or running media server",
        " exit       exits the media server application",
        " packages   shows installed packages (with status) and available packages",
        " install p  installs package p",
        " remove p   removes installed package p",
        " undo p     undoes a pending change to installed package p",
        " relaunch   relaunches the runtime and applies pending package changes",
        " modules    shows installed modules (with status)",
        " updates    shows available updates for installed packages",
        " sleep t    delays execution for t seconds (can be useful for scripting)",
        " help       (or ?) displays this information"
    };

    /**
     * Printed for help in remote mode once a server control is selected, adding close, select and
     * refresh.
     */
    private static final String[] HELP_REMOTE = new String[] {
        "Commands:",
        " rescan     restarts the media server and rescans the media library",
        " props      shows current properties for the media server",
        " prop n=v   sets media server property name n to value v",
        " about      shows version and status information for the media server",
        " stop       stops the media server without exiting the server application",
        " restart    restarts the stopped or running media server",
        " close      exits the media server application",
        " select s   selects media server s for display and control",
        " refresh    refreshes the status of all media servers",
        " exit       exits this application",
        " packages   shows installed packages (with status) and available packages",
        " install p  installs package p",
        " remove p   removes installed package p",
        " undo p     undoes a pending change to installed package p",
        " relaunch   relaunches the runtime and applies pending package changes",
        " modules    shows installed modules (with status)",
        " updates    shows available updates for installed packages",
        " sleep t    delays execution for t seconds (can be useful for scripting)",
        " help       (or ?) displays this information"
    };
    
    /**
     * Printed for help in remote mode while control is still null, listing only the commands that
     * work without a server.
     */
    private static final String[] HELP_WAITING = new String[] {
        "Commands:",
        " about      shows version and status information for this application",
        " refresh    refreshes the status of all media servers",
        " exit       exits this application",
        " sleep t    delays execution for t seconds (can be useful for scripting)",
        " help       (or ?) displays this information"
    };
    
    /**
     * Object name of the HotSpot diagnostic MXBean, used by the heapdump command to get a proxy
     * through the platform MBean server.
     */
    private static final String HOTSPOT_BEAN_NAME = "com.sun.management:type=HotSpotDiagnostic";

    /**
     * The comparator keeps no state, so one shared instance serves every sort.
     */
    private static final PropertyNamesComparator PROPERTY_NAMES_COMPARATOR = new PropertyNamesComparator();
    
    /**
     * Null while waiting for a media server, and commands that need a server then print the
     * waiting message. It is volatile so a control set through setControl is seen by whatever
     * thread runs the next command.
     */
    private volatile ServerControl control;
    /**
     * Non-null means remote mode. It decides which help list is shown, whether close, refresh and
     * select are recognized, which error prompt the view builds, and whether installs request a
     * proxy.
     */
    private Observer observer;
    private Log log;
    private Context context;
    private Component comp;
    /**
     * Only its runtime class name is read, in isUseProxy.
     */
    private Component launchComp;
    /**
     * The control of the local runtime. It answers about when no server is selected and is the
     * target of "select watch". It is compared by identity with control to tell a local server
     * from a remote one.
     */
    private ServerControl localControl;
    private ServerConsole serverConsole;
    private Output out;
    private String programName;
    /**
     * When true, install never prompts and accepts a forced replacement only for a package with
     * the same key, undo never offers to undo a second package, and the view reports itself as not
     * interactive.
     */
    private boolean noPrompt;
    /**
     * When true, showicon is not recognized and is reported as an unknown command.
     */
    private boolean remoteConsole;
    
    /**
     * Receives all output. println carries command results, error carries exception messages, and
     * display carries information pushed by the view. Callers call toLowerCase on prompt's answer,
     * so an empty string is how a caller gets a "no" when there is no input.
     */
    public interface Output
    {
        public void println(String message);
        public void println(String[] messages);
        public void error(String message);
        public void display(String text);
        public String prompt(String message);
        public void showIcon(String iconName);
    }
    
    /**
     * Only stores the references. init must run afterwards to set programName and attach the view.
     */
    public CommandHandler(
        ServerControl control, Observer observer, Log log, Context context, Component comp, Component launchComp,
        ServerControl localControl, ServerConsole serverConsole, boolean noPrompt, Output out)
    {
        this.control = control;
        this.observer = observer;
        this.log = log;
        this.context = context;
        this.comp = comp;
        this.launchComp = launchComp;
        this.localControl = localControl;
        this.serverConsole = serverConsole;
        this.noPrompt = noPrompt;
        this.out = out;
    }
    
    /**
     * programName is used in the view's error and failure prompts. An existing view on the control
     * is kept, so the handler's own view is added only to a control that has none.
     */
    public void init()
    {
        programName = context.getSystemProperty(".programName");
        
        if (control != null) {
            if (control.getView() == null) control.setView(new com.lansalor.lib.CommandHandler.CommandHandlerView());
        }
    }
    
    /**
     * Unlike init, this attaches no view to the new control.
     */
    public void setControl(ServerControl control)
    {
        this.control = control;
    }
    
    public ServerControl getControl()
    {
        return control;
    }

    /**
     * Marks commands as typed at a console in another process, which can't show the server's icon.
     */
    public void setRemoteConsole(boolean remoteConsole)
    {
        this.remoteConsole = remoteConsole;
    }
    
    /**
     * Runs a command and logs whether it succeeded.
     * 
     * @param command the command to run
     * @return true if command successful, otherwise false
     * @throws RuntimeErrorException if error running command which is expected to run successfully.
     * @throws LogErrorException passed up from the server control
     * @throws InterruptedException if interrupted
     */
    public boolean runCommand(String command)
        throws RuntimeErrorException, LogErrorException, InterruptedException
    {
        log.debug("running command '" + command + "'");
        // Any exception from the command passes through without the second debug line being
        // logged.
        boolean ret = doRunCommand(command);
        log.debug("command '" + command + "' " + (ret? "successful" : "failed"));
        return ret;
    }
    
    /**
     * Called from runCommand() which wraps the actual implementation.
     * 
     * @param command
     * @return true if command is handled successfully, otherwise false.
     * @throws RuntimeErrorException if error running command which is expected to run successfully.
     * @throws LogErrorException passed up from the server control
     */
    private boolean doRunCommand(String command)
        throws RuntimeErrorException, LogErrorException, InterruptedException
    {
        // Bare commands are matched on the whole text and commands with an argument on a prefix
        // ending in a space. So "prop" alone, or "install" with no space after it, falls through
        // to "Unknown command".
        if ("help".equals(command) || "?".equals(command)) {
            // No observer gives the local list. An observer with a selected control gives the
            // remote list, and an observer without one gives the waiting list.
            if (observer == null) {
                out.println(HELP_LOCAL);
            }
            else if (control != null) {
                out.println(HELP_REMOTE);
            }
            else {
                out.println(HELP_WAITING);
            }
        }
        else if ("stop".equals(command)) {
            // Each server command checks for a null control first, then waits for the server to be
            // ready, runs the version check, and stops before doing anything if the server license
            // check returns false.
            if (control == null) {
                unavailableWaiting(command);
                return false;
            }
            control.waitForReady();
            control.checkNewVersion();
            if (!control.checkServerLicense()) {
                out.println("Server license not accepted");
                return false;
            }
            control.stopServer();            
        }
        else if ("rescan".equals(command)) { // same as restart, but always rescan
            if (control == null) {
                unavailableWaiting(command);
                return false;
            }
            control.waitForReady();
            control.checkNewVersion();
            if (!control.checkServerLicense()) {
                out.println("Server license not accepted");
                return false;
            }
            // The flag is set before restartServer so the restart knows to rescan. restart sets it
            // to "false", so a "true" left by an earlier rescan is not reused.
            control.setProperty("lansalor.restartScan", "true");
            control.restartServer();
        }
        else if ("restart".equals(command)) {
            if (control == null) {
                unavailableWaiting(command);
                return false;
            }
            control.waitForReady();
            control.checkNewVersion();
            if (!control.checkServerLicense()) {
                out.println("Server license not accepted");
                return false;
            }
            control.setProperty("lansalor.restartScan", "false");
            control.restartServer();
        }
        else if ("close".equals(command) && observer != null) {
            if (control == null) {
                unavailableWaiting(command);
                return false;
            }
            control.waitForReady();
            control.checkNewVersion();
            if (!control.checkServerLicense()) {
                out.println("Server license not accepted");
                return false;
            }
            try {
                control.closeServer();
            }
            catch (RuntimeErrorException ex) {
                out.error(ex.getMessage());
            }
        }
        else if ("props".equals(command)) {
            if (control == null) {
                unavailableWaiting(command);
                return false;
            }
            control.waitForReady();
            control.checkNewVersion();
            if (!control.checkServerLicense()) {
                out.println("Server license not accepted");
                return false;
            }
            control.showProperties();
        }
        else if (command.startsWith("prop ")) {
            if (control != null) {
                control.waitForReady();
                control.checkNewVersion();
                if (!control.checkServerLicense()) {
                    out.println("Server license not accepted");
                    return false;
                }
                // Strips the 5-character "prop " prefix. For "prop http.port = 9050", str is
                // "http.port = 9050", the name is "http.port" and the value is "9050".
                String str = command.substring(5).trim();
                int pos = str.indexOf('=');
                if (pos == -1) {
                    out.println("Syntax error: " + command);
                    return false;
                }
                
                String[] allProps = null;
                try {
                    // A server that returns an empty list gets the fixed list. Otherwise the basic
                    // and advanced names are merged and sorted with the leading dot ignored.
                    String propNames = control.getProperty("propNames");
                    if (!"".equals(propNames)) {
                        ArrayList<String> pl = parseNameList(propNames);
                        pl.addAll(parseNameList(control.getProperty("advancedPropNames")));
                        Collections.sort(pl, PROPERTY_NAMES_COMPARATOR);
                        allProps = pl.toArray(new String[pl.size()]);
                    }
                    else allProps = PROPERTY_NAMES_0_63; // compatible with pre-0.64 servers
                }
                catch (RuntimeErrorException ex) {
                    out.error(ex.getMessage());
                }
                
                String property = str.substring(0, pos).trim();
                boolean foundProp = false;
                // The match is exact and case-sensitive, so a global property must be named with
                // its dot, as ".logFile".
                for (int p = 0; p < allProps.length; p++) {
                    if (allProps[p].equals(property)) {
                        foundProp = true;
                        break;
                    }
                }
                if (!foundProp) {
                    out.println("Incorrect property name: " + property);
                    return false;
                }
                
                String value = str.substring(pos + 1).trim();
                
                // remove {...} brackets around the lines of a multi-line property value
                if (!"".equals(value) && value.charAt(0) == '{') {
                    boolean syntaxError = false;
                    StringBuilder sb = new StringBuilder();
                    int p = 1;
                    while (p < value.length()) {
                        int p2 = value.indexOf("}{", p);
                        // "}{" at the very end, as in "{a}{", opens a section that never closes.
                        if (p2 == value.length() - 2) {
                            syntaxError = true;
                            break;
                        }
                        if (p2 == -1) { // last in this sequence
                            // A value that starts with '{' but doesn't end with '}', such as "{a",
                            // is rejected.
                            if (value.charAt(value.length() - 1) != '}') {
                                syntaxError = true;
                                break;
                            }
                            p2 = value.length() - 1;
                        }
                        String part = value.substring(p, p2);
                        if (sb.length() != 0) sb.append('\n');
                        sb.append(part);
                        p = p2 + 2;
                    }
                    if (syntaxError) {
                        out.println("Syntax error: " + command);
                        return false;
                    }
                    value = sb.toString();
                }
                
                // saveProperty returns an empty string on success. Any other text is its error
                // message, which is printed and fails the command.
                String err = control.saveProperty(property, value);
                if (!"".equals(err)) {
                    out.println(err);
                    return false;
                }
            }
            else {
                unavailableWaiting("prop");
                return false;
            }
        }
        else if ("about".equals(command)) {
            // about checks the license but not the version before showing information, and runs
            // the version check only afterwards.
            if (control != null) {
                control.waitForReady();
                if (!control.checkServerLicense()) {
                    out.println("Server license not accepted");
                    return false;
                }
                try {
                    control.showAboutInfo();
                }
                catch (RuntimeErrorException ex) {
                    out.error(ex.getMessage());
                }
                control.checkNewVersion();
            }
            else {
                // With no selected server, the local control answers directly, without the
                // readiness or license checks.
                try {
                    localControl.showAboutInfo();
                }
                catch (RuntimeErrorException ex) {
                    out.error(ex.getMessage());
                }
                localControl.checkNewVersion();
            }
        }
        else if ("refresh".equals(command) && observer != null) {
            // Devices are marked as refreshing before the observer is asked to refresh.
            serverConsole.setDevicesRefreshing();
            observer.refresh();
        }
        else if (command.startsWith("select ") && observer != null) {
            // Strips the 7-character "select " prefix. "watch", in any case, selects the local
            // runtime when there is one.
            String servername = command.substring(7).trim();
            if (localControl != null && "watch".equals(servername.toLowerCase())) {
                serverConsole.setControl(localControl);
                out.println("Selected local MinimWatch runtime");
            }
            else {
                // Look up the server, retrying every second until 10s after the console was initialized
                ServerControl control = null;
                // Retries once a second until the server is found or 10000 ms have passed since
                // the console was initialized. A lookup 3 s after init can wait about 7 more
                // seconds, while one made 10 s or more after init tries only once.
                for (;;) {
                    control = serverConsole.findServerControl(servername);
                    if (control != null || System.currentTimeMillis() >= serverConsole.getInitTimeMillis() + 10000) break;
                    // The interrupt is rethrown so that runCommand's caller sees it.
                    try { Thread.sleep(1000); } catch (InterruptedException ex) { throw ex; }
                }

                if (control != null) {
                    serverConsole.setControl(control);
                    out.println("Selected media server '" + servername + "'");
                }
                else {
                    out.println("Unknown media server '" + servername + "'");
                    return false;
                }
            }
        }
        else if (command.startsWith("sleep ")) {
            // Strips the 6-character "sleep " prefix. "sleep 5" sleeps 5000 ms. Text that doesn't
            // parse leaves time at -1, so it is rejected like a negative number.
            String str = command.substring(6).trim();
            int time = -1;
            try { time = Integer.parseInt(str); } catch (NumberFormatException ex) { }
            if (time < 0) {
                out.println("Incorrect sleep time: " + str);
                return false;
            }
            try { Thread.sleep(time * 1000); } catch (InterruptedException ex) { throw ex; }
        }
        else if ("updates".equals(command)) {
            if (control != null) {
                control.waitForReady();
                control.checkNewVersion();
                if (!control.checkServerLicense()) {
                    out.println("Server license not accepted");
                    return false;
                }
                
                // A result above zero means the runtime is older than "0.6", so update support is
                // refused.
                if (context.compareVersion("0.6", control.getRuntimeVersion()) > 0) {
                    out.println("Update support not available");
                    return false;
                }
                else {
                    try {
                        // A null return means the updates were shown. A non-null return is an
                        // error message.
                        String message = control.showUpdates();
                        if (message == null) return true;
                        else {
                            out.println(message);
                            return false;
                        }
                    }
                    catch (RuntimeErrorException ex) {
                        out.error(ex.getMessage());
                    }
                }
            }
            else {
                unavailableWaiting(command);
                return false;
            }
        }
        else if ("packages".equals(command)) {
            if (control == null) {
                unavailableWaiting(command);
                return false;
            }
            control.waitForReady();
            control.checkNewVersion();
            if (!control.checkServerLicense()) {
                out.println("Server license not accepted");
                return false;
            }
            if (context.compareVersion("0.6", control.getRuntimeVersion()) > 0) {
                out.println("Package support not available");
                return false;
            }
            
            // Get list of installed packages
            ArrayList<String> installed = new ArrayList<String>();
            // getInstalledPackages fills the list and returns null, or returns a message on
            // failure.
            String message = control.getInstalledPackages(installed);
            if (message != null) {
                out.println(message);
                return false;
            }
            
            ArrayList<String> available = new ArrayList<String>();
            try {
                message = control.getAvailablePackages(available);
                if (message != null) {
                    out.println(message);
                    return false;
                }
            }
            catch (RuntimeErrorException ex) {
                out.error(ex.getMessage());
            }
            
            out.println("The following packages are installed:");
            for (int p = 0; p < installed.size(); p++) {
                out.println(" " + installed.get(p));
            }
            
            if (available.size() > 0) {
                out.println("The following packages are available for installation:");
                for (int p = 0; p < available.size(); p++) {
                    out.println(" " + available.get(p));
                }
            }
            else {
                out.println("There are no packages available for installation");
            }
        }
        else if (command.startsWith("install ")) {
            if (control == null) {
                unavailableWaiting(command);
                return false;
            }
            control.waitForReady();
            control.checkNewVersion();
            if (!control.checkServerLicense()) {
                out.println("Server license not accepted");
                return false;
            }
            if (context.compareVersion("0.6", control.getRuntimeVersion()) > 0) {
                out.println("Package support not available");
                return false;
            }

            // Strips the 8-character "install " prefix. The package license check runs before any
            // install attempt.
            String packageName = command.substring(8).trim();
            String licenseMessage = control.checkPackageLicense(packageName);
            if (licenseMessage != null) {
                out.println(licenseMessage);
                return false;
            }
            
            String okMessage = null;
            String errMessage = null;
            try {
                // The first attempt names no package to replace. Only a RuntimeActionException
                // leads on to the replacement handling below.
                control.installPackage(packageName, null, isUseProxy());
                okMessage = "Package " + packageName + " will be activated at the next relaunch";
            }
            catch (RuntimeActionException ex) {
                String replace = null;
                // With code 844, the first format value of the failure names the package that
                // would be replaced.
                if (ex.getCode() == 844) {
                    replace = ex.getFormatValue(0);
                    if (!noPrompt) {
                        String question = "Installing package '" + packageName + "' will remove package '" + replace
                            + "'. Do you want to do this (y/n)?";
                        // The question is asked again until the answer is "y" or "n", in either
                        // case. "n", or an empty answer as at ended input, clears replace so that
                        // the original failure message is reported.
                        for (;;) {
                            String answer = out.prompt(question).toLowerCase();
                            if ("y".equals(answer)) break;
                            else if ("n".equals(answer) || "".equals(answer)) {
                                replace = null;
                                break;
                            }
                        }
                    }
                    else {
                        // Without prompting, the replacement goes ahead only when both names have
                        // the same key. "pkg-1.2" and "pkg-1.1" both give "pkg-*", so they
                        // qualify, while "other-1.0" gives "other-*" and does not.
                        if (!getPackageKey(replace).equals(getPackageKey(packageName))) {
                            replace = null;
                        }
                    }
                }
                if (replace != null) {
                    try {
                        // Runtimes at "0.6.200" or later take the replaced package as an argument
                        // to installPackage. Older ones need the remove and then a plain install
                        // as two separate calls. Versions are compared number by number.
                        if (context.compareVersion("0.6.200", control.getRuntimeVersion()) <= 0) {
                            control.installPackage(packageName, replace, isUseProxy());
                        }
                        else {
                            control.getRuntime().removePackage(replace);
                            control.installPackage(packageName, null, isUseProxy());
                        }
                        // The message names the replaced package only in the non-prompting case,
                        // where the user was not asked about it.
                        if (noPrompt) {
                            okMessage = "Package " + packageName + " will replace package " + replace
                                + " at the next relaunch";
                        }
                        else {
                            okMessage = "Package " + packageName + " will be activated at the next relaunch";
                        }
                    }
                    catch (RuntimeActionException ex2) {
                        errMessage = ex2.getMessage();
                    }
                    catch (RuntimeErrorException ex2) {
                        out.error(ex2.getMessage());
                    }
                }
                else {
                    // Either no replacement applies or the user declined, so the original failure
                    // message is reported.
                    errMessage = ex.getMessage();
                }
            }
            catch (RuntimeErrorException ex) {
                out.error(ex.getMessage());
            }
            // A RuntimeErrorException sets neither message, so the command prints only the error
            // and still returns true.
            if (errMessage != null) {
                out.println(errMessage);
                return false;
            }
            else if (okMessage != null) {
               out.println(okMessage);
            }
        }
        else if (command.startsWith("remove ")) {
            if (control == null) {
                unavailableWaiting(command);
                return false;
            }
            control.waitForReady();
            control.checkNewVersion();
            if (!control.checkServerLicense()) {
                out.println("Server license not accepted");
                return false;
            }
            if (context.compareVersion("0.6", control.getRuntimeVersion()) > 0) {
                out.println("Package support not available");
                return false;
            }
            
            // Strips the 7-character "remove " prefix. The removal takes effect at the next
            // relaunch.
            String packageName = command.substring(7).trim();
            
            try {
                control.getRuntime().removePackage(packageName);
                out.println("Package " + packageName + " will be removed at the next relaunch");
            }
            catch (RuntimeActionException ex) {
                out.println(ex.getMessage());
                return false;
            }
            catch (RuntimeErrorException ex) {
                out.error(ex.getMessage());
            }
        }
        else if (command.startsWith("undo ")) {
            if (control == null) {
                unavailableWaiting(command);
                return false;
            }
            control.waitForReady();
            control.checkNewVersion();
            if (!control.checkServerLicense()) {
                out.println("Server license not accepted");
                return false;
            }
            if (context.compareVersion("0.6", control.getRuntimeVersion()) > 0) {
                out.println("Package support not available");
                return false;
            }
            
            // Strips the 5-character "undo " prefix.
            String packageName = command.substring(5).trim();

            String okMessage = null;
            String errMessage = null;
            try {
                control.getRuntime().undoPackage(packageName);
                okMessage = "The pending change to package " + packageName + " has been undone";
            }
            catch (RuntimeActionException ex) {
                String remove = null;
                // With code 844 and prompting allowed, the first format value names a second
                // package whose change must also be undone. Without prompting, the original
                // failure message is reported.
                if (ex.getCode() == 844 && !noPrompt) {
                    remove = ex.getFormatValue(0);
                }
                if (remove != null) {
                    String question = "Undoing the change to package '" + packageName
                        + "' will also undo" + " the change to package '" + remove + "'. Do you want to do this (y/n)?";
                    // Asks until the answer is "y" or "n", in either case. An empty answer counts
                    // as "n" and leaves both messages null, so nothing is printed and the command
                    // returns true.
                    for (;;) {
                        String answer = out.prompt(question).toLowerCase();
                        if ("y".equals(answer)) {
                            try {
                                // The other package's change is undone before the requested one.
                                control.getRuntime().undoPackage(remove);
                                control.getRuntime().undoPackage(packageName);
                                okMessage = "Changes to packages '" + packageName + "' and '" + remove
                                    + "' have been undone";
                            }
                            catch (RuntimeActionException ex2) {
                                errMessage = ex2.getMessage();
                            }
                            catch (RuntimeErrorException ex2) {
                                out.error(ex2.getMessage());
                            }
                            break;
                        }
                        else if ("n".equals(answer) || "".equals(answer)) break;
                    }
                }
                else {
                    errMessage = ex.getMessage();
                }
            }
            catch (RuntimeErrorException ex) {
                out.error(ex.getMessage());
            }
            if (errMessage != null) {
                out.println(errMessage);
                return false;
            }
            else if (okMessage != null) {
                out.println(okMessage);
            }
        }
        else if ("modules".equals(command)) {
            if (control == null) {
                unavailableWaiting(command);
                return false;
            }
            control.waitForReady();
            control.checkNewVersion();
            if (!control.checkServerLicense()) {
                out.println("Server license not accepted");
                return false;
            }
            if (context.compareVersion("0.6", control.getRuntimeVersion()) > 0) {
                out.println("Module support not available");
                return false;
            }

            // Get list of installed modules.
            ArrayList<String> installed = new ArrayList<String>();
            // Returns null on success, or an error message, which fails the command.
            String message = getInstalledModules(installed, control);
            if (message != null) {
                out.println(message);
                return false;
            }
            
            out.println("The following modules are installed:");
            for (int m = 0; m < installed.size(); m++) {
                out.println(" " + installed.get(m));
            }
        }
        else if ("relaunch".equals(command)) {
            if (control == null) {
                unavailableWaiting(command);
                return false;
            }
            control.waitForReady();
            control.checkNewVersion();
            if (!control.checkServerLicense()) {
                out.println("Server license not accepted");
                return false;
            }
            if (context.compareVersion("0.6", control.getRuntimeVersion()) > 0) {
                out.println("Relaunch support not available");
                return false;
            }
            try {
                // A RuntimeErrorException is only reported, and the command still counts as
                // successful.
                control.getRuntime().relaunchRuntime();
            }
            catch (RuntimeErrorException ex) {
                out.error(ex.getMessage());
            }
        }
        else if (("showicon".equals(command) || command.startsWith("showicon ")) && observer == null && !remoteConsole) {
            // only available without an observer or remote console; otherwise treated as an unknown command
            String str = command.substring(8).trim();
            out.showIcon(str);
        }
        else if (command.startsWith("heapdump ")) {
            // Strips the 9-character "heapdump " prefix. The rest is used as the output file path.
            String filePath = command.substring(9).trim();
            try {
                com.sun.management.HotSpotDiagnosticMXBean bean = java.lang.management.ManagementFactory
                    .newPlatformMXBeanProxy(
                        java.lang.management.ManagementFactory.getPlatformMBeanServer(), HOTSPOT_BEAN_NAME,
                        com.sun.management.HotSpotDiagnosticMXBean.class);
                // The true argument limits the dump to live objects. Any Throwable, including a
                // missing MXBean, is reported only as a generic message.
                bean.dumpHeap(filePath, true);
            }
            catch (Throwable ex) {
                out.println("Error creating heap dump");
                return false;
            }
        }
        else if ("exit".equals(command)) {
            // Stops the whole runtime through its service, not only the media server.
            RuntimeActions service = (RuntimeActions)context.getService(
                "org.midaza.lib.RuntimeService", RuntimeActions.class);
            service.stopRuntime();
        }
        else {
            out.println("Unknown command: " + command);
            return false;
        }
        // Each branch that doesn't return false arrives here, including branches where a
        // RuntimeErrorException was only reported.
        return true;        
    }

    /**
     * Called by the view with the status and error prompt it last recorded. In remote mode, the
     * first line names the selected server.
     */
    public void showAboutInformation(
        String selectedDeviceName, ArrayList<String> aboutLines, String hostAndPort, String status, String errorPrompt)
    {
        if (observer != null) {
            out.display("Selected media server is " + selectedDeviceName);
        }
        for (int l = 0; l < aboutLines.size(); l++) {
            out.display(aboutLines.get(l));
        }
        
        // A hostAndPort containing ':' is taken to include a port. An empty one prints nothing.
        if (hostAndPort.indexOf(':') != -1) { 
            out.display("Running on host and port " + hostAndPort);
        }
        else if (!"".equals(hostAndPort)) {
            out.display("Running on local host " + hostAndPort);
        }
        if (status != null) {
            out.display(status);
        }
        if (errorPrompt != null) {
            out.display(errorPrompt);
        }
    }
    
    public void showProperties(String name, String propGroup)
    {
        // Property names are the known names merged with the advanced names, sorted
        String[] allProps = null;
        try {
            // Properties are read through the runtime with the given group, in contrast to the
            // prop command, which reads its names through the control.
            String propNames = control.getRuntime().getProperty(propGroup, "propNames");
            if (!"".equals(propNames)) { // list received, merge with advancedPropNames
                ArrayList<String> pl = parseNameList(propNames);
                pl.addAll(parseNameList(control.getRuntime().getProperty(propGroup, "advancedPropNames")));
                Collections.sort(pl, PROPERTY_NAMES_COMPARATOR);
                allProps = pl.toArray(new String[pl.size()]);
            }
            else allProps = PROPERTY_NAMES_0_63; // compatible with pre-0.64 servers
        }
        catch (RuntimeErrorException ex) {
            out.error(ex.getMessage());
        }

        // Each name is resolved to a group and a property. ".logFile" becomes "logFile" with a
        // null group, "http.port" becomes "port" in group "http", and "showExtras" stays in
        // propGroup.
        for (int p = 0; p < allProps.length; p++) {
            String actualPropGroup = propGroup;
            String actualProp = allProps[p];
            if (actualProp.charAt(0) == '.') { // leading dot indicates global property
                actualPropGroup = null;
                actualProp = actualProp.substring(1);
            }
            else {
                int pos = actualProp.indexOf('.');
                if (pos > 0) {
                    actualPropGroup = actualProp.substring(0, pos);
                    actualProp = actualProp.substring(pos+1);
                }
            }

            boolean isAvailable = true;
            // Properties of the "stream" group are shown only when that component reports a
            // non-empty status.
            if ("stream".equals(actualPropGroup)) {
                isAvailable = !"".equals(control.getRuntime().getComponentStatus(actualPropGroup));
            }
            if (!isAvailable) continue;

            String value = null;
            try {
                value = control.getRuntime().getProperty(actualPropGroup, actualProp);
            }
            catch (RuntimeErrorException ex) {
                out.error(ex.getMessage());
            }
            // Properties whose values can't be read or are empty are left out of the listing.
            if (value == null || "".equals(value)) continue;
            
            // Show as several {...} sections for multiple lines only
            StringBuilder sb = new StringBuilder();
            for (int v = 0; v < value.length(); ) {
                int nlPos = value.indexOf('\n', v);
                if (nlPos == -1) {
                    if (v != 0) nlPos = value.length();
                    else break; // a single line
                }
                String line = value.substring(v, nlPos);
                if (sb.length() == 0) sb.append('{');
                else sb.append("}{");
                sb.append(line);
                v = nlPos + 1;
            }
            if (sb.length() != 0) {
                sb.append('}');
                value = sb.toString();
            }
            
            // Printed under the name from the list, dot or group included, so the line can be
            // passed back to "prop" as it stands.
            out.display(allProps[p] + "=" + value);
        }
    }
    
    /**
     * Builds all updates into one multi-line message for display. An empty list gets the
     * up-to-date line through println instead.
     */
    public void showUpdates(String deviceName, ArrayList<String> updates)
    {
        if (updates.size() > 0) {
            String message = "The following updates are available for installation:";
            for (int u = 0; u < updates.size(); u++) {
                message += "\n " + updates.get(u);
            }
            out.display(message);
        }
        else {
            out.println("All packages are up to date");
        }
    }

    public void showNewVersion(String deviceName, String productName, String version, String latestVersion)
    {
        out.display("\n" + productName + " " + version + " is no longer supported."
            + "\nFor continued support and updates, please install " + productName + " " + latestVersion + ".\n");
    }
    
    /**
     * Keeps the text up to and including the last '-' and adds "*": "pkg-1.2" gives "pkg-*". A
     * name with no '-' gives lastIndexOf -1 and so just "*".
     */
    private static String getPackageKey(String packageName)
    {
        int pos = packageName.lastIndexOf('-');
        return packageName.substring(0, pos + 1) + "*";
    }

    private void unavailableWaiting(String command)
    {
        out.println("Command not available while waiting for media server: " + command);
    }

    /**
     * Parses "module,status" pairs joined by commas. "a,running,b,stopped" gives "a  running" and
     * "b  stopped". A last entry with no comma after the module is dropped. A
     * RuntimeErrorException is returned as its message.
     */
    private String getInstalledModules(ArrayList<String> installed, ServerControl control)
    {
        String allModuleStatus;
        try {
            allModuleStatus = control.getRuntime().getAllModuleStatus();
        }
        catch (RuntimeErrorException ex) {
            return ex.getMessage();
        }

        log.debug("getInstalledModules: allModuleStatus=" + allModuleStatus);

        int p1 = 0;
        for (;;) {
            // p2 ends the module name and p3 ends the status. The next pair starts just after p3.
            int p2 = allModuleStatus.indexOf(',', p1);
            if (p2 == -1) break;
            int p3 = allModuleStatus.indexOf(',', p2+1);
            if (p3 == -1) p3 = allModuleStatus.length();
            String module = allModuleStatus.substring(p1, p2);
            String moduleStatus = allModuleStatus.substring(p2+1, p3);
            installed.add(module + "  " + moduleStatus);
            p1 = p3 + 1;
        }
        return null;
    }
    
    /**
     * Splits on commas. "a,b" gives ["a", "b"], "" gives an empty list, "a,,b" keeps an empty
     * middle entry, and a trailing comma adds nothing.
     */
    private static ArrayList<String> parseNameList(String str)
    {
        ArrayList<String> nameList = new ArrayList<String>();
        int p2;
        for (int p1 = 0; p1 < str.length(); p1 = p2 + 1) {
            p2 = str.indexOf(',', p1);
            if (p2 == -1) p2 = str.length();
            nameList.add(str.substring(p1, p2));
        }
        return nameList;
    }

    /**
     * Ignores one leading dot, so ".logFile" sorts as "logFile" between "listViewAlbums" and
     * "mergeFolderAlbums". The rest is String.compareTo, so case counts and upper-case letters
     * sort before lower-case ones.
     */
    private static class PropertyNamesComparator implements Comparator<String>
    {
        public int compare(String o1, String o2)
        {
            if (o1 == null || o2 == null) throw new NullPointerException("can't compare null");
            if (o1.charAt(0) == '.') o1 = o1.substring(1);
            if (o2.charAt(0) == '.') o2 = o2.substring(1);
            return o1.compareTo(o2);
        }
    }
    
    /**
     * Keeps the last status and error prompt the server reported, for about to print later. Every
     * state change except showError and showFailure clears the error prompt.
     */
    private class CommandHandlerView implements ServerView
    {
        /**
         * Both fields stay null until the server reports its first state, and showAboutInformation
         * then prints neither.
         */
        private String status; 
        private String errorPrompt;

        public void showStarting(String message)
        {
            status = control.getServerDisplayName() + " is starting";
            errorPrompt = null;
        }
        
        public void showRunning(String message)
        {
            status = control.getServerDisplayName() + " is running";
            errorPrompt = null;
        }
        
        public void showStopping(String message)
        {
            status = control.getServerDisplayName() + " is stopping";
            errorPrompt = null;
        }

        public void showStopped(String message)
        {
            status = control.getServerDisplayName() + " is stopped";
            errorPrompt = null;
        }

        public void showRestarting(String message)
        {
            status = control.getServerDisplayName() + " is restarting";
            errorPrompt = null;
        }

        public void showClosing(String message)
        {
            status = control.getServerDisplayName() + " is closing";
            errorPrompt = null;
        }

        public void showExiting(String message)
        {
            status = control.getServerDisplayName() + " is exiting";
            errorPrompt = null;
        }
        
        /**
         * For a remote, non-local server, the prompt names that server and suggests close.
         * Otherwise it names the program and suggests exit.
         */
        public void showError(String errMsg)
        {
            status = errMsg;
            if (observer != null && control != localControl) {
                errorPrompt = control.getServerDisplayName() + " error: now stopped, use 'restart' or 'close'";
            }
            else {
                errorPrompt = programName + " error: now stopped, use 'restart' or 'exit'";
            }
        }

        /**
         * Worded like showError, but it suggests relaunch instead of restart.
         */
        public void showFailure(String errMsg)
        {
            status = errMsg;
            if (observer != null && control != localControl) {
                errorPrompt = control.getServerDisplayName() + " failure: now stopped, use 'relaunch' or 'close'";
            }
            else {
                errorPrompt = programName + " failure: now stopped, use 'relaunch' or 'exit'";
            }
        }
        
        public void infoMessage(String infoMsg)
        {
        }
        
        /**
         * Server errors are only logged and are not shown on the console.
         */
        public void reportServerError(RuntimeErrorException ex, boolean showDetails)
        {
            log.errorEx("CommandHandler: server error " + ex, ex);
        }
        
        /**
         * Adds the recorded status and error prompt to what the server supplies.
         */
        public void showAboutInformation(String deviceName, ArrayList<String> aboutLines, String hostAndPort)
        {
            CommandHandler.this.showAboutInformation(deviceName, aboutLines, hostAndPort, status, errorPrompt);
        }

        public void showProperties(String deviceName, String propGroup)
        {
            CommandHandler.this.showProperties(deviceName, propGroup);
        }

        public void updateLog(int logDataLength)
        {
        }
        public void updateLogStart(int logStart)
        {
        }
        public void updateLogLevel(String logLevel)
        {
        }
        public void showLog(String deviceName, int logDataLength)
        {
        }
        
        /**
         * Each of these three checks answers false without asking the user.
         */
        public boolean approvePackageLicense(String name, String licenseText)
        {
            return false;
        }
        
        public boolean serverLicenseCheck()
        {
            return false;
        }
        
        public boolean newVersionCheck()
        {
            return false;
        }

        public void updateWatchServerView(String serverView)
        {
        }

        public void checkUpdates()
        {
        }
        
        public void showUpdates(String deviceName, ArrayList<String> updateList) // updateList can be empty
        {
            CommandHandler.this.showUpdates(deviceName, updateList);
        }
        
        public void showNewVersion(String deviceName, String productName, String version, String latestVersion)
        {
        }

        /**
         * Interactive exactly when prompting is allowed.
         */
        public boolean isInteractive()
        {
            return !noPrompt;
        }
        
        public File getContentDir()
        {
            return null;
        }

        public void dispose()
        {
        }
    }
    
    /**
     * A proxy is requested only when a remote console is working with a non-local server and the
     * launching component is not "com.lansalor.ServerWatch".
     */
    private boolean isUseProxy()
    {
        // Compares the runtime class name of launchComp exactly, so a subclass of that class does
        // not match.
        return observer != null && control != localControl
            && !"com.lansalor.ServerWatch".equals(launchComp.getClass().getName());
    }
}
