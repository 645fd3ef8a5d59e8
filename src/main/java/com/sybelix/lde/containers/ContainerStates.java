/*
 * The two states a container moves through: before and after initialization.
 */
package com.sybelix.lde.containers;

public enum ContainerStates {

	UNINITIALIZED,
	INITIALIZED,
	
}
