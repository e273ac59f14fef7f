package com.lansalor.script.launch;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URLClassLoader;

import org.midaza.launch.Launcher;
import org.midaza.launch.LauncherException;

/**
 * Boot for MinimScript. 
 */
public class LaunchScript {
  private static final String PROGRAM_NAME = "MScript";

  public static void main(String[] args) {
    /* Find lib directory */
    File launcherDir = null;
    try {
      launcherDir = Launcher.getLauncherDir(LaunchScript.class);
    }
    catch (LauncherException t) {
      Launcher.reportError(t.getMessage(), PROGRAM_NAME);
    }

    if (!launcherDir.isDirectory()) {
      Launcher.reportError("'" + launcherDir + "' is not a directory", PROGRAM_NAME);
    }

    /* Find configuration directory */
    String programName = getProgramName(launcherDir);
    String configDirPath = getConfigDir(launcherDir, programName);
    if (configDirPath == null) {
      Launcher.reportError("Configuration directory not found", PROGRAM_NAME);
    }
    File configDir = new File(configDirPath);
    if (!configDir.isDirectory()) {
      Launcher.reportError("'" + configDirPath + "' is not a directory", PROGRAM_NAME);
    }    

    /* Find lib ext directory */
    String libExtDir = getLibExtDir(configDirPath, launcherDir, programName);

    /* Create module class loader */
    URLClassLoader classLoader = Launcher.getModuleLoader(launcherDir, libExtDir, "minimscript$", PROGRAM_NAME);

    /* Invoke module */
    try {
      Class<?> moduleClass = classLoader.loadClass("com.lansalor.script.MScript");
      // launch must be static, since it is invoked with a null receiver, and take (String[],
      // String).
      Method mainMethod = moduleClass.getDeclaredMethod("launch", String[].class, String.class);
      mainMethod.invoke(null, args, configDirPath);
    }
    catch (ClassNotFoundException t) {
      Launcher.reportError("Class not found: com.lansalor.script.MScript", PROGRAM_NAME);
    } catch (NoSuchMethodException t) {
      Launcher.reportError("Method not found: MScript.launch", PROGRAM_NAME);
    }
    catch (IllegalAccessException t) {
      Launcher.reportError("Error calling MScript.launch: " + t, PROGRAM_NAME);
    }
    catch (Throwable t) {
      // This also catches InvocationTargetException, which wraps anything thrown inside launch, so
      // the trace is printed before reporting.
      t.printStackTrace();
      Launcher.reportError("Error calling MScript.launch: " + t, PROGRAM_NAME);
    }
  }

  /**
   * Resolution order is MINIM_CONFIG_DIR, then a per-OS location; returns null when none applies,
   * including macOS or Windows with no recognised program jar.
   */
  static String getConfigDir(File launcherDir, String programName) {
    /* Check if environment variable is set */
    String configDir = System.getenv("MINIM_CONFIG_DIR");
    // An empty variable counts as unset, so it falls through to the OS defaults.
    if (configDir != null && !"".equals(configDir)) return configDir;

    try {
      /* Check for OSX */
      if (Launcher.isMacOSX()) {
        if (programName != null) return Launcher.getSystemProperty("user.home") + "/Library/" + programName;
      }

      /* Check for Windows */
      else if (Launcher.isWindows()) {
        if (programName != null) return Launcher.getEnv("APPDATA") + "\\" + programName + "\\data";
      }

      else {
        /* All other operating systems are assumed to be linux/unix. First check if we are invoked
           from a lib directory and the config dir is a data dir next to the lib dir */
        if (!"lib".equals(launcherDir.getName())) return null;

        // A launcher dir of /opt/app/lib tries /opt/app/data first, then /opt/data.
        File parentFile = launcherDir.getParentFile();
        if (parentFile == null) return null;

        File dataDir = new File(parentFile, "data");
        if (dataDir.isDirectory()) return dataDir.getPath();

        /* Check if the config dir is a data dir of the parent */
        parentFile = parentFile.getParentFile();
        if (parentFile == null) return null;

        dataDir = new File(parentFile, "data");
        if (!dataDir.isDirectory()) return null;

        return dataDir.getPath();
      }
    }
    catch (LauncherException t) {
      Launcher.reportError(t.getMessage(), PROGRAM_NAME);
    }

    return null;
  }

  /**
   * On macOS and Windows the libext dir sits beside the per-program data; otherwise, or with no
   * program name, the launcher's default is used.
   */
  static String getLibExtDir(String configDir, File launcherDir, String programName) {
    try {
      /* Check for OSX */
      if (Launcher.isMacOSX()) {
        if (programName != null) {
          return Launcher.getSystemProperty("user.home") + "/Library/" + programName + "/libext";
        }
      }

      /* Check for Windows */
      else if (Launcher.isWindows()) {
        if (programName != null) {
          return Launcher.getEnv("APPDATA") + "\\" + programName + "\\libext";
        }
      }
    }
    catch (LauncherException t) {
      Launcher.reportError(t.getMessage(), PROGRAM_NAME);
      // After a lookup failure, null is returned rather than the default.
      return null;
    }

    return Launcher.getDefaultLibExtDir(launcherDir, configDir);
  }
  
  private static String getProgramName(File launcherDir) {
    // mserver.jar is checked first, so if both jars are present the result is LansaLor.
    if (new File(launcherDir, "mserver.jar").isFile()) return "LansaLor";
    if (new File(launcherDir, "mwatch.jar").isFile()) return "MinimWatch";
    return null;
  }

}
