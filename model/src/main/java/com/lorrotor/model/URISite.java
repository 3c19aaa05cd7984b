package com.lorrotor.model;

import java.net.URI;
import java.util.Map;

/**
 * A site at a fixed URI, whatever base it is asked with.
 */
public class URISite implements ISite {

	private final URI uri;

	public URISite(URI uri) {
		this.uri = uri;
	}

	public URI getURI(String base) {
		return uri;
	}

	public void writeSite(Map<String, String> map) {
		map.put(SiteFactory.URI, uri.toString());
	}

}
