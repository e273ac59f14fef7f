package org.midaza.lib;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.midaza.ActionException;
import org.midaza.Component;
import org.midaza.Context;
import org.midaza.Log;
import org.midaza.LogErrorException;
import org.midaza.PropertyCallback;
import org.midaza.PropertyListener;
import org.midaza.Service;
import org.solnonix.net.controlpoint.CpDevice;
import org.solnonix.net.controlpoint.CpUpnpDeviceListFactory;
import org.solnonix.net.controlpoint.ICpDeviceList;
import org.solnonix.net.controlpoint.ICpDeviceListListener;
import org.solnonix.net.controlpoint.ICpUpnpDeviceListFactory;
import org.solnonix.net.core.ControlPointStack;
import org.solnonix.net.core.DebugLevel;
import org.solnonix.net.core.DebugSeverity;
import org.solnonix.net.core.DeviceStack;
import org.solnonix.net.core.ErrorNetworkAddressInUse;
import org.solnonix.net.core.IChangeListener;
import org.solnonix.net.core.IMessageListener;
import org.solnonix.net.core.INetworkAdapterListener;
import org.solnonix.net.core.IThreadExitListener;
import org.solnonix.net.core.InitParams;
import org.solnonix.net.core.Library;
import org.solnonix.net.core.NetworkAdapter;
import org.solnonix.net.core.SubnetList;
import org.solnonix.net.device.DvDevice;
import org.solnonix.net.device.DvDeviceFactory;
import org.solnonix.net.device.IDvDeviceFactory;
import org.solnonix.net.device.IResourceManager;

/**
 * Service for managing the ohNet library.
 */
public class OhNetService implements Component, Service, PropertyCallback, PropertyListener {
  
  private static final String[] DEFAULT_PROPERTY_NAMES = new String[] {
    "debug", "port", "subnet"
  };
  private static final String[] PROFILE_PROPERTY_NAMES = new String[] {
    "debug", "port", "subnet"
  };
  private static final String[] STARTER_PROPERTY_NAMES = new String[] {
    "debug", "subnet"
  };
  private static final String UPNP_DEFAULT_PORT = "9791";
  
  /**
   * SimpleDateFormat is not thread-safe. It is used only inside the synchronized
   * LogBuffer.addMessage.
   */
  private static final SimpleDateFormat milliTime = new SimpleDateFormat("HH:mm:ss.SSS ");
  /**
   * Enum constants used to match debug level names.
   */
  private static DebugLevel[] debugConsts = DebugLevel.class.getEnumConstants();
  private static InetAddress LOOPBACK_SUBNET;
  
  /**
   * For JUnit testing.
   */
  private static boolean unitTest = "true".equals(System.getProperty("org.midaza.ohnet.test"));
  
  static {
    try {
      // Subnet address of the loopback adapter. It is compared with NetworkAdapter.getSubnet() to
      // skip or choose loopback.
      LOOPBACK_SUBNET = InetAddress.getByAddress(new byte[] {127, 0, 0, 0});
    }
    catch (UnknownHostException e) {
      // should not happen
    }
  }
  
  private Log log;
  private Context context;
  private String programName;
  private Proxy proxy;
  
  private InitParams initParams;
  private Library library;
  private ControlPointStack controlPointStack;
  private DeviceStack deviceStack;
  
  // DeviceListListener objects referenced by CpDeviceList objects so that they can be stopped
  private Map<ICpDeviceList, DeviceListListener> cpDeviceLists = new HashMap<ICpDeviceList, DeviceListListener>();
  // keep track of DvDevice objects so that they can all be removed and cleared
  private Set<DvDevice> dvDevices = new HashSet<DvDevice>();
  // keep track of factories so they can be destroyed
  private Set<IDvDeviceFactory> deviceFactories = new HashSet<IDvDeviceFactory>();
  private Set<ICpUpnpDeviceListFactory> deviceListFactories = new HashSet<ICpUpnpDeviceListFactory>();
  
  // logging settings
  private long ohnetDebug;
  private long debugMask;
  private int logBufSize;
  private LogBuffer logBuffer = new LogBuffer();

  // thread for handling asynchronous actions
  private ActionThread actionThread;

  // thread for handling timed actions
  private TimerThread timerThread;
  
  // shutdown flag
  private volatile boolean stopped;
  
  // internal shutdown flag, set when library has shut down
  private volatile boolean shutdown;
  
  // properties
  private int port;
  private InetAddress singleSubnet;
  private String singleSubnetIP;
  private InetAddress cpActiveSubnet;
  
  // keep track of object implementing loopback placeholder subnet
  private NetworkAdapter loopbackNif;
  
  // resources to be recreated before and after ohNet is restarted
  private ArrayList<Runnable> deviceStartActions = new ArrayList<Runnable>();
  private ArrayList<Runnable> deviceStopActions = new ArrayList<Runnable>();

  // true if the ohNet version can change subnets without a restart
  private boolean latestOhNet;
  
  /**
   * Lifecycle method called to initialize the component before it is started.
   *
   * @param log The component logging method.
   * @param context The component context.
   */
  @Override
  public void init(Log log, Context context) {
    this.log = log;
    this.context = context;
    
    // register properties
    context.setDefaultPropertyNames(DEFAULT_PROPERTY_NAMES, this);
    context.setProfilePropertyNames(PROFILE_PROPERTY_NAMES, this);
    context.setStarterPropertyNames(STARTER_PROPERTY_NAMES, this);
    
    context.setDefaultPropertyValue("debug", "Default", this);
    context.setDefaultPropertyValue("port", UPNP_DEFAULT_PORT, this);
    
    // determine the ohNet version numbers
    String ohNetVersion = context.getModuleVersion("ohnet");
    log.debug("ohNet version is " + ohNetVersion);
    
    // version 1.33.4785 or later is treated as the latest version of ohNet
    latestOhNet = ohNetVersion != null && context.compareVersion("1.33.4785", ohNetVersion) <= 0;
    
    log.debug("latestOhNet is " + latestOhNet);
  }

  /**
   * Starts the ohNet library objects.
   */
  @Override
  public void start() {
    // Cleared on every start, so threads created below keep looping after an earlier stop.
    setStopped(false);

    programName = context.getSystemProperty(".programName");
    
    // configure port
    String portValue = context.getProperty("port", this);
    if (portValue == null || "".equals(portValue)) {
      // port value has not been configured yet, so use and store the default
      portValue = UPNP_DEFAULT_PORT;
      context.setLocalProperty("port", portValue, this);
    }
    // Reset first, so an invalid value leaves 0, meaning no port selected.
    port = 0;
    int portNumber = getPortNumber(portValue);
    if (portNumber < 0) {
      try {
        log.error("Incorrect value for property 'ohnet.port'");
      }
      catch (LogErrorException e) {
        context.setServiceError(e);
      }
    }
    else {
      if (portNumber > 0) {
        // a port number was retrieved
        port = portNumber;
        log.warning("UPnP port " + port + " has been selected");
      }
      else {
        // no port has been chosen
        log.warning("No UPnP port has been selected");
      }
    }

    // configure single subnet
    String subnetIP = context.getProperty("subnet", this);
    if (subnetIP != null && !"".equals(subnetIP)) {
      InetAddress subnetAddress = getSubnetAddress(subnetIP);
      if (subnetAddress != null) {
        singleSubnet = subnetAddress;
        singleSubnetIP = subnetIP;
        log.warning("Single subnet " + singleSubnetIP + " has been selected");
      }
      else {
        try {
          log.error("Incorrect value for property 'ohnet.subnet'");
        }
        catch (LogErrorException e) {
          context.setServiceError(e);
        }
      }
    }
    
    // configure logging
    String errMessage = configureDebug(context.getProperty("debug", this), true, true);
    if (!"".equals(errMessage)) {
      // there was an error retrieving logging setting, so report the error
      try {
        log.error(errMessage + " for property 'ohnet.debug'");
      }
      catch (LogErrorException e) {
        context.setServiceError(e);
      }
      
      // set the default debug value
      ohnetDebug = getLongValue(DebugLevel.All) ^
                   getLongValue(DebugLevel.Timer) ^
                   getLongValue(DebugLevel.SsdpMulticast) ^
                   getLongValue(DebugLevel.Network) ^
                   getLongValue(DebugLevel.Http);
      log.debug(String.format("OhNetService: ohNet debug setting is 0x%016X", ohnetDebug));
    }
    
    // start action thread
    actionThread = new ActionThread();
    actionThread.start();
    
    // start timer thread
    timerThread = new TimerThread();
    timerThread.start();
  }

  /**
   * Stops the ohNet objects.
   */
  @Override
  public void stop() {
    log.debug("OhNetService: stop");
    // The threads check this flag between actions. The interrupts wake them from wait.
    setStopped(true);
    if (actionThread != null) {
      actionThread.interrupt();
    }
    if (timerThread != null) {
      timerThread.interrupt();
    }
    
    // disable the ohNet log buffer
    logBuffer.setSize(0);
    
    stopOhNet();
}
  
  /**
   * Destroys the ohNet objects.
   */
  private void stopOhNet() {
    // destroy the factories
    deviceFactories.clear();
    deviceListFactories.clear();
    
    // destroy the device objects
    for (DvDevice device : dvDevices) {
      device.destroy();
    }
    dvDevices.clear();
    
    // destroy the device list objects
    for (ICpDeviceList deviceList : cpDeviceLists.keySet()) {
      deviceList.destroy();
    }
    cpDeviceLists.clear();
    
    // close the library
    closeLibrary();
  }

  /**
   * Returns the service object.
   *
   * @return The service object.
   */
  @Override
  public Object getService() {
    // One Proxy is created on first request and shared by every caller.
    if (proxy == null) {
      proxy = new Proxy();
    }
    return proxy;
  }

  /**
   * Returns the name of this class.
   *
   * @return The name of this class.
   */
  @Override
  public String getComponentName() {
    return "ohnet";
  }
  
  /**
   * Returns the name of the service context.
   *
   * @return The name of the service context.
   */
  @Override
  public String getContextName() {
    return "ohnetContext";
  }

  /**
   * Does nothing.
   */
  @Override
  public void disable() {
    // do nothing
  }
  
  /**
   * Does nothing.
   */
  @Override
  public String refreshProperty(String propertyName) {
    // do nothing
    return null;
  }
  
  /**
   * Checks a new property value.
   *
   * @param propertyName The property name.
   * @param propertyValue The property value.
   * @return The empty string if the new value is OK, otherwise an error message.
   */
  @Override
  public String checkProperty(String propertyName, String propertyValue) {
    log.debug("OhNetService: checkProperty " + propertyName + "=" + propertyValue);

    // Null or empty is accepted for every property. updateProperty treats it as the default port,
    // the default debug setting, or no single subnet.
    if ("".equals(propertyValue) || propertyValue == null) {
      // these values are OK
      return "";
    }

    if ("debug".equals(propertyName)) {
      // make sure the new value of this property is valid
      return configureDebug(propertyValue, true, false);
    }
    
    else if ("port".equals(propertyName)) {
      int port = getPortNumber(propertyValue);
      if (port < 0) {
        return "Incorrect port number";
      }
    }
    
    else if ("subnet".equals(propertyName)) {
      // check subnet
      InetAddress address = getSubnetAddress(propertyValue);
      if (address == null) {
        return "Incorrect subnet address";
      }

      // check that the subnet exists
      NetworkAdapter nif = getSubnetAdapter(address);
      if (nif == null) {
        return "Subnet not found";
      }
      
      // check that the subnet is supported
      try {
        NetworkInterface iface = getSubnetInterface(address);
        if (iface == null) {
          return "Subnet interface not found";
        }
        // Multicast support is required only while a device stack exists.
        if (deviceStack != null && !iface.supportsMulticast()) {
          return "Subnet does not support multicast";
        }
      }
      catch (SocketException e) {
        return "Subnet network error";
      }
    }
    
    // value is OK
    return "";
  }
  
  /**
   * Modifies a new property value.
   *
   * @param propertyName The property name.
   * @param propertyValue The property value.
   * @return The modified property value.
   */
  @Override
  public String modifyProperty(String propertyName, String propertyValue) {
    // do nothing
    return propertyValue;
  }
  
  /**
   * Updates the component for a new property value.
   *
   * @param propertyName The property name.
   * @param propertyValue The property value.
   */
  @Override
  public void updateProperty(String propertyName, String propertyValue) {
    log.debug("OhNetService: updateProperty " + propertyName);

    // checkProperty also parses a debug value into debugMask and logBufSize. The debug branch
    // below calls configureDebug with parse set to false, so it only applies what this check just
    // parsed. An empty debug value returns before any parsing, so the debug branch then re-applies
    // the previous debugMask and logBufSize.
    String checkMessage = checkProperty(propertyName, propertyValue);
    if (!"".equals(checkMessage)) {
      log.debug("checkProperty returned " + checkMessage);
      return;
    }

    if ("debug".equals(propertyName)) {
      // configure logging
      configureDebug(propertyValue, false, true);
      
      // configure the library logging level
      if (library != null) {
        configureLibraryDebug();
      }
      
      // log the new settings
      log.info("ohnet.debug setting is '" + context.getProperty("debug", this) + "'");
    }
    
    else if ("port".equals(propertyName)) {
      String portValue = propertyValue == null || "".equals(propertyValue) ? UPNP_DEFAULT_PORT : propertyValue;
      
      // configure port
      int oldPort = port;
      port = getPortNumber(portValue);
      
      // check if the port number has changed
      if (port != oldPort) {
        if (port != 0) {
          // a port has been selected
          log.warning("UPnP port " + portValue + " has been selected");
        }
        else {
          // no port has been chosen
          log.warning("No UPnP port has been selected");
        }

        // schedule the restart
        scheduleOhNetRestart();
      }
    }
    
    else if ("subnet".equals(propertyName)) {
      // check if the subnet address has changed
      if (propertyValue == null || "".equals(propertyValue)) {
        if (singleSubnet != null) {
          String oldSubnetIP = singleSubnetIP;
          singleSubnet = null;
          singleSubnetIP = null;
          log.warning("Single subnet " + oldSubnetIP + " has been removed");

          // Without a device stack, the library just moves to the first non-loopback subnet.
          if (deviceStack == null) {
            if (library != null) {
              updateActiveSubnet();
            }
          }
          else {
            // restart the DeviceStack
            // the algorithm depends on whether this version of ohNet supports changing subnets
            if (latestOhNet) {
              // assuming at least 1.33.4785
              library.removeCurrentSubnet();
            }
            else {
              // Older ohNet cannot drop the subnet while the device stack runs.
              scheduleOhNetRestart();
            }
          }
        }
      }
      else {
        // parse the new subnet address
        InetAddress address = getSubnetAddress(propertyValue);
        // The address is not null, because checkProperty has already accepted this value. An
        // unchanged address causes no restart.
        if (!address.equals(singleSubnet)) {
          // the address has changed
          singleSubnet = address;
          singleSubnetIP = propertyValue;
          log.warning("Single subnet " + singleSubnetIP + " has been selected");
          
          // restart the component if the device stack is running
          // the algorithm depends on whether this version of ohNet supports changing subnets
          if (deviceStack == null || latestOhNet) {
            // assuming at least 1.33.4785
            NetworkAdapter nif = getSubnetAdapter(address);
            // checkProperty has already confirmed that an adapter for this subnet exists.
            if (library != null) {
              library.setCurrentSubnet(nif);
            }
          }
          else {
            scheduleOhNetRestart();
          }
        }
      }
    }
  }
  
  /**
   * Schedules the restart of ohNet objects.
   */
  private void scheduleOhNetRestart() {
    log.debug("scheduling ohNet restart");
    // Runs on the timer thread 500 ms later. Each call queues its own restart.
    runAction(new RestartOhNetAction(), System.currentTimeMillis() + 500);
  }
  
  /**
   * Listens for property updates.
   *
   * @param propertyName The name of the property that has been updated.
   * @param component The component for which the property has been updated, or null if the
   *   property has been updated for this component.
   */
  public void propertyUpdate(String propertyName, Component component) {
    // A null component means this component's own logLevel changed. Library logging follows
    // log.isDebug().
    if ("logLevel".equals(propertyName) && component == null) {
      // this is a change to the logging setting for this component
      // change the library logging level to match
      if (library != null) {
        configureLibraryDebug();
      }
    }
  }

  /**
   * Returns the network interface for the given subnet address.
   *
   * @param address The subnet address.
   * @return The network interface, or null if one was not found.
   * @throws SocketException if there is an error retrieving the network interface.
   */
  private NetworkInterface getSubnetInterface(InetAddress address) throws SocketException {
    byte[] bytes = address.getAddress();
    Enumeration<NetworkInterface> it = NetworkInterface.getNetworkInterfaces();
    while (it.hasMoreElements()) {
      NetworkInterface networkInterface = it.nextElement();
      for (InterfaceAddress interfaceAddress : networkInterface.getInterfaceAddresses()) {
        byte[] interfaceBytes = interfaceAddress.getAddress().getAddress();
        // Skips interface addresses of another length, such as IPv6 addresses when an IPv4 subnet
        // is given.
        if (interfaceBytes.length == bytes.length) {
          int prefixLength = interfaceAddress.getNetworkPrefixLength();
          boolean match = true;
          for (int i = 0; i < bytes.length; i++) {
            if (i < prefixLength / 8) {
              if (bytes[i] != interfaceBytes[i]) {
                match = false;
                break;
              }
            }
            else {
              if (bytes[i] != 0) {
                match = false;
                break;
              }
            }
          }
          if (match) {
            // found the first matching subnet
            return networkInterface;
          }
        }
      }
    }
    
    // did not find a matching subnet
    return null;
  }
  
  /**
   * Returns the port number.
   *
   * @param portString The string representation of the port number.
   * @return The port number as an int, or -1 if the port cannot be decoded.
   */
  private int getPortNumber(String portString) {
    try {
      int port = Integer.parseInt(portString);
      // 0 is accepted and means no port selected.
      if (port < 0 || port > 65535) {
        return -1;
      }
      return port;
    }
    catch (NumberFormatException e) {
      // not a port number
      return -1;
    }
  }
  
  /**
   * Returns the internet address for the given subnet IP address.
   *
   * @param addressString The IP address for the subnet.
   * @return The internet address, or null if no subnet address could be determined.
   */
  private InetAddress getSubnetAddress(String addressString) {
    InetAddress address = null;
    byte[] bytes = new byte[4];
    int start = 0;
    for (int i = 0; start < addressString.length(); i++) {
      // get the next byte in the address string
      int end = addressString.indexOf('.', start);
      if (end == -1) {
        // no more bytes to read
        if (i == 3) {
          // should be the last byte in the string
          end = addressString.length();
        }
        else {
          // not enough bytes on the string, so not an IP address
          break;
        }
      }
      else if (i == 3) {
        // too many bytes in the address string, so not an IP address
        break;
      }
      if (end == start) {
        // no bytes on the string, so not an IP address
        break;
      }

      // parse the byte value
      String byteString = addressString.substring(start, end);
      int byteValue;
      try {
        byteValue = Integer.parseInt(byteString);
        if (byteValue < 0 || byteValue > 255) {
          // not a byte
          break;
        }
      }
      catch (NumberFormatException e) {
        // not a byte
        break;
      }

      // set the byte
      bytes[i] = (byte)byteValue;

      // check if this is the last byte
      if (i != 3) {
        // update the start for reading the next IP byte
        start = end + 1;
      }

      else {
        // translate the bytes to a subnet address
        if (bytes[i] != 0) {
          // this is not a subnet address
          break;
        }
        else {
          // this is a subnet address
          try {
            // Reached only after all four fields have been parsed. The fourth byte is zero.
            address = InetAddress.getByAddress(bytes);
          }
          catch (UnknownHostException e) {
            // should not happen
          }
        }
      }
    }
    
    return address;
  }
  
  /**
   * Looks for the active subnet and sets it for the library.
   */
  private void updateActiveSubnet() {
    // choose a subnet
    NetworkAdapter nif = null;
    // Picks the first non-loopback subnet. If every entry is loopback, nif ends on the last one,
    // and "No subnet is active" is reported. An empty list leaves the current subnet unchanged.
    SubnetList subnetList = new SubnetList();
    try {
      // loop through the list of available subnets, looking for one that is not the loopback
      for (int i=0; i<subnetList.size(); i++) {
        NetworkAdapter current = subnetList.getSubnet(i);
        nif = current;
        Inet4Address currentAddress = current.getSubnet();
        if (!LOOPBACK_SUBNET.equals(currentAddress)) {
          // found a non-loopback subnet, so break
          break;
        }
      }
    }
    finally {
      subnetList.destroy();
    }

    // set the subnet for the library
    if (nif != null) {
      InetAddress address = nif.getSubnet();
      if (!LOOPBACK_SUBNET.equals(address)) {
        library.setCurrentSubnet(nif);
        log.warning("Active subnet is " + address.getHostAddress());
        cpActiveSubnet = address;
      }
      else {
        log.warning("No subnet is active");
        cpActiveSubnet = null;
      }
    }
  }
 
  /**
   * Configures the library for the level of log messages that should be logged.
   */
  private void configureLibraryDebug() {
    boolean severityDebug = true;
    try {
      // The class is probed through the class loader. A failure means this ohNet has no severity
      // API, so the older int-based setDebugLevel is used.
      getClass().getClassLoader().loadClass("org.solnonix.net.core.DebugSeverity");
    }
    catch (Exception e) {
      // this version of ohNet does not include DebugSeverity
      severityDebug = false;
    }
    if (severityDebug) {
      if (log.isDebug()) {
        // log a lot of information
        library.setDebugSeverity(DebugSeverity.Trace);
        library.setDebugLevel(ohnetDebug);
      }
      else {
        // only log error messages
        library.setDebugSeverity(DebugSeverity.Error);
        library.setDebugLevel(DebugLevel.All.longValue());
      }
    }
    
    else {
      // use old method of debug logging
      try {
        // Older API taking an int. The cast keeps only the low 32 bits of the mask.
        Method m = library.getClass().getDeclaredMethod("setDebugLevel", new Class[] {int.class});
        m.invoke(library, new Object[] {(int)ohnetDebug});
      }
      catch (Exception e) {
        log.errorEx("OhNetService: configureLibraryDebug error: " + e, e);
      }
    }
  }
 
  /**
   * Configures the ohnet.debug logging by parsing the debug string, and then applying the
   * debug settings only if applyToLog is true.
   *
   * @param debugString The string representation of the logging setting.
   * @param parse If true, parse the string and set the debugMask and log buffer size values.
   * @param applyToLog If true, apply the setting to ohNet.
   * @return The empty string if no error was encountered, otherwise an error message.
   */
  private String configureDebug(String debugString, boolean parse, boolean applyToLog) {
    if (parse) {
      // The format is "levels[;bufsize]". For example, "All-Timer;200" gives All without Timer and
      // a 200-line buffer. Without ';' the buffer size is 0, meaning unbuffered. A negative or
      // non-numeric size is rejected.
      String bufferString = debugString == null ? "" : debugString.trim();
      int semicolon = bufferString.indexOf(';');
      if (semicolon >= 0) {
        String bufSizeValue = bufferString.substring(semicolon+1).trim();
        bufferString = bufferString.substring(0, semicolon).trim();
        
        // try to parse the buffer size value
        int bufsize = -1;
        try {
          bufsize = Integer.parseInt(bufSizeValue);
        }
        catch (NumberFormatException e) {
        }
        if (bufsize < 0) {
          // invalid buffer size value
          return "Incorrect buffer size '" + bufSizeValue + "'";
        }
        
        logBufSize = bufsize;
      }
      else {
        // no buffer size
        logBufSize = 0;
      }
      
      debugString = bufferString;

      // An empty level list means "Default", which is also stored back as the property value.
      if ("".equals(debugString)) {
        // use default debug settings
        debugString = "Default";
        context.setLocalProperty("debug", debugString, this);
      }

      // create the debug value that will be ored to set the actual ohnet debug value
      debugMask = 0;

      // parse the debug string
      for (int i=0; i<debugString.length();) {
        // determine whether the debug setting should be added or removed
        boolean add;
        // Terms are applied left to right, each optionally prefixed by + or -. An unsigned first
        // term adds. "All-Timer+Http" sets All, clears Timer, then sets Http again.
        if (debugString.charAt(i) == '+') {
          add = true;
          i++;
        }
        else if (debugString.charAt(i) == '-') {
          add = false;
          i++;
        }
        else {
          // add is the default
          add = true;
        }

        // parse the debug string by getting the value up the the next + or - sign
        int plus = debugString.indexOf('+', i);
        int minus = debugString.indexOf('-', i);
        int end;
        if (plus >= 0) {
          if (minus >= 0 && minus < plus) {
            end = minus;
          }
          else {
            end = plus;
          }
        }
        else if (minus >= 0) {
          end = minus;
        }
        else {
          end = debugString.length();
        }
        
        // determine the value of the debug level string
        String value = debugString.substring(i, end).trim();

        // determine the value of the debug string
        long debugValue;
        if ("Default".equalsIgnoreCase(value)) {
          // "-Default" is rejected; Default can only be added.
          if (!add) {
            return "Incorrect setting '-" + value + "'";
          }
          debugValue = getLongValue(DebugLevel.All) ^
                       getLongValue(DebugLevel.Timer) ^
                       getLongValue(DebugLevel.SsdpMulticast) ^
                       getLongValue(DebugLevel.Network) ^
                       getLongValue(DebugLevel.Http);
        }
        else {
          // try to find the specific debug value
          int j;
          for (j=0; j<debugConsts.length; j++) {
            // Level names match the DebugLevel constant names, ignoring case.
            if (value.equalsIgnoreCase(debugConsts[j].name())) {
              break;
            }
          }
          if (j == debugConsts.length) {
            // incorrect debug value
            return "Incorrect value '" + value + "'";
          }
          debugValue = getLongValue(debugConsts[j]);
        }

        if (add) {
          log.debug(String.format("OhNetService: adding debugValue 0x%016X", debugValue));
          debugMask |= debugValue;
        }
        else {
          log.debug(String.format("OhNetService: removing debugValue 0x%016X", debugValue));
          debugMask &= ~debugValue;
        }
        
        i = end;
      }
    }
      
    // Only here does the parsed mask become ohnetDebug and the buffer size take effect. Resizing
    // also flushes any buffered lines.
    if (applyToLog) {
      log.debug(String.format("OhNetService: ohNet debug setting is 0x%016X", debugMask));
      
      // the ohnet logging setting is ok, so set the ohnetDebug value
      ohnetDebug = debugMask;
      
      // set the buffer size and configure ohNet
      logBuffer.setSize(logBufSize);
    }
    
    // the debug string is OK
    return "";
  }
  
  /**
   * Returns the long value of the recognized debug string value. This method
   * can be called on any version of the ohnet java API.
   *
   * @param value The debug string value.
   * @return The long value.
   */
  private long getLongValue(DebugLevel value) {
    long returnValue = 0;
    try {
      // Older ohNet builds lack longValue, so the call fails at link time and intValue is tried
      // through reflection. If both fail, 0 is returned, which adds no bits.
      returnValue = value.longValue();
    }
    catch (NoSuchMethodError e) {
      // try calling intValue()
      try {
        Method m = value.getClass().getDeclaredMethod("intValue", new Class[] {});
        returnValue = (Integer)m.invoke(value, new Object[] {});
      }
      catch (Exception e2) {
        log.errorEx("OhNetService: getLongValue error: " + e2, e2);
      }
    }
    
    return returnValue;
  }
  
  /**
   * Returns true if the component has been stopped.
   *
   * @return true if the component has been stopped.
   */
  private boolean isStopped() {
    return stopped;
  }
  
  /**
   * Sets the stopped flag.
   *
   * @param stopped The new stopped value.
   */
  private void setStopped(boolean stopped) {
    this.stopped = stopped;
  }
  
  /**
   * Returns true if the library has been shutdown.
   *
   * @return true if the library has been shutdown.
   */
  private boolean isShutdown() {
    return shutdown;
  }
  
  /**
   * Sets the shutdown flag.
   *
   * @param shutdown The new shutdown value to set.
   */
  private void setShutdown(boolean shutdown) {
    this.shutdown = shutdown;
  }
  
  /**
   * Implementation of the <code>OhNetActions.addDevice()</code> method.
   *
   * @param startAction An action to start the implementation of the device.
   * @param stopAction An action to stop the implementation of the device.
   */
  private synchronized void addDevice(Runnable startAction, Runnable stopAction) {
    deviceStartActions.add(startAction);
    deviceStopActions.add(stopAction);
  }
  
  /**
   * Implementation of the <code>OhNetActions.removeDevice()</code> method.
   *
   * @param startAction The start action for the device.
   * @param stopAction The stop action for the device.
   */
  private synchronized void removeDevice(Runnable startAction, Runnable stopAction) {
    deviceStartActions.remove(startAction);
    deviceStopActions.remove(stopAction);
  }
  
  /**
   * Implementation of the <code>OhNetActions.createDeviceFactory()</code> method.
   *
   * @return The new device factory.
   */
  private synchronized IDvDeviceFactory createDeviceFactory() {
    // After a fatal error the library is never recreated, so callers get IllegalStateException.
    if (isShutdown()) {
      throw new IllegalStateException("OhNetService: library is shutdown");
    }
    log.debug("OhNetService: creating device factory");
    // Creates the library and device stack first, because the DeviceFactory constructor reads
    // deviceStack.
    createDeviceStack();
    DeviceFactory deviceFactory = new DeviceFactory();
    deviceFactories.add(deviceFactory);
    log.debug("OhNetService: device factory created");
    return deviceFactory;
  }
  
  /**
   * Implementation of the <code>OhNetActions.disposeDeviceFactory()</code> method.
   *
   * @param deviceFactory The device factory to dispose.
   */
  private synchronized void disposeDeviceFactory(IDvDeviceFactory deviceFactory) {
    log.debug("OhNetService: disposing device factory");
    deviceFactories.remove(deviceFactory);
    // closeLibrary closes the library only if this was the last thing using it.
    closeLibrary();
    log.debug("OhNetService: device factory disposed");
  }
  
  /** 
   * Implementation of the <code>OhNetActions.disposeDevice()</code> method.
   *
   * @param device The device to dispose.
   */
  private synchronized void disposeDevice(DvDevice device) {
    log.debug("OhNetService: disposing device");
    dvDevices.remove(device);
    closeLibrary();
    log.debug("OhNetService: device disposed");
  }
  
  /**
   * Implementation of the <code>OhNetActions.createDeviceListFactory()</code> method.
   *
   * @return The new device list factory.
   */
  private synchronized ICpUpnpDeviceListFactory createDeviceListFactory() {
    if (isShutdown()) {
      throw new IllegalStateException("OhNetService: library is shutdown");
    }
    log.debug("OhNetService: creating device list factory");
    createControlPointStack();
    DeviceListFactory deviceListFactory = new DeviceListFactory();
    deviceListFactories.add(deviceListFactory);
    log.debug("OhNetService: device list factory created");
    return deviceListFactory;
  }
  
  /**
   * Implementation of the <code>OhNetActions.disposeDeviceListFactory()</code> method.
   *
   * @param deviceListFactory The device list factory to dispose.
   */
  private synchronized void disposeDeviceListFactory(ICpUpnpDeviceListFactory deviceListFactory) {
    log.debug("OhNetService: disposing device list factory");
    deviceListFactories.remove(deviceListFactory);
    closeLibrary();
    log.debug("OhNetService: device list factory disposed");
  }
  
  /**
   * Implementation of the <code>OhNetActions.destroyDeviceList()</code> method.
   *
   * @param deviceList The device list to dispose.
   */
  private synchronized void destroyDeviceList(ICpDeviceList deviceList) {
    log.debug("OhNetService: destroying device list");
    // Removed from the map before closeLibrary, so that its emptiness test can pass. After a fatal
    // shutdown no native object is touched.
    DeviceListListener deviceListListener = cpDeviceLists.remove(deviceList);
    if (!isShutdown()) {
      if (deviceListListener != null) {
        // The listener is stopped before destroy, so callbacks arriving during destroy are not
        // passed on.
        deviceListListener.stop();
      }
      deviceList.destroy();
    }
    closeLibrary();
    log.debug("OhNetService: device list destroyed");
  }
  
  /**
   * Implementation of the <code>OhNetActions.getMsearchTimeSecs()</code> method.
   *
   * return The maximum amount of time any device may wait before responding to an MX search request.
   */
  private int getMsearchTimeSecs() {
    if (isShutdown()) {
      throw new IllegalStateException("OhNetService: library is shutdown");
    }
    createLibrary();
    int msearchTime = initParams.getMsearchTimeSecs();
    log.debug("OhNetService: Msearch time is " + msearchTime + " seconds");
    return msearchTime;
  }
  
  /**
   * Implementation of the <code>OhNetActions.getControlPointInetAddress()</code> method.
   *
   * return The IP address of the control point's subnet.
   */
  private InetAddress getControlPointInetAddress() {
    if (isShutdown()) {
      throw new IllegalStateException("OhNetService: library is shutdown");
    }
    if (controlPointStack == null) {
      throw new IllegalStateException("OhNetService: control point isn't active");
    }
    
    // The adapter is released with removeRef once its address has been read. Only the address is
    // used after that.
    NetworkAdapter networkAdapter = library.getCurrentSubnet();
    InetAddress address = networkAdapter.getAddress();
    networkAdapter.removeRef();
    log.debug("OhNetService: control point IP address is " + address.getHostAddress());
    return address;
  }
  
  /**
   * Runs an action in the action thread.
   *
   * @param action The action to run.
   */
  private void runAction(Runnable action) {
    actionThread.addAction(action);
  }
  
  /**
   * Runs an action in the timer thread at the given time.
   *
   * @param action The action to run.
   * @param timeMillis The time to run the action, as System.currentTimeMillis().
   */
  public void runAction(Runnable action, long timeMillis) {
    timerThread.addAction(action, timeMillis);
  }
  
  /**
   * Create the DeviceStack, if it hasn't already been created.
   */
  private synchronized void createDeviceStack() {
    createLibrary();
    if (deviceStack == null) {
      log.debug("OhNetService: creating DeviceStack");
      
      // determine the port to be used for the stack.
      int stackPort = port;
      if (stackPort != 0) {
        // test whether this port is free
        try {
          new ServerSocket(stackPort).close();
        }
        catch (IOException e) {
          // the port is in use
          log.warning("UPnP port " + stackPort + " is already in use");
          stackPort = 0;
        }
      }
      
      log.debug("OhNetService: setting device stack server port to " + stackPort);
      initParams.setDvServerPort(stackPort);

      // create the DeviceStack
      try {
        // The test property makes ports below 9795 behave as if in use, exercising the branch
        // below.
        if (unitTest && stackPort < 9795) {
          // simulate a port in use for JUnit testing
          throw new ErrorNetworkAddressInUse();
        }
        deviceStack = library.startDv();
      }
      catch (ErrorNetworkAddressInUse e) {
        // Start failures are only logged. deviceStack stays null, so the next call tries again.
        log.error(programName + ": ohNet port " + stackPort + " is already in use");
      }
      catch (RuntimeException e) {
        log.error(programName + ": ohNet device stack start error: " + e);
      }
    }
  }
  
  /**
   * Create the control point stack, if the stack hasn't already been created.
   */
  private synchronized void createControlPointStack() {
    createLibrary();
    if (controlPointStack == null) {
      log.debug("OhNetService: creating ControlPointStack");
      NetworkAdapter nif = null;

      // A loopback single subnet leaves nif null, so the loopback fallback below is used. The same
      // happens when the chosen subnet is not present.
      if (singleSubnet != null) {
        // use the specified subnet, unless it is the loopback subnet
        if (!LOOPBACK_SUBNET.equals(singleSubnet)) {
          nif = getSubnetAdapter(singleSubnet);
        }
      }
      else {
        // look for the first available subnet, ignoring any loopback
        SubnetList subnetList = new SubnetList();
        try {
          // loop through the list of available subnets
          for (int i=0; i<subnetList.size(); i++) {
            NetworkAdapter current = subnetList.getSubnet(i);
            nif = current;
            InetAddress currentAddress = current.getSubnet();
            if (!LOOPBACK_SUBNET.equals(currentAddress)) {
              // found a non-loopback subnet, so break
              break;
            }
          }
        }
        finally {
          subnetList.destroy();
        }
      }
      
      // configure the control point subnet
      InetAddress cpSubnet;
      if (nif != null) {
        // a single subnet or a new subnet has been newly selected
        cpSubnet = nif.getSubnet();
        log.debug("OhNetService: control point stack subnet is " + cpSubnet.getHostAddress());
        
        // The active subnet is tracked only when no single subnet is configured. The listeners
        // rely on this.
        if (singleSubnet == null) {
          // set the active subnet
          if (!LOOPBACK_SUBNET.equals(cpSubnet)) {
            log.warning("Active subnet is " + cpSubnet.getHostAddress());
            cpActiveSubnet = cpSubnet;
          }
          else {
            log.warning("No subnet is active");
          }
        }
      }
      else {
        // no appropriate subnet was found, so use the loopback subnet
        cpSubnet = LOOPBACK_SUBNET;
        log.debug("OhNetService: control point stack subnet is " + cpSubnet.getHostAddress());
      }
      
      // create the ControlPointStack
      try {
        // In unit tests the control point start always fails, exercising the error branch.
        if (unitTest) {
          throw new RuntimeException();
        }
        // The cast holds because IPv6 is disabled, and LOOPBACK_SUBNET was built from four bytes,
        // which yields an Inet4Address.
        controlPointStack = library.startCp((Inet4Address)cpSubnet);
      }
      catch (RuntimeException e) {
        // Cleared so the listeners do not treat a subnet as active for a control point that failed
        // to start.
        cpActiveSubnet = null;
        log.error(programName + ": ohNet control point stack start error: " + e);
      }
    }
  }
  
  /**
   * Creates the Library instance.
   */
  private synchronized void createLibrary() {
    if (library == null) {
      log.debug("OhNetService: creating library");
      
      log.debug("classloader is " + getClass().getClassLoader());
      log.debug("InitParams classloader is " + InitParams.class.getClassLoader());

      // create the library and initialize it
      initParams = new InitParams();
      log.debug("OhNetService: InitParams created");
      // Including the loopback adapter guarantees a subnet to fall back to. It provides both the
      // control point fallback and the placeholder below.
      initParams.setIncludeLoopbackNetworkAdapter();
      initParams.setLogOutput(new LogOutput());
      initParams.setFatalErrorHandler(new FatalErrorHandler());
      initParams.setThreadExitHandler(new ThreadExitHandler());
      initParams.setSubnetListChangedListener(new SubnetListChangedListener());
      initParams.setSubnetAddedListener(new SubnetAddedListener());
      initParams.setSubnetRemovedListener(new SubnetRemovedListener());
      initParams.setNetworkAdapterChangedListener(new NetworkAdapterChangedListener());
      
      try {
        // Older ohNet builds have no setIPv6Supported and throw NoSuchMethodError, which is
        // ignored.
        initParams.setIPv6Supported(false);
      }
      catch (NoSuchMethodError e) {
        // this version of ohNet doesn't have setIPv6Supported()
      }
      
      // create the library
      library = new Library();
      log.debug("OhNetService: library created");
      
      // initialize with some level of logging
      configureLibraryDebug();
      
      // initialize the library
      log.debug("OhNetService: initializing library");
      library.initialise(initParams);
      log.debug("OhNetService: library initialized");
      
      // configure the single subnet
      if (singleSubnet != null && !LOOPBACK_SUBNET.equals(singleSubnet)) {
        log.debug("OhNetService: setting library single subnet " + singleSubnetIP);
        NetworkAdapter nif = getSubnetAdapter(singleSubnet);
        if (nif != null) {
          log.debug("OhNetService: setting library single subnet " + singleSubnetIP);
          library.setCurrentSubnet(nif);
        }
        else {
          // the single subnet isn't available, so use the loopback subnet as a placeholder
          loopbackNif = getSubnetAdapter(LOOPBACK_SUBNET);
          if (loopbackNif != null) {
            library.setCurrentSubnet(loopbackNif);
          }
          else {
            try {
              log.error(programName + ": placeholder loopback subnet not found");
            }
            catch (LogErrorException e) {
              context.setServiceError(e);
            }
          }
        }
      }
    }
  }
  
  /**
   * Returns true if this is Windows.
   *
   * @return true if this is Windows.
   */
  private static boolean isWindows() {
    String osName = System.getProperty("os.name");
    if (osName != null && osName.startsWith("Windows")) {
      return true;
    }
    return false;
  }

  /**
   * Returns true if this is Mac OS X.
   *
   * @return true if this is Mac OS X.
   */
  private static boolean isMacOSX() {
    String osName = System.getProperty("os.name");
    if (osName.startsWith("Mac OS X")) {
      return true;
    }
    return false;
  }

  /**
   * Returns the network adapter for the given subnet.
   *
   * @param subnet The subnet address.
   * @return The network adapter, or null if the subnet was not found.
   */
  private NetworkAdapter getSubnetAdapter(InetAddress subnet) {
    // Returns the first adapter whose subnet equals the given address, or null when none is
    // listed.
    log.debug("$$$ getSubnetAdapter: " + subnet);
    NetworkAdapter nif = null;
    
    SubnetList subnetList = new SubnetList();
    try {
      // loop through the list of available subnets, looking for the one that matches
      // the desired subnet
      for (int i=0; i<subnetList.size(); i++) {
        NetworkAdapter current = subnetList.getSubnet(i);
        
        Inet4Address currentAddress = current.getSubnet();
        log.debug("$$$ subnet address " + currentAddress);
        
        if (subnet.equals(currentAddress)) {
          // found the network adapter object for the subnet
          nif = current;
          break;
        }
      }
    }
    
    finally {
      subnetList.destroy();
    }
    
    return nif;
  }
  
  /**
   * Closes down the library if there are no devices associated with the library.
   */
  private synchronized void closeLibrary() {
    // The library closes only when no device, factory or device list still uses it. It is never
    // closed after a fatal error has set the shutdown flag.
    if (dvDevices.size() == 0 &&
        deviceFactories.size() == 0 &&
        cpDeviceLists.size() == 0 &&
        deviceListFactories.size() == 0 &&
        library != null &&
        !isShutdown()) {
      log.debug("OhNetService: closing library");
      
      try {
        // pause briefly before closing the library
        Thread.sleep(200);
      }
      catch (InterruptedException e) {
      }
      
      // close the library
      library.close();
      log.debug("OhNetService: library closed");
      
      // clear library resources
      library = null;
      initParams = null;
      deviceStack = null;
      controlPointStack = null;
    }
  }
  
  /**
   * Adds a DvDevice object.
   *
   * @param device The DvDevice to add.
   */
  private synchronized void addDevice(DvDevice device) {
    log.debug("OhNetService: adding device to HashSet");
    dvDevices.add(device);
  }
  
  /**
   * Adds a DeviceListListener object.
   *
   * @param deviceList The ICpDeviceList to add.
   * @param deviceListener The DeviceListListener to add.
   */
  private synchronized void addDeviceList(ICpDeviceList deviceList, DeviceListListener deviceListener) {
    log.debug("OhNetService: adding device list and listener to HashMap");
    cpDeviceLists.put(deviceList, deviceListener);
  }
  
  /**
   * Buffers messages sent from ohNet, and writes them to the log when the buffer is flushed.
   */
  private class LogBuffer {
    
    // the maximum number of lines in the log buffer
    private int size;

    // the index of the first log line
    private int first;

    // the index of the where the next log line should be added
    private int next;

    // the String lines stored in the buffer
    private String[] messages;
    
    /**
     * Sets the size of the buffer, flushing the buffer if it is not empty.
     *
     * @param size The size of the buffer.
     */
    public synchronized void setSize(int size) {
      // flush the log
      if (this.size > 0) {
        if (log.isDebug()) {
          // compute the number of lines in the buffer
          int l = next < first ? this.size - first + next : next - first;
          log.debug("OhNetService.LogBuffer: writing " + l + " lines to log");
        }

        // The buffer is flushed in arrival order: from first to the end of the array, then from
        // the start up to next.
        if (next >= first) {
          // the first message is not after the last message, so log those messages
          for (int i = first; i < next; i++) {
            log.printMessage(messages[i]);
          }
        }
        else {
          // the first message is after the last message, so log those later messages, and then
          // log the messages up the first message
          for (int i = first; i < this.size; i++) {
            log.printMessage(messages[i]);
          }
          for (int i=0; i<next; i++) {
            log.printMessage(messages[i]);
          }
        }

        // empty the buffer
        first = 0;
        next = 0;
      }

      // check if the size has changed
      if (size != this.size) {
        log.debug("OhNetService.LogBuffer: setting buffer size to " + size);
        this.size = size;
        // A size of 0 leaves messages null, and addMessage then writes each line straight to the
        // log instead.
        this.messages = this.size > 0 ? new String[this.size] : null;
      }
    }

    /**
     * Adds a message to the buffer.
     *
     * @param message The message to add.
     */
    public synchronized void addMessage(String message) {
      // Wraps around when next reaches the end of the array.
      if (size > 0) {
        messages[next++] = milliTime.format(new Date()) + Thread.currentThread().getName() + ": ohNet: " + message;

        // wrap and save this message
        if (next == size) {
          next = 0;
        }

        // if the two pointers are the same, then increase the first pointer,
        // thereby losing the first message
        if (next == first) {
          // One slot always stays empty, so the buffer holds at most size-1 lines. With size 4,
          // the fourth add wraps next to 0, which equals first, so first moves to 1 and only the
          // last three lines are kept.
          first++;
          if (first == size) {
            first = 0;
          }
        }
      }
      else {
        // Unbuffered path, used whenever the size is 0, including after stop.
        log.debugNoBuffer("ohNet: " + message);
      }
    }
  }
  
  /**
   * IMessageListener to intercept messages from ohNet.
   */
  private class LogOutput implements IMessageListener {
    
    // the input lines that are in the process of being written
    // the key is the thread that wrote the lines
    private Map<Thread, String> lines = new HashMap<Thread, String>();
    
    /**
     * Receives a message from ohNet.
     *
     * @param line The line to hand on.
     */
    public synchronized void message(String line) {
      // sometimes the line is null, so ignore
      if (line == null) {
        return;
      }

      try {
        // determine the thread that wrote the line
        Thread thread = Thread.currentThread();
        // ohNet may deliver one line in several pieces, possibly from several threads. Pieces are
        // collected per writing thread until a trailing newline completes the line.
        String threadLine = lines.get(thread);

        // handle an ohnet message
        String newLine = null;
        if (threadLine == null) {
          // We haven't been given part of a line.

          boolean isError = false;
          // ERROR lines bypass the buffer and are printed at once.
          if (line.startsWith("ERROR:")) {
            isError = true;
          }
          
          if (isError) {
            // log errors immediately
            log.print(line);
            return;
          }
          
          newLine = line;
        }
        else {
          // We have been given part of a line.
          if (line.startsWith("ERROR:")) {
            // A pending partial line from this thread is buffered before the error is printed, so
            // it is not lost or joined onto later text.
            logBuffer.addMessage(threadLine);
            lines.remove(thread);
            log.print(line);
            return;
          }
          
          // append the new line to the existing line
          newLine = threadLine + line;
        }
        
        // if the last character is a newline, write the message now, otherwise wait for the
        // next line
        int length = newLine.length()-1;
        // Only a line ending in a newline is complete. The newline is stripped before buffering.
        // An empty piece stays pending as an empty string.
        if (length >= 0 && newLine.charAt(length) == '\n') {
          // the last character of the line is a newline
          
          // ignore udp receive messages
          if (newLine.startsWith("> SocketUdpBase::Receive") ||
              newLine.startsWith("Socket::ReceiveFrom") ||
              newLine.startsWith("<Socket::ReceiveFrom") ||
              newLine.startsWith("< SocketUdpBase::Receive") ) {
            // do nothing
          }
          
          else {
            logBuffer.addMessage(newLine.substring(0, length));
          }
          
          lines.remove(thread);
        }
        else {
          // there is not enough information to log anything, so put the new line in the
          // input lines map
          lines.put(thread, newLine);
        }
      }

      catch (Throwable ex) {
        // writing the output failed, so try to write stack traces
        try {
          System.err.println(line);
          log.reportErrorEx("OhNetService: unable to write message to log", ex);
        }
        catch (Throwable throwable2) {
          // writing to the log and the console failed, so there is nothing to do
          ex.printStackTrace();
          throwable2.printStackTrace();
        }
        finally {
          // abort the application, since there's not much that can be done
          library.abortProcess();
        }
      }
    }
  }
  
  /**
   * IMessageListener to receive messages sent as a result of fatal errors in ohNet.
   */
  private class FatalErrorHandler implements IMessageListener {
    
    /**
     * Receives a message from ohNet.
     *
     * @param line The line to hand on.
     */
    public synchronized void message(String line) {
      try {
        // Set first, so that create calls throw IllegalStateException and closeLibrary no longer
        // closes the library. abortProcess runs in the finally block whether or not logging
        // succeeds.
        setShutdown(true);
        
        // remove newlines from the message
        int length = line.length()-1;
        // Strips every trailing newline, e.g. "boom\n\n" is logged as "boom". A message made only
        // of newlines becomes empty.
        for (; length >= 0 && line.charAt(length) == '\n'; length--);
        log.fatalError("ohNet fatal error: " + line.substring(0, length+1));
      }

      catch (Throwable ex) {
        // writing the output failed, so try to write stack traces
        try {
          System.err.println(line);
          ex.printStackTrace();
        }
        catch (Throwable throwable2) {
          // writing to the console failed, so there is nothing to do
          throwable2.printStackTrace();
        }
      }
      finally {
        // abort the application, since there's not much that can be done
        library.abortProcess();
      }
    }
  }
  
  /**
   * IThreadExitListener to receive notifications of ohNet threads terminating.
   */
  private class ThreadExitHandler implements IThreadExitListener {
    
    /**
     * Receives notifications of ohNet threads terminating.
     */
    public void threadExit() {
      log.debug("ThreadExitHandler: exiting thread " + Thread.currentThread().getName());
    }
  }
  
  /**
   * IChangeListener to receive notifications of ohNet subnet changes.
   */
  private class SubnetListChangedListener implements IChangeListener {
    
    /**
     * Receives notifications of subnet changes.
     */
    public void notifyChange() {
      log.debug("SubnetListChangedListener: subnet list changed");
    }
  }
  
  /**
   * INetworkAdapterListener to receive notifications of ohNet subnet added.
   */
  private class SubnetAddedListener implements INetworkAdapterListener {
    
    /**
     * Receives notifications of subnet changes.
     *
     * @param networkAdapter The NetworkAdapter containing information about to the subnet
     *   that was added.
     */
    public void notifyChange(NetworkAdapter networkAdapter) {
      InetAddress address = networkAdapter.getSubnet();
      String addy = address.getHostAddress();
      log.debug("SubnetAddedListener: added subnet " + addy);
      
      // when the selected single subnet or a first usable subnet is added, set the active
      // subnet if necessary
      boolean restart = false;
      boolean setActive = false;
      // The loopback placeholder is in use and the configured single subnet has now appeared, so
      // the real subnet replaces the placeholder.
      if (loopbackNif != null && singleSubnet != null && address.equals(singleSubnet)) {
        // this subnet is the selected single subnet, so reset the loopback NIF
        loopbackNif = null;
        
        // restart the stack if necessary
        if (deviceStack != null && !latestOhNet) {
          // there is a device stack running and this ohNet version requires a restart
          restart = true;
        }
        else {
          setActive = true;
        }
      }
      
      // if there is a control point, and no active address has been set, then set the active
      // address to the added address
      if (controlPointStack != null && cpActiveSubnet == null &&
          singleSubnet == null && !LOOPBACK_SUBNET.equals(address)) {
        cpActiveSubnet = address;
        setActive = true;
      }
      
      if (setActive) {
        // configure the active subnet
        library.setCurrentSubnet(networkAdapter);
        log.warning("Active subnet is " + addy);
      }
      
      if (restart) {
        log.debug("restarting ohNet");
        // Queued on the action thread with no delay, unlike scheduleOhNetRestart.
        runAction(new RestartOhNetAction());
      }
    }
  }
  
  /**
   * INetworkAdapterListener to receive notifications of ohNet subnet removal.
   */
  private class SubnetRemovedListener implements INetworkAdapterListener {

    /**
     *  Receives notifications of subnet removal.
     *
     * @param networkAdapter The NetworkAdapter containing information about to the subnet
     *   that was removed.
     */
    public void notifyChange(NetworkAdapter networkAdapter) {
      // find the active subnet
      InetAddress address = networkAdapter.getSubnet();
      String addy = address.getHostAddress();
      log.debug("SubnetRemovedListener: removed subnet " + addy);

      // if there is an active control point, and no single subnet is specified, and the
      // active address has been removed, then update the active subnet
      if (controlPointStack != null && singleSubnet == null && address.equals(cpActiveSubnet)) {
        updateActiveSubnet();
      }
    }
  }
  
  /**
   * INetworkAdapterListener to receive notifications of ohNet network adapter changes.
   */
  private class NetworkAdapterChangedListener implements INetworkAdapterListener {
    
    /**
     * Receives notifications of network adapter changes.
     *
     * @param networkAdapter The NetworkAdapter containing information about to the subnet
     *   that was changed.
     */
    public void notifyChange(NetworkAdapter networkAdapter) {
      InetAddress address = networkAdapter.getAddress();
      log.debug("NetworkAdapterChangedListener: changed adapter " + address.getHostAddress());
    }
  }
  
  /**
   * Runnable that restarts the ohNet objects.
   */
  private class RestartOhNetAction implements Runnable {
    
    /**
     * Restarts the ohNet objects.
     */
    public void run() {
      // Holds the service lock for the whole restart, so calls to create or dispose factories,
      // devices and lists wait until the new stacks exist.
      synchronized(OhNetService.this) {
        log.debug("OhNetService: restarting ohNet");

        // store the current device objects
        boolean hasControlPoint = controlPointStack != null;
        // Stack presence is recorded before stopOhNet, because closeLibrary nulls both stacks when
        // it closes the library.
        boolean hasDeviceStack = deviceStack != null;

        // run dv devices stop actions
        for (int i=0; i<deviceStopActions.size(); i++) {
          // Order matters. Device stop actions run while the old library is still open. stopOhNet
          // then empties every tracked collection, so closeLibrary is able to close the library.
          // Start actions run against a library that will be created afresh.
          deviceStopActions.get(i).run();
        }

        // stop ohNet devices
        stopOhNet();
        // Cleared even if closeLibrary left the library in place after a fatal shutdown.
        initParams = null;

        // run device start actions
        for (int i=0; i<deviceStartActions.size(); i++) {
          deviceStartActions.get(i).run();
        }

        // create the control point stack if it existed before the restart
        if (hasControlPoint) {
          // Cleared so createControlPointStack chooses and reports the active subnet again.
          cpActiveSubnet = null;
          createControlPointStack();
        }
        
        // create the devices
        if (hasDeviceStack) {
          createDeviceStack();
        }
      }
    }
  }
  
  /**
   * ActionThread to perform asynchronous actions.
   */
  private class ActionThread extends Thread {
    
    // the action queue
    private ArrayList<Runnable> actions = new ArrayList<Runnable>();
    
    /**
     * Waits for actions.
     */
    public void run() {
      // loop until the component has been stopped
      while (!isStopped()) {
        Runnable action = null;
        
        synchronized (this) {
          // if there are no actions, wait
          while (actions.size() == 0) {
            try {
              // wait releases the lock so addAction can queue work and notify. An interrupt from
              // stop ends the thread.
              wait();
            }
            catch (InterruptedException e) {
              // stop running
              return;
            }
          }

          // an action is available, so retrieve it
          action = actions.remove(0);
        }
        
        try {
          // run the action
          action.run();
        }
        
        catch (ActionException e) {
          // stop running
          return;
        }
        
        catch (Throwable e) {
          // log the exception and stop running
          log.reportException(e);
          return;
        }
      }
    }
    
    /**
     * Adds an action to the action queue.
     *
     * @param action The action to add to the queue.
     */
    public void addAction(Runnable action) {
      synchronized (this) {
        // add the action to the queue
        actions.add(action);
        
        // notify the thread that it may have some work to do
        notify();
      }
    }
  }
  
  /**
   * TimerThread to perform timed asynchronous actions.
   */
  private class TimerThread extends Thread {
    
    // the action queue
    private ArrayList<TimerAction> timerActions = new ArrayList<TimerAction>();
    
    /**
     * Performs actions at a certain time.
     */
    public void run() {
      // loop until the component has been stopped
      while (!isStopped()) {
        TimerAction timerAction = null;
        
        synchronized (this) {
          // wait if necessary
          while (true) {
            // wait until the next action on the list should be run
            long timeMillis = 0;
            if (timerActions.size() > 0) {
              timeMillis = timerActions.get(0).getTimeMillis() - System.currentTimeMillis();
              if (timeMillis <= 0) {
                break;
              }
            }
            try {
              wait(timeMillis);
            }
            catch (InterruptedException e) {
              // stop running
              return;
            }
          }
          
          // an action is available, so retrieve it
          timerAction = timerActions.remove(0);
        }
        
        try {
          // run the action
          timerAction.getAction().run();
        }
        
        catch (ActionException e) {
          // stop running
          return;
        }
        
        catch (Throwable e) {
          // log the exception and stop running
          log.reportException(e);
          return;
        }
      }
    }
    
    /**
     * Adds an action to the action queue.
     *
     * @param action The action to run.
     * @param timeMillis The time the action should be run, as System.currentTimeMillis().
     */
    public void addAction(Runnable action, long timeMillis) {
      TimerAction timerAction = new TimerAction(action, timeMillis);
      
      synchronized (this) {
        // find the position in the list to add the action
        for (int i=timerActions.size(); i>0; i--) {
          TimerAction existingAction = timerActions.get(i-1);
          // The list stays sorted by run time. Because of the >= test, equal times keep insertion
          // order. For example, adding 150 to actions at 100 and 200 inserts it at index 1.
          if (timeMillis >= existingAction.getTimeMillis()) {
            // action should be run after this action, so add it after the existing action
            timerActions.add(i, timerAction);
            return;
          }
        }
        
        // the action should be run before everything else
        timerActions.add(0, timerAction);
        
        // notify the thread that it may have some work to do
        notify();
      }
    }
  }
  
  /**
   * Simple class to store a run time with an action.
   */
  private class TimerAction {
    
    // the action to run
    private Runnable action;

    // the time to run the action in System.currentTimeMillis() format
    private long timeMillis;

    /**
     * Constructs an instance of this class.
     *
     * @param action The action to run.
     * @param timeMillis The time to run the action in System.currentTimeMillis() format.
     */
    public TimerAction(Runnable action, long timeMillis) {
      this.action = action;
      this.timeMillis = timeMillis;
    }

    /**
     * Returns the action to run.
     *
     * return The action to run.
     */
    public Runnable getAction() {
      return action;
    }

    /**
     * Returns the time to run the action in System.currentTimeMillis() format.
     *
     * @return The time to run the action in System.currentTimeMillis() format.
     */
    public long getTimeMillis() {
      return timeMillis;
    }
  }
  
  /**
   * Proxy object that allows other components to perform certain ohNet actions.
   */
  private class Proxy implements OhNetActions {
    
    /**
     * Creates an object for creating device objects.
     *
     * @return The new device factory.
     */
    public IDvDeviceFactory createDeviceFactory() {
      return OhNetService.this.createDeviceFactory();
    }
    
    /**
     * Disposes of the factory object.
     *
     * @param deviceFactory The device factory to dispose.
     */
    public void disposeDeviceFactory(IDvDeviceFactory deviceFactory) {
      OhNetService.this.disposeDeviceFactory(deviceFactory);
    }
    
    /**
     * Disposes of a device, closing the library if there are no other things that
     * need the library.
     *
     * @param device The device to dispose of.
     */
    public void disposeDevice(DvDevice device) {
      OhNetService.this.disposeDevice(device);
    }
    
    /**
     * Creates an object for creating device list objects.
     *
     * @return The new device list factory.
     */
    public ICpUpnpDeviceListFactory createDeviceListFactory() {
      return OhNetService.this.createDeviceListFactory();
    }
    
    /**
     * Disposes of the factory object.
     *
     * @param deviceListFactory The device list factory to dispose.
     */
    public void disposeDeviceListFactory(ICpUpnpDeviceListFactory deviceListFactory) {
      OhNetService.this.disposeDeviceListFactory(deviceListFactory);
    }
    
    /**
     * Destroys a device list object.
     *
     * @param deviceList The device list object to destroy.
     */
    public void destroyDeviceList(ICpDeviceList deviceList) {
      OhNetService.this.destroyDeviceList(deviceList);
    }
    
    /**
     * Returns the maximum amount of time any device may wait before responding to an MX search request.
     *
     * return The maximum amount of time any device may wait before responding to an MX search request.
     */
    public int getMsearchTimeSecs() {
      return OhNetService.this.getMsearchTimeSecs();
    }
    
    /**
     * Returns the IP address of the control point's subnet.
     *
     * return The IP address of the control point's subnet.
     */
    public InetAddress getControlPointInetAddress() {
      return OhNetService.this.getControlPointInetAddress();
    }
    
    /**
     * Runs an action in the action thread.
     *
     * @param action The action to run.
     */
    public void runAction(Runnable action) {
      OhNetService.this.runAction(action);
    }

    /**
     * Runs an action in the timer thread at the given time.
     *
     * @param action The action to run.
     * @param timeMillis The time to run the action, as System.currentTimeMillis().
     */
    public void runAction(Runnable action, long timeMillis) {
      OhNetService.this.runAction(action, timeMillis);
    }
    
    /**
     * Returns true if the library has been shutdown.
     *
     * @return true if the library has been shutdown.
     */
    public boolean isShutdown() {
      return OhNetService.this.isShutdown();
    }
    
    /**
     * Adds a device implementation, providing actions for restarting ohNet.
     *
     * @param startAction An action to start the implementation of the device.
     * @param stopAction An action to stop the implementation of the device.
     */
    public void addDevice(Runnable startAction, Runnable stopAction) {
      OhNetService.this.addDevice(startAction, stopAction);
    }

    /**
     * Removes a device implementation.
     *
     * @param startAction The start action for the device.
     * @param stopAction The stop action for the device.
     */
    public void removeDevice(Runnable startAction, Runnable stopAction) {
      OhNetService.this.removeDevice(startAction, stopAction);
    }
  }
  
  /**
   * IDvDeviceFactory to create DvDevice objects.
   */
  private class DeviceFactory implements IDvDeviceFactory {
    
    // the underlying DvDeviceFactory object
    private DvDeviceFactory factory;
    
    /**
     * Constructs an instance of this class.
     */
    public DeviceFactory() {
      // Uses the device stack as it is at construction time.
      factory = new DvDeviceFactory(deviceStack);
    }
    
    /**
     * Creates a device.
     *
     * @param udn The UDN of the device to be created.
     * @return The new DvDevice object.
     */
    public DvDevice createDevice(String udn) {
      log.debug("OhNetService: creating device");
      DvDevice device = factory.createDevice(udn);
      // Tracking the device keeps the library open until disposeDevice or stop removes it.
      addDevice(device);
      return device;
    }
    
    /**
     * Creates a standard device.
     *
     * @param udn The UDN of the device to be created.
     * @return The new DvDevice object.
     */
    public DvDevice createDeviceStandard(String udn) {
      log.debug("OhNetService: creating standard device");
      DvDevice device = factory.createDeviceStandard(udn);
      addDevice(device);
      return device;
    }
    
    /**
     * Creates a standard device with a resource manager.
     *
     * @param udn The UDN of the device to be created.
     * @param resourceManager The resource manager to be used by the device.
     * @return The new DvDevice object.
     */
    public DvDevice createDeviceStandard(String udn, IResourceManager resourceManager) {
      log.debug("OhNetService: creating standard device with resource manager");
      DvDevice device = factory.createDeviceStandard(udn, resourceManager);
      addDevice(device);
      return device;
    }
  }
  
  /**
   * ICpUpnpDeviceListFactory to create ICpDeviceList objects.
   */
  private class DeviceListFactory implements ICpUpnpDeviceListFactory {
    
    // the underlying CpUpnpDeviceListFactory object
    private CpUpnpDeviceListFactory factory;

    /**
     * Constructs an instance of this class.
     */
    public DeviceListFactory() {
      factory = new CpUpnpDeviceListFactory(controlPointStack);
    }

    /**
     * Creates an ICpDeviceList object.
     *
     * @param listener The listener for the device list.
     * @return The ICpDeviceList object.
     */
    public ICpDeviceList createListAll(ICpDeviceListListener listener) {
      log.debug("OhNetService: creating all device list");
      DeviceListListener deviceListListener = new DeviceListListener(listener, "ListAll");
      ICpDeviceList deviceList = factory.createListAll(deviceListListener);
      // Tracking the list keeps the library open and lets destroyDeviceList find and stop its
      // listener.
      addDeviceList(deviceList, deviceListListener);
      return deviceList;
    }
    
    /**
     * Creates an ICpDeviceList object.
     *
     * @param listener The listener for the device list.
     * @return The ICpDeviceList object.
     */
    public ICpDeviceList createListRoot(ICpDeviceListListener listener) {
      log.debug("OhNetService: creating root device list");
      DeviceListListener deviceListListener = new DeviceListListener(listener, "ListRoot");
      ICpDeviceList deviceList = factory.createListRoot(deviceListListener);
      addDeviceList(deviceList, deviceListListener);
      return deviceList;
    }

    /**
     * Creates an ICpDeviceList object.
     *
     * @param uuid The uuid of the devices for this list.
     * @param listener The listener for the device list.
     * @return The ICpDeviceList object.
     */
    public ICpDeviceList createListUuid(String uuid, ICpDeviceListListener listener) {
      log.debug("OhNetService: creating uuid device list");
      DeviceListListener deviceListListener = new DeviceListListener(listener, "ListUuid:" + uuid);
      ICpDeviceList deviceList = factory.createListUuid(uuid, deviceListListener);
      addDeviceList(deviceList, deviceListListener);
      return deviceList;
    }

    /**
     * Creates an ICpDeviceList object.
     *
     * @param domain The domain of the devices for this list.
     * @param type The type of the devices for this list.
     * @param version The version of the devices for this list.
     * @param listener The listener for the device list.
     * @return The ICpDeviceList object.
     */
    public ICpDeviceList createListDeviceType(String domain, String type, int version, ICpDeviceListListener listener) {
      log.debug("OhNetService: creating device type device list");
      // Label used only in log lines. For example, domain "d", type "T" and version 2 give
      // "ListDeviceType:d:T2".
      DeviceListListener deviceListListener = new DeviceListListener(listener, "ListDeviceType:" + domain + ":" + type + version);
      ICpDeviceList deviceList = factory.createListDeviceType(domain, type, version, deviceListListener);
      addDeviceList(deviceList, deviceListListener);
      return deviceList;
    }

    /**
     * Creates an ICpDeviceList object.
     *
     * @param domain The domain of the devices for this list.
     * @param type The type of the devices for this list.
     * @param version The version of the devices for this list.
     * @param listener The listener for the device list.
     * @return The ICpDeviceList object.
     */
    public ICpDeviceList createListServiceType(String domain, String type, int version, ICpDeviceListListener listener) {
      log.debug("OhNetService: creating service type device list");
      DeviceListListener deviceListListener = new DeviceListListener(listener, "ListServiceType:" + domain + ":" + type + version);
      ICpDeviceList deviceList = factory.createListServiceType(domain, type, version, deviceListListener);
      addDeviceList(deviceList, deviceListListener);
      return deviceList;
    }
  }
  
  /**
   * ICpDeviceListListener to listen to device list activity.
   */
  private class DeviceListListener implements ICpDeviceListListener {
    // the user-provided DeviceListListener
    private ICpDeviceListListener userListener;
    
    // the type of device list
    private String listType;
    
    // a flag used to disable this listener
    private boolean listenerStopped;

    /**
     * Constructs an instance of this class.
     *
     * @param userListener The user-provided ICpDeviceListListener object.
     * @param listType The type of device list this listener is receiving events for.
     */
    public DeviceListListener(ICpDeviceListListener userListener, String listType) {
      this.userListener = userListener;
      this.listType = listType;
    }

    /**
     * Logs a message and performs first-level processing; passes the device notification
     * to the provided listener.
     *
     * @param device The newly-added device.
     */
    public void deviceAdded(CpDevice device) {
      // A stopped listener drops callbacks instead of forwarding them.
      if (isListenerStopped()) {
        return;
      }
      
      // Attribute lookups are done only when debug logging is on.
      if (log.isDebug()) {
        log.debug(listType + ": device added for udn " + device.getUdn() + ": " + device);
        String location = device.getAttribute("Upnp.Location").getValue();
        log.debug("Upnp.Location: " + location);
        String deviceXml = device.getAttribute("Upnp.DeviceXml").getValue();
        log.debug("Upnp.DeviceXml: " + deviceXml);
        String friendlyName = device.getAttribute("Upnp.FriendlyName").getValue();
        log.debug("Upnp.FriendlyName: " + friendlyName);
        String presentationUrl = device.getAttribute("Upnp.PresentationUrl").getValue();
        log.debug("Upnp.PresentationUrl: " + presentationUrl);
      }
      
      userListener.deviceAdded(device);
    }

    /**
     * Logs a message and performs first-level processing; passes the device notification
     * to the provided listener.
     *
     * @param device The removed device.
     */
    public void deviceRemoved(CpDevice device) {
      if (isListenerStopped()) {
        return;
      }

      log.debug(listType + ": device removed for udn " + device.getUdn() + ": " + device);

      userListener.deviceRemoved(device);
    }
    
    /**
     * Returns true if this device list listener has been stopped.
     *
     * @return true if this device list listener has been stopped.
     */
    private synchronized boolean isListenerStopped() {
      return listenerStopped;
    }
    
    /**
     * Disables this device list listener.
     */
    public synchronized void stop() {
      log.debug(listType + ": stopping device list listener");
      listenerStopped = true;
    }
  }
}
