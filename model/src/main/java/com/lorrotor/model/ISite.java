/*
 * A site that resolves to a URI against a base and writes its own description into a string map.
 */
package com.lorrotor.model;

import java.net.URI;
import java.util.Map;

public interface ISite {
	URI getURI(String base);

	void writeSite(Map<String, String> map);
}
