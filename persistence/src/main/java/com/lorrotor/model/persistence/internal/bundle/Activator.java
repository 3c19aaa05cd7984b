/*
 * OSGi plug-in activator that records the running instance and its bundle context between start
 * and stop. It also offers static error logging and reads the places database name from a
 * framework property. While no instance is active, such as before start, after stop or outside
 * OSGi, log() writes to standard error instead of the plug-in log.
 */
package com.lorrotor.model.persistence.internal.bundle;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator extends Plugin {

	// The plug-in ID
	public static final String PLUGIN_ID = "com.lorrotor.model.persistence";
	
	public static final String NEVER_USE_PROXY = "lorrotor.monsoon.connection.neverUseProxy";

	/**
	 * Name of the property holding the DB containing places
	 */
	public static final String LORROTOR_PLACES_DB = "LORROTOR_PLACES_DB";

	public static final String PING_TIMEOUT = "lorrotor.monsoon.ping.timeout";

	// The shared instance
	private static Activator instance;
	
	private BundleContext context;

	public static Activator getDefault() {
		return instance;
	}

	@Override
	public void start(BundleContext context) throws Exception {
		this.context = context;
		// instance is set before super.start, so code reached during startup can already log
		// through the plug-in log.
		instance = this;
		super.start(context);
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		super.stop(context);
		instance = null;
		this.context = null;
	}

	public BundleContext getContext() {
		return context;
	}

	/**
	 * Returns the name of the DB containing places
	 */
	public String getPlacesDB() {
		// BundleContext.getProperty returns null when the LORROTOR_PLACES_DB property is not set.
		return getBundle().getBundleContext()
				.getProperty(LORROTOR_PLACES_DB);
	}
	
	public static void log(String message, final Throwable thr) {
		// String.valueOf turns a null message into "null", so both the println and the Status
		// always receive text.
		message = String.valueOf(message);
        if (getDefault() == null) {
        	System.err.println(message);
        	if (thr != null) {
        		thr.printStackTrace();
        	}
        } else {
	        // The status has ERROR severity and code OK, and is attributed to this bundle's
	        // symbolic name.
	        IStatus status = new Status(IStatus.ERROR, getDefault().getBundle().getSymbolicName(), IStatus.OK, message, thr);
	        getDefault().getLog().log(status);
        }
	}
	
}
