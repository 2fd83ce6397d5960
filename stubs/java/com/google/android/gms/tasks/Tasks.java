/*
 * Stand-in for Google Play services' Tasks (com.google.android.gms.tasks), part of device services this
 * machine lacks. It is a stand-in: it makes the finished tasks the other stand-ins return.
 */
package com.google.android.gms.tasks;

public final class Tasks {

	private Tasks() {
	}

	/** A task that has already failed with the given exception. */
	public static <TResult> Task<TResult> forException(Exception e) {
		return new Task<TResult>(null, e);
	}
}
