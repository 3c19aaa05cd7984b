/*
 * Runs registered callbacks on a new thread whenever the platform proxy settings change. On
 * construction it looks up the proxy service. If the service is there, it attaches a change
 * listener to it. If not, it waits for the service to be registered, then attaches the listener,
 * and runs the callbacks at once when the service already holds proxy data. Callbacks live in a
 * synchronized set shared between callers and the notification thread.
 */
package com.lorrotor.model.persistence.proxy;

import com.lorrotor.model.persistence.internal.bundle.Activator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.net.proxy.IProxyChangeEvent;
import org.eclipse.core.net.proxy.IProxyChangeListener;
import org.eclipse.core.net.proxy.IProxyData;
import org.eclipse.core.net.proxy.IProxyService;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;

public class ProxyWatcher {

	/**
	 * Being a set, a runnable added twice is kept once and runs once per notification.
	 */
	private final Set<Runnable> runnables = Collections.synchronizedSet(new HashSet<Runnable>());
	private final BundleContext context;

	public ProxyWatcher() {
		this(Activator.getDefault().getBundle().getBundleContext());
	}

	public ProxyWatcher(final BundleContext context) {
		this.context = context;
		// Listening starts inside the constructor, so changes that happen before addNotifiable is
		// called reach no one.
		start();
	}

	public void addNotifiable(final Runnable notifiable) {
		runnables.add(notifiable);
	}

	public void removeNotifiable(final Runnable notifiable) {
		runnables.remove(notifiable);
	}

	private void start() {
		final IProxyService proxyService = getProxyService();
		if (proxyService != null) {
			registerProxyChangeListener(proxyService);
		} else {
			registerProxyServiceListener();
		}
	}

	private IProxyService getProxyService() {
		IProxyService result = null;
		// A null reference means no proxy service is registered yet, which sends start to the
		// service-listener fallback.
		final ServiceReference ref = context.getServiceReference(IProxyService.class.getName());
		if (ref != null) {
			result = (IProxyService) context.getService(ref);
		}
		return result;
	}

	private void registerProxyServiceListener() {
		// Matches only registrations of the proxy service interface, giving "(objectclass=" plus
		// its class name plus ")".
		final String filter = new StringBuilder("(objectclass=").append(IProxyService.class.getName()).append(")").toString();
		try {
			context.addServiceListener(new ServiceListener() {
				public void serviceChanged(final ServiceEvent event) {
					if (event.getType() == ServiceEvent.REGISTERED) {
						final ServiceReference ref = event.getServiceReference();
						final IProxyService proxyService = (IProxyService) context.getService(ref);
						registerProxyChangeListener(proxyService);
						// A service that arrives already configured triggers one run, because no
						// change event reports its initial data.
						if (proxyService.getProxyData().length > 0) {
							executeRunnables();
						}
					}
				}
			}, filter);
		} catch (final InvalidSyntaxException ex) {
			Activator.log("Could not register listener for proxy service.", ex);
		}
	}

	private void registerProxyChangeListener(final IProxyService proxyService) {
		proxyService.addProxyChangeListener(new IProxyChangeListener() {
			public void proxyInfoChanged(final IProxyChangeEvent event) {
				final IProxyData[] changes = event.getChangedProxyData();
				// Events that report no changed entries are ignored.
				if (changes.length > 0) {
					executeRunnables();
				}
			}
		});
	}

	private void executeRunnables() {
		// A fresh thread lets the listener callback return without waiting, and the runnables then
		// run one after another on that thread.
		new Thread(new Runnable() {
			public void run() {
				// A copy, since a reset client takes its runnable out of the set.
				for (final Runnable runnable : new ArrayList<Runnable>(runnables)) {
					runnable.run();
				}
			}
		}).start();
	}
}
