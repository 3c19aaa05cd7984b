/*
 * Declares a content cache for URIs: fetching with an optional offline fallback, reading from the
 * cache only, checking whether a URI is cached, pinging, disposal and cleanup by age in days.
 */
package com.lorrotor.model.persistence;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

public interface ICloudCache {
    boolean isCached(URI url);

    InputStream get(URI url, boolean useCacheWhenOffline) throws IOException;

    InputStream getFromCache(URI url) throws IOException;
    
    long ping(URI uri, String expectedString);

    void dispose();

    public void cleanUp(int timeoutDays);
}
