/*
 * Maps a CouchDB security object, in which admins and members each map "names" and "roles" to
 * lists of strings. Either map may be null, and a null map is left out of the JSON. The name and
 * role getters create a missing map with two empty lists and store it, then return the stored list
 * itself, so adding to the result changes what is serialized.
 */
package com.lorrotor.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.jcouchdb.document.BaseDocument;
import org.svenson.JSONProperty;

public class Security extends BaseDocument {

  public static final String NAMES = "names";
  public static final String ROLES = "roles";

  //
  // Attributes
  //
  private Map<String, Collection<String>> members = null;
  /**
   * Both maps start null, so an unset section is omitted when serialized instead of being written
   * as empty.
   */
  private Map<String, Collection<String>> admins = null;

  //
  // API
  //

  @JSONProperty(value = "admins", ignoreIfNull = true)
  public Map<String, Collection<String>> getAdmins() {
    return admins;
  }

  public void setAdmins(Map<String, Collection<String>> value) {
    this.admins = value;
  }

  @JSONProperty(value = "members", ignoreIfNull = true)
  public Map<String, Collection<String>> getMembers() {
    return members;
  }

  public void setMembers(Map<String, Collection<String>> value) {
    this.members = value;
  }

  @JSONProperty(ignore = true)
  public Collection<String> getMemberNames() {
    Map<String, Collection<String>> acl = getMembers();

    if (acl == null) {
      acl = new HashMap<String, Collection<String>>();
      acl.put(NAMES, new ArrayList<String>());
      acl.put(ROLES, new ArrayList<String>());
      // Storing the new map is what lets later additions to the returned list persist.
      setMembers(acl);
    }
    // If a stored map lacks the names key, this returns null; the empty-list default applies only
    // when the whole map is missing.
    return acl.get(NAMES);
  }

  @JSONProperty(ignore = true)
  public Collection<String> getAdminNames() {
    Map<String, Collection<String>> acl = getAdmins();

    if (acl == null) {
      acl = new HashMap<String, Collection<String>>();
      acl.put(NAMES, new ArrayList<String>());
      acl.put(ROLES, new ArrayList<String>());
      setAdmins(acl);
    }
    return acl.get(NAMES);
  }

  @JSONProperty(ignore = true)
  public Collection<String> getAdminRoles() {
    Map<String, Collection<String>> acl = getAdmins();

    if (acl == null) {
      acl = new HashMap<String, Collection<String>>();
      acl.put(NAMES, new ArrayList<String>());
      acl.put(ROLES, new ArrayList<String>());
      setAdmins(acl);
    }
    return acl.get(ROLES);
  }

  @JSONProperty(ignore = true)
  public Collection<String> getMemberRoles() {
    Map<String, Collection<String>> acl = getMembers();

    if (acl == null) {
      acl = new HashMap<String, Collection<String>>();
      acl.put(NAMES, new ArrayList<String>());
      acl.put(ROLES, new ArrayList<String>());
      setMembers(acl);
    }
    return acl.get(ROLES);
  }
}
