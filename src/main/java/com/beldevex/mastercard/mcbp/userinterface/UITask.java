package com.beldevex.mastercard.mcbp.userinterface;

/**
 * This interface is meant to help out UIs that do not support UI updating on
 * non-UI threads. It is useful in cases where an exception occurs while we are
 * in a thread, and we need to display the UI information about this exception.
 * Implement this in some way if the UI implementation does not support
 * asynchronous UI updates.
 */
public interface UITask {

	/**
	 * Takes no arguments and returns nothing, so the implementation must capture any state it
	 * needs.
	 */
	void run();
}
