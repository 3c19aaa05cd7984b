/*
 * Reads and changes one team's CouchDB database: its profile documents, found through the
 * profiles-by-team view or by id, and its _security document, whose member and admin lists decide
 * who may read and administer the team. Each security change follows the same steps: load the
 * _security document, change its collections in place, and write the whole document back. Enabling
 * and disabling the team rewrite those lists wholesale, while addReader and removeReader change
 * single names. getTeamProfiles, getReaders and getAdmins log failures and return empty results
 * instead of throwing.
 */
package com.lorrotor.model.persistence;

import com.lorrotor.model.ITeam;
import com.lorrotor.model.ILorrotorProfile;
import com.lorrotor.model.Security;
import com.lorrotor.model.persistence.internal.bundle.Activator;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.jcouchdb.db.Database;
import org.jcouchdb.db.Options;
import org.jcouchdb.db.Response;
import org.jcouchdb.document.ValueAndDocumentRow;
import org.jcouchdb.document.ViewAndDocumentsResult;
import org.jcouchdb.exception.DataAccessException;

public class MonsoonTeamDB implements IMonsoonTeamDB {
    private final Database db;
    private final Monsoon monsoon;
    private final String teamID;

    public MonsoonTeamDB(final Monsoon monsoon, final Database db, final String teamID) {
        this.monsoon = monsoon;
        this.db = db;
        this.teamID = teamID;
    }

    /**
     * Runs the team's profiles view with includeDocs so each row carries the full profile
     * document, and collects those documents in view order. On a DataAccessException the error is
     * logged and the list is returned as filled so far, which is empty if the query itself failed.
     */
    public List<ILorrotorProfile> getTeamProfiles() {
        List<ILorrotorProfile> result = new ArrayList<ILorrotorProfile>();
        Options options = new Options();
        options.includeDocs(true);
        try {
            ViewAndDocumentsResult<Object, ILorrotorProfile> query = db
                    .query(monsoon.getContext().getProfilesByTeamQuery(), Object.class, ILorrotorProfile.class, options,
                            monsoon.getJSONParser(), null);
            List<ValueAndDocumentRow<Object, ILorrotorProfile>> rows = query.getRows();
            for (ValueAndDocumentRow<Object, ILorrotorProfile> valueRow : rows) {
                result.add(valueRow.getDocument());
            }
            return result;
        }catch (DataAccessException caught) {
            Activator.log(caught.getMessage(), caught);
        }
        return result;
    }

	public IStatus createDocument(ILorrotorProfile profile) {
        ITeam team = getTeamDocument();
        List<ILorrotorProfile> teamProfiles = getTeamProfiles();
        // Rejects a profile that would push the count past the team's limit: with getMaxProfiles 5
        // and 5 stored profiles, 5 + 1 > 5 gives an error status and nothing is created. A failed
        // profile query counts as zero profiles.
        if(teamProfiles.size()+1 > team.getMaxProfiles()) {
            return new Status(Status.ERROR, Activator.PLUGIN_ID, TEAM_PROFILES_LIMIT_EXCEEDED);
        }
        db.createDocument(profile);
        return Status.OK_STATUS;
	}
    
    public Collection<String> getReaders() {
        try {
            // Returns the member names of the _security document, or an empty immutable list when
            // the document is missing or the lookup throws.
            MonsoonResult<Security> queryResults = monsoon.findDocument(Security.class, "_security", db);
            if(queryResults.found()) {
                return queryResults.getResult().getMemberNames();
            }
        } catch (MonsoonException e) {
            Activator.log(e.getMessage(), e);
        }
		return Collections.emptyList();
	}

	public ILorrotorProfile getProfile(String id) throws MonsoonException {
		// Null means no document has that id; lookup errors propagate as MonsoonException.
		MonsoonResult<ILorrotorProfile> response = monsoon.findDocument(ILorrotorProfile.class,id, db);
		if(response.found()) {
			return response.getResult();
		}else {
			return null;
		}
	}

	public Collection<String> getAdmins() {
		try {
			MonsoonResult<Security> queryResults = monsoon.findDocument(Security.class,"_security",db);
			if(queryResults.found()) {
				return queryResults.getResult().getAdminNames();
			}
		} catch (MonsoonException e) {
			Activator.log(e.getMessage(),e);
		}
		return Collections.emptyList();
	}

	/**
	 * Loads the _security document, adds the email to its member names and writes the document
	 * back; admin names are left unchanged.
	 */
	public IStatus addReader(String email) {
		// security doc
		Security dbSecurity = getSecurityDocument();
		// get members
		Collection<String> readerNames = dbSecurity.getMemberNames();
		// add reader
		readerNames.add(email);
		saveSecurityDocument(dbSecurity);
		return Status.OK_STATUS;
	}


    /**
     * Load the team document.
     */
    private ITeam getTeamDocument() {
        return monsoon.getTeam(teamID);
    }

    public IStatus removeReader(String email) {
		// security doc
		Security dbSecurity = getSecurityDocument();
		// get members
		Collection<String> readerNames = dbSecurity.getMemberNames();
		// get admins
		Collection<String> adminNames = dbSecurity.getAdminNames();
		// remove reader
		readerNames.remove(email);
		// The email also loses any admin entry it has.
		adminNames.remove(email);
		saveSecurityDocument(dbSecurity);
		return Status.OK_STATUS;
	}

	/**
	 * Get the security document for this team.
	 */
	private Security getSecurityDocument() {
		// Loaded straight from the database rather than through monsoon.findDocument. The id is
		// set explicitly so that createOrUpdateDocument in saveSecurityDocument writes back to the
		// _security document.
		Security document = db.getDocument(Security.class, "_security");
        document.setId("_security");
		return document;
	}

	/**
	 * Update the security document for this team.
	 */
	private void saveSecurityDocument(Security dbSecurity) {
		db.createOrUpdateDocument(dbSecurity);
	}

	public void deleteProfile(ILorrotorProfile profile) {
		db.delete(profile);
	}

	public void updateProfile(ILorrotorProfile profileDoc) {
		db.updateDocument(profileDoc);
	}

	/**
	 * Builds a server-relative path. With an example team root "teams_", team id "t1", document
	 * "d" and revision "2-x", the result is "/teams_t1/d?rev=2-x". Neither the id nor the revision
	 * is URL-encoded.
	 */
	public String getDocumentURI(String docID, String revision) {
        if(revision != null) {
            return "/" + monsoon.getContext().getTeamRoot() + teamID + "/" + docID + "?rev=" + revision;
        }
        return "/" + monsoon.getContext().getTeamRoot() + teamID + "/" + docID;
    }

	/**
	 * With forceCache the response comes only from the server's cache; otherwise it comes from a
	 * live request. Any null or non-OK response, whatever its status, ends in OfflineException.
	 */
	public InputStream readDocument(String documentID, boolean forceCache) throws OfflineException {
		String uri = getDocumentURI(documentID, null);
		Response response = null;
		if(forceCache) {//read always from cache
			response = monsoon.server.getFromCache(uri);
		}else {
			response = monsoon.server.get(uri);
		}

        if (response != null && response.isOk()) {
            return response.getInputStream();
		}else {
			throw new OfflineException();
		}
	}

	/**
	 * Empties both name lists and makes _admin both a member role and an admin role. In CouchDB an
	 * empty members section leaves a database readable by everyone, so the member role limits
	 * access to holders of the _admin role, that is, server admins.
	 */
	public IStatus disableTeam() {
		// security doc
		Security dbSecurity = getSecurityDocument();
		// get members
		Collection<String> readerNames = dbSecurity.getMemberNames();
		readerNames.clear();
		//get admins
		Collection<String> adminNames = dbSecurity.getAdminNames();
		adminNames.clear();
		// make sure the _admin role is among the admin roles
		Collection<String> adminRoles = dbSecurity.getAdminRoles();
            // The contains checks stop repeated calls from adding _admin twice.
            if(!adminRoles.contains("_admin"))
                adminRoles.add("_admin");
            // same with the reader roles
        Collection<String> readerRoles = dbSecurity.getMemberRoles();
            if(!readerRoles.contains("_admin"))
                readerRoles.add("_admin");
        // store security doc
		saveSecurityDocument(dbSecurity);
		return Status.OK_STATUS;
	}

	/**
	 * Replaces the name lists with the team's members and administrators. The _admin roles that
	 * disableTeam adds are not removed here; only the names change.
	 */
	public IStatus enableTeam(ITeam team) {
		// security doc
		Security dbSecurity = getSecurityDocument();
		// get members
		Collection<String> readerNames = dbSecurity.getMemberNames();
		readerNames.clear();
		readerNames.addAll(team.getMembers());
		//get admins
		Collection<String> adminNames = dbSecurity.getAdminNames();
		adminNames.clear();
		adminNames.addAll(team.getAdministrators());
		saveSecurityDocument(dbSecurity);
		return Status.OK_STATUS;
	}
}
