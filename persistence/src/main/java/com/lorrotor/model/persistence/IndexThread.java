/*
 * A Thread that runs the given Runnable and also carries an IIndexLog, which can be read back
 * later through getIndexLog.
 */
package com.lorrotor.model.persistence;

class IndexThread extends Thread {

	private final IIndexLog log;

	public IndexThread(Runnable runnable, IIndexLog log) {
		super(runnable);
		this.log = log;
	}
	
	public IIndexLog getIndexLog() {
		return log;
	}
}
