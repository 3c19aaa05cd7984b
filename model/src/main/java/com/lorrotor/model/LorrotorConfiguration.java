/*
 * Holds the settings of one configuration document as plain fields, each exposed through a getter
 * and setter pair that svenson maps to a JSON key. URI values pass through URIConverter and the
 * default place through PlaceIDConverter, while booleans, strings and the profile id list are
 * written as they are. Each JSON key comes from its JSONProperty value, not from the accessor or
 * field name, so several keys differ from the Java names. Every getter returns only its own field
 * and every setter assigns only its own field, so the calls need no particular order.
 */
package com.lorrotor.model;

import com.lorrotor.model.internal.PlaceIDConverter;
import com.lorrotor.model.internal.URIConverter;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.jcouchdb.document.BaseDocument;
import org.svenson.JSONProperty;
import org.svenson.converter.JSONConverter;

/**
 * Setters accept null for every object field, and because each getter is marked ignoreIfNull, a
 * null URI, string, PlaceID or list is left out of the JSON rather than written as null. The
 * boolean getters return primitives, which are never null, so their keys are always written
 * whatever ignoreIfNull says.
 */
public class LorrotorConfiguration extends BaseDocument implements ILorrotorConfiguration
{
	/**
	 * Null until setContentServerRootURI runs; only those accessors read or write it.
	 */
	private URI						contentServerRoot;

	/**
	 * Starts as an empty list rather than null, so a fresh instance never hands callers null. The
	 * getter returns this same list, so callers that modify it change the document.
	 */
	private List<String>			managedProfileIds	= new ArrayList<String>();

	private URI						launcherRepositoryURI;

	/**
	 * The explicit false matches the Java default, and since the getter returns a primitive,
	 * EncryptFiles is written as false even when it was never set.
	 */
	private boolean					encryptFiles		= false;

	/**
	 * Only getCanEnableP2UI and setCanEnableP2UI reach this field; no accessor carries the
	 * showP2UI name.
	 */
	private boolean					showP2UI			= false;

	private URI						feedbackURI;

	private URI						accountCreationURI;

	private URI						accountRecoveryURI;

	private URI 					accountExtensionRequestURI;

	private URI						profileServiceURI;

	private URI						componentInfoTemplateURI;

	/**
	 * Held apart from componentInfoTemplateURI: neither getter falls back to the other, so a
	 * document with only ComponentInfoTemplateURI leaves this one null.
	 */
	private URI						componentInfoTemplateURI2;

	private URI						repositoryTemplateURI;

	private URI						searchTemplateURI;

	/**
	 * Independent of searchTemplateURI; setting one never fills the other.
	 */
	private URI 					searchTemplateURI2;

	private URI						launcherWelcomeURI;

	private URI						ideWelcomeURI;

	/**
	 * The only field here converted by PlaceIDConverter rather than URIConverter; it stays null,
	 * and is left out of the JSON, until setDefaultPlaceId runs.
	 */
	private PlaceID					defaultPlaceId;

	private URI						myPlaceURI;
	
	private URI helpUri;
	
	/**
	 * Has no initializer, so it starts false by the Java default and its getter reports false on a
	 * fresh instance.
	 */
	private boolean forceLogin;

	private URI 					accountRecoveryConfirmationURI;

	private URI extendAccountUri;

	/**
	 * Like forceLogin, starts false by the Java default.
	 */
	private boolean 				enablePlaceFeature;

	/**
	 * Unlike the other flags, this one starts as true; a fresh instance reports true until the
	 * setter runs.
	 */
	private boolean enableStickToSliceStrategy	= true;

	/**
	 * The three location fields here are plain URIs with no link between them; each is set and
	 * read only through its own accessor pair.
	 */
	private URI						temporaryBuildLocation;

	private URI						distributionLocation;

	private URI 					artifactPool;
	
	private boolean					disableLocalProfiles;
	
	/**
	 * Kept as free text, so any string, including an empty one, is stored as given.
	 */
	private String					teamCreationText;

	private String					teamCreationLink;

	private String					teamUpgradeLink;

	/**
	 * Stored as a plain string; nothing here checks that it names an existing profile.
	 */
	private String					templateProfileID;

	private URI 					yimRepositoryURI;

	private URI 					publicMonsoonURI;

	/**
	 * Starts false, like the other boolean defaults except enableStickToSliceStrategy and
	 * showTeams.
	 */
	private boolean 				checkLorrotor6RepositoriesForUpdates	= false;

	/**
	 * Starts true, so teams are shown on a fresh instance.
	 */
	private boolean showTeams	= true;

	private boolean showPublicProfiles	= false;

	/**
	 * PlaceIDConverter translates between the stored JSON value and PlaceID in both directions.
	 */
	@JSONProperty(value = "DefaultPlaceId", ignoreIfNull = true)
	@JSONConverter(type = PlaceIDConverter.class)
	public PlaceID getDefaultPlaceId()
	{
		// Returns the stored PlaceID itself; the conversion to and from JSON happens in
		// PlaceIDConverter, not here.
		return defaultPlaceId;
	}

	public void setDefaultPlaceId(final PlaceID defaultPlaceId)
	{
		this.defaultPlaceId = defaultPlaceId;
	}

	/**
	 * Stored under ContentServerRootURI while the field is contentServerRoot; the annotation value
	 * is what ends up in JSON.
	 */
	@JSONProperty(value = "ContentServerRootURI", ignoreIfNull = true)
	@JSONConverter(type = URIConverter.class)
	public URI getContentServerRootURI()
	{
		return contentServerRoot;
	}

	public void setContentServerRootURI(URI contentServerRoot)
	{
		this.contentServerRoot = contentServerRoot;
	}

	@JSONProperty(value = "ManagedProfileIds", ignoreIfNull = true)
	public List<String> getManagedProfileIds()
	{
		// Unlike the URI getters, this one has no converter, so svenson writes the list elements
		// directly as JSON strings.
		return managedProfileIds;
	}

	public void setManagedProfileIds(List<String> managedProfileIds)
	{
		// Stores the given list without copying it, so later changes by the caller show up here.
		// Passing null makes the getter return null, and then ignoreIfNull leaves
		// ManagedProfileIds out of the JSON.
		this.managedProfileIds = managedProfileIds;
	}

	@JSONProperty(value = "LauncherRepositoryURI", ignoreIfNull = true)
	@JSONConverter(type = URIConverter.class)
	public URI getLauncherRepositoryURI()
	{
		return launcherRepositoryURI;
	}

	public void setLauncherRepositoryURI(URI launcherRepositoryURI)
	{
		this.launcherRepositoryURI = launcherRepositoryURI;
	}

	@JSONProperty(value = "EncryptFiles", ignoreIfNull = true)
	public boolean getEncryptFiles()
	{
		// Returns the primitive field, so a fresh instance reports false.
		return encryptFiles;
	}

	public void setEncryptFiles(boolean encryptFiles)
	{
		this.encryptFiles = encryptFiles;
	}

	@JSONProperty(value = "ForceLogin", ignoreIfNull = true)
	public boolean getForceLogin()
	{
		return forceLogin;
	}

	public void setForceLogin(boolean forceLogin)
	{
		this.forceLogin = forceLogin;
	}

	/**
	 * The key AllowP2UI, the accessor name CanEnableP2UI and the field showP2UI all differ. Only
	 * AllowP2UI is stored, so it must stay as is for existing documents.
	 */
	@JSONProperty(value = "AllowP2UI", ignoreIfNull = true)
	public boolean getCanEnableP2UI()
	{
		return showP2UI;
	}

	public void setCanEnableP2UI(boolean value)
	{
		// The parameter is named value rather than after the field; it goes straight into
		// showP2UI.
		showP2UI = value;
	}

	@JSONProperty(value = "FeedbackURI", ignoreIfNull = true)
	@JSONConverter(type = URIConverter.class)
	public URI getFeedbackURI()
	{
		return feedbackURI;
	}

	public void setFeedbackURI(URI feedbackURI)
	{
		this.feedbackURI = feedbackURI;
	}

	@JSONProperty(value = "MyPlaceURI", ignoreIfNull = true)
	@JSONConverter(type = URIConverter.class)
	public URI getMyPlaceURI()
	{
		return myPlaceURI;
	}

	public void setMyPlaceURI(URI myPlaceURI)
	{
		this.myPlaceURI = myPlaceURI;
	}

	@JSONProperty(value = "AccountCreationURI", ignoreIfNull = true)
	@JSONConverter(type = URIConverter.class)
	public URI getAccountCreationURI()
	{
		return accountCreationURI;
	}

	public void setAccountCreationURI(URI accountCreationURI)
	{
		this.accountCreationURI = accountCreationURI;
	}

	@JSONProperty(value = "AccountRecoveryURI", ignoreIfNull = true)
	@JSONConverter(type = URIConverter.class)
	public URI getAccountRecoveryURI()
	{
		return accountRecoveryURI;
	}

	public void setAccountRecoveryURI(URI accountRecoveryURI)
	{
		this.accountRecoveryURI = accountRecoveryURI;
	}

	@JSONProperty(value = "ProfileServiceURI", ignoreIfNull = true)
	@JSONConverter(type = URIConverter.class)
	public URI getProfileServiceURI()
	{
		return profileServiceURI;
	}

	public void setProfileServiceURI(URI profileServiceURI)
	{
		this.profileServiceURI = profileServiceURI;
	}

	@JSONProperty(value = "ComponentInfoTemplateURI", ignoreIfNull = true)
	@JSONConverter(type = URIConverter.class)
	public URI getComponentInfoTemplateURI()
	{
		return componentInfoTemplateURI;
	}

	public void setComponentInfoTemplateURI(URI componentInfoTemplateURI)
	{
		this.componentInfoTemplateURI = componentInfoTemplateURI;
	}

	@JSONProperty(value = "ComponentInfoTemplateURI2", ignoreIfNull = true)
	@JSONConverter(type = URIConverter.class)
	public URI getComponentInfoTemplateURI2()
	{
		return componentInfoTemplateURI2;
	}

	public void setComponentInfoTemplateURI2(URI componentInfoTemplateURI2)
	{
		this.componentInfoTemplateURI2 = componentInfoTemplateURI2;
	}

	@JSONProperty(value = "RepositoryTemplateURI", ignoreIfNull = true)
	@JSONConverter(type = URIConverter.class)
	public URI getRepositoryTemplateURI()
	{
		return repositoryTemplateURI;
	}

	public void setRepositoryTemplateURI(URI repositoryTemplateURI)
	{
		this.repositoryTemplateURI = repositoryTemplateURI;
	}

	@JSONProperty(value = "SearchTemplateURI", ignoreIfNull = true)
	@JSONConverter(type = URIConverter.class)
	public URI getSearchTemplateURI()
	{
		return searchTemplateURI;
	}

	/**
	 * Getter and setter order in the file has no effect on serialization; svenson pairs them by
	 * property name.
	 */
	@JSONProperty(value = "SearchTemplateURI2", ignoreIfNull = true)
	@JSONConverter(type = URIConverter.class)
	public URI getSearchTemplateURI2()
    {
    	// Reads only searchTemplateURI2, never searchTemplateURI.
    	return searchTemplateURI2;
    }

	public void setSearchTemplateURI(URI searchTemplateURI)
	{
		this.searchTemplateURI = searchTemplateURI;
	}

	public void setSearchTemplateURI2(URI searchTemplateURI2)
	{
		this.searchTemplateURI2 = searchTemplateURI2;
	}

	@JSONProperty(value = "LauncherWelcomeURI", ignoreIfNull = true)
	@JSONConverter(type = URIConverter.class)
	public URI getLauncherWelcomeURI()
	{
		return launcherWelcomeURI;
	}

	public void setLauncherWelcomeURI(URI launcherWelcomeURI)
	{
		this.launcherWelcomeURI = launcherWelcomeURI;
	}

	@JSONProperty(value = "IDEWelcomeURI", ignoreIfNull = true)
	@JSONConverter(type = URIConverter.class)
	public URI getIDEWelcomeURI()
	{
		return ideWelcomeURI;
	}

	public void setIDEWelcomeURI(URI ideWelcomeURI)
	{
		this.ideWelcomeURI = ideWelcomeURI;
	}

	/**
	 * Stored as HelpTemplateURI, although the field is named helpUri.
	 */
	@JSONProperty(value = "HelpTemplateURI", ignoreIfNull = true)
	@JSONConverter(type = URIConverter.class)
	public URI getHelpTemplateURI() {
		return helpUri;
	}

	public void setHelpTemplateURI(URI helpURI) {
		// The parameter helpURI and the field helpUri differ only in case, so the unqualified
		// assignment still reaches the field.
		helpUri = helpURI;
	}

	/**
	 * The key is RecoverAccountConfirmationURI, not the accessor name. JSON keys are case- and
	 * spelling-sensitive, so the key cannot be aligned with the getter without breaking stored
	 * documents.
	 */
	@JSONProperty(value = "RecoverAccountConfirmationURI", ignoreIfNull = true)
	@JSONConverter(type = URIConverter.class)
	public URI getAccountRecoveryConfirmationURI()
    {
    	return accountRecoveryConfirmationURI;
    }

	public void setAccountRecoveryConfirmationURI(final URI accountRecoveryConfirmationURI)
    {
    	this.accountRecoveryConfirmationURI = accountRecoveryConfirmationURI;
    }

	@JSONProperty(value = "AccountExtensionRequestURI", ignoreIfNull = true)
	@JSONConverter(type = URIConverter.class)
	public URI getAccountExtensionRequestURI()
	{
		return accountExtensionRequestURI;
	}

	public void setAccountExtensionRequestURI(final URI accountExtensionRequestURI)
	{
		this.accountExtensionRequestURI = accountExtensionRequestURI;
	}

	@JSONProperty(value = "ExtendAccountURI", ignoreIfNull = true)
	@JSONConverter(type = URIConverter.class)
	public URI getExtendAccountURI()
	{
		return extendAccountUri;
	}

	public void setExtendAccountURI(final URI extendAccountUri)
	{
		this.extendAccountUri = extendAccountUri;
	}

	@JSONProperty(value = "EnablePlaceFeature", ignoreIfNull = true)
    public boolean getEnablePlaceFeature()
    {
    	// Returns false until the setter runs.
    	return enablePlaceFeature;
    }

	public void setEnablePlaceFeature(boolean enablePlaceFeature)
    {
		this.enablePlaceFeature = enablePlaceFeature;
    }

	/**
	 * This key starts in lower case, unlike most keys here; it must be matched exactly.
	 */
	@JSONProperty(value = "enableStickToSliceStrategy", ignoreIfNull = true)
    public boolean getEnableStickToSliceStrategy()
    {
    	return enableStickToSliceStrategy;
    }

	public void setEnableStickToSliceStrategy(boolean enableStickToSliceStrategy)
    {
		this.enableStickToSliceStrategy = enableStickToSliceStrategy;
    }

	@JSONProperty(value = "ArtifactPool", ignoreIfNull = true)
	@JSONConverter(type = URIConverter.class)
	public URI getArtifactPool()
	{
		// Returns null until setArtifactPool runs, and in that case ignoreIfNull leaves
		// ArtifactPool out of the JSON.
		return artifactPool;
	}

	public void setArtifactPool(URI value)
	{
		this.artifactPool = value;
	}

	@JSONProperty(value = "DistributionLocation", ignoreIfNull = true)
	@JSONConverter(type = URIConverter.class)
	public URI getDistributionLocation()
	{
		return this.distributionLocation;
	}

	public void setDistributionLocation(URI value)
	{
		this.distributionLocation = value;
	}

	@JSONProperty(value = "TemporaryBuildLocation", ignoreIfNull = true)
	@JSONConverter(type = URIConverter.class)
	public URI getTemporaryBuildLocation()
	{
		return this.temporaryBuildLocation;
	}

	public void setTemporaryBuildLocation(URI value)
	{
		this.temporaryBuildLocation = value;
	}

	@JSONProperty(value = "DisableLocalProfiles", ignoreIfNull = true)
	public boolean getDisableLocalProfiles()
	{
		// Starts false by the Java default, so local profiles are not disabled on a fresh
		// instance.
		return this.disableLocalProfiles;
	}

	public void setDisableLocalProfiles(boolean value)
	{
		this.disableLocalProfiles = value;
	}

	/**
	 * The team texts and links are kept as plain strings with no URIConverter, so they are not
	 * parsed as URIs when read.
	 */
	@JSONProperty(value = "TeamCreationText", ignoreIfNull = true)
	public String getTeamCreationText()
	{
		return this.teamCreationText;
	}

	public void setTeamCreationText(String value)
	{
		this.teamCreationText = value;
	}

	@JSONProperty(value = "TeamCreationLink", ignoreIfNull = true)
	public String getTeamCreationLink()
	{
		// Returned as the raw string with no URI parsing, so a malformed link is kept as given
		// rather than rejected.
		return this.teamCreationLink;
	}

	public void setTeamCreationLink(String value)
	{
		this.teamCreationLink = value;
	}

	@JSONProperty(value = "TeamUpgradeLink", ignoreIfNull = true)
	public String getTeamUpgradeLink()
	{
		return this.teamUpgradeLink;
	}

	public void setTeamUpgradeLink(String value)
	{
		this.teamUpgradeLink = value;
	}

	@JSONProperty(value = "TemplateProfileID", ignoreIfNull = true)
	public String getTemplateProfileID()
	{
		// Returns null until set, and then ignoreIfNull omits TemplateProfileID from the JSON.
		return this.templateProfileID;
	}

	public void setTemplateProfileID(String value)
	{
		this.templateProfileID = value;
	}

	/**
	 * The key YIMRepositoryURI differs from the accessor name YIMRepository; the annotation value
	 * wins in JSON.
	 */
	@JSONProperty(value = "YIMRepositoryURI", ignoreIfNull = true)
	@JSONConverter(type = URIConverter.class)
	public URI getYIMRepository()
	{
		return this.yimRepositoryURI;
	}

	public void setYIMRepository(URI value)
	{
		this.yimRepositoryURI = value;
	}

	/**
	 * The key PublicMonsoonURI differs from the accessor name PublicMonsoonServer.
	 */
	@JSONProperty(value = "PublicMonsoonURI", ignoreIfNull = true)
	@JSONConverter(type = URIConverter.class)
	public URI getPublicMonsoonServer()
	{
		return this.publicMonsoonURI;
	}

	public void setPublicMonsoonServer(URI value)
	{
		this.publicMonsoonURI = value;
	}

	/**
	 * The stored key is CheckYoxos6RepositoriesForUpdates, which differs from both the accessor
	 * and field names; stored documents are matched on that key alone, so it must stay unchanged.
	 */
	@JSONProperty(value = "CheckYoxos6RepositoriesForUpdates", ignoreIfNull = true)
	public boolean getCheckLorrotor6RepositoriesForUpdates()
	{
		return this.checkLorrotor6RepositoriesForUpdates;
	}

	public void setCheckLorrotor6RepositoriesForUpdates(boolean value)
	{
		this.checkLorrotor6RepositoriesForUpdates = value;
	}

	/**
	 * Lower-case key, written exactly as showTeams.
	 */
	@JSONProperty(value = "showTeams", ignoreIfNull = true)
	public boolean getShowTeams()
	{
		// Reports true on a fresh instance because of the field initializer, and the value is
		// always written, since a primitive is never null.
		return this.showTeams;
	}

	public void setShowTeams(boolean value)
	{
		this.showTeams = value;
	}

	/**
	 * Another lower-case key that must be matched exactly; unlike showTeams, it starts false.
	 */
	@JSONProperty(value = "showPublicProfiles", ignoreIfNull = true)
	public boolean getShowPublicProfiles()
	{
		return this.showPublicProfiles;
	}

	public void setShowPublicProfiles(boolean value)
	{
		// Assigns only showPublicProfiles; showTeams is left as it was.
		this.showPublicProfiles = value;
	}

}
