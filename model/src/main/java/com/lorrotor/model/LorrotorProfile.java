/*
 * Holds a profile as a CouchDB document: plain fields with defaults, and getters annotated so
 * svenson writes each value under a fixed JSON key, with converters for the identifier and list
 * values. The update strategy depends on the slice: while the slice is UNDEFINED, both the setter
 * and the getter force ALL, so callers should set the slice first. Access checks combine the owner
 * field with the administrators collection. The teams and administrators collections are also
 * published as readers and writers.
 */
package com.lorrotor.model;

import com.lorrotor.model.internal.PlaceIDConverter;
import com.lorrotor.model.internal.SliceIDConverter;
import com.lorrotor.model.internal.LorrotorInstallableConverter;
import com.lorrotor.model.internal.LorrotorProfileComponentLocationConverter;
import com.lorrotor.model.internal.LorrotorProfileConfigurationConverter;
import com.lorrotor.model.services.ILoginManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jcouchdb.document.BaseDocument;
import org.svenson.JSONProperty;
import org.svenson.converter.JSONConverter;

public class LorrotorProfile extends BaseDocument implements ILorrotorProfile
{
	/**
	 * Visibility kind of a profile. isOpenSource is true only for OPEN, so a new profile, which
	 * defaults to PRIVATE, reports false.
	 */
	public enum Type
	{
		OPEN,
		PRIVATE;

		public boolean isOpenSource()
		{
			if (this == Type.OPEN)
			{
				return true;
			}

			return false;
		}
	}

	public enum UpdateStrategy
	{
		STICKY,
		CRITICAL,
		SERVICE,
		MINOR,
		MAJOR,
		ALL
	};

	/**
	 * Static and shared by all instances, and written under the doctype key by getDocType whatever
	 * the instance state.
	 */
	private static String				DOCTYPE		= "profile";

	private SliceID						sliceID		= SliceID.UNDEFINED;

	private String						name		= "";

	private String						description	= "";

	private String						folder		= "";

	private List<ILorrotorInstallable>		components	= new ArrayList<ILorrotorInstallable>();

	private List<ILorrotorProfileConfiguration>	configurations	= new ArrayList<ILorrotorProfileConfiguration>();

	private Type						type		= Type.PRIVATE;

	private String						owner		= "";

	private PlaceID						placeID;

	/**
	 * Null means no teams were set; getTeams and getReaders then return an empty list instead of
	 * null.
	 */
	private Collection<String>			teams		= null;

	/**
	 * Null is handled the same way by getAdministrators and getWriters, so isUserDefined can call
	 * contains without a null check.
	 */
	private Collection<String>			administrators = null;

	private boolean 					p2UIEnabled		= false;

	private boolean 					allowUnresolvedDependencies		= false;

	private boolean 					includeYIM			= true;

	private String 						defaultPlatform = "org.eclipse.platform.ide";

	private List<IComponentLocation>	sites = new ArrayList<IComponentLocation>();

	/**
	 * STICKY is only the starting value: while sliceID stays UNDEFINED, which is also its default,
	 * both getUpdateStrategy and setUpdateStrategy replace it with ALL.
	 */
	private UpdateStrategy	updateStrategy	= UpdateStrategy.STICKY;

	private boolean         followExperimental;

	private String			team = "userdata";

	public LorrotorProfile()
	{
	}

	public LorrotorProfile(String id)
	{
		setId(id);
	}

	@JSONProperty(value = "owner", ignoreIfNull = true)
	public String getOwner()
	{
		return owner;
	}

	@JSONProperty(value = "placeID", ignoreIfNull = true)
	@JSONConverter(type = PlaceIDConverter.class)
	public PlaceID getPlaceID()
	{
		return placeID;
	}

	@JSONProperty(value = "sliceID", ignoreIfNull = true)
	@JSONConverter(type = SliceIDConverter.class)
	public SliceID getSliceID()
	{
		return sliceID;
	}

	@JSONProperty(value = "doctype", ignoreIfNull = true)
	public String getDocType()
	{
		return DOCTYPE;
	}

	@JSONProperty(value = "name", ignoreIfNull = true)
	public String getName()
	{
		return name;
	}

	@JSONProperty(value = "description", ignoreIfNull = true)
	public String getDescription()
	{
		return description;
	}

	@JSONProperty(value = "folder", ignoreIfNull = true)
	public String getFolder()
	{
		return folder;
	}

	@JSONProperty(value = "components", ignoreIfNull = true)
	@JSONConverter(type = LorrotorInstallableConverter.class)
	public List<ILorrotorInstallable> getComponents()
	{
		return this.components;
	}

	@JSONProperty(value = "configurations", ignoreIfNull = true)
	@JSONConverter(type = LorrotorProfileConfigurationConverter.class)
	public List<ILorrotorProfileConfiguration> getConfigurations()
	{
		return this.configurations;
	}

	@JSONProperty(value = "type", ignoreIfNull = true)
	public Type getType()
	{
		return type;
	}

	@JSONProperty(value = "updateStrategy", ignoreIfNull = true)
	public UpdateStrategy getUpdateStrategy()
	{
		// The getter writes ALL back into the field, so the value persists. A profile read once
		// while UNDEFINED still reports ALL after a real slice is set, until setUpdateStrategy
		// runs again.
		if (this.getSliceID().equals(SliceID.UNDEFINED))
		{
			this.updateStrategy = UpdateStrategy.ALL;
		}

		return this.updateStrategy;
	}

	@JSONProperty(value = "followExperimental", ignoreIfNull = true)
	public boolean getFollowExperimental()
	{
		return this.followExperimental;
	}

	@JSONProperty(value = "teams", ignoreIfNull = true)
	public Collection<String> getTeams()
	{
		if (this.teams == null)
		{
			return Collections.emptyList();
		}

		return this.teams;
	}

	@JSONProperty(value = "administrators", ignoreIfNull = true)
	public Collection<String> getAdministrators()
	{
		if (this.administrators == null)
		{
			return Collections.emptyList();
		}

		return this.administrators;
	}

	/**
	 * Exposes the same teams collection under the readers key, so teams and readers in the JSON
	 * carry the same values.
	 */
	@JSONProperty(value = "readers", ignoreIfNull = true)
	public Collection<String> getReaders()
	{
		if (this.teams == null)
		{
			return Collections.emptyList();
		}

		return this.teams;
	}

	/**
	 * Mirrors administrators under the writers key in the same way.
	 */
	@JSONProperty(value = "writers", ignoreIfNull = true)
	public Collection<String> getWriters()
	{
		if (this.administrators == null)
		{
			return Collections.emptyList();
		}

		return this.administrators;
	}

	/**
	 * A user who is not logged in counts as not user defined, and the login manager is not asked
	 * for a user.
	 */
	public boolean isUserDefined(ILoginManager loginManager)
	{
		if (!loginManager.isLoggedIn())
		{
			return false;
		}

		return isUserDefined(loginManager.getUser());
	}

	/**
	 * True when the user owns the profile or holds a role named in administrators. Example: with
	 * owner alice, user bob with roles [dev, ops] and administrators [ops], the role loop returns
	 * true. If administrators is unset, it is empty and the result is false. A null user, owner or
	 * role collection gives false.
	 */
	public boolean isUserDefined(User user)
	{
		if (user == null)
		{
			return false;
		}

		String owner = getOwner();

		if (owner == null)
		{
			return false;
		}

		boolean result = owner.equals(user.getUserId());

		if (result == true)
		{
			return true;
		}
		else
		{
			Collection<String> roles = user.getRoles();
			Collection<String> administrators = this.getAdministrators();

			if (roles != null)
			{
				for (String role : roles)
				{
					if (administrators.contains(role))
					{
						return true;
					}
				}
			}

			return false;
		}
	}

	public void setUpdateStrategy(UpdateStrategy updateStrategy)
	{
		// The argument is overridden before it is stored: with an UNDEFINED slice,
		// setUpdateStrategy(MINOR) stores ALL.
		if (this.getSliceID().equals(SliceID.UNDEFINED))
		{
			updateStrategy = UpdateStrategy.ALL;
		}

		this.updateStrategy = updateStrategy;
	}

	public void setSliceID(SliceID sliceID)
	{
		this.sliceID = sliceID;
	}

	public void setPlaceID(PlaceID placeID)
	{
		this.placeID = placeID;
	}

	/**
	 * Rejects null and whitespace-only names. Only a trimmed copy is checked, so the stored name
	 * keeps any surrounding spaces.
	 */
	public void setName(String name)
	{
		if (name == null)
		{
			throw new IllegalArgumentException("A not null profile name expected");
		}

		if (name.trim().length() == 0)
		{
			throw new IllegalArgumentException("A not empty profile name expected");
		}

		this.name = name;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public void setFolder(String folder)
	{
		this.folder = folder;
	}

	/**
	 * Stores the given list itself, so later changes by the caller show up here; addComponent and
	 * removeComponent modify that same list.
	 */
	public void setComponents(List<ILorrotorInstallable> components)
	{
		this.components = components;
	}

	public void setConfigurations(List<ILorrotorProfileConfiguration> configurations)
	{
		this.configurations = configurations;
	}

	public void setType(Type type)
	{
		this.type = type;
	}

	public void setOwner(String owner)
	{
		this.owner = owner;
	}

	@JSONProperty(ignore = true)
	public void addComponent(ILorrotorInstallable component)
	{
		this.components.add(component);
	}

	/**
	 * List.remove(Object) drops only the first equal element and does nothing if none matches.
	 */
	@JSONProperty(ignore = true)
	public void removeComponent(ILorrotorInstallable component)
	{
		this.components.remove(component);
	}

	public void setFollowExperimental(boolean followExperimental)
	{
		this.followExperimental = followExperimental;
	}

	public void setTeams(Collection<String> teams)
	{
		this.teams = teams;
	}

	public void setAdministrators(Collection<String> administrators)
	{
		this.administrators = administrators;
	}

	/**
	 * The JSON key is enableP2UI rather than the property name. Primitive booleans are never null,
	 * so ignoreIfNull never drops this or the other flags.
	 */
	@JSONProperty(value = "enableP2UI", ignoreIfNull = true)
	public boolean getP2UIEnabled()
	{
		return p2UIEnabled;
	}

	public void setP2UIEnabled(boolean value)
	{
		this.p2UIEnabled = value;
	}

	@JSONProperty(value = "allowUnresolvedDependencies", ignoreIfNull = true)
	public boolean getAllowUnresolvedDependencies()
	{
		return this.allowUnresolvedDependencies;
	}

	public void setAllowUnresolvedDependencies(boolean value)
	{
		this.allowUnresolvedDependencies = value;
	}

	@JSONProperty(value = "includeYIM", ignoreIfNull = true)
	public boolean getIncludeYIM()
	{
		return this.includeYIM;
	}

	public void setIncludeYIM(boolean value)
	{
		this.includeYIM = value;
	}

	@JSONProperty(value = "defaultPlatform", ignoreIfNull = true)
	public String getDefaultPlatform()
	{
		return defaultPlatform;
	}

	public void setDefaultPlatform(String value)
	{
		this.defaultPlatform = value;
	}

	/**
	 * Not serialized. Builds a new list of component ids in list order, empty when there are no
	 * components, so changing it leaves components untouched.
	 */
	@JSONProperty(ignore = true)
	public List<String> getComponentIDs()
	{
		List<String> result = new ArrayList<String>();
		List<ILorrotorInstallable> components = getComponents();

		for (ILorrotorInstallable component : components)
        {
			result.add(component.getId());
        }

		return result;
	}

	/**
	 * Unlike the other getters, this one has no JSONProperty annotation; the field defaults to
	 * userdata.
	 */
	public String getTeam()
	{
		return this.team;
	}

	public void setTeam(String value)
	{
		this.team = value;
	}

	@JSONProperty(value = "sites", ignoreIfNull = true)
	@JSONConverter(type = LorrotorProfileComponentLocationConverter.class)
	public List<IComponentLocation> getSites()
	{
		return this.sites;
	}

	public void setSites(List<IComponentLocation> value)
	{
		this.sites = value;
	}
}
