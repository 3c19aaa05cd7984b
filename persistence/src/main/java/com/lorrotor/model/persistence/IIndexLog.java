/*
 * Callback contract for an indexing run: begin it, report an age in milliseconds, complete it with
 * a status.
 */
package com.lorrotor.model.persistence;

import org.eclipse.core.runtime.IStatus;

public interface IIndexLog {

	void beginTask();

	void updateTime(long ageMS);

	void completeTask(IStatus indexStatus);

}
