package com.lorrotor.model;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Map;

/**
 * This class is used to represent a site, where an artifact is located in a site store. If no site store is given in
 * the ctor, one is created from the base path passed to {@link #getURI(String)}.
 */
public class ContentSpecificSite implements ISite {

    /**
     * Built lazily in getURI from the first base seen, then reused even if later bases differ.
     */
    private SiteStore store = null;

    private final byte[] uuid;

    public ContentSpecificSite(byte[] uuid, SiteStore store) {
        this.uuid = uuid;
        this.store = store;
    }

    public ContentSpecificSite(byte[] uuid) {
        this.uuid = uuid;
    }

    @Override
    public void writeSite(Map<String, String> map) {
        // Written under "content_hash" as rendered by SiteStore.bytesToHexString.
        map.put(SiteFactory.CONTENT_HASH, SiteStore.bytesToHexString(uuid));
    }

    @Override
    public URI getURI(String base) {
        // Every "*slice*" marker is removed before the base is parsed as a URI.
        base = base.replace("*slice*", "");
        URI baseURI = null;
        try {
            baseURI = new URI(base);
        }
        catch (URISyntaxException e) {
            e.printStackTrace();
            // An unparsable base yields null and leaves the store unset.
            return null;
        }
        if (store == null) {
            store = new SiteStore(baseURI);
        }
        return store.fileFor(uuid);
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Only the uuid bytes count; the store is ignored, matching equals.
        result = prime * result + Arrays.hashCode(uuid);
        return result;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ContentSpecificSite other = (ContentSpecificSite) obj;
        if (!Arrays.equals(uuid, other.uuid))
            return false;
        return true;
    }

}
