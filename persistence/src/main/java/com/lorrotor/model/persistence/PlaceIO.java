/*
 * Reads and writes place documents in the place database, stored under the id INDEX_FILE_PREFIX
 * plus the place id. write goes through read, so both share the default-place fallback, the
 * placeholder short-circuit and the online check. write copies the new slices and fragments onto
 * the stored place and saves that place.
 */
package com.lorrotor.model.persistence;

import com.lorrotor.model.ISlice;
import com.lorrotor.model.Place;
import com.lorrotor.model.PlaceID;
import com.lorrotor.model.internal.SliceDescriptor;

import java.io.IOException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

public class PlaceIO implements IPlaceIO {

	static final String INDEX_FILE_PREFIX = "place.conf-";
	private static IPlaceIO instance;

	public static IPlaceIO getDefault() {
		if (instance == null) {
			// Created on the first call and reused afterwards.
			instance = new PlaceIO();
		}
		return instance;
	}

	public Place read(PlaceID placeId, IMonsoon monsoon, IProgressMonitor monitor) throws IOException, OfflineException {
		monitor.beginTask("Reading place information", IProgressMonitor.UNKNOWN);

		// fall back to the default place if no place id is given
		if (placeId == null) {
			placeId = monsoon.getConfiguration().getDefaultPlaceId();
		}

		// The placeholder returns the shared Place.UNDEFINED without a ping or a lookup. With a
		// null id this happens whenever the configured default is the placeholder.
		if (placeId.equals(PlaceID.PLACEHOLDER)) {
			return Place.UNDEFINED;
		}

		if (!monsoon.ping()) {
			throw new OfflineException();
		}

		try {
			Monsoon.MonsoonDatabase db = monsoon.getDatabaseForPlace();
	        // For a place id "main" the document id is "place.conf-main".
	        MonsoonResult<Place> result = monsoon.findDocument(Place.class, INDEX_FILE_PREFIX + placeId.getID(), db);
	        if (!result.found()) {
	            throw new IOException("Could not read place with id '" + placeId.getID() + "'");
	        }

	        Place place = result.getResult();
	        // Gives each slice a back-reference to the place just read; the cast requires every
	        // slice to be a SliceDescriptor.
	        for (ISlice descriptor : place.getSlices().toArray(new ISlice[place.getSlices().size()])) {
	            ((SliceDescriptor) descriptor).setPlace(place);
	        }
	        return place;
		} finally {
			monitor.done();
		}
	}

	public void write(Place place, IMonsoon monsoon, IProgressMonitor monitor) throws IOException, OfflineException {
		monitor.beginTask("Writing place information", 2);
		try {
			// A place whose id is null falls back in read to the configured default place, so that
			// is the document updated.
			Place existing = read(place.getPlaceID(), monsoon, new SubProgressMonitor(monitor, 1));
			// The placeholder place is shared and stored nowhere, so it is neither changed nor written.
			if (existing == Place.UNDEFINED) {
				throw new IOException("Could not read place with id '" + place.getPlaceID().getID() + "'");
			}
			// Only slices and fragments are taken from the argument; everything else on existing
			// is kept as read.
			existing.setSlices(place.getSlices());
			existing.setFragments(place.getFragments());
			
			Monsoon.MonsoonDatabase db = monsoon.getDatabaseForPlace();
			monsoon.updateDocument(existing, db);
			monitor.worked(1);
		} finally {
			monitor.done();
		}
	}
}
