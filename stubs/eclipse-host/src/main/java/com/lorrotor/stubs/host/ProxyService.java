package com.lorrotor.stubs.host;

/*
 * Stand-in for Eclipse's proxy service, a service of the host, which is not part of this
 * project. It takes its HTTP proxy from the standard http.proxyHost, http.proxyPort and
 * http.nonProxyHosts properties (proxies are off when http.proxyHost is unset) and tells its
 * change listeners when the proxy data or the non-proxied hosts are set. Only the members the
 * client uses work.
 */

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.eclipse.core.internal.net.ProxyChangeEvent;
import org.eclipse.core.internal.net.ProxyData;
import org.eclipse.core.net.proxy.IProxyChangeEvent;
import org.eclipse.core.net.proxy.IProxyChangeListener;
import org.eclipse.core.net.proxy.IProxyData;
import org.eclipse.core.net.proxy.IProxyService;

public class ProxyService implements IProxyService {

	private final List<IProxyChangeListener> listeners = new ArrayList<IProxyChangeListener>();
	private IProxyData[] proxyData = new IProxyData[0];
	private String[] nonProxiedHosts = new String[0];

	public ProxyService() {
		String host = System.getProperty("http.proxyHost");
		if (host != null && !host.isEmpty()) {
			ProxyData data = new ProxyData(IProxyData.HTTP_PROXY_TYPE);
			data.setHost(host);
			data.setPort(Integer.parseInt(System.getProperty("http.proxyPort", "80")));
			proxyData = new IProxyData[] {data};
		}
		String nonProxyHosts = System.getProperty("http.nonProxyHosts");
		if (nonProxyHosts != null && !nonProxyHosts.isEmpty()) {
			nonProxiedHosts = nonProxyHosts.split("\\|");
		}
	}

	public boolean isProxiesEnabled() {
		return proxyData.length > 0;
	}

	public IProxyData[] getProxyData() {
		return proxyData;
	}

	/**
	 * The proxies of the URI's scheme; none for a host on the non-proxied list, whose entries
	 * match the whole host name, "*" standing for any characters.
	 */
	public IProxyData[] select(URI uri) {
		List<IProxyData> result = new ArrayList<IProxyData>();
		for (String pattern : nonProxiedHosts) {
			if (uri.getHost().matches(Pattern.quote(pattern).replace("*", "\\E.*\\Q"))) {
				return new IProxyData[0];
			}
		}
		for (IProxyData data : proxyData) {
			if (data.getType().equalsIgnoreCase(uri.getScheme())) {
				result.add(data);
			}
		}
		return result.toArray(new IProxyData[result.size()]);
	}

	public String[] getNonProxiedHosts() {
		return nonProxiedHosts;
	}

	/**
	 * Replaces the proxy data, as the host's preferences do, and tells the listeners.
	 */
	public void setProxyData(IProxyData[] newData) {
		IProxyData[] old = proxyData;
		proxyData = newData;
		IProxyChangeEvent event = new ProxyChangeEvent(IProxyChangeEvent.PROXY_DATA_CHANGED, nonProxiedHosts,
				nonProxiedHosts, old, newData);
		tellListeners(event);
	}

	private void tellListeners(IProxyChangeEvent event) {
		for (IProxyChangeListener listener : new ArrayList<IProxyChangeListener>(listeners)) {
			listener.proxyInfoChanged(event);
		}
	}

	public void addProxyChangeListener(IProxyChangeListener listener) {
		listeners.add(listener);
	}

	public void removeProxyChangeListener(IProxyChangeListener listener) {
		listeners.remove(listener);
	}

	public void setProxiesEnabled(boolean enabled) {
		throw new UnsupportedOperationException();
	}

	public boolean hasSystemProxies() {
		throw new UnsupportedOperationException();
	}

	public void setSystemProxiesEnabled(boolean enabled) {
		throw new UnsupportedOperationException();
	}

	public boolean isSystemProxiesEnabled() {
		throw new UnsupportedOperationException();
	}

	public IProxyData[] getProxyDataForHost(String host) {
		throw new UnsupportedOperationException();
	}

	public IProxyData getProxyData(String type) {
		throw new UnsupportedOperationException();
	}

	public IProxyData getProxyDataForHost(String host, String type) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Replaces the non-proxied hosts, as the host's preferences do, and tells the listeners.
	 */
	public void setNonProxiedHosts(String[] hosts) {
		String[] old = nonProxiedHosts;
		nonProxiedHosts = hosts;
		IProxyChangeEvent event = new ProxyChangeEvent(IProxyChangeEvent.NONPROXIED_HOSTS_CHANGED, old, hosts,
				proxyData, new IProxyData[0]);
		tellListeners(event);
	}
}
