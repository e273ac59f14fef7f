package com.lansalor;

import com.lansalor.lib.ServerControl;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IllformedLocaleException;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

import org.midaza.Component;
import org.midaza.Context;
import org.midaza.Log;
import org.midaza.LogErrorException;
import org.midaza.PropertyCallback;
import org.midaza.PropertyListener;
import org.midaza.RuntimeActionException;
import org.midaza.RuntimeActions;

public class Server implements Component, PropertyCallback, PropertyListener {
    private static int[] collationTable;
    private static char[] alphaChars;

    private Log log;
    private Context context;

    private ArrayList<String> indexTagCustomNames;
    private ArrayList<String> indexTagDisplayNames;
    private ArrayList<String> indexTagOriginalNames;
    private int numContentDirs;
    private Path contentDirs[];
    private String contentDirNames[];
    private Path configDirPath;
    private String programVersion;

    private Component streamer;
    private String streamerPackage;
    private volatile boolean streamerEnabled;
    private String[] alphaGroupNames;

    private String displayLangSystem;
    private String displayLangServer;
    private String displayLang;
    private Locale displayLocale;
    private ServerResourceBundle serverBundle;

    private RuntimeActions runtime;
    private ServerControl control;
    private String serverStatus;
    private Path licenseDir;
    private Set<String> locale3;

    private ServerAction createStarterLicenseAction;
    private ServerAction checkLicenseAction;
    private ServerAction updateLicenseAction;
    private Object licenseActionLock = new Object();
    private Path hostConfigDir;

    private void startCreateStarterLicenseAction(int countValue) {
        synchronized (licenseActionLock) {
            log.debug("startCreateStarterLicenseAction countValue="+countValue);
            // Only one action of each kind is registered at a time; calls made while one is
            // registered are ignored, countValue included.
            if (null==createStarterLicenseAction) {
                log.debug("starting createStarterLicenseAction");
                createStarterLicenseAction = new ServerActionCreateStarterLicense();
                createStarterLicenseAction.runAction(countValue);
            }
        }
    }

    private void removeCreateStarterLicenseAction() {
        synchronized (licenseActionLock) {
            log.debug("removeCreateStarterLicenseAction");
            if (null!=createStarterLicenseAction) {
                log.debug("removing createStarterLicenseAction");
                // Only forgets the action and does not cancel it; actions call this from their own
                // run so a new one can be started later.
                createStarterLicenseAction = null;
            }
        }
    }

    public boolean cancelCreateStarterLicenseAction() {
        synchronized (licenseActionLock) {
            log.debug("cancelCreateStarterLicenseAction");
            if (null!=createStarterLicenseAction) {
                log.debug("cancelling createStarterLicenseAction");
                // Cancels the pending run and forgets the action; returns true only when one was
                // registered.
                createStarterLicenseAction.cancelAction();
                createStarterLicenseAction = null;
                return true;
            }
            return false;
        }
    }

    private void startCheckLicenseAction(int countValue) {
        synchronized (licenseActionLock) {
            log.debug("startCheckLicenseAction countValue="+countValue);
            if (null==checkLicenseAction) {
                log.debug("starting checkLicenseAction");
                checkLicenseAction = new ServerActionCheckLicense();
                checkLicenseAction.runAction(countValue);
            }
        }
    }

    private void removeCheckLicenseAction() {
        synchronized (licenseActionLock) {
            log.debug("removeCheckLicenseAction");
            if (null!=checkLicenseAction) {
                log.debug("removing checkLicenseAction");
                checkLicenseAction = null;
            }
        }
    }

    private boolean cancelCheckLicenseAction() {
        synchronized (licenseActionLock) {
            log.debug("cancelCheckLicenseAction");
            if (null!=checkLicenseAction) {
                log.debug("cancelling checkLicenseAction");
                checkLicenseAction.cancelAction();
                checkLicenseAction = null;
                return true;
            }
            return false;
        }
    }

    private void startUpdateLicenseAction(int countValue) {
        synchronized (licenseActionLock) {
            log.debug("startUpdateLicenseAction countValue="+countValue);
            if (null==updateLicenseAction) {
                log.debug("starting updateLicenseAction");
                updateLicenseAction = new ServerActionUpdateLicense();
                updateLicenseAction.runAction(countValue);
            }
        }
    }

    private void removeUpdateLicenseAction() {
        synchronized (licenseActionLock) {
            log.debug("removeUpdateLicenseAction");
            if (null!=updateLicenseAction) {
                log.debug("removing updateLicenseAction");
                updateLicenseAction = null;
            }
        }
    }

    public boolean cancelUpdateLicenseAction() {
        synchronized (licenseActionLock) {
            log.debug("cancelUpdateLicenseAction");
            if (null!=updateLicenseAction) {
                log.debug("cancelling updateLicenseAction");
                updateLicenseAction.cancelAction();
                updateLicenseAction = null;
                return true;
            }
            return false;
        }
    }

    private abstract class ServerAction {
        private Runnable asyncAction;
        private int count;

        protected abstract int action() throws NetworkException;

        public void runAction(int countValue) {
            count = countValue;
            asyncAction = new Runnable() {
                @Override
                public void run() {
                    try {
                        // The returned value becomes the schedule position, and returning 0 stops
                        // repetition. A NetworkException leaves count unchanged, so the action is
                        // retried further along the back-off schedule.
                        count = action();
                    } catch (NetworkException e) {
                        log.debug(e.getMessage());
                    }
                    if (count>0) {
                        // Here this is the Runnable itself, so the same object is rescheduled and
                        // cancelAction can still reach it through asyncAction.
                        runtime.runAsync(this, System.currentTimeMillis()+1000L*nextDelaySecs());
                    }
                }
            };
            // The first run waits for the schedule entry after countValue; countValue 0 gives no
            // delay.
            runtime.runAsync(asyncAction, System.currentTimeMillis()+1000L*nextDelaySecs());
        }

        public void cancelAction() {
            runtime.cancelAction(asyncAction);
        }

        /**
         * Advances count before returning the delay, so each scheduling step moves one place along
         * the schedule: count 1 runs at once, 2 to 11 wait 60 s, 12 to 16 wait 1800 s, and
         * anything higher waits 86400 s. From countValue 0, a failing action runs at once, then
         * retries ten times a minute apart, five times half an hour apart, then daily.
         */
        private long nextDelaySecs() {
            count++;
            if (false) {
                if (count==1)     { return 0L; }
                if (count<=11)    { return 60L; }
                if (count<=16)    { return 180L; }
                                    return 300L;
            } else {
                if (count==1)     { return 0L; }
                if (count<=11)    { return 60L; }
                if (count<=16)    { return 1800L; }
                                    return 86400L;
            }
        }
    }

    private class ServerActionCreateStarterLicense extends ServerAction {
        protected int action() throws NetworkException {
            log.debug("creating starter license");
            String errorMessage = activateStarterLicense();
            // Reached only when activation did not throw; after a NetworkException the field stays
            // set, so start calls are ignored while retries continue.
            removeCreateStarterLicenseAction();
            if (null!=errorMessage) {
                log.reportError(errorMessage);
                context.componentError(Server.this, new LogErrorException(errorMessage));
            } else {
                log.debug("starter license created");
                // Count 0 makes the first update check run without delay.
                startUpdateLicenseAction(0);
            }
            return 0;
        }
    }

    private class ServerActionCheckLicense extends ServerAction {
        protected int action() throws NetworkException {
            log.debug("checking server license");
            String errorMessage = doCheckServerLicense();
            if (null!=errorMessage) { // error message
                removeCheckLicenseAction();
                if (!isLicenseTypeStarter()) {
                    errorMessage += "; resetting to Starter Edition";
                    resetLicense();
                }
                serverStatus = "License error";
                log.reportError(errorMessage);
                context.componentError(Server.this, new LogErrorException(errorMessage));
                // Returning 0 ends the checks; the field was cleared above so a later
                // startCheckLicenseAction can schedule a new one.
                return 0;
            } else {
                log.debug("license check completed");
                // Returning 16 puts the next run at count 17, one day later, so the license is
                // rechecked daily for as long as checks pass.
                return 16;
            }
        }
    }

    private class ServerActionUpdateLicense extends ServerAction {
        protected int action() throws NetworkException {
            log.debug("checking update for server license");
            String errorMessage = doUpdateServerLicense();
            // Cleared before reporting so a later startUpdateLicenseAction can schedule again. A
            // NetworkException skips this, leaving the action registered while it retries.
            removeUpdateLicenseAction();
            if (null!=errorMessage) { // error message
                if (!isLicenseTypeStarter()) {
                    errorMessage += "; resetting to Starter Edition";
                    resetLicense();
                }
                serverStatus = "License error";
                log.reportError(errorMessage);
                context.componentError(Server.this, new LogErrorException(errorMessage));
            } else {
                log.debug("license update check completed");
            }
            return 0;
        }
    }

    private class StreamCallback implements ServerStreamCallback {
        @Override
        public void addStreamPlayed(String streamID) {
        }
    }

    private boolean isStreamerPackageDisabled() {
        String status = null;
        try {
            status = runtime.getPackageStatus(streamerPackage);
        } catch (RuntimeActionException e) {
            log.error(e.getMessage());
        }
        // Any status containing "Disabled" counts as disabled.
        return status.contains("Disabled");
    }

    private void enableStreamer() {
        log.debug("enabling MinimStreamer");
        streamerEnabled = true;
        if (isStreamerPackageDisabled()) {
            try {
                runtime.enablePackage(streamerPackage);
            } catch (RuntimeActionException e) {
                log.error(e.getMessage());
            }
        }
        // propNamesStreamer gets only the streamer names; advancedPropNames has old stream.
        // entries removed first, so repeated enabling adds no duplicates.
        String propNamesStreamer = addStreamerProperties("");
        context.setProperty("propNamesStreamer", propNamesStreamer, this);
        String advancedPropNames = context.getProperty("advancedPropNames", this);
        advancedPropNames = addStreamerProperties(advancedPropNames);
        log.debug("advancedProps="+advancedPropNames);
        context.setProperty("advancedPropNames", advancedPropNames, this);
    }

    private void disableStreamer() {
        log.debug("disabling MinimStreamer");
        streamerEnabled = false;
        if (!isStreamerPackageDisabled()) {
            try {
                runtime.disablePackage(streamerPackage);
            } catch (RuntimeActionException e) {
                log.error(e.getMessage());
            }
        }
        context.setProperty("propNamesStreamer", "", this);
        String advancedPropNames = context.getProperty("advancedPropNames", this);
        advancedPropNames = removeStreamerProperties(advancedPropNames);
        log.debug("advancedProps="+advancedPropNames);
        context.setProperty("advancedPropNames", advancedPropNames, this);
    }

    /**
     * Appends each streamer property with a "stream." prefix after the non-stream entries:
     * "a,stream.x" with streamer names "x,y" gives "a,stream.x,stream.y". An empty streamer list
     * leaves only the non-stream entries.
     */
    private String addStreamerProperties(String propNames) {
        propNames = removeStreamerProperties(propNames);
        String streamerPropNames = context.getProperty("propNames", streamer);
        StringBuilder sb = new StringBuilder(propNames);
        for (int p = 0; p<streamerPropNames.length(); ) {
            int q = streamerPropNames.indexOf(',', p);
            if (q==-1) q = streamerPropNames.length();
            String name = streamerPropNames.substring(p, q);
            if (sb.length()>0) sb.append(',');
            sb.append("stream.");
            sb.append(name);
            p = q+1;
        }
        return sb.toString();
    }

    /**
     * Drops entries starting with "stream." and keeps the rest in order: "a,stream.b,c" gives
     * "a,c", and "" gives "".
     */
    private String removeStreamerProperties(String propNames) {
        StringBuilder sb = new StringBuilder();
        for (int p = 0; p<propNames.length(); ) {
            int q = propNames.indexOf(',', p);
            if (q==-1) q = propNames.length();
            String name = propNames.substring(p, q);
            if (!name.startsWith("stream.")) {
                if (sb.length()>0) sb.append(',');
                sb.append(name);
            }
            p = q+1;
        }
        return sb.toString();
    }

    @SuppressWarnings("serial")
    private static class StoppingException extends RuntimeException {
        public StoppingException(String message) {
            super(message);
        }
    }

    @SuppressWarnings("serial")
    public static class NetworkException extends Exception {
        public NetworkException(String message) {
            super(message);
        }
    }

    private boolean isStoppingException;
    private boolean isLinux;
    private boolean starting;

    private boolean isStopping() {
        // isInterrupted does not clear the interrupt status, so later checks see it too.
        return context.isStopping() || context.isShutdown() || Thread.currentThread().isInterrupted();
    }

    private void checkStopping() {
        // Throws only during startup; the flag is set first to record that startup ended this way.
        if (starting && isStopping()) {
            isStoppingException = true;
            throw new StoppingException("LansaLor: startup interrupted");
        }
    }

    private boolean hostIsQNAP() {
        // check for QNAP
        File f = new File("/sys/block/md1/md/qnap_bbm");
        if (f.exists()) {
            return true;
        }
        return false;
    }

    private boolean hostIsSynology() {
        // check for Synology
        File f = new File("/sys/block/synoboot");
        if (f.exists()) {
            return true;
        }
        return false;
    }

    private String checkHostConfigVersion() {
        Path lansaLorConfig = hostConfigDir.resolve("lansalor.config");
        List<String> lines = null;
        try {
            lines = Files.readAllLines(lansaLorConfig);
        } catch (IOException e) {
            return "Error reading host configuration from LansaLor shared folder: "+e;
        }
        for (int i = 0; i<lines.size(); i++) {
            String line = lines.get(i);
            // Lines without '=' are skipped; the split is at the first '=' with both sides
            // trimmed, and the first matching key decides.
            int p = line.indexOf('=');
            if (p>=0) {
                String name = line.substring(0, p).trim();
                if ("lansalor.configVersion".equals(name)) {
                    String value = line.substring(p+1).trim();
                    // Compatible when compareVersion("2.0.127", value) is zero or negative. An
                    // unreadable file or missing key yields a message; null means compatible.
                    int compareValue = compareVersion("2.0.127", value);
                    if (compareValue<=0) {
                        return null;
                    } else {
                        return "Host version of LansaLor is not compatible with container version";
                    }
                }
            }
        }
        return "Unable to identify host version of LansaLor";
    }

    private String getDefaultDisplayName() {
        String displayName = context.getProperty("serverName", this);
        // Null or empty serverName falls back to "LansaLor".
        if (null==displayName || "".equals(displayName)) {
            displayName = "LansaLor";
        }
        String suffix = getHostName();
        log.debug("getDefaultDisplayName: getHostName returned "+suffix);
        if (null!=suffix) {
            String listenerPort = runtime.getProperty("http", "listenerPort");
            log.debug("getDefaultDisplayName: listenerPort is "+listenerPort);
            // A port other than empty or 9790 adds a dot and its last digit: host "nas" on port
            // 9791 gives "LansaLor[nas.1]". A null host name adds no suffix.
            if (null!=listenerPort && !"".equals(listenerPort) && !"9790".equals(listenerPort)) {
                suffix += "."+listenerPort.charAt(listenerPort.length()-1);
            }
            displayName += "["+suffix+"]";
        }
        return displayName;
    }

    private String setLanguage(String languageTag) {
        return checkOrSetLanguage(languageTag, 1);
    }

    private String setServerLanguage(String languageTag) {
        return checkOrSetLanguage(languageTag, 2);
    }

    private String setSystemLanguage(String languageTag) {
        return checkOrSetLanguage(languageTag, 3);
    }

    private String checkLanguage(String languageTag) {
        return checkOrSetLanguage(languageTag, 4);
    }

    private String checkOrSetLanguage(String languageTag, int option) {
        // A null or empty tag is accepted and changes nothing.
        if (null==languageTag || "".equals(languageTag)) {
            return null;
        }
        log.debug("checkOrSetLanguage: languageTag="+languageTag);
        int p = languageTag.indexOf('-');
        if (p==-1) p = languageTag.length();
        String languageCode = languageTag.substring(0, p).trim();
        // Only the trimmed part before the first '-' is compared with locale3.
        if (locale3.contains(languageCode)) {
            return "The two-letter language code must be used";
        }
        Locale locale;
        Locale.Builder builder = new Locale.Builder();
        try {
            builder.setLanguageTag(languageTag);
            locale = builder.build();
        } catch (IllformedLocaleException e) {
            return "Incorrect language tag '"+languageTag+"'";
        }
        String language = locale.getDisplayLanguage(Locale.ENGLISH);
        String canonicalLanguageTag = locale.toLanguageTag();
        // Rejects the undetermined language and languages with no English name, for which
        // getDisplayLanguage returns the code itself, as with "xx".
        if (canonicalLanguageTag.startsWith("und") || language.equals(canonicalLanguageTag)) {
            return "Incorrect language setting '"+languageTag+"'";
        }

        // create localeTag from the language and script of the first candidate locale
        UserBundleControl control = new UserBundleControl();
        // The first candidate carries any script the ResourceBundle.Control rules infer, so
        // "zh-TW" becomes "zh-Hant-TW"; country and variant come from the parsed tag.
        List<Locale> candidates = control.getCandidateLocales("test", locale);
        Locale candidate = candidates.get(0);
        language = candidate.getLanguage();
        String script = candidate.getScript();
        String country = locale.getCountry();
        String variant = locale.getVariant();
        String localeTag = language;
        if (!"".equals(script)) localeTag += "-"+script;
        if (!"".equals(country)) localeTag += "-"+country;
        if (!"".equals(variant)) localeTag += "-"+variant;
        log.debug("checkOrSetLanguage: localeTag="+localeTag);

        // create locale from localeTag
        try {
            builder.setLanguageTag(localeTag);
            locale = builder.build();
        } catch (IllformedLocaleException e) {
            return "Incorrect locale tag '"+localeTag+"'";
        }
        String displayLanguageTag = locale.toLanguageTag();

        log.debug("checkOrSetLanguage: locale="+locale+" displayLanguageTag="+displayLanguageTag);

        // After script inference Chinese needs Hans or Hant, so plain "zh" fails while "zh-CN"
        // becomes "zh-Hans-CN" and passes.
        if ("zh".equals(locale.getLanguage())) {
            String zhScript = locale.getScript();
            if ("".equals(zhScript)) {
                return "Script not specified for language 'zh'";
            }
            if (!"Hans".equals(zhScript) && !"Hant".equals(zhScript)) {
                return "Script '"+zhScript+"' not supported for language 'zh'";
            }
        }

        // Option 1 switches the display language, 2 and 3 only record the tag, 4 only validates.
        // The bundle and collation are replaced before displayLang and displayLocale change.
        if (option==1) { // set display language
            language = locale.getDisplayLanguage(Locale.ENGLISH);
            log.warning("Setting language to "+language+" ("+displayLanguageTag+")");
            serverBundle = new ServerResourceBundle(locale);
            checkServerBundle();
            setCollation(locale.getLanguage());
            // update language tags
            displayLang = displayLanguageTag;
            displayLocale = locale;
        } else if (option==3) { // system language
            displayLangSystem = displayLanguageTag;
        } else if (option==2) { // server language
            displayLangServer = displayLanguageTag;
        }

        return null;
    }

    /**
     * Group names are "#" first, "+" last and one per alpha character between, so characters A, B,
     * C give #, A, B, C, +. collationTable and alphaChars are static, shared by every Server
     * instance.
     */
    private void setCollation(String language) {
        collationTable = Collation.getCollationTable(language);
        alphaChars = Collation.getAlphaChars(language);
        alphaGroupNames = new String[alphaChars.length+2];
        alphaGroupNames[0] = "#";
        alphaGroupNames[alphaGroupNames.length-1] = "+";
        for (int i = 0; i<alphaChars.length; i++) {
            alphaGroupNames[i+1] = Character.toString(alphaChars[i]);
        }
    }

    private void copyLicenseFile(Path path) throws IOException {
        // Missing and non-regular paths are skipped silently; an existing copy is overwritten and
        // attributes such as the modification time are kept.
        if (Files.isRegularFile(path)) {
            Path fileName = path.getFileName();
            Files.copy(path, configDirPath.resolve(fileName), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
        }
    }

    /**
     * Copy failures are logged, not thrown.
     */
    private void copyLicenseFile(String filename) {
        Path path = licenseDir.resolve(filename);
        try {
            copyLicenseFile(path);
        } catch (IOException e) {
            log.error("Unable to copy file "+path+" to "+configDirPath+": "+e);
        }
    }

    private void removeLicenseFileCopy(String filename) {
        Path path = configDirPath.resolve(filename);
        // A missing copy is not an error; a failed delete only logs a warning.
        if (Files.exists(path)) {
            try {
                Files.delete(path);
            } catch (IOException e) {
                log.warning("Unable to delete file "+path+": "+e);
            }
        }
    }

    private void updateIndexTagDisplayNames() {
        // The three name lists are parallel and indexed alike.
        for (int i = 0; i<indexTagCustomNames.size(); i++) {
            String originalName = indexTagOriginalNames.get(i);
            // Original names must be non-empty. Names starting with '*' are special; only
            // *RECENTADDED and *RECENTPLAYED, in any case, get a translation, and other special
            // names show their custom or original name.
            boolean isSpecial = originalName.charAt(0)=='*';
            String originalNameUC = originalName.toUpperCase();
            String customNameSetting = indexTagCustomNames.get(i);
            String customName = customNameSetting;
            if (null==customName) {
                customName = originalName;
            }
            String tagDisplayName = null;
            if (isSpecial) {
                if (originalNameUC.equals("*RECENTADDED")) { // Recently Added
                    try {
                        tagDisplayName = serverBundle.getString("text.recently_added");
                    } catch (MissingResourceException e) {
                        log.debug("no bundle resource for text.recently_added: "+e);
                    }
                } else if (originalNameUC.equals("*RECENTPLAYED")) { // Recently Played
                    try {
                        tagDisplayName = serverBundle.getString("text.recently_played");
                    } catch (MissingResourceException e) {
                        log.debug("no bundle resource for text.recently_played: "+e);
                    }
                }
            } else {
                try {
                    // The key is the name lower-cased with spaces as underscores, so "Album
                    // Artist" looks up "tag.album_artist"; a missing key leaves the name
                    // untranslated.
                    tagDisplayName = serverBundle.getString("tag."+customName.toLowerCase().replace(' ', '_'));
                } catch (MissingResourceException e) {
                    // nop
                }
                // When compareVersion("2.2", programVersion) is not positive, a '#' name with no
                // custom setting also tries its original name as key.
                if (0>=compareVersion("2.2", programVersion)) {
                    if (null==tagDisplayName && null==customNameSetting && originalName.charAt(0)=='#') {
                        try {
                            tagDisplayName = serverBundle.getString("tag."+originalName.toLowerCase());
                        } catch (MissingResourceException e) {
                            // nop
                        }
                    }
                }
            }
            log.debug("updateIndexTagDisplayNames: customName="+customName+" tagDisplayName="+tagDisplayName);
            // An empty translation counts as missing.
            if (null==tagDisplayName || "".equals(tagDisplayName)) {
                tagDisplayName = customName;
            }
            String originalDisplayName = tagDisplayName;
            int suffix = 1;
            // append "$n" until the name differs from all earlier display names
            while (true) {
                boolean duplicate = false;
                for (int j = 0; !duplicate && j<i; j++) {
                    // Comparison ignores case and covers only earlier entries; with "Genre" and
                    // "genre$1" already taken, "genre" becomes "genre$2".
                    if (tagDisplayName.equalsIgnoreCase(indexTagDisplayNames.get(j))) {
                        duplicate = true;
                        tagDisplayName = originalDisplayName+"$"+suffix;
                        suffix++;
                    }
                }
                if (!duplicate) {
                    // indexTagDisplayNames must already hold at least as many entries as
                    // indexTagCustomNames, since set does not grow the list.
                    indexTagDisplayNames.set(i, tagDisplayName);
                    break;
                }
            }
        }
    }

    private int getContentDirIndex(Path path) {
        // Only the first numContentDirs entries count; -1 means no match. Path.equals compares
        // paths as given, without resolving them on disk.
        for (int i = 0; i<numContentDirs; i++) {
            if (path.equals(contentDirs[i])) {
                return i;
            }
        }
        return -1;
    }

    private int getContentDirNameIndex(String name) {
        for (int i = 0; i<numContentDirs; i++) {
            if (name.equals(contentDirNames[i])) {
                return i;
            }
        }
        return -1;
    }

    private boolean isStreamerEnabled() {
        String componentStatus = runtime.getComponentStatus("stream");
        // The field after the last comma decides; an empty status means not enabled, and any
        // status other than Disabled counts as enabled.
        if (!"".equals(componentStatus)) {
            int p = componentStatus.lastIndexOf(',');
            String status = componentStatus.substring(p+1);
            if (!"Disabled".equals(status)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Network failures propagate here, unlike activateLicense, which returns their message.
     */
    public String activateStarterLicense() throws NetworkException {
        return doActivateLicense(1, null);
    }

    private String activateLicense(int typeTarget, String[] options) {
        try {
            return doActivateLicense(typeTarget, options);
        } catch (NetworkException e) {
            return e.getMessage();
        }
    }

    private String doActivateLicense(int typeTarget, String[] options) throws NetworkException {
        // typeTarget 1 selects the starter file; every other value selects the full license file.
        String filename = (typeTarget==1)?"lansalor-starter.license":"lansalor.license";
        Path path = licenseDir.resolve(filename);
        // The file is read back only when writing succeeded; null means both steps succeeded.
        String errorMessage = writeLicenseFile(path, typeTarget, 1, options);
        if (null==errorMessage) {
            errorMessage = readLicenseFile(filename, true, 1);
        }
        return errorMessage;
    }

    private String deactivateFullLicense() {
        String filename = "lansalor.license";
        Path path = licenseDir.resolve(filename);
        try {
            return writeLicenseFile(path, 3, 2, null);
        } catch (NetworkException e) {
            return e.getMessage();
        }
    }

    private String readLicenseFile(String filename, boolean licenseInstalled, int nmax) {
        FileData licenseFile = new FileData();
        return licenseFile.readFile(filename, licenseInstalled, nmax);
    }

    private String writeLicenseFile(Path path, int typeTarget, int mode, String[] options) throws NetworkException {
        // The source file follows the current license type, not typeTarget, so sourcePath is the
        // starter file while the starter license is active.
        String filename = isLicenseTypeStarter()?"lansalor-starter.license":"lansalor.license";
        Path sourcePath = licenseDir.resolve(filename);
        FileData licenseFile = new FileData();
        return licenseFile.writeFile(path, typeTarget, mode, sourcePath, options);
    }

    private String checkServerLicense() {
        try {
            return doCheckServerLicense();
        } catch (NetworkException e) {
            return e.getMessage();
        }
    }

    public void restartIfNeeded(ArrayList<String> updatedLicensePropNames) {
        boolean restartNeeded = false;
        for (int i = 0; i<updatedLicensePropNames.size(); i++) {
            String propName = updatedLicensePropNames.get(i);
            if (isRestartProperty(propName)) {
                restartNeeded = true;
                break;
            }
        }
        if (!restartNeeded) {
            String componentStatus = runtime.getComponentStatus("lansalor");
            int p = componentStatus.lastIndexOf(',');
            String status = componentStatus.substring(p+1);
            // Also restarts when the last field of the server component status is Stopped or
            // Error, even if no restart property changed.
            restartNeeded = "Stopped".equals(status) || "Error".equals(status);
        }
        // Without control nothing is restarted.
        if (restartNeeded && null != control) {
            restartServer();
        }
    }

    /**
     * Must stay sorted in natural String order: isRestartProperty uses binarySearch with a null
     * comparator, which relies on that order. Matching is case-sensitive.
     */
    private static final String[] RESTART_PROPERTY_NAMES = {
        "aliasTags",
        "alphaGroup",
        "contentDir",
        "excludePattern",
        "http.port",
        "indexTags",
        "itemTags",
        "listViewAlbums",
        "mergeFolderAlbums",
        "tagFormat",
        "tagOptions",
        "tagUpdate",
        "tagValue",
        "upnpCustom"
    };

    public boolean isRestartProperty(String name) {
        return Arrays.binarySearch(RESTART_PROPERTY_NAMES, name, null)>=0;
    }

    private String doCheckServerLicense() throws NetworkException {
        FileData localCopy = new FileData();
        return localCopy.checkFile();
    }

    private String doUpdateServerLicense() throws NetworkException {
        FileData localCopy = new FileData();
        // Updates only on Linux, and only when a host config folder is set or getFullUkey is
        // nonzero; otherwise returns null as if the update succeeded.
        if (isLinux && (null!=hostConfigDir || localCopy.getFullUkey()!=0L)) {
            ArrayList<String> updatedLicensePropNames = new ArrayList<String>();
            String errorMessage = localCopy.updateFile(updatedLicensePropNames);
            if (null==errorMessage) {
                // A restart is considered only after a successful update.
                restartIfNeeded(updatedLicensePropNames);
            }
            return errorMessage;
        }
        return null;
    }

    private class UserBundleControl extends ResourceBundle.Control {
        @Override
        public long getTimeToLive(String baseName, Locale locale) {
            // Bundles loaded through this control are never kept in the ResourceBundle cache.
            return ResourceBundle.Control.TTL_DONT_CACHE;
        }
    }

}
