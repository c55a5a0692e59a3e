/*
 * Timed-deletion state that starts with a timeout of -1 and every flag false.
 */
package com.quametro.models;

public class TimeBomb {
	public int timeout;
	public boolean isStarted;
	public boolean shouldDelete;
	public boolean isDeleted;

	public TimeBomb() {
		this.timeout = -1;
		this.isStarted = false;
		this.shouldDelete = false;
		this.isDeleted = false;
	}
}
