package com.lorrotor.model.persistence;

import com.lorrotor.model.Place;
import com.lorrotor.model.PlaceID;

import java.io.IOException;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * This interface declares operations to read and write place objects from and to persistent storage.
 *
 */
public interface IPlaceIO {

	/**
	 * This method reads (opens) a place from persistent storage and returns a corresponding
	 * place object.
	 *
	 * @param id The place's ID.
	 * @param monsoon The Monsoon object which points to the associated online account.
	 * @param monitor A progress monitor.
	 * @return The place with the given ID.
	 * @throws IOException If the place can't be read from persistent storage.
	 * @throws OfflineException If the given monsoon context is offline.
	 */
	Place read(PlaceID id, IMonsoon monsoon, IProgressMonitor monitor) throws IOException, OfflineException;

	/**
	 * This method writes a place object to persistent storage.
	 *
	 * @param place The place to be persisted.
	 * @param monsoon The Monsoon object which points to the associated online account.
	 * @param monitor A progress monitor.
	 * @throws IOException If the place can't be written to persistent storage.
	 * @throws OfflineException If the given monsoon context is offline.
	 */
	void write(Place place, IMonsoon monsoon, IProgressMonitor monitor) throws IOException, OfflineException;

}
