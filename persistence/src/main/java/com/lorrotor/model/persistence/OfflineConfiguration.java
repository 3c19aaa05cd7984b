/*
 * Supplies configuration for when the server cannot be reached. Each URI getter returns the same
 * placeholder URI, each text getter returns null, and each flag returns a fixed value. The default
 * place is PlaceID.PLACEHOLDER, for which PlaceIO.read returns Place.UNDEFINED without contacting
 * a server.
 */
package com.lorrotor.model.persistence;

import com.lorrotor.model.ILorrotorConfiguration;
import com.lorrotor.model.PlaceID;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class OfflineConfiguration implements ILorrotorConfiguration  {

    /**
     * Every URI getter returns this same object; nothing in this class contacts it.
     */
    private URI nullUri = URI.create("http://placeholder.uri.for.the.case.that.the.internet.cannot.be.reached");
    
	public List<String> getManagedProfileIds() {
		// Returns a new, empty, modifiable list on each call, so a caller's changes are not
		// shared.
		return new ArrayList<String>();
	}

	public URI getFeedbackURI() {
		return nullUri;
	}

	public boolean getEncryptFiles() {
		return false;
	}

	public URI getAccountCreationURI() {
		return nullUri;
	}

	public URI getAccountRecoveryURI() {
		return nullUri;
	}

	public URI getContentServerRootURI() {
		return nullUri;
	}

	public URI getLauncherRepositoryURI() {
		return nullUri;
	}

	public URI getProfileServiceURI() {
		return nullUri;
	}

	public URI getComponentInfoTemplateURI() {
		return nullUri;
	}

	public URI getComponentInfoTemplateURI2() {
		return nullUri;
	}

	public URI getRepositoryTemplateURI() {
		return nullUri;
	}

	public URI getSearchTemplateURI() {
		return nullUri;
	}

	public URI getLauncherWelcomeURI() {
		return nullUri;
	}

	public URI getIDEWelcomeURI() {
		return nullUri;
	}

	public PlaceID getDefaultPlaceId() {
		// PlaceIO.read checks for this id and returns at once, without a ping or a lookup.
		return PlaceID.PLACEHOLDER;
	}

	public URI getMyPlaceURI() {
		return nullUri;
	}

	public URI getHelpTemplateURI() {
		return nullUri;
	}

	public boolean getForceLogin() {
		return false;
	}

	public URI getAccountRecoveryConfirmationURI() {
		return nullUri;
	}

	public URI getExtendAccountURI() {
		return nullUri;
	}

	public boolean getEnablePlaceFeature() {
		return false;
	}

	public URI getArtifactPool() {
		return nullUri;
	}

	public URI getDistributionLocation() {
		return nullUri;
	}

	public URI getTemporaryBuildLocation() {
		return nullUri;
	}

	public boolean getEnableStickToSliceStrategy() {
		// This is the only flag in this class that returns true.
		return true;
	}

	public URI getAccountExtensionRequestURI() {
		return nullUri;
	}

	/**
	 * Ignores its argument, so getAccountExtensionRequestURI keeps returning the placeholder.
	 */
	public void setAccountExtensionRequestURI(URI accountExtensionRequestURI) {
	}
	
	@Override
	public URI getSearchTemplateURI2() {
		return nullUri;
	}

	public boolean getCanEnableP2UI() {
		return false;
	}

	public boolean getDisableLocalProfiles() {
		return false;
	}

	public String getTeamCreationText() {
		// The text and link getters all return null, so callers must handle a missing value.
		return null;
	}

	public String getTeamCreationLink() {
		return null;
	}

	public String getTeamUpgradeLink() {
		return null;
	}
	
	public String getTemplateProfileID() {
		return null;
	}

	public URI getYIMRepository() {
		return nullUri;
	}

	@Override
	public URI getPublicMonsoonServer() {
		return nullUri;
	}

	@Override
	public boolean getCheckLorrotor6RepositoriesForUpdates() {
		return false;
	}

	@Override
	public boolean getShowTeams() {
		return false;
	}

	@Override
	public boolean getShowPublicProfiles() {
		return false;
	}
	
	
}
