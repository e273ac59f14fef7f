/*
 * Acts as the top of the context tree: it holds the top-level contexts, forwards their lifecycle
 * changes to the runtime, and creates service contexts on demand. getService finds or builds the
 * single context for a service type under serviceLock. stopComponent defers service contexts into
 * a list that stop() creates beforehand and then drains in reverse order, with the OhNetService
 * context last. Callbacks a child would send to its parent throw IllegalStateException, since the
 * root has no parent.
 */
package org.midaza.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import org.midaza.Component;
import org.midaza.Context;
import org.midaza.Log;
import org.midaza.LogErrorException;
import org.midaza.LogFatalException;
import org.midaza.RuntimeActions;
import org.midaza.Service;

/**
 * Root context holding the top-level contexts and service contexts.
 */
public class RootContextImpl extends ContextImpl {

	private static final String[] PROFILE_PROPERTY_NAMES = 
	     {
	       "autoUpdate",
	       "logFile",
	       "logLevel",
	       "logPrefix",
	       "updateReminder"
	     };
	private static final String[] STARTER_PROPERTY_NAMES = 
	     {
	       "logLevel",
	       "logPrefix"
	     };
	     
	/**
	 * Held for the whole find-or-create in getService so concurrent requests for one type yield a
	 * single context.
	 */
	private Object serviceLock;
	/**
	 * Created fresh at each stop(); stopComponent appends service contexts here instead of
	 * stopping them.
	 */
	private ArrayList<Component> stopServiceList;
	
	public RootContextImpl(Properties props, ClassLoader cl) {
		super(props, cl);
		serviceLock = new Object();
		compNames = new HashMap<Component, String>();
		components = new HashMap<String, Component>();
	}
	
	/**
	 * The root keeps only the log; parent is ignored because nothing sits above it.
	 */
	public void init(Log log, Context parent) {
		this.log = log;
	}
		
	public void stop() {
		log.debug("RootContextImpl: stop");
		stopServiceList = new ArrayList<Component>();
		super.stop();
		// stop collected services in reverse order
		Component ohNetService = null;
		// Reverse order means services added later stop first: for A, OhNet, B the order is B, A,
		// then OhNet.
		for (int i = stopServiceList.size() - 1; i >= 0; i--) {
			Component comp = stopServiceList.get(i);
			if (((ContextImpl) comp).isServiceContext("org.midaza.lib.OhNetService")) {
				log.debug("found ohNet service");
				ohNetService = comp;
			}
			else {
				comp.stop();
			}
		}
		// make sure ohNet stops last
		if (ohNetService != null) {
			log.debug("stopping ohNet service");
			ohNetService.stop();
		}
	}
	
	public void initContext(RuntimeImpl runtime) {
		super.initContext(runtime);
		setProfilePropertyNames(PROFILE_PROPERTY_NAMES, null);
		setStarterPropertyNames(STARTER_PROPERTY_NAMES, null);
		setDefaultPropertyValue("logFile", props.getProperty(".defaultLogFile"), null);
		setDefaultPropertyValue("logLevel", "info", null);
		setDefaultPropertyValue("updateReminder", "1", null);
	}
	
	public void startComponent(Component component) {
		if (!isStarted()) {
			log.error("RootContext: can't start context in stopped root context");
		}
		if (!containsComponent(component)) {
			log.error("RootContext: context " + getComponentName(component) + " not found in root context");
		}
		// The starting context is cleared in finally even when start throws, and
		// Thread.interrupted clears the interrupt flag so an interrupt raised during start does
		// not hit the caller's next blocking call.
		runtime.setStartingContext((Context) component);
		try {
			component.start();
		}
		finally {
			runtime.setStartingContext(null);
			// clear any interrupt of the current thread
			Thread.interrupted();
		}
	}
	
	public void stopComponent(Component component) {
		if (!containsComponent(component)) {
			log.error("RootContext: context " + getComponentName(component) + " not found in root context");
		}
		// Service contexts are deferred to stopServiceList so stop() can stop them after all other
		// contexts.
		if (((ContextImpl) component).isServiceContext()) {
			stopServiceList.add(component);
		}
		else {
			component.stop();
		}
	}

	/**
	 * Child-to-parent notifications are refused because the root is never a child.
	 */
	public void componentStarted(Component component) {
		throw new IllegalStateException("can't call componentStarted method of root context");
	}
	
	public void componentError(Component component, LogErrorException le) {
		throw new IllegalStateException("can't call componentError method of root context");
	}

	public void componentFatal(Component component, LogFatalException le) {
		throw new IllegalStateException("can't call componentFatal method of root context");
	}
	
	public String getName() {
		return "rootContext";
	}
	
	protected void contextStartErrorAction() {
	}
	
	protected void contextStarting() {
	}
	
	protected void contextRunning() {
	}

	protected void contextStopping() {
	}

	protected void contextStopped() {
	}
	
	protected void contextFailed(Throwable t) {
	}
	
	/**
	 * Lifecycle changes of the top-level contexts are passed to the runtime, while the root's own
	 * hooks above do nothing.
	 */
	protected void componentStarting(Component component) {
		runtime.contextStarting((Context) component);
	}

	protected void componentRunning(Component component) {
		runtime.contextRunning((Context) component);
	}
	
	protected void componentStopping(Component component) {
		runtime.contextStopping((Context) component);
	}
	
	protected void componentStopped(Component component) {
		runtime.contextStopped((Context) component);
	}

	protected void componentFailed(Component component, Throwable t) {
		runtime.contextFailed((Context) component, t);
	}
	
	protected void componentStartError(Component component,	Throwable t) {
		throw new IllegalStateException("can't call componentStartError method of root context");
	}
	
	protected void componentRemoved(Component component) {
		throw new IllegalStateException("can't call componentRemoved method of root context");
	}
	
	/**
	 * Returns the first non-null result from the child contexts in list order, or null if none
	 * gives one.
	 */
	protected String writeActiveProfile() {
		log.debug("RootContextImpl: called writeActiveProfile");
		for (int i = 0; i < compList.size(); i++) {
			String info = ((ContextImpl) compList.get(i)).writeActiveProfile();
			if (info != null) {
				return info;
			}
		}
		return null;
	}
		
	/**
	 * Mutates the caller's list by inserting the type entry first; each context gets its own
	 * Properties copy from props.clone() and shares the class loader. The context is added before
	 * initContext runs.
	 */
	public ContextImpl createContext(ArrayList<String> nameList) {
		// Contexts are always of type ContextImpl
		nameList.add(0, "type=" + "org.midaza.core.ContextImpl");
		Object[] initArgs = 
		   {
		     props.clone(),
		     cl
		   };
		Class<?>[] initTypes = 
		   {
		     Properties.class,
		     ClassLoader.class
		   };
        ContextImpl context = (ContextImpl) createComponent(nameList,
        		                                            Context.class,
        		                                            initArgs,
        		                                            initTypes);
        addComponent(context);
        context.initContext(runtime);
        return context;
	}
	
	/**
	 * Returns the first match in list order, or null.
	 */
	public ContextImpl findServiceContext(String type) {
		ContextImpl context = null;
		// find the only service context with this type
		Component comp;
		for (int i = 0; i < compList.size(); i++) {
			comp = compList.get(i);
			if (((ContextImpl) comp).isServiceContext(type)) {
				context = (ContextImpl) comp;
				break;
			}
		}
		return context;
	}

	/**
	 * For a missing type, RuntimeService is built with the runtime as its RuntimeActions argument
	 * and any other type with its no-argument constructor. A Service instance gets a new context
	 * named by getContextName and is added directly to it. That context is started before the lock
	 * is released.
	 */
	public Service getService(String type) {
		ContextImpl context;
		synchronized (serviceLock) {
			context = findServiceContext(type);
			if (context == null) {
			    Component comp;
			    if ("org.midaza.lib.RuntimeService".equals(type)) {
			    	Object[] initArgs = 
			    		   {
			    		     runtime
			    		   };
			    	Class<?>[] initTypes = 
			    		   {
			    	         RuntimeActions.class
			    		   };
			    	comp = (Component) Factory.newInstance(cl,
		                    type,
		                    initArgs,
		                    initTypes,
		                    Component.class,
		                    log);
			    }
			    else {
			    	comp = (Component) Factory.newInstance(cl, type, new Object[0], new Class<?>[0], Component.class, log);
			    }
			    if (comp instanceof Service) {
                    ArrayList<String> nameList = new ArrayList<String>();
                    nameList.add("name=" + ((Service) comp).getContextName());
                    context = createContext(nameList);
                    context.initService(comp, ((Service) comp).getComponentName());
                    // add the service to its context directly
                    context.addComponent(comp);
    			    context.start();
			    }
			    else {
			    	log.error("Context: component type " + type + " isn't a service");
			    }
			}
		}
		return context.getServiceComponent();
	}
    
	/**
	 * AbstractMethodError is caught for a Service class that provides no implementation of
	 * disable(), so one such service does not stop the loop.
	 */
	public void disableServices() {
		Component comp;
		for (int i = 0; i < compList.size(); i++) {
			comp = compList.get(i);
			if (((ContextImpl) comp).isServiceContext()) {
				Service s = ((ContextImpl) comp).getServiceComponent();
				log.debug("RootContextImpl: disabling service " + s.getComponentName());
				try {
				    s.disable();
				}
				catch (AbstractMethodError e) {
					// ignore
				}
			}
		}
	}
	
}
