/*
 * Fixed configuration that HceBusinessLogic.create() hands to the card-emulation library. It
 * returns two endpoint URLs from Constants, two identifiers as string literals, a card threshold
 * of one, and verified as always true.
 */
package com.ralvadex.nevkart.akillikent.hce;

import pelriren.hcecortex.userInterface.CortexCMSConfiguration;

import com.ralvadex.nevkart.akillikent.constants.Constants;

public class HceConfiguration implements CortexCMSConfiguration {

    @Override
    public String urlInit() {
        return Constants.HCE_INIT_URL;
    }

    @Override
    public String urlInitOcean() {
        return Constants.HCE_OCEAN_INIT_URL;
    }

    @Override
    public String getServiceProviderId() {
        return "2300";
    }

    @Override
    public int getThresholdCardCount() {
        return 1;
    }

    @Override
    public String getWspId() {
        return "3300";
    }

    @Override
    public boolean isVerified() {
        return true;
    }
}
