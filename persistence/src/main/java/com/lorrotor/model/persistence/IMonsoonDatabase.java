package com.lorrotor.model.persistence;

import java.io.InputStream;

/**
 * This interface declares operations on the database level.
 * 
 * A {@link Monsoon.MonsoonDatabase} is a logic collection of documents.
 *
 */
public interface IMonsoonDatabase {

	/**
	 * This method reads out the content of the CouchDB document with a given id
	 * from the CouchDB.
	 * 
	 * @param id
	 *            : The document id.
	 * @param database
	 * 		  : The database to read from.
	 * @throws OfflineException
	 */
	public InputStream readDocument(String id, Monsoon.MonsoonDatabase database, boolean forceCache) throws OfflineException;

	/**
	 * This method writes the given data into the CouchDB as new document.
	 */
	public void createDocument(Object data, Monsoon.MonsoonDatabase database);

	/**
	 * This method updates the given data in the CouchDB document.
	 */
	public void updateDocument(Object data, Monsoon.MonsoonDatabase db);

	/**
	 * This method deletes the given data from the CouchDB.
	 */
	public void deleteDocument(Object data, Monsoon.MonsoonDatabase db);

	public abstract <D> MonsoonResult<D> findDocument(Class<D> type, String id, Monsoon.MonsoonDatabase db) throws MonsoonException;

	public abstract void createAttachment(String id, String rev, String name, String mime, byte[] content, Monsoon.MonsoonDatabase db);

	public abstract IMonsoonTeamDB getTeamDB(String teamID);
}
