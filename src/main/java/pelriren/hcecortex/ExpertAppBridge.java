/*
 * Supplies the HCE library's HCExpertApplication settings. The CMS configuration and the default
 * activity and service classes come from HceCortexApp. The certificate is null, the host name is
 * empty, push-notification messages are deactivated and replenishment is not activated.
 */
package pelriren.hcecortex;

import com.beldevex.hcelib.HCExpertApplication;
import com.beldevex.mastercard.mcbp.remotemanagement.CMSConfiguration;

final class ExpertAppBridge extends HCExpertApplication {

    final HceCortexApp owner;

    ExpertAppBridge(HceCortexApp hceCortexApp) {
        this.owner = hceCortexApp;
    }

    @Override
    public final CMSConfiguration setCMSConfiguration() {
        // Each call builds a new CmsConfigBridge, which in turn reads the subclass's
        // CortexCMSConfiguration on every getter.
        return this.owner.setCmsConfig();
    }

    @Override
    public final String setCertificate() {
        return null;
    }

    @Override
    public final Class setDefaultActivityClass() {
        return this.owner.setDefaultHceClass();
    }

    @Override
    public final Class setHceServiceClass() {
        return this.owner.setHCEServiceClass();
    }

    @Override
    public final String setHostName() {
        return "";
    }

    @Override
    public final boolean deactivatePushNotifMessage() {
        return true;
    }

    @Override
    public final boolean activateReplenishment() {
        return false;
    }
}
