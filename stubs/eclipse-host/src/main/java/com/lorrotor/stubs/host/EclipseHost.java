package com.lorrotor.stubs.host;

/*
 * Stand-in for the host's part (Eclipse/Equinox), which is not part of this project: starts the
 * real OSGi framework in-process, registers the stand-in proxy service and starts a bundle
 * activator with the framework's context, as the host does for a bundle it loads.
 */

import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;

import org.eclipse.core.net.proxy.IProxyService;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

public class EclipseHost {

	private final Framework framework;
	private final ProxyService proxyService = new ProxyService();

	/**
	 * @param properties framework properties, such as LORROTOR_PLACES_DB; system properties
	 *            serve for those not given
	 */
	public EclipseHost(Map<String, String> properties) throws Exception {
		Map<String, String> configuration = new HashMap<String, String>(properties);
		configuration.putIfAbsent("org.osgi.framework.storage", Files.createTempDirectory("osgi").toString());
		framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(configuration);
		framework.start();
		getContext().registerService(IProxyService.class, proxyService, null);
	}

	public BundleContext getContext() {
		return framework.getBundleContext();
	}

	public ProxyService getProxyService() {
		return proxyService;
	}

	public void start(BundleActivator activator) throws Exception {
		activator.start(getContext());
	}

	public void stop() throws Exception {
		framework.stop();
		framework.waitForStop(10000);
	}
}
