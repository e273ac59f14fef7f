package com.lansalor.script.launch;

import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URLClassLoader;
import java.util.Properties;

import org.midaza.launch.Launcher;
import org.midaza.launch.LauncherException;

/**
 * Boot of the launcher jars. mserver.jar starts the server program, mwatch.jar the watch program
 * (main module lib, package minimwatch); any other launcher jar
 * (minim.jar) starts the runtime with the modules of every package in its lib directory. The lib,
 * config and libext directories are found as for MScript. Exits with 23 when the launcher itself
 * was updated and must be started again.
 */
public class Launch {

  public static void main(String[] args) {
    File launcherJar = null;
    try {
      launcherJar = Launcher.getLauncherJar(Launch.class);
    }
    catch (LauncherException t) {
      Launcher.reportError(t.getMessage(), "minim");
    }
    File launcherDir = launcherJar.getParentFile();
    String programName = "minim";
    Properties props = new Properties();
    if ("mserver.jar".equals(launcherJar.getName())) {
      programName = "LansaLor";
      props.setProperty(".mainModule", "lansalor-*");
    }
    else if ("mwatch.jar".equals(launcherJar.getName())) {
      programName = "MinimWatch";
      props.setProperty(".mainModule", "lib-*");
      props.setProperty(".mainPackage", "minimwatch-*");
    }

    String configDir = LaunchScript.getConfigDir(launcherDir, programName);
    if (configDir == null) {
      Launcher.reportError("Configuration directory not found", programName);
    }
    props.setProperty(".configDir", configDir);
    String libExtDir = LaunchScript.getLibExtDir(configDir, launcherDir, programName);
    if (libExtDir != null) props.setProperty(".libExtDir", libExtDir);

    URLClassLoader classLoader = Launcher.getModuleLoader(launcherDir, libExtDir, "mlaunch$", programName);
    try {
      Method launchMethod = classLoader.loadClass("org.midaza.mlaunch.MinimLaunch").getMethod("launch",
          String[].class, Properties.class, String.class, InputStream.class, PrintStream.class);
      boolean fullRelaunch = (Boolean) launchMethod.invoke(null, args, props, programName, System.in, System.out);
      System.exit(fullRelaunch ? 23 : 0);
    }
    catch (Throwable t) {
      t.printStackTrace();
      Launcher.reportError("Error calling MinimLaunch.launch: " + t, programName);
    }
  }
}
