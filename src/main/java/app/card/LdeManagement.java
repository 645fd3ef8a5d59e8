package app.card;

import com.sybelix.lde.LocalDataEngine;
import com.sybelix.lde.WipeWalletResult;
import com.sybelix.lde.containers.CardContainer;
import com.sybelix.lde.containers.WalletContainer;
import com.sybelix.lde.data.DcSuk;
import com.sybelix.mobile_api.bytes.ApduBuffer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * The LDE as remote management uses it: key counts, card status, SUK replacement, credentials and wallet wipe.
 */
public final class LdeManagement {

    public final LocalDataEngine lde;

    public LdeManagement(LocalDataEngine lde) {
        this.lde = lde;
    }

    /**
     * @return true if a su binary can be found through the shell (a rooted device)
     */
    public static boolean canRunShell() {
        try {
            Process process = Runtime.getRuntime().exec(new String[] { "/system/xbin/which", "su" });
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            boolean found = in.readLine() != null;
            in.close();
            process.destroy();
            return found;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * @return the number of payments left on the card
     */
    public int getKeyCount(String dcId) {
        return lde.getInteractionCount(dcId);
    }

    /**
     * Sets the card status (0 = active, 1 = suspended) in the card container and the store.
     */
    public void updateCardStatus(String dcId, int status) {
        CardContainer container = (CardContainer) lde.cardContainers.get(dcId);
        if (container != null) {
            container.userInteractionContainer.status = status;
        }
        lde.store.setCardStatus(dcId, status);
    }

    /**
     * Removes the card's session keys before a replacement key is stored.
     */
    public void clearCounter(String dcId) {
        Iterator suks = lde.store.getCardSuks(dcId).iterator();
        while (suks.hasNext()) {
            lde.removeSuk(dcId, ((DcSuk) suks.next()).getTEMP_KEY_ID().getHexString());
        }
    }

    /**
     * @return the device value stored at activation (input of the session authentication code)
     */
    public ApduBuffer getCredentials() {
        return lde.store.getPinData();
    }

    public WipeWalletResult wipeWallet() {
        WipeWalletResult result = lde.store.wipeWallet();
        if (result == WipeWalletResult.OK) {
            lde.cardContainers = new LinkedHashMap();
            lde.data = new WalletContainer();
        }
        return result;
    }
}
