/*
 * Read-only view of launcher-wide settings: service and template URIs, feature flags, team links
 * and texts, a default place id and the managed profile ids. setAccountExtensionRequestURI is its
 * only setter.
 */
package com.lorrotor.model;

import java.net.URI;
import java.util.List;

public interface ILorrotorConfiguration {
	List<String> getManagedProfileIds();

	URI getFeedbackURI();

	boolean getEncryptFiles();

	boolean getCanEnableP2UI();

	URI getAccountCreationURI();

	URI getAccountRecoveryURI();

	URI getContentServerRootURI();

	URI getLauncherRepositoryURI();

	URI getProfileServiceURI();

	URI getComponentInfoTemplateURI();

	URI getComponentInfoTemplateURI2();

	URI getRepositoryTemplateURI();

	URI getSearchTemplateURI();

	URI getSearchTemplateURI2();

	URI getLauncherWelcomeURI();

	URI getIDEWelcomeURI();

	PlaceID getDefaultPlaceId();

	URI getMyPlaceURI();

	URI getHelpTemplateURI();

	boolean getForceLogin();

	URI getAccountRecoveryConfirmationURI();

  public URI getAccountExtensionRequestURI();

  public void setAccountExtensionRequestURI(URI accountExtensionRequestURI);

  public URI getExtendAccountURI();

  /**
   * The public abstract modifiers here change nothing, as every interface method is already public
   * and abstract.
   */
  public abstract boolean getEnablePlaceFeature();

  public abstract boolean getEnableStickToSliceStrategy();

	public abstract boolean getDisableLocalProfiles();

  /**
   * The team creation and upgrade entries are plain strings, not URIs.
   */
  String getTeamCreationLink();
  String getTeamCreationText();

  String getTeamUpgradeLink();

  String getTemplateProfileID();

  URI getYIMRepository();
  
  URI getPublicMonsoonServer();
  
  boolean getCheckLorrotor6RepositoriesForUpdates();
  
  boolean getShowTeams();
  
  boolean getShowPublicProfiles();

}
