/*
 * Adapts the app's CortexCMSConfiguration to the HCE library's CMSConfiguration interface. Each
 * getter delegates to a fresh call of the owner's abstract setCortexCMSConfiguration.
 */
package pelriren.hcecortex;

import com.beldevex.mastercard.mcbp.remotemanagement.CMSConfiguration;

final class CmsConfigBridge implements CMSConfiguration {

    final HceCortexApp owner;

    CmsConfigBridge(HceCortexApp hceCortexApp) {
        this.owner = hceCortexApp;
    }

    @Override
    public final String getServiceProviderId() {
        // Nothing is cached here, so each value reflects whatever the subclass returns at the
        // moment of the call.
        return this.owner.setCortexCMSConfiguration().getServiceProviderId();
    }

    @Override
    public final String getWspId() {
        return this.owner.setCortexCMSConfiguration().getWspId();
    }

    @Override
    public final boolean isVerified() {
        return this.owner.setCortexCMSConfiguration().isVerified();
    }

    @Override
    public final String urlInit() {
        return this.owner.setCortexCMSConfiguration().urlInit();

    }
}
