/*
 * Profile contract whose getters carry svenson annotations that give each field its JSON property
 * name, and ignoreIfNull leaves absent values out of the written JSON. Place, slice, component and
 * site values pass through converters from the internal package, while the other fields map
 * directly. Setters exist for most fields; readers, writers, administrators and component ids can
 * only be read.
 */
package com.lorrotor.model;

import com.lorrotor.model.internal.PlaceIDConverter;
import com.lorrotor.model.internal.SliceIDConverter;
import com.lorrotor.model.internal.LorrotorInstallableConverter;
import com.lorrotor.model.internal.LorrotorProfileComponentLocationConverter;

import java.util.Collection;
import java.util.List;

import org.svenson.JSONProperty;
import org.svenson.converter.JSONConverter;

public interface ILorrotorProfile {

  @JSONProperty(value = "readers", ignoreIfNull = true)
  public abstract Collection<String> getReaders();

  @JSONProperty(value = "team", ignoreIfNull = true)
  public abstract String getTeam();

  @JSONProperty(value = "writers", ignoreIfNull = true)
  public abstract Collection<String> getWriters();

  @JSONProperty(value = "owner", ignoreIfNull = true)
  public abstract String getOwner();

  /**
   * PlaceID and SliceID values are converted by PlaceIDConverter and SliceIDConverter on the way
   * to and from JSON.
   */
  @JSONProperty(value = "placeID", ignoreIfNull = true)
  @JSONConverter(type = PlaceIDConverter.class)
  public abstract PlaceID getPlaceID();

  @JSONProperty(value = "sliceID", ignoreIfNull = true)
  @JSONConverter(type = SliceIDConverter.class)
  public abstract SliceID getSliceID();

  @JSONProperty(value = "name", ignoreIfNull = true)
  public abstract String getName();

  @JSONProperty(value = "description", ignoreIfNull = true)
  public abstract String getDescription();

  @JSONProperty(value = "folder", ignoreIfNull = true)
  public abstract String getFolder();

  /**
   * Components are typed as the ILorrotorInstallable interface, and LorrotorInstallableConverter
   * maps them to and from JSON. setComponents replaces the whole list, while addComponent appends
   * one entry.
   */
  @JSONProperty(value = "components", ignoreIfNull = true)
  @JSONConverter(type = LorrotorInstallableConverter.class)
  public abstract List<ILorrotorInstallable> getComponents();

  /**
   * Marked ignore, so the list of component ids is left out of the JSON entirely.
   */
  @JSONProperty(ignore = true)
  public abstract List<String> getComponentIDs();

  @JSONProperty(value = "configurations", ignoreIfNull = true)
  public abstract List<ILorrotorProfileConfiguration> getConfigurations();

  /**
   * The type and update strategy enums are nested in LorrotorProfile.
   */
  @JSONProperty(value = "type", ignoreIfNull = true)
  public abstract LorrotorProfile.Type getType();

  /**
   * The JSON key enableP2UI differs from the getter name, so renaming this getter leaves the
   * stored key unchanged.
   */
  @JSONProperty(value = "enableP2UI", ignoreIfNull = true)
  public abstract boolean getP2UIEnabled();

  @JSONProperty(value = "teams", ignoreIfNull = true)
  public abstract Collection<String> getTeams();

  @JSONProperty(value = "administrators", ignoreIfNull = true)
  public abstract Collection<String> getAdministrators();

  /**
   * Id and revision have no JSONProperty annotation, so their JSON names follow the library's
   * default mapping.
   */
  public abstract String getId();

  public abstract String getRevision();

  /**
   * These booleans are primitives, which are never null, so ignoreIfNull does not drop them.
   */
  @JSONProperty(value = "followExperimental", ignoreIfNull = true)
  public abstract boolean getFollowExperimental();

  @JSONProperty(value = "allowUnresolvedDependencies", ignoreIfNull = true)
  public abstract boolean getAllowUnresolvedDependencies();

  @JSONProperty(value = "includeYIM", ignoreIfNull = true)
  public abstract boolean getIncludeYIM();

  @JSONProperty(value = "defaultPlatform", ignoreIfNull = true)
  public abstract String getDefaultPlatform();

  public abstract void setDefaultPlatform(String defaultPlatform);

  public abstract void setIncludeYIM(boolean includeYIM);

  public abstract void setAllowUnresolvedDependencies(boolean allowUnresolvedDeps);

  public abstract void setTeam(String team);

  public abstract void setFollowExperimental(boolean followExperimental);

  public abstract void setPlaceID(PlaceID targetPlace);

  public abstract void setSliceID(SliceID sliceID);

  public abstract void setName(String name);

  public abstract void setDescription(String description);

  public abstract void setFolder(String folder);

  public abstract void setComponents(List<ILorrotorInstallable> components);

  public abstract void setConfigurations(List<ILorrotorProfileConfiguration> configurations);

  public abstract void setP2UIEnabled(boolean enabled);

  public abstract void setType(LorrotorProfile.Type type);

  public abstract void setOwner(String owner);

  public abstract void setId(String id);

  public abstract void setRevision(String revision);

  public abstract void addComponent(ILorrotorInstallable component);

  /**
   * The update strategy getter has no JSON annotation, unlike most fields above.
   */
  public abstract void setUpdateStrategy(LorrotorProfile.UpdateStrategy updateStrategy);

  public abstract LorrotorProfile.UpdateStrategy getUpdateStrategy();

  public abstract void setTeams(Collection<String> teams);

  /**
   * Sites pass through LorrotorProfileComponentLocationConverter, and this interface offers no setter
   * for them.
   */
  @JSONProperty(value = "sites", ignoreIfNull = true)
  @JSONConverter(type = LorrotorProfileComponentLocationConverter.class)
  public abstract List<IComponentLocation> getSites();

}
