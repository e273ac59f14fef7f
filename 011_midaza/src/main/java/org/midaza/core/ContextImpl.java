/*
 * Manages one context: it owns an ordered list of components, starts and stops them while
 * reporting lifecycle steps to the runtime, and keeps their string properties in one Properties
 * object under "componentName.propertyName" keys, with system keys starting with a dot. Reads and
 * writes pass through optional PropertyCallback hooks and PropertyListeners, and saves also
 * rewrite the config file through a .tmp file, a .save copy and a synced rename, appending an
 * integrity hash. Profiles are property files in the config directory, optionally backed by
 * system-directory files, that can be created, applied, reset, imported, renamed and deleted. A
 * child context forwards system-property calls to its parent.
 */
package org.midaza.core;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.midaza.Component;
import org.midaza.Context;
import org.midaza.LaunchErrorException;
import org.midaza.Log;
import org.midaza.LogErrorException;
import org.midaza.LogFatalException;
import org.midaza.PropertyCallback;
import org.midaza.PropertyException;
import org.midaza.PropertyListener;
import org.midaza.RuntimeActionException;
import org.midaza.RuntimeEvents;
import org.midaza.Service;
import org.midaza.StopContextException;
import org.midaza.path.PathUtil;

public class ContextImpl implements Component, Context
{
    /**
     * Appended by listProfiles to a profile name when activeFlag is set and a file of that name
     * also exists in the ".etcDir" directory, so "default" is listed as "default*".
     */
    private final static String SP_SUFFIX = "*";
    /**
     * Marks a profile entry that holds a second value for the same property: applyProfile collects
     * "+name" values into the starter map when isStarter() holds and otherwise uses them in place
     * of the plain value, and writeProfile writes the "+name" line before the plain "name" line.
     */
    private final static String NS_PREFIX = "+";
    /**
     * Stateless comparator shared by all instances; it orders profile property names while
     * ignoring one leading dot, so ".logLevel" sorts as "logLevel".
     */
    private final static PropertyNamesComparator PROPERTY_NAMES_COMPARATOR = new PropertyNamesComparator();

    /**
     * Kept as passed, so the owner of this object sees every change; component entries are
     * "compName.propName", the component class is "compName.type", and system entries such as
     * ".configDir" start with a dot.
     */
    protected Properties props;
    /**
     * Loader used to instantiate every component type except ContextImpl itself, and handed to
     * child contexts by createComponent when their ClassLoader constructor argument is null.
     */
    protected ClassLoader cl;
    /**
     * A clone of the log passed to init, so setPrefix and setLevel calls on it stay local to this
     * context.
     */
    protected Log log;

    /**
     * Parent context; null marks the root in getProperty, setProperty and saveProperty, which then
     * resolve system properties locally.
     */
    private Context context;
    /**
     * Set by initContext; nearly every lifecycle and property method dereferences it, so
     * initContext must run before start, stop or the property methods.
     */
    protected RuntimeImpl runtime;

    /**
     * Components of this context in start order; stop walks the same order, and most methods treat
     * membership in this list as the check that a component belongs here.
     */
    protected CopyOnWriteArrayList<Component> compList = new CopyOnWriteArrayList<>();
    /**
     * Static, so shared by every context: maps each registered component to its name, filled by
     * createComponent and initService and read by getComponentName and the property methods.
     */
    protected static Map<Component, String> compNames;
    /**
     * Reverse of compNames, also static; getComponent filters its hits through this context's
     * compList, so a name registered in another context is not returned here.
     */
    protected static Map<String, Component> components;
    /**
     * Static counter for generated component names comp0, comp1 and so on, across all contexts.
     */
    private static int compIndex;
    /**
     * Static counter for generated context names context0, context1 and so on.
     */
    private static int contextIndex;

    /**
     * Listener lists keyed by "compName.propName"; the system logLevel uses the key ".logLevel"
     * with an empty component name. The map is read and changed only while holding this object's
     * monitor.
     */
    private Map<String, ArrayList<PropertyListener>> propertyListeners = new HashMap<String, ArrayList<PropertyListener>>();

    /**
     * Set and returned in one step by checkStarted, which turns repeated start or stop calls into
     * no-ops.
     */
    private boolean started;
    /**
     * Written only through the synchronized setStopping; isStopping also reports true when the
     * whole runtime is stopping.
     */
    private boolean stopping;

    /**
     * start and stop lock separately, so stop can run while start holds startLock, whether reached
     * from within the start sequence through contextStartErrorAction or startComponent, or from
     * another thread.
     */
    private Object startLock = new Object();
    private Object stopLock = new Object();

    /**
     * Static, so one lock for every context: it serialises config-file and profile operations that
     * touch the same files. The sync* methods take it first and then this object's monitor.
     */
    private static Object configLock = new Object();

    /**
     * An instance comparator because it logs through this context's log; it sorts profile paths
     * newest first.
     */
    private final ProfileComparator PROFILE_COMPARATOR = new ProfileComparator();

    /**
     * First service error recorded for this context; setServiceError ignores later ones and
     * restartService clears it.
     */
    private LogErrorException serviceError;

    /**
     * Non-string property values, keyed like props but kept only in memory and never written to
     * the config file.
     */
    private Map<String, Object> objProps = new HashMap<String, Object>();

    /**
     * Per component, the property names that applyDefaultProperties may fill from the runtime's
     * defaults; each array must be sorted in natural String order because it is searched with
     * Arrays.binarySearch.
     */
    private Map<Component, String[]> defaultPropertiesMap = new HashMap<Component, String[]>();

    /**
     * Optional directory that receives a copy of each written profile, and whose copies are
     * renamed or deleted along with the originals; null disables the copies.
     */
    private Path profilesDir;
    /**
     * Name of the profile last applied, created or renamed; read and written under configLock
     * through getActiveProfile and setActiveProfile.
     */
    private volatile String activeProfile;
    /**
     * Version stamped into profiles made by createProfile, chosen in init from the runtime's
     * ".version".
     */
    private String profileCreateVersion;

    /**
     * Short profile property names sorted by PROPERTY_NAMES_COMPARATOR; index i here and index i
     * in profilePropertyFullNames describe the same property, and writeProfile, applyProfile and
     * resetProfile walk both arrays together.
     */
    private String[] profilePropertyNames = new String[0];
    /**
     * Full "compName.propName" forms of profilePropertyNames, matched against the names handled by
     * syncSaveProperty and updateActiveProfile.
     */
    private String[] profilePropertyFullNames = new String[0];

    /**
     * Profile properties that may still take user values under isStarter(); parallel to
     * starterPropertyFullNames.
     */
    private String[] starterPropertyNames = new String[0];
    /**
     * Full names checked by syncSaveProperty and applyProfile to decide whether a property may
     * take a user value under isStarter().
     */
    private String[] starterPropertyFullNames = new String[0];

    /**
     * Defaults registered through setDefaultPropertyValue, consulted after the runtime's own
     * defaults.
     */
    private Map<String, String> configPropertyDefaults = new HashMap<String, String>();
    /**
     * Defaults registered through setNonStarterDefault; getDefaultRuntimeValue uses them only when
     * isStarter() is false.
     */
    private Map<String, String> nonStarterDefaults = new HashMap<String, String>();

    /**
     * Non-null only while applyProfile or resetProfile runs; during that time updateConfigFile
     * records each write here instead of touching the file. Insertion order is write order, and
     * remove before put moves a repeated key to the end so its latest value is written last.
     */
    private LinkedHashMap<String, String> pendingConfigUpdates;

    /**
     * Stores the given Properties and class loader as they are; the component list starts empty
     * and no runtime is attached until initContext.
     */
    public ContextImpl(Properties props, ClassLoader cl)
    {
        this.props = props;
        this.cl = cl;
    }

    /**
     * Must run before properties are read through this context: it gives the context its own copy
     * of the parent's log, applies this context's logPrefix and logLevel from the parent, and
     * picks the profile version for new profiles.
     */
    public void init(Log log, Context context)
    {
        // The cast requires the passed log to be a LogImpl; the clone keeps later setPrefix and
        // setLevel calls local to this context.
        this.log = (Log) ((LogImpl) log).clone();
        this.context = context;

        // The parent answers with this context's own properties, because this context is
        // registered there as one of its components.
        String prefix = context.getProperty("logPrefix", this);
        if (prefix != null && !"".equals(prefix))
        {
            LogImpl clog = (LogImpl) this.log;
            clog.setPrefix(prefix);
        }
        String level = context.getProperty("logLevel", this);
        if (level != null && !"".equals(level))
        {
            LogImpl clog = (LogImpl) this.log;
            clog.setLevel(level);
        }

        // compareVersion("2.2", rel) is positive when rel is below 2.2: "2.1.5" gives 2-1=1 at the
        // second segment, so "2.1" is used; "2.2" compares as 0 and "2.3" as negative, both giving
        // "2.2".
        String rel = context.getSystemProperty(".version");
        if (compareVersion("2.2", rel) > 0)
            profileCreateVersion = "2.1";
        else
            profileCreateVersion = "2.2";
    }

    /**
     * Runs under startLock: marks the context started, fills allowed defaults, announces
     * contextStarting, starts each component in list order and finally announces contextRunning.
     * Returning early because isStopping() turned true leaves started set and skips
     * contextRunning.
     */
    public void start()
    {
        synchronized (startLock)
        {
            // checkStarted(true) sets the flag and returns its old value, so a second start finds
            // true and returns without touching any component.
            if (checkStarted(true))
            {
                log.debug("context already started: " + getName());
                return;
            }

            // Clears a stopping flag left by an earlier cycle, so a restarted context does not
            // abort at the first isStopping check.
            setStopping(false);
            // Runs before any component starts, so components see their defaults when they start.
            applyDefaultProperties();

            try
            {
                log.debug("starting context " + getName());
                contextStarting();

                // Indexed loop that rereads the size on each pass, so a component appended during
                // start is still started in this pass.
                for (int i = 0; i < compList.size(); i++)
                {
                    // Checked before and after each component, so a stop request raised by a
                    // component's start or by the runtime ends the loop at the next boundary.
                    if (isStopping())
                    {
                        return;
                    }

                    Component comp = compList.get(i);
                    startComponent(comp);

                    if (isStopping())
                    {
                        return;
                    }
                }

                log.debug("started context " + getName());
                contextRunning();
            }
            catch (StopContextException sce)
            {
                // Both this and the LogErrorException case run contextStartErrorAction, by default
                // a full stop, then rethrow; a fatal error skips it because startComponent has
                // already stopped this context and the runtime.
                log.debug("unable to start context " + getName());
                contextStartErrorAction();
                throw sce;
            }
            catch (LogErrorException lee)
            {
                log.debug("error while starting context " + getName());
                contextStartErrorAction();
                throw lee;
            }
            catch (LogFatalException lfe)
            {
                log.debug("fatal error while starting context " + getName());
                throw lfe;
            }
        }
    }

    /**
     * Runs under stopLock; checkStarted(false) clears the flag and reports whether it was set, so
     * only a started context is stopped, and only components the runtime reports as started are
     * stopped, in the same order they were started.
     */
    public void stop()
    {
        synchronized (stopLock)
        {
            if (checkStarted(false))
            {
                try
                {
                    log.debug("stopping context " + getName());
                    contextStopping();

                    for (int i = 0; i < compList.size(); i++)
                    {
                        Component comp = compList.get(i);
                        if (runtime.isStarted(comp))
                        {
                            stopComponent(comp);
                        }
                    }

                    log.debug("stopped context " + getName());
                    contextStopped();
                }
                catch (LogErrorException lee)
                {
                    // The error is reported as a context failure before rethrowing; components
                    // after the failing one are not stopped.
                    log.debug("error while stopping context " + getName());
                    contextFailed(lee);
                    throw lee;
                }
                catch (LogFatalException lfe)
                {
                    log.debug("fatal error while stopping context " + getName());
                    contextFailed(lfe);
                    throw lfe;
                }
            }
            else
            {
                log.debug("context already stopped: " + getName());
            }
        }
    }

    /**
     * Attaches the runtime that receives every lifecycle event and answers service, default and
     * status queries for this context.
     */
    public void initContext(RuntimeImpl runtime)
    {
        this.runtime = runtime;
    }

    public void addComponent(Component comp)
    {
        // The component is added before init so that init can already call getProperty on this
        // context, which checks compList membership; its name must already be registered through
        // createComponent or initService.
        compList.add(comp);
        comp.init(log, this);
    }

    /**
     * Starts one component: componentStarting, comp.start, a shutdown check, then componentRunning
     * unless a stop was requested meanwhile. Each failure path reports, stops the component and
     * rethrows; a Throwable that is not one of the listed kinds is wrapped in a LogErrorException.
     */
    public void startComponent(Component comp)
    {
        if (!isStarted())
        {
            log.error("Context: can't start component in stopped context " + getName());
        }

        if (!compList.contains(comp))
        {
            log.error("Context: component " + getComponentName(comp) + " not found in context " + getName());
        }

        try
        {
            log.debug("starting component " + getComponentName(comp) + " in context " + getName());
            componentStarting(comp);

            comp.start();
            // Throws ShutdownException once the runtime is shut down, so a component that returns
            // from start during shutdown is not announced as running.
            checkShutdown();

            if (!isStopping())
            {
                log.debug("started component " + getComponentName(comp) + " in context " + getName());
                componentRunning(comp);
            }
        }
        catch (StopContextException sce)
        {
            // Each handler calls checkShutdown first, so during runtime shutdown a
            // ShutdownException leaves in place of the handler's own reporting and stopping.
            checkShutdown();
            log.debug("unable to start component " + getComponentName(comp) + " in context " + getName());
            stopComponent(comp);
            throw sce;
        }
        catch (LaunchErrorException lee)
        {
            checkShutdown();
            log.debug("launch error while starting component " + getComponentName(comp) + " in context " + getName());
            componentFailed(comp, lee);
            stopComponent(comp);
            throw lee;
        }
        catch (LogErrorException lee)
        {
            checkShutdown();
            log.debug("error while starting component " + getComponentName(comp) + " in context " + getName());
            componentStartError(comp, lee);
            stopComponent(comp);
            throw lee;
        }
        catch (LogFatalException lfe)
        {
            // A fatal start error marks the runtime stopping first, so start loops everywhere see
            // isStopping(), then stops this component, this context and the runtime before
            // rethrowing.
            checkShutdown();
            log.debug("fatal error while starting component " + getComponentName(comp) + " in context " + getName());
            runtime.setStopping(true);
            componentFailed(comp, lfe);
            stopComponent(comp);
            stop();
            runtime.stopRuntime();
            throw lfe;
        }
        catch (Throwable e)
        {
            checkShutdown();
            // The stack trace is logged before the throwable is wrapped, so the original cause is
            // recorded in this context's log.
            log.printStackTrace(e);
            log.debug("exception while starting component " + getComponentName(comp) + " in context " + getName());
            componentStartError(comp, e);
            stopComponent(comp);
            throw new LogErrorException(e);
        }
    }

    /**
     * Stops one component whether or not it is started, reporting componentStopping and
     * componentStopped around comp.stop. A fatal error also marks the runtime stopping and stops
     * it; any other Throwable is logged with its stack trace and wrapped in a LogErrorException.
     */
    public void stopComponent(Component comp)
    {
        if (!compList.contains(comp))
        {
            log.error("Context: component " + getComponentName(comp) + " not found in context " + getName());
        }

        try
        {
            log.debug("stopping component " + getComponentName(comp) + " in context " + getName());
            componentStopping(comp);

            comp.stop();

            log.debug("stopped component " + getComponentName(comp) + " in context " + getName());
            componentStopped(comp);
        }
        catch (LogErrorException lee)
        {
            log.debug("error while stopping component " + getComponentName(comp) + " in context " + getName());
            componentFailed(comp, lee);
            throw lee;
        }
        catch (LogFatalException lfe)
        {
            log.debug("failed to stop component " + getComponentName(comp) + " in context " + getName());
            runtime.setStopping(true);
            componentFailed(comp, lfe);
            runtime.stopRuntime();
            throw lfe;
        }
        catch (Throwable e)
        {
            log.printStackTrace(e);
            log.debug("failed to stop component " + getComponentName(comp) + " in context " + getName());
            componentFailed(comp, e);
            throw new LogErrorException(e);
        }
    }

    /**
     * Removes the component from this context only; its entries in the static compNames and
     * components maps stay, so its name remains taken for createComponent, and getComponent here
     * returns null for it.
     */
    public void removeComponent(Component comp)
    {
        if (!compList.contains(comp))
        {
            log.error("Context: component " + getComponentName(comp) + " not found in context " + getName());
        }

        compList.remove(comp);
        componentRemoved(comp);
    }

    /**
     * Propagate state changes to Runtime
     */
    public void componentStarted(Component comp)
    {
        runtime.componentStarted(comp, this);
    }

    /**
     * Called by a component reporting a non-fatal error: the runtime is told, disk usage may be
     * logged when isMelco() holds, and then the runtime stops this entire context by name; a
     * failure to stop is only logged.
     */
    public void componentError(Component comp, Throwable error)
    {
        runtime.componentError(comp, this, error);
        if (isMelco())
        {
            checkDiskSpace(error);
        }
        try
        {
            runtime.stopContext(getName());
        }
        catch (RuntimeActionException rae)
        {
            log.error(rae.getMessage());
        }
    }

    /**
     * Same reporting as componentError, but the context keeps running.
     */
    public void reportComponentError(Component comp, Throwable error)
    {
        runtime.componentError(comp, this, error);
        if (isMelco())
        {
            checkDiskSpace(error);
        }
    }

    /**
     * Fatal path: the runtime is marked stopping before anything else so running start loops end,
     * then the failure is reported, this context is stopped, and finally the whole runtime.
     */
    public void componentFatal(Component comp, Throwable error)
    {
        runtime.setStopping(true);
        runtime.componentFailed(comp, this, error);
        if (isMelco())
        {
            checkDiskSpace(error);
        }
        try
        {
            runtime.stopContext(getName());
        }
        catch (RuntimeActionException rae)
        {
            log.error(rae.getMessage());
        }
        runtime.stopRuntime();
    }

    /**
     * Reports a failure to the runtime like componentFatal, but stops nothing.
     */
    public void reportComponentFailure(Component comp, Throwable error)
    {
        runtime.componentFailed(comp, this, error);
        if (isMelco())
        {
            checkDiskSpace(error);
        }
    }

    /**
     * Accessor methods for static component information
     */
    public String getComponentName(Component comp)
    {
        // null for a component never registered through createComponent or initService.
        return compNames.get(comp);
    }

    public String getName()
    {
        // A context's own name is the one its parent registered it under.
        return context.getComponentName(this);
    }

    public synchronized boolean isStopping()
    {
        // Synchronized so the flag is read consistently with setStopping.
        return stopping || runtime.isStopping();
    }

    public boolean isShutdown()
    {
        return runtime.isShutdown();
    }

    /**
     * Service lookup is global: the runtime resolves the name, not this context.
     */
    public <T> T getService(String serviceName, Class<T> instanceType)
    {
        return runtime.getService(serviceName, instanceType);
    }

    public Component createComponent(ArrayList<String> properties, Class<?> type)
    {
        // Passes empty constructor argument and argument-type arrays.
        return createComponent(properties, type, new Object[0], new Class[0]);
    }

    /**
     * Turns a list of property strings into a constructed, registered component. An entry without
     * '=' at position 0 is the class name, stored as "name.type", and each "key=value" entry
     * becomes "name.key": for ["org.example.Foo", "name=player", "port=80"] the name is player and
     * props gains player.type, player.name and player.port. The component is registered in the
     * static name maps but not added to compList; addComponent does that.
     */
    public Component createComponent(ArrayList<String> properties, Class<?> type, Object[] args, Class[] argsClasses)
    {
        if (!(Component.class.isAssignableFrom(type)) && !(Context.class.isAssignableFrom(type)))
        {
            log.error("Context: instance type isn't a component: " + type.getName());
        }

        String name = null;
        for (int pos = 0; pos < properties.size(); pos++)
        {
            String prop = properties.get(pos);
            // The length check ignores "name=" with nothing after it, so such a list gets a
            // generated name.
            if (prop.startsWith("name=") && prop.length() > 5)
            {
                name = prop.substring(5);
                break;
            }
        }

        // With no usable name entry, contexts are named context0, context1 and so on, other
        // components comp0, comp1 and so on, from the static counters.
        if (name == null)
        {
            if (Context.class.isAssignableFrom(type))
            {
                name = "context" + (contextIndex++);
            }
            else
            {
                name = "comp" + (compIndex++);
            }
        }

        // Names are unique across every context because compNames is static.
        if (compNames.containsValue(name))
        {
            log.error("Context: can't have more than one component named " + name);
        }

        for (int pos = 0; pos < properties.size(); pos++)
        {
            String prop = properties.get(pos);
            int eq = prop.indexOf('=');
            // Only the first entry may lack '='; a bare token elsewhere is reported as a syntax
            // error.
            if (eq == -1)
            {
                // type
                if (pos == 0)
                {
                    props.setProperty(name + ".type", prop);
                }
                else
                {
                    log.error("Context: incorrect property syntax for component " + name);
                }
            }
            else
            {
                if (eq == 0)
                {
                    log.error("Context: missing property name for component " + name);
                }
                if (eq == (prop.length() - 1))
                {
                    log.error("Context: missing property value for component " + name);
                }
                // Splits at the first '=', so "a=b=c" sets property a to "b=c".
                String propName = prop.substring(0, eq);
                String propValue = prop.substring(eq + 1, prop.length());

                log.debug("Context: setting property " + name + "." + propName + " to value " + propValue);
                props.setProperty(name + "." + propName, propValue);
            }
        }

        // The type may also come from a "name.type" entry already in props, not only from the
        // list.
        String propValue = props.getProperty(name + ".type");
        if (propValue == null)
        {
            log.error("Context: type not specified for component " + name);
        }

        // Copies the caller's array; for context types a null Properties or ClassLoader argument
        // is replaced below.
        Object[] fixedArgs = args.clone();
        if (Context.class.isAssignableFrom(type))
        {
            // pass copy of properties and classloader to contexts
            for (int i = 0; i < argsClasses.length; i++)
            {
                if (argsClasses[i] == Properties.class && args[i] == null)
                {
                    // Each child context gets its own clone of these properties, so its later
                    // changes do not write into this context's props.
                    fixedArgs[i] = props.clone();
                }
                else if (argsClasses[i] == ClassLoader.class && args[i] == null)
                {
                    fixedArgs[i] = cl;
                }
                else
                {
                    fixedArgs[i] = args[i];
                }
            }
        }

        // use server classloader for ContextImpl
        ClassLoader icl = "org.midaza.core.ContextImpl".equals(propValue) ? getClass().getClassLoader() : cl;

        // create Component/Context instance
        Component comp = (Component) Factory.newInstance(icl, propValue, fixedArgs, argsClasses, type, log);

        // The name is registered only after construction returns.
        compNames.put(comp, name);
        components.put(name, comp);

        return comp;
    }

    /**
     * Set/get property values
     *
     * @param name property name
     * @param comp component, null for system properties
     * @return property value, null if unknown
     */
    public synchronized String getProperty(String name, Component comp)
    {
        // With a null component a child context asks its parent for the property of this context
        // as a component, while the root reads the dotted system key from its own props; either
        // result is trimmed.
        if (comp == null)
        {
            String val = null;
            if (context != null) // non-root
            {
                val = context.getProperty(name, this);
            }
            else // root context -- check system props
            {
                val = getSystemProperty("." + name);
            }
            return val != null ? val.trim() : null;
        }

        String compName = compNames.get(comp);
        if ((compName == null) || !compList.contains(comp))
        {
            log.error("Context: incorrect call to getProperty; passed component " + comp);
        }

        // "dateTime" is never stored; each read returns the current time in yyyyMMdd-HHmmss form,
        // before any callback or stored value.
        String newValue = getSpecialProperty(name);
        if (newValue != null)
        {
            return newValue;
        }

        // A non-null refreshed value is written into props and listeners are notified before the
        // read below, so the caller gets the refreshed value.
        if (comp instanceof PropertyCallback)
        {
            newValue = ((PropertyCallback) comp).refreshProperty(name);
            if (newValue != null)
            {
                props.setProperty(compName + "." + name, newValue);
                notifyPropertyListeners(compName, name, comp);
            }
        }

        // A name containing a newline asks for one field of a multi-field value.
        String value = (name.indexOf('\n') == -1) ? props.getProperty(compName + "." + name)
                : parsePropertyGet(compName, name);
        return (value != null ? value.trim() : null);
    }

    public String getPropertyDefault(String name, Component comp)
    {
        // A null component looks up the system key ".name"; only the runtime defaults and
        // configPropertyDefaults are searched, not nonStarterDefaults.
        String compName = (comp != null ? compNames.get(comp) : "");
        if ((compName == null) || (!"".equals(compName) && !compList.contains(comp)))
        {
            log.error("Context: incorrect call to getPropertyDefault; passed component " + comp);
        }

        return getDefaultPropertyValue(compName + "." + name);
    }

    /**
     * Reads the stored value only: no dateTime handling, no callback refresh, no field syntax and
     * no parent lookup.
     */
    public synchronized String getLocalProperty(String name, Component comp)
    {
        String compName = compNames.get(comp);
        if ((compName == null) || !compList.contains(comp))
        {
            log.error("Context: incorrect call to getLocalProperty; passed component " + comp);
        }

        String value = props.getProperty(compName + "." + name);
        return (value != null ? value.trim() : null);
    }

    /**
     * Stored multi-field values are "field\nvalue" pairs joined by newlines. For stored
     * "a\n1\nb\n2" and name "port\nb", the first pair has field a (index2=1, index3=3), the scan
     * moves to index 4, finds field b whose value runs to the end, and returns "2".
     */
    private String parsePropertyGet(String compName, String name)
    {
        // get properties of the form <propName>\n<fieldName>

        int newline = name.indexOf('\n');
        if (newline >= 0)
        {
            // only one field name suffix currently supported
            if (newline == 0 || newline == name.length() - 1 || newline != name.lastIndexOf('\n'))
            {
                return null;
            }

            String baseName = name.substring(0, newline);
            String fieldName = name.substring(newline + 1);
            String value = props.getProperty(compName + "." + baseName);
            // A null or "" value is returned as it is, before any parsing.
            if (value == null || "".equals(value))
            {
                return value;
            }

            int index1 = 0;
            for (;;)
            {
                int index2;

                // Skips empty lines, so consecutive newlines between pairs are tolerated; index2
                // ends at the newline after the field name.
                while ((index2 = value.indexOf('\n', index1)) == index1)
                    index1++;
                // A field with no newline after it has no value, so the lookup ends with null.
                if (index2 == -1)
                {
                    return null; // no suffix
                }

                int index3 = value.indexOf('\n', index2 + 1);
                // A value followed by a trailing newline ends the lookup with null when the scan
                // reaches it.
                if (index3 == value.length() - 1) // empty suffix
                {
                    return null;
                }
                // The last value runs to the end of the string.
                if (index3 == -1)
                {
                    index3 = value.length();
                }

                String field = value.substring(index1, index2);
                if (fieldName.equals(field))
                {
                    return value.substring(index2 + 1, index3);
                }

                // The last pair was checked without a match.
                if (index3 == value.length())
                {
                    return null; // field not found
                }
                index1 = index3 + 1;
                // existing fields follow
            }
        }
        else
        {
            return props.getProperty(compName + "." + name);
        }
    }

    /**
     * Takes the static configLock before this object's monitor, like the other sync* callers;
     * returns "" on success or an error message.
     */
    public String setProperty(String name, String value, Component comp)
    {
        synchronized (configLock)
        {
            return syncSetProperty(name, value, comp);
        }
    }

    /**
     * Sets a property in memory only. With a null component the root handles a fixed set of system
     * properties and a child forwards everything to its parent; for a component it runs
     * checkProperty and modifyProperty, stores or removes the value, calls updateProperty and
     * notifies listeners.
     */
    private synchronized String syncSetProperty(String name, String value, Component comp)
    {
        String compName = (comp != null ? compNames.get(comp) : null);

        // don't log property values that may contain sensitive security data
        if (name.charAt(0) != '#')
        {
            log.debug("setProperty: compName=" + compName + " propName=" + name + " propValue=" + value);
        }

        if (comp == null)
        {
            if (context != null) // non-root
            {
                // A child applies logLevel to its own log first and forwards it only when the
                // level was accepted (an empty result), so a rejected level is stored nowhere.
                if ("logLevel".equals(name))
                {
                    LogImpl clog = (LogImpl) log;
                    String result = clog.setLevel(value);
                    if ("".equals(result))
                    {
                        result = context.setProperty(name, value, this);
                    }
                    return result;
                }

                if ("logPrefix".equals(name))
                {
                    // The prefix is applied locally without any check and always forwarded.
                    LogImpl clog = (LogImpl) log;
                    clog.setPrefix(value);
                    return context.setProperty(name, value, this); // pass down context tree
                }

                return context.setProperty(name, value, this);
            }

            // root context -- check system props
            if ("logFile".equals(name))
            {
                // An empty or null logFile means the file named by ".defaultLogFile".
                if (value == null || "".equals(value))
                {
                    value = props.getProperty(".defaultLogFile");
                }

                LogImpl clog = (LogImpl) log;
                String result = clog.setFile(value, false);
                // Stored as ".logFile" only when the log accepted the file.
                if ("".equals(result))
                {
                    props.setProperty("." + name, value);
                }

                return result;
            }

            if ("logLevel".equals(name))
            {
                if (value == null || "".equals(value))
                {
                    // An empty or null logLevel falls back to ".defaultLogLevel".
                    value = props.getProperty(".defaultLogLevel");
                }
                LogImpl clog = (LogImpl) log;
                String result = clog.setLevel(value);
                if ("".equals(result))
                {
                    props.setProperty("." + name, value);
                    // Children without their own logLevel property inherit the new level; each
                    // child is cast to ContextImpl, and the loop ends at the first child that
                    // rejects the level, returning its message.
                    for (int i = 0; i < compList.size() && "".equals(result); i++)
                    {
                        Component c = compList.get(i);
                        String val = getProperty(name, c);
                        if (val == null)
                        {
                            result = ((ContextImpl) c).setLogLevel(value);
                        }
                    }
                }

                return result;
            }

            if ("logPrefix".equals(name))
            {
                // Same inheritance as logLevel but without validation, always returning "".
                LogImpl clog = (LogImpl) log;
                clog.setPrefix(value);
                props.setProperty("." + name, value);
                for (int i = 0; i < compList.size(); i++)
                {
                    Component c = compList.get(i);
                    String val = getProperty(name, c);
                    if (val == null)
                    {
                        ((ContextImpl) c).setLogPrefix(value);
                    }
                }
                return "";
            }

            // Any relaunch.* name is stored without checks.
            if (name.startsWith("relaunch."))
            {
                props.setProperty("." + name, value);
                return "";
            }

            // Only these system properties are writable at the root; every other name gets the
            // error message below.
            if ("autoUpdate".equals(name) || "configVersion".equals(name) || "#ltc".equals(name)
                    || "licenseType".equals(name) || "#udx".equals(name) || "updatesExpiry".equals(name)
                    || "updateDisabled".equals(name) || "updateReminder".equals(name))
            {
                props.setProperty("." + name, value);
                return "";
            }

            return "can't set system property " + name;
        }

        if (compName == null || !compList.contains(comp))
        {
            log.error("Context: incorrect call to setProperty; passed component " + comp);
        }

        if (comp instanceof PropertyCallback)
        {
            // A non-empty result from checkProperty rejects the value before anything is stored.
            String errorResult = ((PropertyCallback) comp).checkProperty(name, value);
            if (!"".equals(errorResult))
            {
                return errorResult;
            }
        }

        if (comp instanceof PropertyCallback)
        {
            // modifyProperty may replace the value or reject it with a PropertyException whose
            // message is returned; an implementation lacking the method raises
            // AbstractMethodError, which leaves the value unchanged.
            try
            {
                value = ((PropertyCallback) comp).modifyProperty(name, value);
            }
            catch (PropertyException pe)
            {
                return pe.getMessage();
            }
            catch (java.lang.AbstractMethodError ame)
            {
                // ignore
            }
        }

        // A null value removes the property; a name with a newline updates one field inside a
        // multi-field value.
        if (name.indexOf('\n') == -1)
        {
            if (value != null)
            {
                props.setProperty(compName + "." + name, value);
            }
            else
            {
                props.remove(compName + "." + name);
            }
        }
        else
        {
            // parsePropertySet returns the base name in results[0] and the rebuilt combined value
            // in results[1].
            String[] results = new String[2];
            String errorResult = parsePropertySet(compName, name, value, results);
            if (errorResult != null)
            {
                return errorResult;
            }
            props.setProperty(compName + "." + results[0], results[1]);
        }

        // updateProperty sees the value after modifyProperty, and listeners run only after the
        // value is stored.
        if (comp instanceof PropertyCallback)
        {
            ((PropertyCallback) comp).updateProperty(name, value);
        }

        notifyPropertyListeners(compName, name, comp);

        return "";
    }

    /**
     * Rebuilds a multi-field value with one field set, added or removed. For current "a\n1\nb\n2",
     * name "port\nb" and value "9", the scan finds b at index1=4 and returns "a\n1" plus "\nb\n9",
     * giving "a\n1\nb\n9"; value "" removes the pair, giving "a\n1"; an unknown field is appended
     * at the end.
     */
    private String parsePropertySet(String compName, String name, String value, String[] results)
    {
        // set properties of the form <propName>\n<fieldName>

        int newline = name.indexOf('\n');
        // Unlike parsePropertyGet, a malformed name returns an error message rather than null.
        if (newline <= 0 || newline == name.length() - 1 || newline != name.lastIndexOf('\n'))
        {
            return "Incorrect syntax for property name";
        }

        // A value containing a newline would break the pair structure, so it is rejected.
        if (value.indexOf('\n') >= 0)
        {
            return "Incorrect syntax for new property value";
        }

        String baseName = name.substring(0, newline);
        String fieldName = name.substring(newline + 1);
        // An empty value produces no pair, which removes the field or, for a new property, leaves
        // the value empty.
        String newField = ("".equals(value) ? "" : fieldName + "\n" + value);
        String result = null;

        String currentValue = props.getProperty(compName + "." + baseName);
        // With nothing stored yet, the new pair alone becomes the value.
        if (currentValue == null || "".equals(currentValue))
        {
            // new value
            result = newField;
        }
        else
        {
            // update fields
            int index1 = 0;
            int index2;

            for (;;)
            {
                index2 = currentValue.indexOf('\n', index1);
                // No newline after the field name, or an empty field name, means the rest is
                // malformed; it is dropped and the new pair appended after the preceding pairs.
                if (index2 == -1 || index2 == index1)
                {
                    // discard suffix data, append result
                    log.debug("discarding incorrect current property value data: " + currentValue.substring(index1));
                    result = currentValue.substring(0, index1) + newField;
                    break;
                }

                int index3 = currentValue.indexOf('\n', index2 + 1);
                if (index3 == -1)
                {
                    index3 = currentValue.length();
                }

                String field = currentValue.substring(index1, index2);
                // When the field is found the pair is replaced in place; for the first pair
                // nothing precedes it, otherwise the newline before it is kept only when the new
                // value is not empty.
                if (fieldName.equals(field))
                {
                    // update field
                    if (index1 > 0)
                    {
                        result = currentValue.substring(0, index1 - 1)
                                + ("".equals(newField) ? "" : "\n" + newField) + currentValue.substring(index3);
                    }
                    else
                    {
                        result = newField + currentValue.substring(index3);
                    }
                    break;
                }

                // The last pair was checked without a match, so the new pair goes at the end; the
                // >= test also covers a trailing newline after the last value.
                if (index3 >= currentValue.length() - 1)
                {
                    // append field, or remove field if value is "" (empty suffix truncated away)
                    result = currentValue.substring(0, index3) + ("".equals(newField) ? "" : "\n" + newField);
                    break;
                }

                index1 = index3 + 1;
            }
        }

        results[0] = baseName;
        results[1] = result;

        return null;
    }

    /**
     * Stores or removes the value in memory without checkProperty, modifyProperty or
     * updateProperty, then notifies listeners.
     */
    public synchronized void setLocalProperty(String name, String value, Component comp)
    {
        // don't log property values that may contain sensitive security data
        String compName = compNames.get(comp);
        if (name.charAt(0) != '#')
        {
            log.debug("setLocalProperty: compName=" + compName + " propName=" + name + " propValue=" + value);
        }

        if ((compName == null) || !compList.contains(comp))
        {
            log.error("Context: incorrect call to setLocalProperty; passed component " + comp);
        }

        if (value != null)
        {
            props.setProperty(compName + "." + name, value);
        }
        else
        {
            props.remove(compName + "." + name);
        }

        notifyPropertyListeners(compName, name, comp);
    }

    /**
     * Value written to the config file: "" when it equals the runtime default, so the file records
     * only non-default values. With default "8080", value "8080" is written as "" while "9000" is
     * written as it is.
     */
    private String getSaveValue(String name, String value, Component comp)
    {
        // A null component uses the system key ".name".
        String compName = (comp != null ? compNames.get(comp) : "");
        if ((compName == null) || (!"".equals(compName) && !compList.contains(comp)))
        {
            log.error("Context: incorrect call to getSaveValue; passed component " + comp);
        }
        String defaultValue = getDefaultRuntimeValue(compName + "." + name);
        String saveValue = (defaultValue != null && defaultValue.equals(value) ? "" : value);
        log.debug("getSaveValue: compName=" + compName + " propName=" + name + " propValue=" + value + " saveValue="
                + saveValue);
        return saveValue;
    }

    /**
     * Persisting variant of setProperty, taking configLock and then this object's monitor; returns
     * "" on success or an error message.
     */
    public String saveProperty(String name, String value, Component comp)
    {
        synchronized (configLock)
        {
            return syncSaveProperty(name, value, comp);
        }
    }

    /**
     * Like syncSetProperty, but each accepted value is also written to the config file through
     * savePropertyToFile before the in-memory copy changes, and an empty value is replaced in
     * memory by the runtime default.
     */
    private synchronized String syncSaveProperty(String name, String value, Component comp)
    {
        String compName = (comp != null ? compNames.get(comp) : null);

        // don't log property values that may contain sensitive security data
        if (name.charAt(0) != '#')
        {
            log.debug("saveProperty: compName=" + compName + " propName=" + name + " propValue=" + value);
        }

        String propFullName = (compName != null ? compName + "." + name : "." + name);
        // Under isStarter(), a profile property that is not also a starter property cannot be
        // saved, whether named through a component or as a system property.
        if (isStarter() && isProfilePropertyFullName(propFullName) && !isStarterPropertyFullName(propFullName))
        {
            return "Cannot update property " + propFullName + " in starter edition";
        }

        if (comp == null)
        {
            if (context != null) // non-root
            {
                // A child validates logLevel by applying it to its own log, and forwards the save
                // to its parent only on success.
                if ("logLevel".equals(name))
                {
                    LogImpl clog = (LogImpl) log;
                    String result = clog.setLevel(value);
                    if ("".equals(result))
                    {
                        result = context.saveProperty(name, value, this);
                    }
                    return result;
                }

                if ("logPrefix".equals(name))
                {
                    LogImpl clog = (LogImpl) log;
                    clog.setPrefix(value);
                    return context.saveProperty(name, value, this); // pass down context tree
                }

                return context.saveProperty(name, value, this);
            }

            // root context -- check system props
            if ("logFile".equals(name))
            {
                // The root validates the log file with checkFile first, so the file write and the
                // switch of log file happen only for an accepted value.
                LogImpl clog = (LogImpl) this.log;
                String result = clog.checkFile(value);
                if ("".equals(result))
                {
                    savePropertyToFile(propFullName, getSaveValue(name, value, null));
                    clog.setFile(value, false);
                    props.setProperty(propFullName, value);
                }
                return result;
            }

            if ("logLevel".equals(name))
            {
                LogImpl clog = (LogImpl) this.log;
                // Validated with checkLevel before saving; children without their own logLevel
                // then inherit it, stopping at the first child that rejects it.
                String result = clog.checkLevel(value);
                if ("".equals(result))
                {
                    savePropertyToFile(propFullName, getSaveValue(name, value, null));
                    clog.setLevel(value);
                    props.setProperty(propFullName, value);
                    for (int i = 0; i < compList.size() && "".equals(result); i++)
                    {
                        Component c = compList.get(i);
                        String val = getProperty(name, c);
                        if (val == null)
                        {
                            result = ((ContextImpl) c).setLogLevel(value);
                        }
                    }
                }
                return result;
            }

            if ("logPrefix".equals(name))
            {
                // An empty prefix is written to the file as "" but replaced in memory by its
                // default through setSavedProperty, and children without their own prefix receive
                // that resulting value.
                savePropertyToFile(propFullName, getSaveValue(name, value, null));
                value = setSavedProperty(propFullName, value);
                LogImpl clog = (LogImpl) log;
                clog.setPrefix(value);
                for (int i = 0; i < compList.size(); i++)
                {
                    Component c = compList.get(i);
                    String val = getProperty(name, c);
                    if (val == null)
                    {
                        ((ContextImpl) c).setLogPrefix(value);
                    }
                }
                return "";
            }

            // Same fixed list as syncSetProperty; each is saved to the file and set in memory with
            // default substitution.
            if ("autoUpdate".equals(name) || "configVersion".equals(name) || "#ltc".equals(name)
                    || "licenseType".equals(name) || "#udx".equals(name) || "updatesExpiry".equals(name)
                    || "updateDisabled".equals(name) || "updateReminder".equals(name))
            {
                savePropertyToFile(propFullName, getSaveValue(name, value, null));
                value = setSavedProperty(propFullName, value);
                return "";
            }

            return "can't set system property";
        }

        if (compName == null || !compList.contains(comp))
        {
            log.error("Context: incorrect call to saveProperty; passed component " + comp);
        }

        if (comp instanceof PropertyCallback)
        {
            String errorResult = ((PropertyCallback) comp).checkProperty(name, value);
            if (!"".equals(errorResult))
            {
                return errorResult;
            }
        }

        if (comp instanceof PropertyCallback)
        {
            try
            {
                value = ((PropertyCallback) comp).modifyProperty(name, value);
            }
            catch (PropertyException pe)
            {
                return pe.getMessage();
            }
            catch (AbstractMethodError ame)
            {
                // ignore
            }
        }

        // For a plain name the file gets the default-stripped value while memory gets the value
        // with "" replaced by the default; a null value removes the entry in both.
        if (name.indexOf('\n') == -1)
        {
            savePropertyToFile(propFullName, getSaveValue(name, value, comp));
            if (value != null)
            {
                value = setSavedProperty(propFullName, value);
            }
            else
            {
                props.remove(propFullName);
            }
        }
        else
        {
            // A field update writes the whole rebuilt multi-field value to file and memory,
            // without default stripping.
            String[] results = new String[2];
            String errorResult = parsePropertySet(compName, name, value, results);
            if (errorResult != null)
            {
                return errorResult;
            }
            savePropertyToFile(compName + "." + results[0], results[1]);
            props.setProperty(compName + "." + results[0], results[1]);
        }

        if (comp instanceof PropertyCallback)
        {
            ((PropertyCallback) comp).updateProperty(name, value);
        }

        notifyPropertyListeners(compName, name, comp);

        return "";
    }

    public void saveLocalProperty(String name, String value, Component comp)
    {
        synchronized (configLock)
        {
            syncSaveLocalProperty(name, value, comp);
        }
    }

    /**
     * Saves to file and memory without callbacks, listeners or the starter check.
     */
    private synchronized void syncSaveLocalProperty(String name, String value, Component comp)
    {
        String compName = compNames.get(comp);

        // don't log property values that may contain sensitive security data
        if (name.charAt(0) != '#')
        {
            log.debug("saveLocalProperty: compName=" + compName + " propName=" + name + " propValue=" + value);
        }

        if ((compName == null) || !compList.contains(comp))
        {
            log.error("Context: incorrect call to saveLocalProperty; passed component " + comp);
        }

        // Written to the file with default stripping, while memory keeps the value as given,
        // including "".
        savePropertyToFile(compName + "." + name, getSaveValue(name, value, comp));
        if (value != null)
        {
            props.setProperty(compName + "." + name, value);
        }
        else
        {
            props.remove(compName + "." + name);
        }
    }

    /**
     * Reads this context's props directly, without trimming or asking the parent; names include
     * their leading dot, as in ".configDir".
     */
    public String getSystemProperty(String name)
    {
        return props.getProperty(name);
    }

    /**
     * Get/set runtime instance values
     */
    public void addEventListener(RuntimeEvents listener)
    {
        runtime.addEventListener(listener);
    }

    /**
     * Keeps only the first error until restartService clears it.
     */
    public void setServiceError(LogErrorException error)
    {
        if (serviceError == null)
        {
            serviceError = error;
        }
    }

    public LogErrorException getServiceError(String serviceName)
    {
        // The runtime finds the context hosting the named service; null when there is none.
        ContextImpl c = runtime.getServiceContext(serviceName);
        if (c != null)
            return c.serviceError;
        return null;
    }

    public String getLaunchError()
    {
        return runtime.getLaunchError();
    }

    /**
     * Clears the hosting context's recorded error, then stops and starts that context on the
     * calling thread; an unknown service name does nothing.
     */
    public void restartService(String serviceName)
    {
        ContextImpl c = runtime.getServiceContext(serviceName);
        if (c != null)
        {
            if (c.serviceError != null)
            {
                c.serviceError = null;
            }
            c.stop();
            c.start();
        }
    }

    /**
     * Reads a value stored with setPropertyObject for this component; null when none exists.
     */
    public Object getPropertyObject(String name, Component comp)
    {
        String compName = compNames.get(comp);
        if ((compName == null) || !compList.contains(comp))
        {
            log.error("Context: incorrect call to getPropertyObject; passed component " + comp);
        }

        Object value = objProps.get(compName + "." + name);
        log.debug("getPropertyObject: compName=" + compName + " propName=" + name + " propValue=" + value);
        return value;
    }

    /**
     * Stores an object value in memory only; null removes it.
     */
    public void setPropertyObject(String name, Object value, Component comp)
    {
        String compName = compNames.get(comp);
        log.debug("setPropertyObject: compName=" + compName + " propName=" + name + " propValue=" + value);
        if ((compName == null) || !compList.contains(comp))
        {
            log.error("Context: incorrect call to setPropertyObject; passed component " + comp);
        }

        if (value != null)
        {
            objProps.put(compName + "." + name, value);
        }
        else
        {
            objProps.remove(compName + "." + name);
        }
    }

    /**
     * Add/remove property listeners.
     *
     * @param listener the property listener
     * @param name property name, may contain \n sequences
     * @param comp component, null for system properties
     *
     * @return true if successful, false if already added
     */
    public boolean addPropertyListener(PropertyListener listener, String name, Component comp)
    {
        String compName;
        // The system logLevel with a null component is registered under ".logLevel", the key
        // setLogLevel notifies; any other null component is reported as an incorrect call.
        if (comp == null && "logLevel".equals(name))
            compName = "";
        else
        {
            compName = compNames.get(comp);
            if ((compName == null) || !compList.contains(comp))
            {
                log.error("Context: incorrect call to addPropertyListener; passed component " + comp);
            }
        }

        String propName = compName + "." + name;
        synchronized (this)
        {
            ArrayList<PropertyListener> listeners = propertyListeners.get(propName);
            if (listeners == null)
            {
                listeners = new ArrayList<PropertyListener>();
                propertyListeners.put(propName, listeners);
            }
            // A listener is kept once per property; adding it again returns false.
            if (!listeners.contains(listener))
            {
                listeners.add(listener);
                return true;
            }
        }
        return false;
    }

    /**
     * Mirror of addPropertyListener; an emptied list is dropped from the map, and false means the
     * listener was not registered for that property.
     */
    public boolean removePropertyListener(PropertyListener listener, String name, Component comp)
    {
        String compName;
        if (comp == null && "logLevel".equals(name))
            compName = "";
        else
        {
            compName = compNames.get(comp);
            if ((compName == null) || !compList.contains(comp))
            {
                log.error("Context: incorrect call to removePropertyListener; passed component " + comp);
            }
        }

        String propName = compName + "." + name;
        synchronized (this)
        {
            ArrayList<PropertyListener> listeners = propertyListeners.get(propName);
            if (listeners != null && listeners.contains(listener))
            {
                listeners.remove(listener);
                if (listeners.size() == 0)
                {
                    propertyListeners.remove(propName);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces the component's list of names that applyDefaultProperties may fill; the array must
     * be sorted and takes effect at the next start.
     */
    public void setDefaultPropertyNames(String[] propNames, Component comp)
    {
        defaultPropertiesMap.put(comp, propNames);
    }

    public Component getComponent(String name)
    {
        // The components map spans all contexts, so a hit counts only when the component is also
        // in this context's list.
        Component comp = components.get(name);
        if ((comp != null) && compList.contains(comp))
        {
            return comp;
        }
        return null;
    }

    /**
     * Merges the given names into the profile property list without duplicates, sorts it and
     * rebuilds the full names. A name without a dot gets the component's name as prefix and a
     * dotted name is kept as it is: for comp "player" and names ["port", ".logLevel"] the full
     * names are ".logLevel" and "player.port", in that order.
     */
    public void setProfilePropertyNames(String[] propNames, Component comp)
    {
        log.debug("setProfilePropertyNames: propNames=" + Arrays.toString(propNames));
        log.debug("setProfilePropertyNames: profilePropertyNames="
                + Arrays.toString(profilePropertyNames));
        ArrayList<String> profilePropertyList = new ArrayList<>(Arrays.asList(profilePropertyNames));
        for (int i = 0; i < propNames.length; i++)
        {
            String propName = propNames[i];
            if (!profilePropertyList.contains(propName))
            {
                profilePropertyList.add(propName);
            }
        }
        Collections.sort(profilePropertyList, PROPERTY_NAMES_COMPARATOR);

        ArrayList<String> profileFullList = new ArrayList<>();
        String compName = (comp != null ? getComponentName(comp) : "");
        // Every short name, including those merged by earlier calls, is prefixed with the
        // component passed in this call.
        for (int i = 0; i < profilePropertyList.size(); i++)
        {
            String propName = profilePropertyList.get(i);
            if (propName.indexOf('.') < 0)
            {
                profileFullList.add(compName + "." + propName);
            }
            else
            {
                profileFullList.add(propName);
            }
        }
        profilePropertyNames = profilePropertyList.toArray(new String[profilePropertyList.size()]);
        log.debug("profilePropertyNames=" + Arrays.toString(profilePropertyNames));
        profilePropertyFullNames = profileFullList.toArray(new String[profileFullList.size()]);
        log.debug("profilePropertyFullNames=" + Arrays.toString(profilePropertyFullNames));
    }

    /**
     * Replaces the starter list rather than merging, keeping the given order and using the same
     * dot rule as setProfilePropertyNames.
     */
    public void setStarterPropertyNames(String[] propNames, Component comp)
    {
        starterPropertyNames = new String[propNames.length];
        starterPropertyFullNames = new String[propNames.length];
        String compName = (comp != null ? getComponentName(comp) : "");
        for (int i = 0; i < propNames.length; i++)
        {
            starterPropertyNames[i] = propNames[i];
            if (propNames[i].indexOf('.') < 0)
            {
                starterPropertyFullNames[i] = compName + "." + propNames[i];
            }
            else
            {
                starterPropertyFullNames[i] = propNames[i];
            }
        }
    }

    /**
     * Defaults supplied by the runtime; null when the runtime has none.
     */
    private String getSystemDefaultValue(String propFullName)
    {
        Properties defaultProps = runtime.getPropertyDefaults();
        return (defaultProps != null ? defaultProps.getProperty(propFullName) : null);
    }

    /**
     * Runtime defaults first, then setDefaultPropertyValue entries; nonStarterDefaults are not
     * consulted.
     */
    private String getDefaultPropertyValue(String propFullName)
    {
        String propValue = getSystemDefaultValue(propFullName);
        if (propValue != null)
        {
            return propValue;
        }
        return configPropertyDefaults.get(propFullName);
    }

    /**
     * Runtime defaults first, then nonStarterDefaults unless isStarter(), then
     * setDefaultPropertyValue entries.
     */
    private String getDefaultRuntimeValue(String propFullName)
    {
        String propValue = getSystemDefaultValue(propFullName);
        if (propValue == null && !isStarter())
        {
            propValue = nonStarterDefaults.get(propFullName);
        }
        if (propValue == null)
        {
            propValue = configPropertyDefaults.get(propFullName);
        }
        return propValue;
    }

    public void setDefaultPropertyValue(String propName, String propValue, Component comp)
    {
        // A null component registers a system default under ".propName".
        String compName = (comp != null ? compNames.get(comp) : "");
        log.debug("setDefaultPropertyValue: compName=" + compName + " propName=" + propName
                + " propValue=" + propValue);
        if ((compName == null) || (!"".equals(compName) && !compList.contains(comp)))
        {
            log.error("Context: incorrect call to setDefaultPropertyValue; passed component "
                    + comp);
        }
        configPropertyDefaults.put(compName + "." + propName, propValue);
    }

    public void setNonStarterDefault(String propName, String propValue, Component comp)
    {
        // Registers a default used only when isStarter() is false.
        String compName = (comp != null ? compNames.get(comp) : "");
        log.debug("setNonStarterDefault: compName=" + compName + " propName=" + propName
                + " propValue=" + propValue);
        if ((compName == null) || (!"".equals(compName) && !compList.contains(comp)))
        {
            log.error("Context: incorrect call to setNonStarterDefault; passed component " + comp);
        }
        nonStarterDefaults.put(compName + "." + propName, propValue);
    }

    /**
     * Sets the directory that receives backup copies of profiles; null disables them.
     */
    public void setProfilesDirectory(Path profilesDirectory)
    {
        profilesDir = profilesDirectory;
    }

    /**
     * Lists profile names without the ".profile" extension, comma separated and newest first.
     * getAllProfiles may rename orphaned .profile.save files while gathering; an IOException comes
     * back as an "Error: ..." string rather than being thrown.
     */
    public String listProfiles(boolean activeFlag)
    {
        synchronized (configLock)
        {
            ArrayList<Path> paths;
            try
            {
                paths = getAllProfiles();
            }
            catch (IOException ioe)
            {
                return "Error: " + ioe.getMessage();
            }

            // sort paths by time, newest first
            Collections.sort(paths, PROFILE_COMPARATOR);

            Path sysPath = null;
            String sysDir = null;
            // System profiles are visible unless isStarter() holds and isMelcoEX() does not.
            if (!isStarter() || isMelcoEX())
                sysDir = getSystemProperty(".etcDir");
            if (sysDir != null)
                sysPath = Paths.get(sysDir);

            StringBuilder profiles = new StringBuilder();
            for (int i = 0; i < paths.size(); i++)
            {
                Path path = paths.get(i);
                String p = PathUtil.toString(path.getFileName());
                if (p.endsWith(".profile"))
                {
                    // 8 is the length of ".profile", so "live.profile" becomes "live".
                    p = p.substring(0, p.length() - 8); // | .profile |
                    // With activeFlag, a name that also has a file in the system directory gets
                    // SP_SUFFIX.
                    if (activeFlag && sysPath != null && Files.isRegularFile(sysPath.resolve(p + ".profile")))
                        p += SP_SUFFIX;
                    if (profiles.length() != 0)
                    {
                        profiles.append(',');
                    }
                    profiles.append(p);
                }
            }
            return profiles.toString();
        }
    }

    /**
     * Creates a profile from the current config values, saves it as the component's activeProfile
     * and marks it active; returns null on success or an error message. Checks run in order: name
     * inside the config directory, name unused, and under isStarter() only "default" allowed.
     */
    public String createProfile(String name, Component comp)
    {
        synchronized (configLock)
        {
            String errors = null;
            if (!isInConfigDirectory(name + ".profile"))
            {
                errors = "Profile name " + name + " is not valid";
            }
            else if (isProfile(name))
            {
                errors = "Profile " + name + " already exists";
            }
            else if (isStarter() && !"default".equals(name))
            {
                errors = "Profile create not supported in Starter Edition";
            }
            else
            {
                // writeProfile on a new name finds no existing file, so the profile holds only
                // current values plus the version stamp.
                errors = writeProfile(name, null, profileCreateVersion);
                if (errors == null)
                {
                    try
                    {
                        // If saveLocalProperty throws LogErrorException its message becomes the
                        // result and the active profile name stays unchanged, although the profile
                        // file has already been written.
                        saveLocalProperty("activeProfile", name, comp);
                    }
                    catch (LogErrorException lee)
                    {
                        errors = lee.getMessage();
                    }
                    if (errors == null)
                    {
                        // new profile now active
                        setActiveProfile(name);
                    }
                }
            }
            return errors;
        }
    }

    public String selectProfile(String name, Component comp, String... propNames)
    {
        synchronized (configLock)
        {
            // applyProfile updates the component's activeProfile property only after the config
            // file is written, so the active name read back below changes only on that success
            // path.
            String errors = applyProfile(name, null, null, comp, null, propNames);
            setActiveProfile(getLocalProperty("activeProfile", comp));
            return errors;
        }
    }

    public String selectProfile(String name, Component comp, List<String> profileProps, String... propNames)
    {
        synchronized (configLock)
        {
            // Same as the other selectProfile, also collecting into profileProps the short names
            // of properties changed in the runtime.
            String errors = applyProfile(name, null, null, comp, profileProps, propNames);
            setActiveProfile(getLocalProperty("activeProfile", comp));
            return errors;
        }
    }

    public String checkStarterProfile(String name, Map<String, String> results, Component comp, String... propNames)
    {
        synchronized (configLock)
        {
            // Check-only: applyProfile with a results map changes nothing and fills results with
            // the values a starter edition would hold back.
            return applyProfile(name, null, results, comp, null, propNames);
        }
    }

    public String checkStarterProfileData(String name, String profileData, Map<String, String> results, Component comp, String... propNames)
    {
        synchronized (configLock)
        {
            // Check-only like checkStarterProfile, but the profile comes from profileData instead
            // of files.
            return applyProfile(name, profileData, results, comp, null, propNames);
        }
    }

    /**
     * Deletes a user profile: its .save file first, then the profile file, then the backup copy in
     * profilesDir. Refused under isStarter(), for invalid or unknown names, for "default", for
     * system profiles and for the active profile; returns null on success.
     */
    public String deleteProfile(String name)
    {
        String errors = null;
        if (isStarter())
        {
            errors = "Profile delete not supported in Starter Edition";
        }
        else
        {
            synchronized (configLock)
            {
                if (!isInConfigDirectory(name + ".profile"))
                {
                    errors = "Profile name " + name + " is not valid";
                }
                else if (!isProfile(name))
                {
                    errors = "Profile " + name + " does not exist";
                }
                else if ("default".equals(name))
                {
                    errors = "Cannot delete the default profile";
                }
                else if (isSystemProfile(name))
                {
                    errors = "Cannot delete a system profile";
                }
                else if (name.equals(getActiveProfile()))
                {
                    errors = "Profile " + name + " is the active profile";
                }
                else
                {
                    // Only files in the config directory and profilesDir are deleted;
                    // system-directory files are left alone.
                    String configDir = getSystemProperty(".configDir");

                    // delete any existing save file
                    File saveFile = new File(configDir, name + ".profile.save");
                    // A missing .save file counts as deleted.
                    boolean delete = (!saveFile.exists() || deleteFile(saveFile));
                    if (!delete)
                    {
                        errors = "Unable to delete file " + saveFile;
                    }
                    else // if (delete)
                    {
                        File pfile = new File(configDir, name + ".profile");
                        if (pfile.exists())
                        {
                            delete = deleteFile(pfile);
                        }
                        if (!delete)
                        {
                            errors = "Unable to delete file " + pfile;
                        }
                        else // if (delete)
                        {
                            // delete backup copy of profile
                            if (profilesDir != null)
                            {
                                // The backup is found by the same file name inside profilesDir.
                                File f = profilesDir.resolve(pfile.getName()).toFile();
                                if (f.exists())
                                {
                                    delete = deleteFile(f);
                                }
                                if (!delete)
                                {
                                    errors = "Unable to delete file " + f;
                                }
                            }
                        }
                    }
                }
            }
        }
        return errors;
    }

    /**
     * Renames a user profile after checks like deleteProfile's plus a free new name. Both .save
     * files are removed first; after the rename the activeProfile setting follows the new name if
     * the old one was active, and the backup copy is moved. An error from moving the backup is
     * returned after the profile file is already renamed.
     */
    public String renameProfile(String oldName, String newName, Component comp)
    {
        String errors = null;
        if (isStarter())
        {
            errors = "Profile rename not supported in Starter Edition";
        }
        else
        {
            synchronized (configLock)
            {
                if (!isInConfigDirectory(oldName + ".profile"))
                {
                    errors = "Profile name " + oldName + " is not valid";
                }
                else if (!isInConfigDirectory(newName + ".profile"))
                {
                    errors = "Profile name " + newName + " is not valid";
                }
                else if (!isProfile(oldName))
                {
                    errors = "Profile " + oldName + " does not exist";
                }
                else if ("default".equals(oldName))
                {
                    errors = "Cannot rename the default profile";
                }
                else if (isSystemProfile(oldName))
                {
                    errors = "Cannot rename a system profile";
                }
                else if (isProfile(newName))
                {
                    errors = "Profile " + newName + " already exists";
                }
                else
                {
                    String configDir = getSystemProperty(".configDir");

                    // delete any existing old name save file
                    File oldSaveFile = new File(configDir, oldName + ".profile.save");
                    boolean delete = (!oldSaveFile.exists() || deleteFile(oldSaveFile));
                    if (!delete)
                    {
                        errors = "Unable to delete file " + oldSaveFile;
                    }
                    else // if (delete)
                    {
                        // delete any existing new name save file
                        File newSaveFile = new File(configDir, newName + ".profile.save");
                        delete = (!newSaveFile.exists() || deleteFile(newSaveFile));
                        if (!delete)
                        {
                            errors = "Unable to delete file " + newSaveFile;
                        }
                        else // if (delete)
                        {
                            // rename profile
                            File oldFile = new File(configDir, oldName + ".profile");
                            File pfile = new File(configDir, newName + ".profile");
                            // File.renameTo is tried once here, without the retries of renameFile.
                            if (!oldFile.renameTo(pfile))
                            {
                                errors = "Unable to rename file " + oldFile;
                            }
                            else // if (rename succeeds)
                            {
                                // Only when the renamed profile was active are the component
                                // property and the active name updated.
                                if (oldName.equals(getActiveProfile()))
                                {
                                    try
                                    {
                                        saveLocalProperty("activeProfile", newName, comp);
                                    }
                                    catch (LogErrorException lee)
                                    {
                                        return lee.getMessage();
                                    }
                                    // profile renamed, now active
                                    setActiveProfile(newName);
                                }

                                // rename backup copy of old
                                if (profilesDir != null)
                                {
                                    log.debug("renaming backup " + oldName + ".profile to " + newName + ".profile");
                                    Path source = profilesDir.resolve(oldFile.getName());
                                    Path target = profilesDir.resolve(pfile.getName());
                                    try
                                    {
                                        Files.move(source, target);
                                    }
                                    catch (IOException ioe)
                                    {
                                        errors = "Unable to rename file " + source;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return errors;
    }

    public String resetActiveProfile(String... propNames)
    {
        synchronized (configLock)
        {
            // Reverts the active profile's properties to the system profile or default values;
            // returns null on success or the collected messages.
            String errors = resetProfile(propNames);
            if (errors != null)
            {
                return errors;
            }

            return null;
        }
    }

    /**
     * Appends the profile's lines to profileData, leaving out the .integrityCheck entry. The file
     * is taken from the config directory, else from the system directory when system profiles are
     * visible; returns null on success or an error message.
     */
    public String readProfile(String name, StringBuilder profileData, boolean windowsEol, boolean html)
    {
        // The name is validated before any file is opened, so a name that resolves outside the
        // config directory is reported as not found.
        if (!isInConfigDirectory(name + ".profile"))
        {
            return "File " + name + ".profile not found";
        }
        String configDir = getSystemProperty(".configDir");
        File file = new File(configDir, name + ".profile");
        synchronized (configLock)
        {
            FileInputStream in = null;
            try
            {
                in = new FileInputStream(file);
            }
            catch (FileNotFoundException fnfe)
            {
                // check sys directory
                if (!isStarter() || isMelcoEX())
                {
                    // The system directory is tried under the same visibility rule as
                    // listProfiles.
                    String sysDir = getSystemProperty(".etcDir");
                    if (sysDir != null)
                    {
                        file = new File(sysDir, name + ".profile");
                        try
                        {
                            in = new FileInputStream(file);
                        }
                        catch (FileNotFoundException fnfe2)
                        {
                            // ignore
                        }
                    }
                }
            }
            if (in == null)
            {
                return "File " + name + ".profile not found";
            }

            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            try
            {
                String line;
                while ((line = reader.readLine()) != null)
                {
                    // Only the .integrityCheck line is filtered; comments and blank lines are
                    // passed through.
                    int eq = line.indexOf('=');
                    if (eq >= 0)
                    {
                        String name2 = line.substring(0, eq).trim();
                        if (".integrityCheck".equals(name2))
                        {
                            continue;
                        }
                    }
                    // In html mode every line after the first is preceded by "<br>", each line is
                    // escaped by htmlEncodeElement, and the chosen line end is still appended
                    // after each one.
                    if (profileData.length() != 0 && html)
                    {
                        profileData.append("<br>");
                    }
                    if (html)
                    {
                        profileData.append(htmlEncodeElement(line));
                    }
                    else
                    {
                        profileData.append(line);
                    }
                    if (windowsEol)
                    {
                        profileData.append("\r\n");
                    }
                    else
                    {
                        profileData.append('\n');
                    }
                }
                return null;
            }
            catch (IOException ioe)
            {
                return "Error reading file " + name + ".profile: " + ioe;
            }
            finally
            {
                try
                {
                    reader.close();
                }
                catch (IOException e)
                {
                    // ignore
                }
            }
        }
    }

    /**
     * Reads ".profileVersion" from the active profile in the config directory only; null when the
     * file has no such entry.
     */
    public String getProfileVersion()
    {
        String profile = getActiveProfile();
        if (profile == null)
        {
            log.error("No active profile");
        }
        String configDir = getSystemProperty(".configDir");
        File file = new File(configDir, profile + ".profile");

        Map<String, String> map = new HashMap<String, String>();
        try
        {
            // A profile that fails to parse or cannot be found is reported through log.error.
            String errors = readProfileMap(file, map);
            if (errors != null)
            {
                log.error(errors);
            }
        }
        catch (FileNotFoundException fnfe)
        {
            log.error("Profile " + profile + " not found");
        }

        return map.get(".profileVersion");
    }

    /**
     * Rewrites the active profile from current values with the given version.
     */
    public String setProfileVersion(String version)
    {
        String profile = getActiveProfile();
        if (profile == null)
        {
            return "No active profile";
        }
        synchronized (configLock)
        {
            return writeProfile(profile, null, version);
        }
    }

    /**
     * Rewrites the named profile from current config values, keeping its "+" entries and its
     * version.
     */
    public String saveProfile(String name)
    {
        synchronized (configLock)
        {
            String errors = writeProfile(name, null, null);
            return errors;
        }
    }

    /**
     * Validation only: the data must parse as a profile, and the file name must end in ".profile",
     * lie in the config directory and leave a free name among the plain name and name[1] to
     * name[9].
     */
    public String checkProfile(String name, String profileData)
    {
        String errors;
        synchronized (configLock)
        {
            errors = checkProfileData(name, profileData);
            if (errors != null)
            {
                return errors;
            }

            errors = checkProfileName(name);
            if (errors != null)
            {
                return errors;
            }

            return null;
        }
    }

    /**
     * Writes the given profile text as name.profile. An existing profile of that name is first
     * moved to a free name such as name[1].profile, the import is applied when the profile is
     * active, and backup copies follow. Success returns a report text, not null, so callers tell
     * success from failure by its content.
     */
    public String importProfile(String profileName, String profileData, Component comp, String... propNames)
    {
        String errors = null;
        if (isStarter())
        {
            errors = "Profile import not supported in Starter Edition";
        }
        else
        {
            // The data is parsed before the name is checked, so a syntax error is reported first.
            errors = checkProfileData(profileName, profileData);
            if (errors != null)
            {
                return errors;
            }

            // The file name must end in ".profile", not be just ".profile", and lie directly in
            // the config directory.
            if (profileName == null || !profileName.endsWith(".profile") || profileName.equals(".profile")
                    || !isInConfigDirectory(profileName))
            {
                return "File name " + profileName + " is not valid";
            }
            String name = profileName.substring(0, profileName.length() - 8); // | .profile |
            synchronized (configLock)
            {
                // find a free name for an existing profile with this name
                String newProfileName = getUniqueProfileName(name);
                // getUniqueProfileName strips any [n] suffix first, so for "live[1].profile" the
                // candidates are live, live[1] and on up to live[9].
                if (newProfileName == null)
                    return "Existing profile '" + name + "' has all [n] suffixes in use";

                String configDir = getSystemProperty(".configDir");

                // create temporary file
                File tfile = new File(configDir, name + ".profile.tmp");
                // The data goes to name.profile.tmp first, so the profile file is replaced only by
                // a completed file.
                FileOutputStream out = null;
                try
                {
                    out = new FileOutputStream(tfile);
                }
                catch (IOException e)
                {
                    errors = "Error opening file " + tfile;
                    return errors;
                }

                // save imported data
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out));
                BufferedReader reader = new BufferedReader(new StringReader(profileData));
                String line = null;
                int nl = 1;
                try
                {
                    while ((line = reader.readLine()) != null)
                    {
                        writer.write(line);
                        writer.newLine();
                        // Clearing line after a successful write lets the handler tell the cases
                        // apart: a null line means readLine failed, a non-null line means the
                        // write failed.
                        line = null; // no reader error
                        nl++;
                    }
                }
                catch (IOException e)
                {
                    if (line == null)
                    {
                        // reader error
                        errors = "Error reading profile data: " + e;
                    }
                    else
                    {
                        // writer error
                        errors = "Error writing file " + tfile + ": " + e;
                    }
                    return errors;
                }
                finally
                {
                    try
                    {
                        reader.close();
                    }
                    catch (IOException e)
                    {
                        // ignore
                    }
                    try
                    {
                        writer.close();
                    }
                    catch (IOException e)
                    {
                        // ignore
                    }
                }

                // rename new file, save existing file, delete existing save file
                File pfile = new File(configDir, name + ".profile");
                File sfile = new File(configDir, name + ".profile.save");
                String suffix = "\n";
                String report = "Profile '" + name + "' has been imported successfully";
                File rfile;
                // When no profile of that name exists, the existing-file slot in renameConfigFile
                // is the .save file, which is deleted right afterwards.
                if (newProfileName.equals(name)) // profile does not exist
                    rfile = sfile;
                else
                {
                    rfile = new File(configDir, newProfileName + ".profile");
                    // The report joins its lines with "\n" when the component's configVersion is
                    // at least 2.0.156 and with "<br>" otherwise: for "2.0.200" compareVersion
                    // gives 156-200, which is negative, so "\n" is used.
                    if (compareVersion("2.0.156", getLocalProperty("configVersion", comp)) <= 0)
                        suffix = "\n";
                    else
                        suffix = "<br>";
                    report += suffix + "Existing profile '" + name + "' has been renamed to '" + newProfileName + "'";
                }
                // Moves any existing profile to rfile and the temp file into place, then syncs it.
                String error = renameConfigFile(tfile, pfile, rfile);
                if (error != null)
                {
                    errors = "Error updating file " + name + ".profile: " + error;
                    return errors;
                }
                boolean delete = (!sfile.exists() || deleteFile(sfile));
                if (!delete)
                {
                    errors = "Unable to delete file " + sfile;
                    return errors;
                }
                // apply profile if active
                if (name.equals(getActiveProfile()))
                {
                    // An imported profile that is already active takes effect at once.
                    errors = applyProfile(name, null, null, comp, null, propNames);
                    if (errors != null)
                    {
                        return errors;
                    }
                }
                // save and rename for backup
                if (profilesDir != null)
                {
                    // When the old profile was renamed, its backup copy is renamed the same way
                    // before the imported file is copied to the backup name.
                    Path pPath = profilesDir.resolve(pfile.getName());
                    if (!newProfileName.equals(name))
                    {
                        log.debug("renaming backup copy of " + name + ".profile");
                        Path rPath = profilesDir.resolve(rfile.getName());
                        try
                        {
                            Files.move(pPath, rPath);
                        }
                        catch (IOException ioe)
                        {
                            errors = "Unable to rename file " + pPath;
                            return errors;
                        }
                    }
                    // The installed profile file, not the temp file, is copied, replacing any
                    // earlier backup.
                    Path tPath = pfile.toPath();
                    try
                    {
                        Files.copy(tPath, pPath, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
                    }
                    catch (IOException ioe)
                    {
                        errors = "Error copying file " + tPath;
                        return errors;
                    }
                }
                return report;
            }
        }
        return errors;
    }

    /**
     * Format multi-line value for profile save
     */
    public String formatPropertyValue(String value)
    {
        // Encodes a multi-line value as one line of brace groups: "a\nb" becomes "{a}{b}", "a\n"
        // becomes "{a}" because the trailing empty line is dropped, and a value without newlines,
        // including "", is returned unchanged.
        StringBuilder sb = new StringBuilder();
        int startVal = 0;

        while (startVal < value.length())
        {
            int endVal = value.indexOf('\n', startVal);
            if (endVal == -1)
            {
                if (startVal == 0)
                {
                    // A value without any newline leaves the builder empty, which selects the
                    // unchanged return below.
                    break; // single line value
                }
                endVal = value.length();
            }

            String val = value.substring(startVal, endVal);
            if (sb.length() == 0)
            {
                sb.append('{');
            }
            else
            {
                sb.append('}').append('{');
            }
            sb.append(val);

            startVal = endVal + 1;
        }

        if (sb.length() != 0)
        {
            sb.append('}');
            return (sb.toString());
        }

        return value;
    }

    /**
     * Parse multi-line value, restore \n delimiters
     */
    public String parsePropertyValue(String value)
    {
        // Inverse of formatPropertyValue: "{a}{b}" gives "a\nb". Any value starting with '{' is
        // decoded, so a single-line value "{x}" reads back as "x"; a missing closing brace or "}{"
        // at the very end gives null, which readProfileData reports as a syntax error.
        if ("".equals(value) || value.charAt(0) != '{')
        {
            return value;
        }

        StringBuilder sb = new StringBuilder();
        int startVal = 1;

        while (startVal < value.length())
        {
            int endVal = value.indexOf("}{", startVal);
            // "}{" as the last two characters means an unterminated group.
            if (endVal == value.length() - 2)
            {
                return null;
            }

            if (endVal == -1)
            {
                // single line value or reach end of field
                if (value.charAt(value.length() - 1) != '}')
                {
                    return null;
                }
                endVal = value.length() - 1;
            }

            String val = value.substring(startVal, endVal);
            if (sb.length() != 0)
            {
                sb.append('\n');
            }
            sb.append(val);

            // Skips past the "}{" separator, or past the end after the final '}'.
            startVal = endVal + 2;
        }

        return sb.toString();
    }

    public String getModuleVersion(String moduleName)
    {
        // Module versions are held by the runtime.
        return runtime.getModuleVersion(moduleName);
    }

    /**
     * Compares dotted versions segment by segment as integers, returning a negative, zero or
     * positive value. "2.2" against "2.1.5" returns 1 at the second segment; "2.2" against "2.2.0"
     * returns -1, because the version that runs out of segments first is smaller even when the
     * extra segments are zero. An empty segment counts as 0.
     */
    public int compareVersion(String v1, String v2)
    {
        int start1 = 0;
        int start2 = 0;
        for (;;)
        {
            int end1 = v1.indexOf('.', start1);
            if (end1 == -1)
            {
                end1 = v1.length();
            }
            int end2 = v2.indexOf('.', start2);
            if (end2 == -1)
            {
                end2 = v2.length();
            }
            String number1 = v1.substring(start1, end1);
            String number2 = v2.substring(start2, end2);
            int value1 = 0, value2 = 0;
            try
            {
                if (!"".equals(number1))
                    value1 = Integer.parseInt(number1);
                if (!"".equals(number2))
                    value2 = Integer.parseInt(number2);
            }
            catch (NumberFormatException nfe)
            {
                // A non-numeric segment is reported through log.error; a value parsed before the
                // failure is still compared.
                log.error("compareVersion: comparison failure for " + v1 + " and " + v2);
            }
            if (value1 != value2)
                return value1 - value2;

            // Returns only once a side has no more segments; otherwise both advance past their
            // dots.
            if (end1 == v1.length())
                return end2 == v2.length() ? 0 : -1;
            if (end2 == v2.length())
                return 1;

            start1 = end1 + 1;
            start2 = end2 + 1;
        }
    }

    /**
     * Cleared by start; isStopping also reflects the runtime's stopping state.
     */
    public synchronized void setStopping(boolean b)
    {
        stopping = b;
    }

    public boolean isServiceContext()
    {
        // True only for a context holding exactly one component that is a Service.
        return (compList.size() == 1 && compList.get(0) instanceof Service);
    }

    public boolean isServiceContext(String clazz)
    {
        // Same test, also requiring the service's class name to equal clazz exactly.
        return (compList.size() == 1 && compList.get(0) instanceof Service && clazz.equals(compList.get(0).getClass().getName()));
    }

    public Service getServiceComponent()
    {
        return isServiceContext() ? (Service) compList.get(0) : null;
    }

    /**
     * Sets this context's own log level; listeners registered for the system logLevel are notified
     * only when the level was accepted.
     */
    public String setLogLevel(String level)
    {
        LogImpl clog = (LogImpl) log;
        String result = clog.setLevel(level);
        if ("".equals(result))
        {
            notifyPropertyListeners("", "logLevel", null);
        }
        return result;
    }

    public void setLogPrefix(String prefix)
    {
        LogImpl clog = (LogImpl) log;
        clog.setPrefix(prefix);
    }

    /**
     * Registers a service component under a given name in the static maps and stores "name.name";
     * unlike createComponent it builds no instance, sets no type and does not add to compList.
     */
    public synchronized void initService(Component serv, String name)
    {
        if (compNames.containsValue(name))
        {
            log.error("Context: can't have more than one component named " + name);
        }
        log.debug("Context: setting property " + name + ".name to value " + name);
        props.setProperty(name + ".name", name);
        compNames.put(serv, name);
        components.put(name, serv);
    }

    /** Overridable methods */
    protected void contextStartErrorAction()
    {
        // Default reaction to a failed start is a full stop of this context; subclasses can
        // override it.
        stop();
    }

    protected synchronized boolean isStarted()
    {
        // Synchronized to pair with checkStarted.
        return started;
    }

    protected boolean containsComponent(Component comp)
    {
        return compList.contains(comp);
    }

    protected void contextStarting()
    {
        runtime.contextStarting(this);
    }

    protected void contextRunning()
    {
        runtime.contextRunning(this);
    }

    protected void contextStopping()
    {
        runtime.contextStopping(this);
    }

    protected void contextStopped()
    {
        runtime.contextStopped(this);
    }

    protected void contextFailed(Throwable error)
    {
        runtime.contextFailed(this, error);
    }

    protected void componentStarting(Component comp)
    {
        runtime.componentStarting(comp, this);
    }

    protected void componentRunning(Component comp)
    {
        runtime.componentRunning(comp, this);
    }

    protected void componentStopping(Component comp)
    {
        runtime.componentStopping(comp, this);
    }

    protected void componentStopped(Component comp)
    {
        runtime.componentStopped(comp, this);
    }

    protected void componentFailed(Component comp, Throwable error)
    {
        // Failure report used during start and stop; disk usage is logged too when isMelco()
        // holds.
        runtime.componentFailed(comp, this, error);
        if (isMelco())
        {
            checkDiskSpace(error);
        }
    }

    protected void componentStartError(Component comp, Throwable error)
    {
        // Start-error report; like componentFailed but passed to the runtime as an error rather
        // than a failure.
        runtime.componentError(comp, this, error);
        if (isMelco())
        {
            checkDiskSpace(error);
        }
    }

    protected void componentRemoved(Component comp)
    {
        runtime.componentRemoved(comp, this);
    }

    /** Private methods */
    private String htmlEncodeElement(String line)
    {
        // Escapes the characters significant in HTML for display of a profile line; '&' is
        // replaced first so the entities added later are not escaped a second time.
        return line.replace("&", "&amp;").replace("'", "&#x27;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    /**
     * Logs disk usage only when the error message names a specific configuration path: file system
     * usage, inode usage, the 50 largest files and the 30 directories with most entries, each
     * command running only if the previous one exited with 0.
     */
    private void checkDiskSpace(Throwable error)
    {
        String msg = error.getMessage();
        if (msg != null && msg.contains("/mnt/system/config"))
        {
            log.debug("checking disk space");
            String[] cmd;
            int result;

            // small check first
            cmd = new String[] { "sh", "-c", "df -h" };
            // A command that fails ends the sequence and its exit value is logged.
            result = logCommandOutput(cmd);

            if (result == 0)
            {
                cmd = new String[] { "sh", "-c", "df --inodes" };
                result = logCommandOutput(cmd);
            }

            if (result == 0)
            {
                // large file check next
                cmd = new String[] { "sh", "-c", "find /mnt/system -type f -printf '%s %p\n' | sort -nr | head -50" };
                result = logCommandOutput(cmd);
            }

            if (result == 0)
            {
                // large directory check last
                cmd = new String[] { "sh", "-c", "find /mnt/system -xdev -printf '%h\n' | sort | uniq -c | sort -k 1 -nr | head -30" };
                result = logCommandOutput(cmd);
            }

            if (result != 0)
            {
                log.debug("error " + result + " from command " + cmd);
            }
        }
    }

    /**
     * Runs a command, copies each line of its standard output to the log and returns its exit
     * value, or -1 when it cannot be run or the wait is interrupted.
     */
    private int logCommandOutput(String[] cmd)
    {
        Process p;
        int result = -1;
        try
        {
            p = Runtime.getRuntime().exec(cmd);

            log.debug("creating input stream reader");
            BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));

            log.debug("reading input stream");
            String line = null;
            // Output is read to the end before waitFor, so the process is not left blocked on a
            // full output pipe.
            while ((line = reader.readLine()) != null)
            {
                log.println(line);
            }

            try
            {
                result = p.waitFor();
            }
            catch (InterruptedException ie)
            {
                // Restores the interrupt flag; the result stays -1.
                Thread.currentThread().interrupt();
            }
            log.debug("process ended: result=" + result);

            log.debug("closing stream reader");
            try
            {
                reader.close();
            }
            catch (IOException ioe)
            {
            }
        }
        catch (IOException ioe)
        {
        }
        return result;
    }

    private boolean isStarter()
    {
        // Starter mode comes from the runtime's system properties: "#ltc" equal to "1" or
        // licenseType equal to "starter".
        return ("1".equals(runtime.getProperty(null, "#ltc")) || "starter".equals(runtime.getProperty(null, "licenseType")));
    }

    private boolean isMelco()
    {
        // True when any of the three installation checks below matches.
        return (isMelcoEX() || isDELA() || isMelcoN1());
    }

    /**
     * Matches when three directory properties equal fixed install paths and the BRAND environment
     * variable holds one specific value.
     */
    private boolean isMelcoEX()
    {
        // check standard dirs setting and brand ID environment variable
        String libdir = getSystemProperty(".libExtDir");
        String logdir = getSystemProperty(".defaultLogDir");
        String licdir = getSystemProperty(".licenseDir");
        return ("/mnt/app/opt/LansaLor/lansalor/libext".equals(libdir) && "/mnt/app/share/log/LansaLor".equals(logdir) && "/mnt/app/opt/config/LansaLor/license"
                .equals(licdir) && "MELCO".equals(System.getenv("BRAND")));
    }

    /**
     * Same directory checks as isMelcoEX with a different BRAND value.
     */
    private boolean isDELA()
    {
        // check standard dirs setting and brand ID environment variable
        String libdir = getSystemProperty(".libExtDir");
        String logdir = getSystemProperty(".defaultLogDir");
        String licdir = getSystemProperty(".licenseDir");
        return "/mnt/app/opt/LansaLor/lansalor/libext".equals(libdir)
                && "/mnt/app/share/log/LansaLor".equals(logdir)
                && "/mnt/app/opt/config/LansaLor/license".equals(licdir)
                && "DELA".equals(System.getenv("BRAND"));
    }

    /**
     * Matches a different fixed set of directory paths, read through the parent context, with no
     * environment check.
     */
    private boolean isMelcoN1()
    {
        // check legacy directories
        String libdir = context.getSystemProperty(".libExtDir");
        String logdir = context.getSystemProperty(".defaultLogDir");
        String licdir = context.getSystemProperty(".licenseDir");
        return ("/mnt/system/config/Apps/LansaLor/lansalor/libext".equals(libdir) && "/mnt/disk1/share/MinimServer"
                .equals(logdir) && "/mnt/disk1/spool/MinimServer/license".equals(licdir));
    }

    private void setActiveProfile(String name)
    {
        // Under configLock so profile operations see name changes in order.
        synchronized (configLock)
        {
            log.debug("setActiveProfile: active profile is " + name);
            activeProfile = name;
        }
    }

    private String getActiveProfile()
    {
        synchronized (configLock)
        {
            return activeProfile;
        }
    }

    /**
     * Sets started to b and returns the previous value in one synchronized step, so of two start
     * calls without a stop between them only the first sees false and proceeds.
     */
    private synchronized boolean checkStarted(boolean b)
    {
        boolean start = started;
        started = b;
        return start;
    }

    private void checkShutdown()
    {
        // Turns a runtime shutdown into a ShutdownException.
        if (runtime.isShutdown())
        {
            throw new ShutdownException();
        }
    }

    /**
     * Fills a component's property from the runtime defaults only when the name is listed for that
     * component through setDefaultPropertyNames and the current value is missing or empty. For
     * default "player.port=80" with player in this context and names ["port"], player.port becomes
     * 80 unless already set.
     */
    private void applyDefaultProperties()
    {
        Properties defaultProps = runtime.getPropertyDefaults();
        if (defaultProps != null)
        {
            for (String propName : defaultProps.stringPropertyNames())
            {
                int ind = propName.indexOf('.');
                // Requires a non-empty component part and property part, so ".logLevel" and
                // "port." are ignored.
                if (ind > 0 && ind < propName.length() - 1)
                {
                    String name = propName.substring(0, ind);
                    Component comp = getComponent(name);
                    if (comp != null)
                    {
                        String[] propNames = defaultPropertiesMap.get(comp);
                        // Names not listed for the component are logged and left alone.
                        if (propNames != null && Arrays.binarySearch(propNames, propName.substring(ind + 1)) >= 0)
                        {
                            // check if value already set
                            String propValue = props.getProperty(propName);
                            if (propValue == null || "".equals(propValue))
                            {
                                propValue = defaultProps.getProperty(propName);
                                log.debug("applyDefaultProperties: propName=" + propName + " defaultValue=" + propValue);
                                props.setProperty(propName, propValue);
                            }
                        }
                        else
                        {
                            log.debug("applyDefaultProperties: setting property " + propName + " not allowed");
                        }
                    }
                }
            }
        }
    }

    /**
     * Stores the value with "" replaced by the runtime default and returns what was stored.
     */
    private String setSavedProperty(String propName, String value)
    {
        value = applyPropertyDefault(propName, value);
        props.setProperty(propName, value);
        return value;
    }

    /**
     * Only "" is replaced; null stays null, and a missing default leaves "".
     */
    private String applyPropertyDefault(String propName, String value)
    {
        String newValue = value;
        if ("".equals(newValue))
        {
            String defaultValue = getDefaultRuntimeValue(propName);
            if (defaultValue != null)
            {
                newValue = defaultValue;
            }
        }
        return newValue;
    }

    /**
     * Values computed on each read rather than stored; only "dateTime" exists.
     */
    private String getSpecialProperty(String name)
    {
        if ("dateTime".equals(name))
        {
            Date date = new Date();
            return new SimpleDateFormat("yyyyMMdd-HHmmss").format(date);
        }
        return null;
    }

    /**
     * A failed file update is reported through log.error.
     */
    private void savePropertyToFile(String propName, String propValue)
    {
        String error = updateConfigFile(propName, propValue);
        if (error != null)
        {
            log.error(error);
        }
    }

    /**
     * Writes one property into the config file named by the runtime's configFile property, then
     * rewrites the active profile if the property is a profile property. While
     * pendingConfigUpdates is set the value is only queued, and neither the file nor the profile
     * is touched. Returns null on success or an error message.
     */
    private String updateConfigFile(String propName, String value)
    {
        String configFile = runtime.getProperty(null, "configFile");
        File cfile = new File(configFile);
        File tfile = new File(configFile + ".tmp");
        File sfile = new File(configFile + ".save");

        // for batched updates
        if (pendingConfigUpdates != null)
        {
            // remove then put moves the key to the end, so the queued order follows the latest
            // write.
            pendingConfigUpdates.remove(propName);
            pendingConfigUpdates.put(propName, value);
            return null;
        }

        // open inputStream and save to tfile
        FileInputStream inputStream = null;
        // A missing config file gives a null stream, which writeConfigProperty treats as an empty
        // file.
        try
        {
            inputStream = new FileInputStream(cfile);
        }
        catch (FileNotFoundException e)
        { // create new file
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        String errors = writeConfigProperty(propName, value, inputStream, data);
        if ("".equals(errors))
        {
            errors = writeTempFile(data, tfile);
        }
        if ("".equals(errors))
        {
            // Rotates the files so that configFile.save holds the previous version.
            String error = renameConfigFile(tfile, cfile, sfile);
            if (error != null)
            {
                errors = error;
            }
        }
        if (!"".equals(errors))
        {
            return "Unable to save property " + propName + " to file " + configFile + ":" + errors;
        }

        // update profile file when needed
        String error = updateActiveProfile(propName);
        if (error != null)
        {
            return error;
        }

        return null;
    }

    /**
     * Gathers profile files: all in the config directory, with orphaned .save files restored
     * first, plus those in the system directory whose file names are not already in the config
     * directory; the system directory is searched only when visible.
     */
    private ArrayList<Path> getAllProfiles() throws IOException
    {
        // check user directory
        Path confPath = Paths.get(getSystemProperty(".configDir"));

        // check system directory
        Path sysPath = null;
        String sysDir = null;
        if (!isStarter() || isMelcoEX())
            sysDir = getSystemProperty(".etcDir");
        if (sysDir != null)
            sysPath = Paths.get(sysDir);

        if (sysPath != null)
        {
            ArrayList<Path> result = new ArrayList<>();
            ArrayList<Path> confProfiles = getProfiles(confPath);
            addProfileSaveFiles(confPath, confProfiles);
            result.addAll(confProfiles);
            ArrayList<Path> sysProfiles = getProfiles(sysPath);
            for (int i = 0; i < sysProfiles.size(); i++)
            {
                Path path = sysProfiles.get(i);
                // A config-directory profile hides a system profile with the same file name.
                if (!containsProfile(path.getFileName(), confProfiles))
                {
                    result.add(path);
                }
            }
            return result;
        }
        else
        {
            ArrayList<Path> confProfiles = getProfiles(confPath);
            addProfileSaveFiles(confPath, confProfiles);
            return confProfiles;
        }
    }

    /**
     * Returns the regular files directly inside configPath whose names end in ".profile", in
     * directory-stream order.
     */
    private ArrayList<Path> getProfiles(Path configPath) throws IOException
    {
        ArrayList<Path> profiles = new ArrayList<>();
        DirectoryStream.Filter<Path> filter = new DirectoryStream.Filter<Path>()
        {
            public boolean accept(Path entry) throws IOException
            {
                return Files.isRegularFile(entry) && entry.toString().endsWith(".profile");
            }
        };
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(configPath, filter))
        {
            for (Path entry : stream)
            {
                profiles.add(entry);
            }
        }
        return profiles;
    }

    /**
     * Renames each .profile.save whose .profile is absent back to .profile and adds it to the
     * list, recovering the state left when renameConfigFile moved the old file to .save but the
     * new file never took its place; a failed rename is only logged.
     */
    private void addProfileSaveFiles(Path configPath, ArrayList<Path> profiles) throws IOException
    {
        DirectoryStream.Filter<Path> filter = new DirectoryStream.Filter<Path>()
        {
            public boolean accept(Path entry) throws IOException
            {
                return Files.isRegularFile(entry) && entry.toString().endsWith(".profile.save");
            }
        };
        try (DirectoryStream<Path> paths = Files.newDirectoryStream(configPath, filter))
        {
            for (Path path : paths)
            {
                String s = path.toString();
                Path p = s.endsWith(".save") ? Paths.get(s.substring(0, s.length() - 5)) : null;
                if (p != null && !Files.exists(p))
                {
                    // profile file doesn't exist, rename save file
                    log.debug("renaming " + path + " to " + p);
                    try
                    {
                        Files.move(path, p);
                        profiles.add(p);
                    }
                    catch (IOException ioe)
                    {
                        log.debug("unable to rename " + path + " to " + p + ": " + ioe);
                    }
                }
            }
        }
    }

    private boolean containsProfile(Path fileName, ArrayList<Path> paths)
    {
        // Compares file names only, ignoring directories.
        for (int i = 0; i < paths.size(); i++)
        {
            if (paths.get(i).getFileName().equals(fileName))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * After a config write, rewrites the active profile when the property is a profile property; a
     * service context uses its parent's writeActiveProfile, with the parent's property lists and
     * active name. Always returns null.
     */
    private String updateActiveProfile(String propFullName)
    {
        log.debug("updateActiveProfile: propFullName=" + propFullName);
        if (isProfilePropertyFullName(propFullName))
        {
            if (isServiceContext())
            {
                ((ContextImpl) context).writeActiveProfile();
            }
            else
            {
                writeActiveProfile();
            }
        }
        return null;
    }

    private boolean isProfilePropertyFullName(String propFullName)
    {
        // Linear search of the full profile property names.
        for (int i = 0; i < profilePropertyFullNames.length; i++)
        {
            if (propFullName.equals(profilePropertyFullNames[i]))
            {
                return true;
            }
        }
        return false;
    }

    private boolean isStarterPropertyFullName(String propFullName)
    {
        // Linear search of the full starter property names.
        for (int i = 0; i < starterPropertyFullNames.length; i++)
        {
            if (propFullName.equals(starterPropertyFullNames[i]))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * A system profile exists when the system directory is visible and holds name.profile.
     */
    private boolean isSystemProfile(String profileName)
    {
        if (isStarter() && !isMelcoEX())
            return false;
        String sysDir = getSystemProperty(".etcDir");
        if (sysDir != null)
        {
            File file = new File(sysDir, profileName + ".profile");
            return file.exists();
        }
        return false;
    }

    private String checkProfileName(String profileName)
    {
        // Returns null when the name is acceptable for an import.
        String errors = null;
        if (profileName == null || !profileName.endsWith(".profile") || profileName.equals(".profile")
                || !isInConfigDirectory(profileName))
        {
            errors = "File name " + profileName + " is not valid";
        }
        else
        {
            String name = profileName.substring(0, profileName.length() - 8); // | .profile |

            // check that a free name is available
            String newProfileName = getUniqueProfileName(name);
            if (newProfileName == null)
            {
                return "Existing profile '" + name + "' has all [n] suffixes in use";
            }
        }
        return errors;
    }

    /**
     * Resolves fileName against the normalised config directory and accepts it only if the result
     * lies directly inside: with configDir "/opt/app/conf", "a.profile" passes while
     * "../a.profile" and "sub/a.profile" fail, and an unparsable name fails too. A null configDir
     * means the current directory.
     */
    private boolean isInConfigDirectory(String fileName)
    {
        String configDir = getSystemProperty(".configDir");
        try
        {
            Path base = Paths.get(configDir != null ? configDir : "").toAbsolutePath().normalize();
            Path file = base.resolve(fileName).normalize();
            return base.equals(file.getParent());
        }
        catch (InvalidPathException ipe)
        {
            return false;
        }
    }

    private String checkProfileData(String profileName, String profileData)
    {
        // Parses the data without storing anything, returning the first error or null.
        return readProfileData(new BufferedReader(new StringReader(profileData)), null, profileName);
    }

    /**
     * Finds a profile name not used by any config or system profile: the name itself, else name[1]
     * up to name[9], else null. A trailing bracket group with at least one character inside is
     * stripped first, so "live[2]" starts from "live".
     */
    private String getUniqueProfileName(String profileName)
    {
        log.debug("getUniqueProfileName: profileName=" + profileName);
        synchronized (configLock)
        {
            // strip an existing [n] suffix
            String name = profileName;
            if (name.endsWith("]"))
            {
                int bindex = name.lastIndexOf('[');
                // bindex > 0 keeps a name that is only a bracket group, and the upper bound leaves
                // an empty "[]" in place.
                if (bindex > 0 && bindex < name.length() - 2)
                {
                    name = name.substring(0, bindex);
                }
            }
            log.debug("getUniqueProfileName: profName=" + name);

            // check profile directories for existing copy
            ArrayList<Path> paths;
            try
            {
                paths = getAllProfiles();
            }
            catch (IOException ioe)
            {
                log.reportError("getAllProfiles error: " + ioe);
                return null;
            }

            if (isProfileNameAvailable(name, paths))
            {
                log.debug("getUniqueProfileName: unique name is " + name);
                return name;
            }

            for (int index = 1; index < 10; index++)
            {
                String newName = name + "[" + index + "]";
                if (isProfileNameAvailable(newName, paths))
                {
                    log.debug("getUniqueProfileName: unique name is " + newName);
                    return newName;
                }
            }
            return null;
        }
    }

    private boolean isProfileNameAvailable(String profileName, ArrayList<Path> paths)
    {
        String fileName = profileName + ".profile";
        for (int i = 0; i < paths.size(); i++)
        {
            Path path = paths.get(i);
            // True when the path's file name equals fileName, because resolving a sibling with the
            // same name gives the same path.
            if (path.resolveSibling(fileName).equals(path))
            {
                return false;
            }
        }
        return true;
    }

    private boolean isProfile(String profileName)
    {
        // A system profile counts even when no file exists in the config directory.
        if (isSystemProfile(profileName))
        {
            return true;
        }
        String configDir = getSystemProperty(".configDir");
        File pfile = new File(configDir, profileName + ".profile");
        return pfile.exists();
    }

    /**
     * Rewrites the active profile from current values; returns null when no profile is active.
     */
    protected String writeActiveProfile()
    {
        String profile = getActiveProfile();
        log.debug("writeActiveProfile: activeProfile=" + profile);
        String errors = null;
        if (profile != null)
        {
            errors = writeProfile(profile, null, null);
        }
        return errors;
    }

    /**
     * Rebuilds profileName.profile in the config directory from the runtime's current config
     * values. For each profile property it writes an optional "+name" line, from starterMap if
     * given or else from the existing file, then the plain "name" line if the property has a
     * non-empty value, and finally the version, given or kept from the file. The result replaces
     * the file through .tmp and .save and is copied to profilesDir.
     */
    private String writeProfile(String profileName, Map<String, String> starterMap, String version)
    {
        log.debug("writeProfile: " + profileName);
        String configDir = getSystemProperty(".configDir");

        // read existing profile, if any
        Map<String, String> pmap = new HashMap<String, String>();
        // A missing file means a new profile; a file that fails to parse stops the write with that
        // error.
        File pfile = new File(configDir, profileName + ".profile");
        try
        {
            String errors = readProfileMap(pfile, pmap);
            if (errors != null)
            {
                return errors;
            }
        }
        catch (FileNotFoundException e)
        { // new profile
        }

        File tfile = new File(configDir, profileName + ".profile.tmp");
        FileOutputStream out = null;
        try
        {
            out = new FileOutputStream(tfile);
        }
        catch (IOException e)
        {
            return "Error opening file " + tfile;
        }
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out));

        // This local props is the runtime's config properties and shadows the field.
        Properties props = runtime.getConfigProps();

        try
        {
            // write all profile properties
            for (int i = 0; i < profilePropertyFullNames.length; i++)
            {
                String propName = profilePropertyNames[i];

                // empty values are treated as unset
                String value = props.getProperty(profilePropertyFullNames[i]);
                // An empty configured value is left out of the profile like an unset one.
                value = ("".equals(value) ? null : value);

                // prefixed value from the given map or the existing profile
                String profileValue = (starterMap != null ? starterMap.get(propName) : pmap.get(NS_PREFIX + propName));
                // starterMap is keyed by short names without the prefix, while the keys read from
                // the existing file carry it.
                if (profileValue != null)
                {
                    writer.write(NS_PREFIX + propName + " = " + formatPropertyValue(profileValue));
                    writer.newLine();
                }

                if (value != null)
                {
                    writer.write(propName + " = " + formatPropertyValue(value));
                    writer.newLine();
                }
            }

            // version value
            if (version != null)
            {
                // An explicit version replaces the one in the file; otherwise the file's version
                // is kept if present.
                writer.write(".profileVersion = " + version);
                writer.newLine();
            }
            else
            {
                String value = pmap.get(".profileVersion");
                if (value != null)
                {
                    writer.write(".profileVersion = " + value);
                    writer.newLine();
                }
            }
        }
        catch (IOException e)
        {
            return "Error writing file " + tfile;
        }
        finally
        {
            try
            {
                writer.close();
            }
            catch (IOException e)
            {
                // ignore
            }
        }

        File rfile = new File(configDir, profileName + ".profile");
        File sfile = new File(configDir, profileName + ".profile.save");
        // The previous profile stays as .profile.save until the next rewrite.
        String result = renameConfigFile(tfile, rfile, sfile);
        if (result != null)
        {
            return "Error updating file " + profileName + ".profile: " + result;
        }
        else if (profilesDir != null)
        {
            // save a copy to separate storage location for restore
            log.debug("creating backup for " + profileName + ".profile");
            // COPY_ATTRIBUTES keeps the file's timestamp on the backup.
            Path source = rfile.toPath();
            Path target = profilesDir.resolve(source.getFileName());
            try
            {
                Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
            }
            catch (IOException ioe)
            {
                return "Error copying file " + source;
            }
        }

        return null;
    }

    /**
     * FileNotFoundException is passed to the caller, which treats the absence as a new or missing
     * profile.
     */
    private String readProfileMap(File pfile, Map<String, String> pmap) throws FileNotFoundException
    {
        FileInputStream in = new FileInputStream(pfile);
        return readProfileData(new BufferedReader(new InputStreamReader(in)), pmap, pfile.getName());
    }

    /**
     * Parses "name = value" lines into pmap, or only validates when pmap is null. Blank lines and
     * lines starting with '#' are skipped, values are decoded by parsePropertyValue, and a later
     * duplicate name overwrites an earlier one. Returns the first error with its 1-based line
     * number, or null.
     */
    private String readProfileData(BufferedReader reader, Map<String, String> pmap, String name)
    {
        try
        {
            String line;
            int nl = 1;
            while ((line = reader.readLine()) != null)
            {
                // Lines are trimmed first, so indented entries and comments are accepted.
                line = line.trim();
                if (!"".equals(line) && line.charAt(0) != '#')
                {
                    int eq = line.indexOf('=');
                    String propName, value;
                    // A line with no name, no '=', or nothing after '=' is a format error, so
                    // "name =" with an empty value is rejected.
                    if (eq <= 0 || eq == (line.length() - 1))
                    {
                        return "Format error in file " + name + " (line " + nl + ")";
                    }
                    else
                    {
                        propName = line.substring(0, eq).trim();
                        if ("".equals(propName))
                        {
                            return "Format error in file " + name + " (line " + nl + ")";
                        }
                        value = line.substring(eq + 1).trim();
                        // Brace groups become multi-line values; a malformed group is a syntax
                        // error.
                        value = parsePropertyValue(value);
                        if (value == null)
                        {
                            return "Syntax error in file " + name + " (line " + nl + ")";
                        }
                    }
                    // Values are trimmed again after decoding, so spaces just inside single-group
                    // braces are dropped.
                    if (pmap != null)
                        pmap.put(propName, value.trim());
                }
                nl++;
            }
        }
        catch (IOException ioe)
        {
            return "Error reading file " + name + ": " + ioe;
        }
        finally
        {
            try
            {
                reader.close();
            }
            catch (IOException e)
            {
                // ignore
            }
        }
        return null;
    }

    /**
     * Applies a profile to the runtime and config file, or with starterMap only records what a
     * starter edition would hold back. The profile comes from profileData, else the user file,
     * else the system file, and a system profile must pass its integrity check. Runtime values are
     * updated per property, config changes are queued in pendingConfigUpdates and written in one
     * pass with the activeProfile entry, and the profile file is rewritten when no user file
     * existed or a value was held back or failed.
     */
    private String applyProfile(String profileName, String profileData, Map<String, String> starterMap, Component comp, List<String> modified, String... propNames)
    {
        log.debug("applyProfile: " + profileName);
        String configDir = getSystemProperty(".configDir");

        // with a starterMap, only collect the differences, don't apply
        boolean starter = (starterMap != null);
        // Outside check mode this map still collects held-back values, and writeProfile stores
        // them as "+" entries.
        Map<String, String> profileStarterMap = (starter ? starterMap : new HashMap<String, String>());

        // read existing profile
        Map<String, String> progredGMap = new HashMap<String, String>();
        File pfile = new File(configDir, profileName + ".profile");
        try
        {
            // may throw or return error string
            String errors = readProfileMap(pfile, progredGMap);
            if (errors != null)
            {
                return errors;
            }
        }
        catch (FileNotFoundException e)
        {
            // null marks an absent user file, which later forces a profile write so the user file
            // gets created.
            progredGMap = null;
        }

        // read system profile, if any
        Map<String, String> systemProfileMap = null;
        // System profiles are read unless isStarter() holds and isMelcoEX() does not.
        if (!isStarter() || isMelcoEX())
        {
            String sysDir = getSystemProperty(".etcDir");

            if (sysDir != null)
            {
                pfile = new File(sysDir, profileName + ".profile");
                systemProfileMap = new HashMap<String, String>();
                try
                {
                    String errors = readProfileMap(pfile, systemProfileMap);
                    if (errors != null)
                    {
                        return errors;
                    }
                }
                catch (FileNotFoundException e)
                {
                    systemProfileMap = null;
                }
            }
        }

        Map<String, String> profileMap;
        // Without profileData the user file takes precedence over the system file.
        if (profileData == null)
        {
            if (progredGMap != null)
            {
                profileMap = progredGMap;
            }
            else if (systemProfileMap != null)
            {
                profileMap = systemProfileMap;
            }
            else
            {
                return "File " + profileName + ".profile not found";
            }
        }
        else
        {
            // parse the supplied profile data
            profileMap = new HashMap<String, String>();
            String errors;
            if ((errors = readProfileData(new BufferedReader(new StringReader(profileData)), profileMap, profileName + ".profile")) != null)
            {
                return errors;
            }
        }

        // verify integrity of system profile
        if (systemProfileMap != null && systemProfileMap.size() > 0)
        {
            // The system profile's entries, including its .integrityCheck value, go through
            // RuntimeImpl.integrityCheck before anything is applied.
            Properties props = new Properties();
            for (Map.Entry<String, String> entry : systemProfileMap.entrySet())
            {
                props.put(entry.getKey(), entry.getValue());
            }
            String icheck = props.getProperty(".integrityCheck");
            if (icheck == null)
            {
                return "Integrity check value missing in system profile " + profileName;
            }
            if (!RuntimeImpl.integrityCheck(props, icheck))
            {
                return "Integrity check failed for system profile " + profileName;
            }
        }

        // Compared with profileName at the end so the activeProfile entry is queued only when it
        // changes.
        String oldActiveProfile = getLocalProperty("activeProfile", comp);

        // open inputStream and save to tfile
        String configFile = runtime.getProperty(null, "configFile");
        File cfile = new File(configFile);
        // Another local props: the runtime's config properties, shadowing the field.
        Properties props = runtime.getConfigProps();
        String componentName = getComponentName(comp);

        ByteArrayOutputStream data = null;
        // Once true, the profile file is rewritten at the end.
        boolean restart = false; // true when the profile file needs rewriting
        String writeErrors = "";
        StringBuilder applyErrors = new StringBuilder();

        String result = "";

        try
        {
            if (!starter)
            {
                // From here until the finally block clears it, updateConfigFile calls made in this
                // context only queue their writes.
                this.pendingConfigUpdates = new LinkedHashMap<String, String>();
            }
            for (int index = 0; index < profilePropertyNames.length; index++)
            {
                String propName = profilePropertyNames[index];
                String fullName = profilePropertyFullNames[index];

                String pv = props.getProperty(fullName);
                // Used only in the debug log below.
                String propConfigValue = (pv != null ? pv : getDefaultPropertyValue(fullName));

                String profileConfigValue = profileMap.get(propName);
                String profileStarterValue = profileMap.get(NS_PREFIX + propName);

                // a prefixed value is collected for starter, used directly otherwise
                if (profileStarterValue != null)
                {
                    // Under isStarter() the "+" value is kept aside for the profile file;
                    // otherwise it replaces the plain value and forces the profile to be
                    // rewritten.
                    if (isStarter())
                    {
                        profileStarterMap.put(propName, profileStarterValue);
                    }
                    else
                    {
                        profileConfigValue = profileStarterValue;
                        restart = true;
                    }
                }

                // A property the profile does not set falls back to the runtime default.
                String profilePropValue = (profileConfigValue != null ? profileConfigValue : getDefaultRuntimeValue(fullName));
                // null when the runtime reports an empty status for the property's component.
                String runtimePropValue = getRuntimeProperty(fullName);
                log.debug("applyProfile: propFullName=" + fullName + " propConfigValue="
                        + pv + " propValue=" + propConfigValue + " profileConfigValue="
                        + profileConfigValue + " profilePropValue=" + profilePropValue
                        + " runtimePropValue=" + runtimePropValue);

                // for starter, non-starter properties take the system profile or default value
                if (isStarter() || starter)
                {
                    // In starter or check mode a property outside the starter list cannot take a
                    // user value: with a system profile its value is used and a differing user
                    // value is recorded, and without one a set user value is recorded and the
                    // default used.
                    if (!isStarterPropertyFullName(fullName))
                    {
                        if (systemProfileMap != null)
                        {
                            String systemProfileValue = systemProfileMap.get(propName);
                            // compareValues treats two nulls as equal, so only real differences
                            // are recorded.
                            if (!compareValues(systemProfileValue, profileConfigValue))
                            {
                                // capture value differences between profiles
                                profileStarterMap.put(propName, profileConfigValue);

                                // system profile
                                profileConfigValue = systemProfileValue;
                                profilePropValue = (profileConfigValue != null ? profileConfigValue : getDefaultPropertyValue(fullName));
                                log.debug("system profile: profileConfigValue=" + profileConfigValue + " profilePropValue=" + profilePropValue);
                                restart = true;
                            }
                        }
                        else if (profileConfigValue != null)
                        {
                            // capture set values
                            profileStarterMap.put(propName, profileConfigValue);

                            // user profile
                            profileConfigValue = null;
                            // The recorded user value is withheld and getDefaultPropertyValue
                            // supplies the value to apply.
                            profilePropValue = getDefaultPropertyValue(fullName);
                            log.debug("user profile: profileConfigValue=" + profileConfigValue + " profilePropValue=" + profilePropValue);
                            restart = true;
                        }
                    }
                }

                // only apply and update files when not just checking
                if (!starter)
                {
                    String propErrors = null;

                    // The runtime is updated only when its value differs from the profile value,
                    // and names in propNames are skipped when the profile value is null, so a
                    // profile never clears an excluded property.
                    if (!compareValues(runtimePropValue, profilePropValue) && (!isNameExcluded(fullName, propNames) || profilePropValue != null))
                    {
                        String error = setRuntimeProperty(fullName, profilePropValue);
                        if ("".equals(error)) // successful
                        {
                            if (modified != null)
                            {
                                modified.add(propName);
                            }
                        }
                        else
                        {
                            // A failed property is reported, and restart makes the profile be
                            // rewritten from the current config values.
                            propErrors = "Error setting property " + propName + ": " + error;
                            log.debug(propErrors);
                            appendLine(applyErrors, propErrors);
                            restart = true;
                        }
                    }

                    // against config, if diff, update pending config file updates
                    if (propErrors == null && !compareValues(pv, profileConfigValue))
                    {
                        // An excluded property without a profile value keeps its config entry, and
                        // the profile is rewritten to match.
                        if (isNameExcluded(fullName, propNames) && profilePropValue == null)
                        {
                            restart = true;
                        }
                        else
                        {
                            // The queued value may be null, which removes the entry from the
                            // config file.
                            pendingConfigUpdates.remove(fullName);
                            pendingConfigUpdates.put(fullName, profileConfigValue); // may be null
                        }
                    }
                }
            }

            // active profile, if different
            if (!starter)
            {
                // The component's activeProfile entry is queued only when the profile changes.
                if (!profileName.equals(oldActiveProfile))
                {
                    String pname = componentName + ".activeProfile";
                    pendingConfigUpdates.remove(pname);
                    pendingConfigUpdates.put(pname, profileName);
                }
            }
        }
        // write the pending config updates
        finally
        {
            // Runs even when the loop throws: each queued entry is applied to the output of the
            // previous one, the first reading the config file itself, and the chain stops at the
            // first error; pendingConfigUpdates is cleared afterwards in every case.
            if (!starter)
            {
                try
                {
                    InputStream inputStream = null;
                    for (Map.Entry<String, String> entry : pendingConfigUpdates.entrySet())
                    {
                        // data is null only before the first entry, so only that entry reads the
                        // file.
                        if (data == null)
                        {
                            try
                            {
                                inputStream = new FileInputStream(cfile);
                            }
                            catch (FileNotFoundException e)
                            {
                            }
                        }
                        else
                        {
                            inputStream = new ByteArrayInputStream(data.toByteArray());
                        }
                        // A fresh buffer per entry; the previous buffer became this entry's input.
                        data = new ByteArrayOutputStream();
                        writeErrors = writeConfigProperty(entry.getKey(), entry.getValue(), inputStream, data);
                        if (!"".equals(writeErrors))
                        {
                            break;
                        }
                    }
                }
                finally
                {
                    pendingConfigUpdates = null;
                }
            }
        }

        // write configFile changes and pfile changes
        if (!starter)
        {
            // data stays null when nothing was queued; then neither the config file, the
            // activeProfile property nor the profile file is written.
            if (data != null)
            {
                File tfile = new File(configFile + ".tmp");
                File sfile = new File(configFile + ".save");

                if ("".equals(writeErrors))
                {
                    writeErrors = writeTempFile(data, tfile);
                }
                if ("".equals(writeErrors))
                {
                    String rerror = renameConfigFile(tfile, cfile, sfile);
                    if (rerror != null)
                    {
                        writeErrors = rerror;
                    }
                }
                if ("".equals(writeErrors))
                {
                    // The in-memory activeProfile changes only after the config file is in place;
                    // selectProfile reads it back from here.
                    setLocalProperty("activeProfile", profileName, comp);
                }
                if ("".equals(writeErrors))
                {
                    // update profile file if new or changed
                    if (progredGMap == null || restart)
                    {
                        // profileStarterMap carries the held-back values into "+" entries of the
                        // rewritten profile.
                        String error = writeProfile(profileName, profileStarterMap, null);
                        if (error != null)
                        {
                            writeErrors = error;
                        }
                    }
                }
            }
        }
        else
        {
            // results returned in starterMap
            result = null;
        }

        // Per-property errors come first, followed by the file error and its detail on separate
        // lines; null means full success.
        String errors = applyErrors.toString();
        if (!"".equals(writeErrors))
        {
            String error = "Unable to apply profile " + profileName + " to file " + configFile;
            log.debug(error);
            log.debug(writeErrors);

            if (!"".equals(errors))
            {
                errors += "\n";
            }
            errors += error + "\n" + writeErrors;
        }
        result = ("".equals(errors) ? null : errors);

        return result;
    }

    /**
     * Appends the parts as one line, inserting a newline only when the builder already holds text.
     */
    private static void appendLine(StringBuilder sb, String... line)
    {
        if (sb.length() > 0)
        {
            sb.append('\n');
        }
        for (int i = 0; i < line.length; i++)
        {
            sb.append(line[i]);
        }
    }

    /**
     * Splits a full name at its first dot: "player.port" reads port from player and ".logLevel"
     * reads the system logLevel with a null component. Returns null without reading when the
     * runtime gives the component an empty status.
     */
    private String getRuntimeProperty(String fullName)
    {
        String compName = null;
        int ind = fullName.indexOf('.');
        if (ind > 0)
        {
            compName = fullName.substring(0, ind);
        }
        if (compName != null && "".equals(runtime.getComponentStatus(compName)))
        {
            return null;
        }
        String name = fullName.substring(ind + 1);
        return runtime.getProperty(compName, name);
    }

    /**
     * Sets a property through the runtime, sending null as "". An empty component status counts as
     * success without setting anything, and a thrown exception becomes an error message. An error
     * starting with "{n}" refers to line n of the value: for value "a\nb\nc" and error "{1}bad
     * entry" the result is "bad entry: b".
     */
    private String setRuntimeProperty(String fullName, String value)
    {
        String compName = null;
        int ind = fullName.indexOf('.');
        if (ind > 0)
        {
            compName = fullName.substring(0, ind);
        }
        if (compName != null && "".equals(runtime.getComponentStatus(compName)))
        {
            return "";
        }
        String name = fullName.substring(ind + 1);
        String newValue = (value != null ? value : "");
        String errors;
        try
        {
            errors = runtime.setProperty(compName, name, newValue);
        }
        catch (Throwable e)
        {
            errors = "Exception while setting property " + fullName + " to " + newValue + ": "
                        + e;
            log.reportErrorEx(errors, e);
        }
        // replace a leading {lineIndex} in the error with the offending value line
        if (!"".equals(errors) && errors.charAt(0) == '{')
        {
            // endParse > 1 requires at least one character between the braces; a line number
            // outside the value leaves the error unchanged.
            int endParse = errors.indexOf('}', 1);
            if (endParse > 1)
            {
                int line = -1;
                try
                {
                    line = Integer.parseInt(errors.substring(1, endParse));
                }
                catch (NumberFormatException nfe)
                {
                    // ignore
                }
                if (line >= 0)
                {
                    ArrayList<String> lines = parseMultiLine(newValue);
                    if (line < lines.size())
                    {
                        errors = errors.substring(endParse + 1) + ": " + lines.get(line);
                    }
                }
            }
        }
        return errors;
    }

    /**
     * Splits at newlines: "a\n\nb" gives ["a", "", "b"], a trailing newline adds no empty last
     * line, and "" gives an empty list.
     */
    private ArrayList<String> parseMultiLine(String data)
    {
        ArrayList<String> lines = new ArrayList<String>();
        int index1 = 0;
        while (index1 < data.length())
        {
            int index2 = data.indexOf('\n', index1);
            if (index2 == -1)
            {
                index2 = data.length();
            }
            String line = data.substring(index1, index2);
            lines.add(line);
            index1 = index2 + 1;
        }
        return lines;
    }

    /**
     * Reverts each profile property of the active profile to its system profile value, when a
     * visible system profile of that name exists, or else to the runtime default. Runtime changes
     * happen at once, config changes are queued and written in one pass, and the profile file is
     * then rewritten from the resulting config. Returns null or the collected messages.
     */
    private String resetProfile(String... propNames)
    {
        // check active profile
        String errors = "";
        Map<String, String> systemProfileMap = new HashMap<String, String>();
        String profileName = getActiveProfile();
        if (profileName == null)
        {
            return "No active profile";
        }

        // check for system profile
        boolean system = false;
        // system stays false when no system file exists, so every property goes back to its
        // default.
        if (!isStarter() || isMelcoEX())
        {
            String dir = getSystemProperty(".etcDir");
            if (dir != null)
            {
                File pfile = new File(dir, profileName + ".profile");
                try
                {
                    String readErrors = readProfileMap(pfile, systemProfileMap);
                    if (readErrors != null)
                    {
                        return readErrors;
                    }
                    system = true;
                }
                catch (FileNotFoundException fnfe)
                {
                }
            }
        }

        String configFile = runtime.getProperty(null, "configFile");
        File cfile = new File(configFile);
        Properties config = runtime.getConfigProps();

        // Holds the rewritten config text; null until the first queued entry is processed.
        ByteArrayOutputStream inputStream = null;

        String writeErrors = "";

        try
        {
            pendingConfigUpdates = new LinkedHashMap<String, String>();

            for (int index = 0; index < profilePropertyFullNames.length; index++)
            {
                String name = profilePropertyFullNames[index];

                String pv = config.getProperty(name);
                String propConfigValue = (pv != null ? pv : getDefaultPropertyValue(name));

                String propName = profilePropertyNames[index];
                // Without a system profile the target config value is null, which removes the
                // entry.
                String profileConfigValue = (system ? systemProfileMap.get(propName) : null);

                // The current config value, not the runtime value, is compared with the target
                // below, and names in propNames with a null target are left alone.
                String profilePropValue = (profileConfigValue != null ? profileConfigValue : getDefaultRuntimeValue(name));
                log.debug("resetProfile: propFullName=" + name + " propConfigValue="
                        + pv + " propValue=" + propConfigValue + " resetConfigValue="
                        + profileConfigValue + " resetPropValue=" + profilePropValue);

                // revert to the system profile or default value
                if (!compareValues(propConfigValue, profilePropValue) && (!isNameExcluded(name, propNames) || profilePropValue != null))
                {
                    // update runtime value
                    String error = setRuntimeProperty(name, profilePropValue);
                    // The config entry is queued only after the runtime accepted the value, and
                    // only when it differs.
                    if ("".equals(error)) // successful
                    {
                        // update configFile at end if diff
                        if (!compareValues(propConfigValue, profileConfigValue))
                        {
                            pendingConfigUpdates.remove(name);
                            pendingConfigUpdates.put(name, profileConfigValue);
                        }
                    }
                    else
                    {
                        if (!"".equals(errors))
                        {
                            errors += "\n";
                        }
                        errors += "Error setting property " + propName + ": " + error;
                    }
                }
            }
        }
        finally
        {
            try
            {
                InputStream initialStream = null;
                // Same chained rewrite as applyProfile: each entry rewrites the previous output,
                // the first reads the file, and the first error ends the chain.
                for (Iterator<Map.Entry<String, String>> iterator = pendingConfigUpdates.entrySet().iterator(); iterator.hasNext();)
                {
                    Map.Entry<String, String> entry = iterator.next();
                    if (inputStream == null)
                    {
                        try
                        {
                            initialStream = new FileInputStream(cfile);
                        }
                        catch (FileNotFoundException e)
                        {
                        }
                    }
                    else
                    {
                        initialStream = new ByteArrayInputStream(inputStream.toByteArray());
                    }
                    inputStream = new ByteArrayOutputStream();
                    writeErrors = writeConfigProperty(entry.getKey(), entry.getValue(), initialStream, inputStream);
                    if (!"".equals(writeErrors))
                        break;
                }
            }
            finally
            {
                pendingConfigUpdates = null;
            }
        }

        // write configFile changes and profile
        if (inputStream != null)
        {
            // Files are rewritten only when something was queued.
            File tfile = new File(configFile + ".tmp");
            File sfile = new File(configFile + ".save");

            if ("".equals(writeErrors))
            {
                writeErrors = writeTempFile(inputStream, tfile);
            }
            if ("".equals(writeErrors))
            {
                String rerror = renameConfigFile(tfile, cfile, sfile);
                if (rerror != null)
                {
                    writeErrors = rerror;
                }
            }
            // After the config is in place the profile is rewritten so it matches the reset
            // values.
            if ("".equals(writeErrors))
            {
                // write configuration to profile
                String error = writeProfile(profileName, null, null);
                if (error != null)
                {
                    writeErrors = error;
                }
            }
        }

        if (!"".equals(writeErrors))
        {
            String error = "Unable to apply updated profile " + profileName + " to file "
                    + configFile;

            if (!"".equals(errors))
            {
                errors += "\n";
            }
            errors += error + "\n" + writeErrors;
        }

        return "".equals(errors) ? null : errors;
    }

    private boolean compareValues(String v1, String v2)
    {
        // Equality that treats two nulls as equal and null as different from "".
        return v1 == null ? v2 == null : v1.equals(v2);
    }

    private boolean isNameExcluded(String fullName, String[] names)
    {
        // Exact match against the caller's list of full names.
        for (int index = 0; index < names.length; index++)
        {
            if (fullName.equals(names[index]))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies the config text from inputStream to data, replacing the entry for propFullName while
     * keeping other lines, comments and formatting. Old .integrityCheck lines and entries ending
     * in '=' are dropped, and continuation lines go with their entry. An absent entry is appended,
     * and a null or empty value removes it. The runtime's config properties are updated and a
     * fresh .integrityCheck hash of them is appended last. Returns "" or error text.
     */
    private String writeConfigProperty(String propFullName, String value, InputStream inputStream, ByteArrayOutputStream data)
    {
        log.debug("writeConfigProperty: propFullName=" + propFullName + " propValue=" + value);

        Properties props = runtime.getConfigProps();

        String errors = "";
        boolean done = false;
        BufferedReader reader = null;
        BufferedWriter writer = null;
        try
        {
            // A null stream stands for an absent file and yields only the new entry and the hash.
            if (inputStream != null)
            {
                reader = new BufferedReader(new InputStreamReader(inputStream));
            }
            writer = new BufferedWriter(new OutputStreamWriter(data));

            // scan configFile to preserve original formatting
            String line;
            while (reader != null && (line = reader.readLine()) != null)
            {
                String trimmed = line.trim();
                int length = trimmed.length();
                int eq = length;
                // The key ends at the first space, '=' or ':', the separators of the properties
                // format; a line with none of them has the whole trimmed line as its key.
                int eq2 = trimmed.indexOf(' ');
                if (eq2 >= 0 && eq2 < eq)
                {
                    eq = eq2;
                }
                eq2 = trimmed.indexOf('=');
                if (eq2 >= 0 && eq2 < eq)
                {
                    eq = eq2;
                }
                eq2 = trimmed.indexOf(':');
                if (eq2 >= 0 && eq2 < eq)
                {
                    eq = eq2;
                }

                boolean skip = false;
                // Blank lines give an empty key and comment lines a key starting with '#', so
                // neither matches a property name.
                String lastName = trimmed.substring(0, eq);
                if (lastName.equals(propFullName))
                {
                    skip = true;
                    done = true;
                    // update property entry
                    if (value != null && !"".equals(value))
                    {
                        // The value is written in escaped properties form; every occurrence of the
                        // key in the file is replaced by the new entry.
                        writer.write(propFullName + " = " + addPropertyEscapes(value));
                        writer.newLine();
                    }
                }
                else if (lastName.equals(".integrityCheck"))
                {
                    skip = true; // will be inserted at end
                }
                else
                {
                    // drop entries with an empty value
                    if (length > 0 && trimmed.charAt(length - 1) == '=')
                    {
                        skip = true;
                    }
                }
                // Writes the line unless skipped, then keeps consuming lines while the current one
                // ends in an odd number of backslashes, so continuation lines share the first
                // line's fate.
                for (;;)
                {
                    if (!skip)
                    {
                        writer.write(line);
                        writer.newLine();
                    }
                    // check for line continuation
                    int index;
                    // Counts trailing backslashes: a line ending in one backslash continues onto
                    // the next, while one ending in two holds an escaped backslash and does not.
                    for (index = line.length() - 1; index >= 0 && line.charAt(index) == '\\'; index--);
                    if (((line.length() - 1 - index) & 0x01) != 0)
                    {
                        line = reader.readLine();
                        if (line == null)
                        {
                            break;
                        }
                    }
                    else
                    {
                        break;
                    }
                }
            }
            // No existing entry was found, so the new one goes at the end.
            if (done == false)
            {
                if (value != null && !"".equals(value))
                {
                    writer.write(propFullName + " = " + addPropertyEscapes(value));
                    writer.newLine();
                }
            }
            // must happen even if property updated
            if (value != null && !"".equals(value))
            {
                // One specific property name is written to the file but not stored in the
                // runtime's config properties by this call.
                if (!"lansalor.relaunchScan".equals(propFullName))
                {
                    props.setProperty(propFullName, value);
                }
            }
            else
            {
                props.remove(propFullName);
            }
            // calculate and append hash value to end of config file
            String hash = RuntimeImpl.getIntegrityHashValue(props);
            // The hash is computed from the runtime's config properties after this change, not
            // from the file text.
            writer.write(".integrityCheck = " + addPropertyEscapes(hash));
            writer.newLine();
            writer.flush();
        }
        catch (IOException e1)
        {
            errors += " save error " + e1;
        }
        finally
        {
            try
            {
                if (reader != null)
                {
                    reader.close();
                }
            }
            catch (IOException e)
            {
                errors += " reader close error " + e;
            }
            try
            {
                if (writer != null)
                {
                    writer.close();
                }
            }
            catch (IOException e)
            {
                errors += " writer close error " + e;
            }
        }
        return errors;
    }

    /**
     * Writes the buffered bytes to tfile; returns "" or error text with a leading space.
     */
    private String writeTempFile(ByteArrayOutputStream data, File tfile)
    {
        String errors = "";
        OutputStream out2 = null;
        try
        {
            out2 = new FileOutputStream(tfile);
            data.writeTo(out2);
            out2.flush();
        }
        catch (IOException e1)
        {
            errors += " save error " + e1;
        }
        finally
        {
            try
            {
                if (out2 != null)
                {
                    out2.close();
                }
            }
            catch (IOException e)
            {
                errors += " close error " + e;
            }
        }
        return errors;
    }

    /**
     * Replaces cfile with tfile while keeping the previous version as sfile: an old sfile is
     * deleted, cfile is moved to sfile, and tfile is renamed to cfile and synced. If the last step
     * fails and cfile is gone, sfile is moved back; returns null on success or a short error text.
     */
    private String renameConfigFile(File tfile, File cfile, File sfile)
    {
        String errors = null;

        if (cfile.exists())
        {
            if (sfile.exists() && !deleteFile(sfile))
                return " delete error";

            if (!renameFile(cfile, sfile))
                return " rename error";
        }

        // rename tfile to file
        // sync on rename and close
        errors = renameAndSync(tfile, cfile);
        if (errors != null)
        {
            if (!cfile.exists() && sfile.exists()) // restore
            {
                renameFile(sfile, cfile);
            }
            return errors;
        }

        return null;
    }

    private String backupConfigFile(String configFile)
    {
        log.debug("backupConfigFile: configFile=" + configFile);
        Properties props = runtime.getConfigProps();
        String name = configFile + ".backup";
        String tname = name + ".tmp";
        // create temporary file
        log.debug("backupConfigFile: writing " + tname);
        File tfile = new File(tname);
        try
        {
            FileOutputStream out = new FileOutputStream(tfile);
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out));
            try
            {
                props.store(writer, null);
            }
            finally
            {
                try
                {
                    writer.close();
                }
                catch (IOException e)
                {
                    // ignore
                }
            }
        }
        catch (IOException e)
        {
            return "Unable to create backup file " + tname + ": " + e;
        }
        // delete existing backup file
        log.debug("backupConfigFile: deleting " + name);
        File cfile = new File(name);
        if (cfile.exists())
        {
            if (!deleteFile(cfile))
            {
                return "Unable to delete old configuration backup file";
            }
        }
        // rename temp file
        String error = renameAndSync(tfile, cfile);
        if (error != null)
        {
            return "Unable to rename new configuration backup file:" + error;
        }
        return null;
    }

    /**
     * Escapes a value the way Properties.store writes it, by storing it under a placeholder key
     * and taking the text after "key=": a newline in the value becomes a backslash followed by n.
     */
    private String addPropertyEscapes(String value)
    {
        StringWriter out = new StringWriter();
        Properties props = new Properties();
        props.setProperty("$name$", value);
        try
        {
            props.store(out, null);
        }
        catch (IOException e)
        {
            // writer error
        }
        // trim removes the trailing line separator; the comment line that store writes first lies
        // before the placeholder key and is cut off by the substring.
        String line = out.toString().trim();
        int eq = line.indexOf("$name$=");
        return line.substring(eq + 7);
    }

    /**
     * Listeners are copied under this object's monitor and called after it is released, so a
     * listener may add or remove listeners without affecting the current round.
     */
    private void notifyPropertyListeners(String compName, String name, Component comp)
    {
        String propName = compName + "." + name;
        ArrayList<PropertyListener> listeners2 = null;
        synchronized (this)
        {
            ArrayList<PropertyListener> listeners = propertyListeners.get(propName);
            if (listeners != null)
            {
                listeners2 = new ArrayList<PropertyListener>(listeners);
            }
        }
        if (listeners2 != null) // notify outside the lock
        {
            for (int i = 0; i < listeners2.size(); i++)
            {
                PropertyListener listener = listeners2.get(i);
                listener.propertyUpdate(name, comp);
            }
        }
    }

    /**
     * Renames tfile to cfile with retries, then reopens cfile and forces its contents to disk
     * through the file descriptor; returns null on success, else a short message.
     */
    private String renameAndSync(File tfile, File cfile)
    {
        // only return non-null on errors
        // return diagnostic for errors
        if (renameFile(tfile, cfile))
        {
            RandomAccessFile out2 = null;
            String errors = null;
            try
            {
                // Mode "rws" together with sync makes the written content and metadata reach the
                // storage device before returning.
                out2 = new RandomAccessFile(cfile, "rws");
                out2.getFD().sync();
            }
            catch (IOException e)
            {
                errors = " sync error " + e;
            }
            finally
            {
                try
                {
                    if (out2 != null)
                    {
                        out2.close();
                    }
                }
                catch (IOException e)
                {
                    // ignore
                }
            }
            return errors;
        }
        else
        {
            return " rename failed";
        }
    }

    /**
     * Tries renameTo up to five times with a 200 ms pause after each failure. After an interrupt
     * the flag stays set, so later sleeps throw at once and the remaining attempts follow without
     * pausing.
     */
    private boolean renameFile(File tfile, File cfile)
    {
        boolean rename = false;
        for (int i = 0; i < 5; i++)
        { // sleep 200 msec, 5 times == 1 second
            rename = tfile.renameTo(cfile);
            if (rename)
            {
                break;
            }
            else
            {
                log.debug("unable to rename " + tfile + " to " + cfile + ": sleep and retry");
                try
                {
                    Thread.sleep(200);
                }
                catch (InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                }
            }
        }
        return rename;
    }

    /**
     * Same retry pattern as renameFile, applied to delete.
     */
    private boolean deleteFile(File sfile)
    {
        boolean delete = false;
        for (int i = 0; i < 5; i++)
        { // sleep 200 msec, 5 times == 1 second
            delete = sfile.delete();
            if (delete)
            {
                break;
            }
            else
            {
                log.debug("unable to delete " + sfile + ": sleep and retry");
                try
                {
                    Thread.sleep(200);
                }
                catch (InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                }
            }
        }
        return delete;
    }

    /**
     * Orders names as strings after dropping one leading dot from each: ".b" against "a" compares
     * "b" with "a" and sorts after it; a null argument throws NullPointerException.
     */
    private static class PropertyNamesComparator implements Comparator<String>
    {
        public int compare(String s1, String s2)
        {
            if (s1 == null || s2 == null)
            {
                throw new NullPointerException("can't compare null");
            }
            if (s1.charAt(0) == '.')
            {
                s1 = s1.substring(1);
            }
            if (s2.charAt(0) == '.')
            {
                s2 = s2.substring(1);
            }
            return s1.compareTo(s2);
        }
    }

    /**
     * Sorts newest first by last modification time; equal paths compare as 0, and a time that
     * cannot be read is logged and treated as equal.
     */
    private class ProfileComparator implements Comparator<Path>
    {
        public int compare(Path p1, Path p2)
        {
            if (p1 == null || p2 == null)
            {
                throw new NullPointerException("can't compare null");
            }
            if (p1.equals(p2))
                return 0;
            try
            {
                FileTime t1 = Files.getLastModifiedTime(p1);
                FileTime t2 = Files.getLastModifiedTime(p2);
                // newest first
                return t2.compareTo(t1);
            }
            catch (IOException ioe)
            {
                log.error("ProfileComparator: getLastModifiedTime error: " + ioe);
                return 0;
            }
        }
    }
}
