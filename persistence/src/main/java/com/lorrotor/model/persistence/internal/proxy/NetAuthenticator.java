package com.lorrotor.model.persistence.internal.proxy;

import com.lorrotor.model.persistence.internal.bundle.Activator;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

import org.eclipse.core.net.proxy.IProxyData;
import org.eclipse.core.net.proxy.IProxyService;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Answers proxy authentication requests with the user and password of the matching proxy of the
 * Eclipse proxy service.
 */
public class NetAuthenticator extends Authenticator {

	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		IProxyService proxyService = getProxyService();
		if (getRequestorType() != RequestorType.PROXY || proxyService == null) {
			return null;
		}
		for (IProxyData proxy : proxyService.getProxyData()) {
			if (proxy.isRequiresAuthentication() && getRequestingHost().equalsIgnoreCase(proxy.getHost())
					&& getRequestingPort() == proxy.getPort()) {
				return new PasswordAuthentication(proxy.getUserId(), proxy.getPassword().toCharArray());
			}
		}
		return null;
	}

	/**
	 * The proxy service registered with the OSGi framework, or null when there is none.
	 */
	public static IProxyService getProxyService() {
		BundleContext context = Activator.getDefault().getContext();
		ServiceReference<IProxyService> reference = context.getServiceReference(IProxyService.class);
		return reference == null ? null : context.getService(reference);
	}
}
