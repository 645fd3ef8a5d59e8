/*
 * Empty interface with no methods; any class may implement it freely.
 */
package com.beldevex.mastercard.mcbp.remotemanagement;

public interface RemoteObserver {
}
