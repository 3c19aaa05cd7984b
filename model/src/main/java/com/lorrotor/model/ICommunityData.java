/*
 * Supplies community content as a single HTML string.
 */
package com.lorrotor.model;

public interface ICommunityData {

  public String getHTML(); 
  
}
