/*
 * Team record mapped to JSON through svenson annotations: name, member and profile limits,
 * administrators, members, team id, email and status, plus creation and expiration dates converted
 * by DateConverter. Each of these has a setter, while getId has no annotation and no setter.
 */
package com.lorrotor.model;

import com.lorrotor.model.internal.DateConverter;

import java.util.Collection;
import java.util.Date;

import org.svenson.JSONProperty;
import org.svenson.converter.JSONConverter;

public interface ITeam {

  @JSONProperty(value="name",ignoreIfNull = true)
  public abstract String getName();

  @JSONProperty(value="maxMembers",ignoreIfNull = true)
  public abstract int getMaxMembers();

  @JSONProperty(value="maxProfiles",ignoreIfNull = true)  
  public abstract int getMaxProfiles();

  @JSONProperty(value="administrators",ignoreIfNull = true)    
  public abstract Collection<String> getAdministrators();
  
  @JSONProperty(value="members",ignoreIfNull = true)      
  public abstract Collection<String> getMembers();

  public abstract String getId();

  @JSONProperty(value="teamID",ignoreIfNull = true)    
  public abstract String getTeamID();
  
  @JSONProperty(value="email",ignoreIfNull = true)    
  public abstract String getEmail();

  @JSONProperty(value="teamStatus",ignoreIfNull = true)
  public abstract TeamStatus getTeamStatus();

  public abstract void setTeamStatus(TeamStatus teamStatus);

  public abstract void setName(String name);

  public abstract void setMaxMembers(int maxMembers);

  public abstract void setMaxProfiles(int maxProfiles);

  public abstract void setAdministrators(Collection<String> administrators);

  public abstract void setMembers(Collection<String> members);

  public abstract void setTeamID(String teamID);

  public abstract void setEmail(String email);

  /**
   * For the two dates, the JSON property name sits on the setter and the getter carries only the
   * converter, so both must keep DateConverter for reading and writing to agree.
   */
  @JSONProperty(value="creationDate",ignoreIfNull=true)
  @JSONConverter( type = DateConverter.class)
  public abstract void setCreationDate(Date creationDate);

  @JSONConverter( type = DateConverter.class)
  public abstract Date getCreationDate();

  @JSONProperty(value="expirationDate",ignoreIfNull=true)
  @JSONConverter( type = DateConverter.class)
  public abstract void setExpirationDate(Date expirationDate);

  @JSONConverter( type = DateConverter.class)
  public abstract Date getExpirationDate();

  
  /**
   * The three team states, exposed through the teamStatus JSON property.
   */
  public enum TeamStatus {
    ENABLED,
    DISABLED,
    CANCELLED
  }
}
