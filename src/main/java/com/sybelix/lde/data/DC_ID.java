package com.sybelix.lde.data;

/**
 * Digitized card identifier: 17 bytes, handled as hex.
 */
public final class DC_ID {

	public static boolean isValid(String dcId) {
		return dcId != null && dcId.length() == 34 && dcId.matches("[0-9A-Fa-f]+");
	}
}
