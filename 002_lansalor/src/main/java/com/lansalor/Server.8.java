package com.lansalor;

import com.lansalor.lib.ServerControl;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.midaza.Component;
import org.midaza.Context;
import org.midaza.Log;
import org.midaza.LogErrorException;
import org.midaza.PropertyCallback;
import org.midaza.PropertyException;
import org.midaza.PropertyListener;
import org.midaza.RuntimeErrorException;

public class Server implements Component, PropertyCallback, PropertyListener {
  private String testIP;
  private String testMode;

  private static final String[] MIME_TYPE_ALIAS_TYPES = {"dff", "dsf"};
  private Log log;
  private Context context;
  private ArrayList<String> indexTagCustomNames;
  private Map<String, Container<? extends Contained>> containers = new HashMap<>();
  private Object containersLock = new Object();
  private String programVersion;
  private int listViewAlbums;
  private boolean isMelco;
  private String displayLangPlatform;
  private String displayLangSystem;
  private String displayLangServer;
  private String displayLang;
  private int licenseType;
  private long licenseExpiry;
  private ServerControl control;

  /**
   * Wraps the runtime exception from path creation so callers can treat a bad path as a checked
   * failure.
   */
  public static class CreatePathException extends Exception {
    public CreatePathException(RuntimeException e) {
      super(e);
    }
  }

  /**
   * Returns "" when the value is acceptable, otherwise a message for the user.
   */
  @Override
  public String checkProperty(String name, String value) {
    // "".equals(null) is false, so the null test after it is still reached. Both unset forms pass.
    if ("".equals(value) || value == null) {
      // If the property is not set, there is no issue
      return "";
    }
    if ("showExtras".equals(name)) {
      if (!"true".equalsIgnoreCase(value) && !"false".equalsIgnoreCase(value)) {
        return "Must be 'true' or 'false'";
      }
    }
    else if ("mergeFolderAlbums".equals(name)) {
      if (!"true".equalsIgnoreCase(value) && !"false".equalsIgnoreCase(value)) {
        return "Must be 'true' or 'false'";
      }
    }
    else if ("listViewAlbums".equals(name)) {
      // The -1 default makes an unparseable value fail. Zero is accepted despite the message.
      int n = -1;
      try {
        n = Integer.parseInt(value);
      }
      catch (NumberFormatException e) {}
      if (n < 0) {
        return "Must be a positive integer";
      }
    }
    else if ("indexTags".equals(name)) {
      if (!"none".equals(value)) {
        IndexItemTags indexItemTags = new IndexItemTags();
        String reason = indexItemTags.parseIndexTags(value);
        if (reason == null) {
          // Item tags are parsed into the same IndexItemTags after the index tags, so a change to
          // indexTags is also checked against the current itemTags.
          String itemTags = context.getProperty("itemTags", this);
          if (itemTags != null) {
            reason = indexItemTags.parseItemTags(itemTags);
          }
        }
        if (reason != null) {
          return reason;
        }
      }
    }
    else if ("itemTags".equals(name)) {
      String indexTags = context.getProperty("indexTags", this);
      IndexItemTags indexItemTags = new IndexItemTags();
      String reason = null;
      // Index tags are parsed first because the item tag check depends on them, unless they are
      // "none".
      if (!"none".equals(indexTags)) {
        reason = indexItemTags.parseIndexTags(indexTags);
      }
      if (reason == null) {
        reason = indexItemTags.parseItemTags(value);
      }
      if (reason != null) {
        return reason;
      }
    }
    else if ("serverOptions".equals(name)) {
      Map<String, String> map = parseServerOptions(value);
      if (map == null) {
        return "Incorrect syntax";
      }
      // Option keys are matched in lower case, while messages use the camel-case spelling.
      for (Map.Entry<String, String> e: map.entrySet()) {
        String key = e.getKey();
        if ("resourceinfo".equals(key)) {
          int n = 0;
          try {
            n = Integer.parseInt(e.getValue());
          }
          catch (NumberFormatException ex) {}
          // Zero, negative and unparseable values all fail, since n starts at 0.
          if (n <= 0) {
            return "resourceInfo must be a positive integer";
          }
        }
        else if ("flowcontrol".equals(key)) {
          if (parseFlowFactor(e.getValue().toLowerCase()) == null) {
            return "Incorrect value for flowControl";
          }
        }
        else if (key.startsWith("mimetype.")) {
          String keyWithoutPrefix = key.substring("mimetype.".length());
          // Arrays.binarySearch needs MIME_TYPE_ALIAS_TYPES in ascending order, so any new alias
          // must go in sorted position or valid keys may be rejected.
          int n = Arrays.binarySearch(MIME_TYPE_ALIAS_TYPES, keyWithoutPrefix);
          if (n < 0) {
            return "Incorrect mimeType value '" + keyWithoutPrefix + "'";
          }
        }
        else if ("language".equals(key)) {
          String reason = checkLanguage(e.getValue());
          if (reason != null) {
            return reason;
          }
        }
        else if ("indexartwork".equals(key)) {
          String s = e.getValue();
          s = s.toLowerCase();
          if (!"auto".equals(s) && !"folder".equals(s) && !"all".equals(s) && !"none".equals(s)) {
            return "Incorrect value '" + e.getValue() + "' for indexArtwork";
          }
        }
        else if ("artworkfolder".equals(key)) {
          try {
            createPath(e.getValue());
          }
          catch (CreatePathException ex) {
            return "Incorrect value '" + e.getValue() + "' for artworkFolder";
          }
        }
        else if ("showalldiscs".equals(key)) {
          String s = e.getValue();
          s = s.toLowerCase();
          if (!"true".equals(s) && !"false".equals(s)) {
            return "Incorrect value '" + e.getValue() + "' for showAllDiscs";
          }
        }
        else if ("recentadded".equals(key)) {
          int n = -1;
          try {
            n = Integer.parseInt(e.getValue());
          }
          catch (NumberFormatException ex) {}
          // Accepts 1 to 1000 inclusive. An unparseable value falls back to -1 and fails.
          if (n <= 0 || n > 1000) {
            return "Incorrect value '" + e.getValue() + "' for recentAdded";
          }
        }
        else if ("recentplayed".equals(key)) {
          int n = -1;
          try {
            n = Integer.parseInt(e.getValue());
          }
          catch (NumberFormatException ex) {}
          if (n <= 0 || n > 1000) {
            return "Incorrect value '" + e.getValue() + "' for recentPlayed";
          }
        }
        else if ("matchlimit".equals(key)) {
          // Parsed as long. Zero is accepted.
          long n = -1;
          try {
            n = Long.parseLong(e.getValue());
          }
          catch (NumberFormatException ex) {}
          if (n < 0) {
            return "matchLimit must be a positive integer";
          }
        }
      }
    }
    else if ("delayStart".equals(name)) {
      int n = -1;
      try {
        n = Integer.parseInt(value);
      }
      catch (NumberFormatException e) {}
      if (n < 0) {
        return "Must be a positive integer";
      }
    }
    else if ("contentDir".equals(name)) {
      ArrayList<String> contentDirNames = new ArrayList<String>();
      int start = 0;
      int contentDirIndex = 0;
      // Lines are split on '\n' and empty lines are skipped, but every line still counts toward
      // contentDirIndex, which prefixes error messages as "{index}". For example, "a\n\nb" checks
      // a as index 0 and b as index 2.
      while (start < value.length()) {
        int n = value.indexOf('\n', start);
        if (n == -1) {
          n = value.length();
        }
        if (start != n) {
          String contentDir = value.substring(start, n);
          contentDir = contentDir.trim();
          String[] rname = new String[1];
          // A null path is a hard error. A path returned together with a message in rname[0] is
          // accepted only when that directory is already configured.
          Path contentDirPath = checkContentDir(contentDir, contentDirIndex, rname);
          if (contentDirPath == null) {
            return rname[0];
          }
          if (rname[0] != null && !getAllContentDirs().contains(contentDir)) {
            return rname[0];
          }
          String contentDirName = getContentDirName(contentDirPath);
          if (contentDirName == null) {
            return "{" + contentDirIndex + "}No directory name";
          }
          // Each name is compared with every earlier entry, so a conflict is reported against the
          // later directory's index.
          for (int i = 0; i < contentDirNames.size(); i++) {
            if (checkContentDirNameConflict(contentDirNames.get(i), contentDirName)) {
              return "{" + contentDirIndex + "}Directory name conflict";
            }
          }
          contentDirNames.add(contentDirName);
        }
        // Steps past the newline. For the last line n equals the length, so the loop ends.
        start = n + 1;
        contentDirIndex += 1;
      }
    }
    else if ("tagUpdate".equals(name)) {
      if (!"none".equals(value)) {
        Path path;
        try {
          path = createPath(value);
        }
        catch (CreatePathException ex) {
          path = null;
        }
        if (path == null || !Files.isRegularFile(path)) {
          return "Must be a filename";
        }
      }
    }
    else if ("writeAllTags".equals(name)) {
      if (!"none".equals(value)) {
        Path path;
        try {
          path = createPath(value);
        }
        catch (CreatePathException ex) {
          path = null;
        }
        if (path == null || !Files.isWritable(path)) {
          return "Must be a writable filename";
        }
      }
    }
    else if ("writeTagChanges".equals(name)) {
      if (!"none".equals(value)) {
        Path path;
        try {
          path = createPath(value);
        }
        catch (CreatePathException ex) {
          path = null;
        }
        if (path == null || !Files.isRegularFile(path)) {
          return "Must be a writable filename";
        }
      }
    }
    return "";
  }

  @Override
  public String modifyProperty(String name, String value) throws PropertyException {
    String error = null;
    String newValue = value;
    if ("create_profile".equals(name)) {
      error = checkProfileNameChars(value);
      if (error == null) {
        error = context.createProfile(value, this);
      }
      // Command-style names return null rather than the given value.
      newValue = null;
    } else if ("select_profile".equals(name)) {
      error = selectProfile(value, null);
      newValue = null;
    } else if ("delete_profile".equals(name)) {
      error = context.deleteProfile(value);
      newValue = null;
    } else if ("rename_profile".equals(name)) {
      // Splits at the first ':' only, so the old name cannot contain ':' but the new name can,
      // subject to checkProfileNameChars.
      int n = value.indexOf(':');
      if (n == -1) {
        error = "Syntax error: rename_profile " + value;
      }
      else {
        String oldName = value.substring(0, n);
        String newName = value.substring(n + 1);
        error = checkProfileNameChars(newName);
        if (error == null) {
          error = context.renameProfile(oldName, newName, this);
        }
      }
      newValue = null;
    }
    else if ("reset_active_profile".equals(name)) {
      error = resetActiveProfile();
      newValue = null;
    }
    else if ("restart_server".equals(name)) {
      if (control != null) {
        try {
          // A rescan is requested only when the value is exactly "rescan". Restart failures are
          // ignored so the property change itself does not fail.
          control.restartServer("rescan".equals(value));
        }
        catch (RuntimeErrorException e) {}
      }
      newValue = null;
    }
    else if ("#system_language".equals(name)) {
      String sysLang = value;
      log.debug("modifyProperty: sysLang=" + sysLang + " displayLangServer=" + displayLangServer + " displayLangSystem=" + displayLangSystem);
      if (isMelco) {
        // Normalize 'jp' to the ISO 639-1 code 'ja'
        if ("jp".equals(value)) {
          sysLang = "ja";
        }
      }
      if (sysLang != null && !"".equals(sysLang)) {
        sysLang = getLanguageCode(sysLang);
      }
      String updateLang = null;
      // An empty or null system language clears displayLangSystem. The platform default is
      // restored only when there is no server override.
      if (sysLang == null || "".equals(sysLang)) {
        displayLangSystem = null;
        if (displayLangServer == null) {
          // Revert to platform default
          if (!displayLangPlatform.equals(displayLang)) {
            updateLang = displayLangPlatform;
          }
        }
      }
      else {
        error = setSystemLanguage(sysLang);
        if (error == null) {
          // Precedence is server language, then system language, then platform language.
          if (displayLangServer == null && !displayLangSystem.equals(displayLang)) {
            // No server override language, and the system language has changed,
            // so update the display language
            updateLang = displayLangSystem;
          }
        }
      }
      // If updating the display language update it here.
      if (updateLang != null) {
        error = setLanguage(updateLang);
        if (error == null && indexTagCustomNames != null) {
          // The display language was changed: update custom index tag display names
          updateIndexTagDisplayNames();
        }
      }
      // Returns the raw value as given, not the normalized language code.
      newValue = value;
    }
    else if ("#license_type".equals(name)) {
      // Keeps the license type in effect before this change, because activateLicense may alter
      // licenseType.
      int cachedLicenseType = licenseType;
      int n = value.indexOf('&');
      String actName;
      String[] licenseString;
      if (n == -1) {
        actName = value;
        licenseString = null;
      }
      else {
        actName = value.substring(0, n);
        licenseString = value.substring(n + 1).split("&");
      }
      int type = getLicenseTypeFromString(actName);
      if (type == 1) {
        // Moving from type 3 to type 1 cancels the periodic license check first, then deactivates
        // the full license before activating.
        if (cachedLicenseType == 3) {
          cancelCheckLicenseAction();
          log.debug("deactivating full license");
          error = deactivateFullLicense();
        }
        String error2 = activateLicense(1, licenseString);
        // A failed type 1 activation resets the license even when deactivation succeeded. Both
        // errors are joined with "; ".
        if (error2 != null) {
          resetLicense();
        }
        if (error == null) {
          error = error2;
        }
        else if (error2 != null) {
          error += "; " + error2;
        }
      }
      else if (type == 2) {
        error = activateLicense(2, licenseString);
        if (error == null) {
          context.saveLocalProperty("trialExpiry", Long.toString(licenseExpiry), this);
          if (compareVersion("2.2", programVersion) <= 0) {
            context.saveLocalProperty("trialVersion", programVersion, this);
          }
          try {
            readServerInfo();
          }
          catch (LogErrorException e) {
            error = e.getMessage();
          }
        }
        else {
          // Lower-case the first letter of the message after the prefix
          log.reportError("LansaLor: " + error.substring(0, 1).toLowerCase() + error.substring(1));
        }
      }
      else if (type == 3) {
        error = activateLicense(3, licenseString);
        if (error == null) {
          startCheckLicenseAction(16);
        }
      }
      else {
        error = "Incorrect license type " + value;
      }
      newValue = null;
    }
    else if ("#status".equals(name)) {
      error = "Cannot modify property '" + name + "'";
    }
    else if ("#test_ip".equals(name)) {
      // An empty string is stored as null.
      testIP = !"".equals(value) ? value : null;
      context.saveProperty("test_ip", testIP, this);
      newValue = null;
    }
    else if ("#test_mode".equals(name)) {
      testMode = !"".equals(value) ? value : null;
      context.saveProperty("test_mode", testMode, this);
      newValue = null;
    }
    // Any error fails the whole change. Names not handled here return the value unchanged.
    if (error != null) {
      throw new PropertyException(error);
    }
    return newValue;
  }

  /**
   * A new album list size invalidates cached containers whose IDs split into more than two parts.
   * Top-level entries are kept.
   */
  private void updateListViewAlbums(int newListViewAlbums) {
    // Written outside containersLock, before the cache is pruned.
    listViewAlbums = newListViewAlbums;
    synchronized (containersLock) {
      Iterator<Map.Entry<String, Container<? extends Contained>>> it = containers.entrySet().iterator();
      while (it.hasNext()) {
        Map.Entry<String, Container<? extends Contained>> e = it.next();
        String objectID = e.getKey();
        if (idSplit(objectID).length > 2) {
          // Remove deeper containers from the cache
          log.debug("removing container from cache: " + objectID);
          // Removal goes through the iterator while holding containersLock, so the map is not
          // modified behind the loop.
          it.remove();
        }
      }
    }
    // Incremented after the cache is pruned, so the new ID reflects the changed contents.
    long systemUpdateID = incrementSystemUpdateID();
    log.debug("updated listViewAlbums property, systemUpdateID=" + systemUpdateID);
  }
}
