/*
 * Two-value flag for whether a card has been initialized.
 */
package com.beldevex.mastercard.mcbp.core.mcbpcards;

public enum CardInitState
{
	UNINITIALIZED, INITIALIZED;
}
