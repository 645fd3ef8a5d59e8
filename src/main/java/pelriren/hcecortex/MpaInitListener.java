/*
 * Adapts the HCE library's initialization callbacks to the app's InitializationListener. The
 * outcome depends on whether the local database contains the user id, not only on which callback
 * the library fires.
 */
package pelriren.hcecortex;

import com.beldevex.mastercard.mcbp.userinterface.InitializationListener;

final class MpaInitListener implements InitializationListener {

    final HceCortexServices owner;

    final String userId;

    final pelriren.hcecortex.userInterface.InitializationListener initializationListener;

    MpaInitListener(HceCortexServices hceCortexServices, String userId,
                           pelriren.hcecortex.userInterface.InitializationListener initializationListener) {
        this.owner = hceCortexServices;
        this.userId = userId;
        this.initializationListener = initializationListener;
    }

    @Override
    public final void onMPAReady() {
        // A known user gets onMPAReady followed by a replenishment check. An unknown user falls
        // through to onRegistrationNeeded, which repeats the lookup and so reports that
        // registration is needed.
        if (this.owner.dataBase.containsUser(this.userId)) {
            this.initializationListener.onMPAReady();
            this.owner.checkReplenishment();
            return;
        }
        onRegistrationNeeded();
    }

    @Override
    public final void onRegistrationNeeded() {
        // Even when the library asks for registration, a user already in the local database is
        // reported as ready. In that case no replenishment check runs.
        if (this.owner.dataBase.containsUser(this.userId)) {
            this.initializationListener.onMPAReady();
        } else {
            this.initializationListener.onRegistrationNeeded();
        }

    }
}
