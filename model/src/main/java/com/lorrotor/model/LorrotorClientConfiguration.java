/*
 * Holds a client configuration as a CouchDB document, built on jcouchdb's BaseDocument and mapped
 * to JSON by svenson through the @JSONProperty getters and their converters. Setters store values
 * exactly as given. Most URI getters pass the stored value through handleMonsoonPlaceholder, which
 * swaps the "*MonsoonHost*" token for the configured monsoonHost. The public couchDBRepresentation
 * flag turns that swap off, so its value when the document is serialized decides whether the token
 * or the resolved host is written.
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
 * Many JSON keys differ from the Java property names (AllowP2UI, HelpTemplateURI,
 * RecoverAccountConfirmationURI, CheckYoxos6RepositoriesForUpdates), so renaming a key changes the
 * stored format and leaves existing documents unread for that property.
 */
public class LorrotorClientConfiguration extends BaseDocument  implements ILorrotorConfiguration{

	private URI contentServerRoot;
	/**
	 * Starts as an empty list, so the getter returns null only if null is set explicitly; the
	 * getter returns this live list, so callers that change it change the configuration.
	 */
	private List<String> managedProfileIds = new ArrayList<String>();
	private URI launcherRepositoryURI;
	/**
	 * Each field initializer here and below is the value in effect until the matching setter is
	 * called; only enableStickToSliceStrategy and showTeams start as true among the flags.
	 */
	private boolean encryptFiles = false;
	private boolean showP2UI = false;
	private URI feedbackURI;
	private URI accountCreationURI;
	private URI accountRecoveryURI;
	private URI accountExtensionRequestURI;
	private URI profileServiceURI;
	private URI componentInfoTemplateURI;
	private URI repositoryTemplateURI;
	private URI searchTemplateURI;
	private URI launcherWelcomeURI;
	private URI ideWelcomeURI;
	private PlaceID defaultPlaceId;
	private URI myPlaceURI;
	private URI helpUri;
	private boolean forceLogin;
	private URI accountRecoveryConfirmationURI;
	private URI extendAccountUri;
	private boolean enablePlaceFeature;
	private boolean enableStickToSliceStrategy = true;
	private URI temporaryBuildLocation;
	private URI distributionLocation;
	private URI artifactPool;
	/**
	 * When null, no URI getter substitutes anything, and stored values are returned with any
	 * "*MonsoonHost*" token still in them.
	 */
	private String monsoonHost;
	private boolean disableLocalProfiles;
	private String teamCreationText;
	private String teamCreationLink;
	private String teamUpgradeLink;
	private boolean showTeams = true;
	private boolean showPublicProfiles = false; 
	
	/**
	 * Shared mutable state read by every substituting getter on each call; while true, those
	 * getters return the stored URIs unchanged, so serializing then writes the placeholder form
	 * rather than the resolved host.
	 */
	public boolean couchDBRepresentation = false;

	private String templateProfileID;

	private URI yimRepositoryURI;

	private URI publicMonsoonURI;

	private boolean checkLorrotor6RepositoriesForUpdates = false;
	

	/**
	 * Converted through PlaceIDConverter and returned without placeholder handling, unlike the URI
	 * properties.
	 */
	@JSONProperty(value="DefaultPlaceId", ignoreIfNull=true)
	@JSONConverter(type=PlaceIDConverter.class)
	public PlaceID getDefaultPlaceId(){
		return defaultPlaceId;
	}
	
	public void setDefaultPlaceId(PlaceID id){
		defaultPlaceId = id;
	}

	@JSONProperty(value="ContentServerRootURI", ignoreIfNull=true)
	@JSONConverter(type=URIConverter.class)
	public URI getContentServerRootURI() {
		return handleMonsoonPlaceholder(contentServerRoot);
	}

	public void setContentServerRootURI(URI contentServerRoot) {
		this.contentServerRoot = contentServerRoot;
	}
	
	@JSONProperty(value="ManagedProfileIds", ignoreIfNull=true)
	public List<String> getManagedProfileIds() {
		return managedProfileIds;
	}

	public void setManagedProfileIds(List<String> managedProfileIds) {
		this.managedProfileIds = managedProfileIds;
	}

	@JSONProperty(value="LauncherRepositoryURI", ignoreIfNull=true)
	@JSONConverter(type=URIConverter.class)
	public URI getLauncherRepositoryURI() {
		return handleMonsoonPlaceholder(launcherRepositoryURI);
	}

	public void setLauncherRepositoryURI(URI launcherRepositoryURI) {
		this.launcherRepositoryURI = launcherRepositoryURI;
	}
	
	/**
	 * Serialized under the key AllowP2UI even though the field is showP2UI and the accessors say
	 * CanEnableP2UI.
	 */
	@JSONProperty(value="AllowP2UI", ignoreIfNull=true)
	@Override
	public boolean getCanEnableP2UI() {
		return showP2UI;
	}

	public void setCanEnableP2UI(boolean value) {
		showP2UI = value;
	}
	
	/**
	 * The primitive boolean is boxed to a non-null value, so ignoreIfNull never drops this key;
	 * the same holds for every boolean property here.
	 */
	@JSONProperty(value="EncryptFiles", ignoreIfNull=true)
	public boolean getEncryptFiles() {
		return encryptFiles;
	}

	public void setEncryptFiles(boolean encryptFiles) {
		this.encryptFiles = encryptFiles;
	}

	@JSONProperty(value="ForceLogin", ignoreIfNull=true)
	public boolean getForceLogin() {
		return forceLogin;
	}

	public void setForceLogin(boolean forceLogin) {
		this.forceLogin = forceLogin;
	}

	@JSONProperty(value="FeedbackURI", ignoreIfNull=true)
	@JSONConverter(type=URIConverter.class)
	@Override
	public URI getFeedbackURI() {
		return handleMonsoonPlaceholder(feedbackURI);
	}

	public void setFeedbackURI(URI feedbackURI) {
		this.feedbackURI = feedbackURI;
	}
	
	@JSONProperty(value="MyPlaceURI", ignoreIfNull=true)
	@JSONConverter(type=URIConverter.class)
	public URI getMyPlaceURI() {
		return handleMonsoonPlaceholder(myPlaceURI);
	}

	public void setMyPlaceURI(URI myPlaceURI) {
		this.myPlaceURI = myPlaceURI;
	}
	
	@JSONProperty(value="AccountCreationURI", ignoreIfNull=true)
	@JSONConverter(type=URIConverter.class)
	@Override
	public URI getAccountCreationURI() {
		return handleMonsoonPlaceholder(accountCreationURI);
	}

	public void setAccountCreationURI(URI accountCreationURI) {
		this.accountCreationURI = accountCreationURI;
	}
	
	@JSONProperty(value="AccountRecoveryURI", ignoreIfNull=true)
	@JSONConverter(type=URIConverter.class)
	@Override
	public URI getAccountRecoveryURI() {
		return handleMonsoonPlaceholder(accountRecoveryURI);
	}

	public void setAccountRecoveryURI(URI accountRecoveryURI) {
		this.accountRecoveryURI = accountRecoveryURI;
	}
	
	@JSONProperty(value="ProfileServiceURI", ignoreIfNull=true)
	@JSONConverter(type=URIConverter.class)
	@Override
	public URI getProfileServiceURI() {
		return handleMonsoonPlaceholder(profileServiceURI);
	}

	public void setProfileServiceURI(URI profileServiceURI) {
		this.profileServiceURI = profileServiceURI;
	}
	
	@JSONProperty(value="ComponentInfoTemplateURI", ignoreIfNull=true)
	@JSONConverter(type=URIConverter.class)
	@Override
	public URI getComponentInfoTemplateURI() {
		return handleMonsoonPlaceholder(componentInfoTemplateURI);
	}

	public void setComponentInfoTemplateURI(URI componentInfoTemplateURI) {
		this.componentInfoTemplateURI = componentInfoTemplateURI;
	}
	
	
	@Override
	public URI getComponentInfoTemplateURI2() {
		return getComponentInfoTemplateURI();
	}

	@JSONProperty(value="RepositoryTemplateURI", ignoreIfNull=true)
	@JSONConverter(type=URIConverter.class)
	@Override
	public URI getRepositoryTemplateURI() {
		return handleMonsoonPlaceholder(repositoryTemplateURI);
	}

	public void setRepositoryTemplateURI(URI repositoryTemplateURI) {
		this.repositoryTemplateURI = repositoryTemplateURI;
	}
	
	@JSONProperty(value="SearchTemplateURI", ignoreIfNull=true)
	@JSONConverter(type=URIConverter.class)
	@Override
	public URI getSearchTemplateURI() {
		return handleMonsoonPlaceholder(searchTemplateURI);
	}
	
	/**
	 * Same delegation pattern as getComponentInfoTemplateURI2, returning the substituted search
	 * template URI.
	 */
	@Override
	public URI getSearchTemplateURI2() {
		return getSearchTemplateURI();
	}

	public void setSearchTemplateURI(URI searchTemplateURI) {
		this.searchTemplateURI = searchTemplateURI;
	}
	
	@JSONProperty(value="LauncherWelcomeURI", ignoreIfNull=true)
	@JSONConverter(type=URIConverter.class)
	@Override
	public URI getLauncherWelcomeURI() {
		return handleMonsoonPlaceholder(launcherWelcomeURI);
	}


	public void setLauncherWelcomeURI(URI launcherWelcomeURI) {
		this.launcherWelcomeURI = launcherWelcomeURI;
	}
	
	@JSONProperty(value="IDEWelcomeURI", ignoreIfNull=true)
	@JSONConverter(type=URIConverter.class)
	@Override
	public URI getIDEWelcomeURI() {
		return handleMonsoonPlaceholder(ideWelcomeURI);
	}
	
	public void setIDEWelcomeURI(URI ideWelcomeURI) {
		this.ideWelcomeURI = ideWelcomeURI;
	}
	
    /**
     * The key HelpTemplateURI and the field helpUri differ in name; the value is still resolved
     * through the placeholder like the other URIs.
     */
    @JSONProperty(value="HelpTemplateURI",ignoreIfNull=true)
    @JSONConverter(type=URIConverter.class)
	public URI getHelpTemplateURI(){
		return handleMonsoonPlaceholder(helpUri);
	}
	
	public void setHelpTemplateURI(URI helpURI){
		helpUri = helpURI;
	}
	
	/**
	 * The stored key is RecoverAccountConfirmationURI, not AccountRecoveryConfirmationURI as the
	 * accessor names suggest.
	 */
	@JSONProperty(value = "RecoverAccountConfirmationURI", ignoreIfNull = true)
	@JSONConverter(type = URIConverter.class)
    public URI getAccountRecoveryConfirmationURI() {
    	return handleMonsoonPlaceholder(accountRecoveryConfirmationURI);
    }

    public void setAccountRecoveryConfirmationURI(URI accountRecoveryConfirmationUri) {
    	this.accountRecoveryConfirmationURI = accountRecoveryConfirmationUri;
    }

    @JSONProperty(value="AccountExtensionRequestURI", ignoreIfNull=true)
	@JSONConverter(type=URIConverter.class)
    @Override
	public URI getAccountExtensionRequestURI() {
		return handleMonsoonPlaceholder(this.accountExtensionRequestURI);
	}
	
	public void setAccountExtensionRequestURI(URI uri){
		this.accountExtensionRequestURI = uri;
	}

	@JSONProperty(value="ExtendAccountURI", ignoreIfNull=true)
	@JSONConverter(type=URIConverter.class)
    @Override
	public URI getExtendAccountURI() {
		return handleMonsoonPlaceholder(this.extendAccountUri);
	}
	
	public void setExtendAccountURI(URI uri){
		this.extendAccountUri = uri;
	}

	@JSONProperty(value="EnablePlaceFeature", ignoreIfNull=true)
	public boolean getEnablePlaceFeature() {
		return enablePlaceFeature;
	}

	public void setEnablePlaceFeature(boolean enablePlaceFeature) {
		this.enablePlaceFeature = enablePlaceFeature;
	}
	
	/**
	 * This key starts lowercase, unlike most others, and must match that exact case in stored
	 * documents.
	 */
	@JSONProperty(value="enableStickToSliceStrategy", ignoreIfNull=true)
	public boolean getEnableStickToSliceStrategy() {
		return enableStickToSliceStrategy;
	}

	public void setEnableStickToSliceStrategy(boolean enableStickToSliceStrategy) {
		this.enableStickToSliceStrategy = enableStickToSliceStrategy;
	}
	
	/**
	 * Returned raw; the host is the substitution value, not itself a template.
	 */
	@JSONProperty(value="MonsoonHost", ignoreIfNull=true)
	public String getMonsoonHost(){
		return monsoonHost;
	}
	
	public void setMonsoonHost(String monsoonHost){
		this.monsoonHost = monsoonHost;
	}
	
	/**
	 * Replaces the "*MonsoonHost*" placeholder with the configured host, unless the
	 * raw CouchDB representation is requested.
	 */
	private URI handleMonsoonPlaceholder(URI candidate){
		// All three conditions must hold: a null candidate comes back as null, a null host leaves
		// the token in place, and the raw CouchDB mode skips substitution entirely.
		if(candidate != null && getMonsoonHost() != null && !couchDBRepresentation){
			return parseURI(candidate, "MonsoonHost",getMonsoonHost());
		}
		return candidate;
	}
	
	/**
	 * Builds the token by wrapping key in asterisks, so key "MonsoonHost" matches "*MonsoonHost*";
	 * String.replace swaps every literal occurrence, not only the first.
	 */
	private URI parseURI(URI input,String key,String value){
		String result = input.toString();
		result = result.replace("*" + key + "*", value);
		// URI.create throws IllegalArgumentException if the substituted text is not a valid URI,
		// for example when the host value contains a space, and that exception leaves the calling
		// getter.
		return URI.create(result);
	}
	
    @JSONProperty(value = "DisableLocalProfiles", ignoreIfNull = true)
	public boolean getDisableLocalProfiles(){
    	return disableLocalProfiles;
    }
    
    public void setDisableLocalProfiles(boolean value){
    	disableLocalProfiles = value;
    }
    
    @JSONProperty(value = "TeamCreationText", ignoreIfNull = true)
	public String getTeamCreationText(){
    	return teamCreationText;
    }
    
    public void setTeamCreationText(String value){
    	teamCreationText = value;
    }
    
    @JSONProperty(value = "TeamCreationLink", ignoreIfNull = true)
	public String getTeamCreationLink(){
    	return teamCreationLink;
    }
    
    public void setTeamCreationLink(String value){
    	teamCreationLink = value;
    }
    
    @JSONProperty(value = "TeamUpgradeLink", ignoreIfNull = true)
    public String getTeamUpgradeLink(){
    	return teamUpgradeLink;
    }
    
    public void setTeamUpgradeLink(String value){
    	teamUpgradeLink = value;
    }
    
    @JSONProperty(value = "TemplateProfileID", ignoreIfNull = true)
    public String getTemplateProfileID() {
		return templateProfileID;
	}

	public void setTemplateProfileID(String templateProfileID) {
		this.templateProfileID = templateProfileID;
	}

	/**
	 * The method names drop the URI suffix, but svenson uses the annotation, so the JSON key stays
	 * YIMRepositoryURI.
	 */
	@JSONProperty(value = "YIMRepositoryURI", ignoreIfNull = true)
	@JSONConverter(type=URIConverter.class)
	public URI getYIMRepository() {
		return handleMonsoonPlaceholder(yimRepositoryURI);
	}
	
	public void setYIMRepository(URI uri) {
		yimRepositoryURI = uri;
	}
	
	/**
	 * Resolved through the same placeholder step, so a stored value that contains the token
	 * returns the configured host in its place.
	 */
	@JSONProperty(value = "PublicMonsoonURI", ignoreIfNull = true)
	@JSONConverter(type=URIConverter.class)
	public URI getPublicMonsoonServer() {
		return handleMonsoonPlaceholder(publicMonsoonURI);
	}
	
	public void setPublicMonsoonServer(URI uri) {
		this.publicMonsoonURI = uri;
	}
	
	/**
	 * The JSON key CheckYoxos6RepositoriesForUpdates differs from the accessor and field names;
	 * documents must use the annotated key.
	 */
	@JSONProperty(value = "CheckYoxos6RepositoriesForUpdates", ignoreIfNull = true)
	public boolean getCheckLorrotor6RepositoriesForUpdates(){
		return checkLorrotor6RepositoriesForUpdates;
	}

	public void setCheckLorrotor6RepositoriesForUpdates(boolean value){
		checkLorrotor6RepositoriesForUpdates = value;
	}
	
    /**
     * Lowercase key; defaults to true when the setter is never called.
     */
    @JSONProperty(value = "showTeams", ignoreIfNull = true)
	public boolean getShowTeams() {
		return showTeams;
	}

	public void setShowTeams(boolean showTeams) {
		this.showTeams = showTeams;
	}

    /**
     * Lowercase key like showTeams, but this flag defaults to false.
     */
    @JSONProperty(value = "showPublicProfiles", ignoreIfNull = true)
	public boolean getShowPublicProfiles() {
		return showPublicProfiles;
	}

	public void setShowPublicProfiles(boolean showPublicProfiles) {
		this.showPublicProfiles = showPublicProfiles;
	}

}
