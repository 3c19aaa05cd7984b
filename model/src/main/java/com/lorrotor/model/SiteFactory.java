/*
 * Builds an ISite from a string map, taking the first usable form. A non-empty uri gives a
 * URISite, otherwise a non-empty content_hash gives a ContentSpecificSite, and otherwise the
 * place, slice and site entries give a SliceSpecificSite.
 */
package com.lorrotor.model;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

public class SiteFactory {

  public static final String PLACE = "place";
  public static final String SLICE = "slice";
  public static final String SITE = "site";
  public static final String URI = "uri";
  public static final String CONTENT_HASH = "content_hash";

  public static ISite createSite(Map<String, String> reference) {
    try {
      if (reference.containsKey(URI) && reference.get(URI).length() > 0) {
        return new URISite(new URI(reference.get(URI)));
      } else if (reference.containsKey(CONTENT_HASH) && reference.get(CONTENT_HASH).length() > 0) {
        byte[] uuid = SiteStore.byteStringToHex(reference.get(CONTENT_HASH));
        return new ContentSpecificSite(uuid);
      }
    } catch (URISyntaxException e) {
      // do nothing here, the exception is handled by code below
    }

    // A malformed uri also ends up here, and content_hash is not tried in that case.
    return new SliceSpecificSite(new PlaceID(reference.get(PLACE)), new SliceID(reference.get(SLICE)),
      reference.get(SITE));
  }
}
