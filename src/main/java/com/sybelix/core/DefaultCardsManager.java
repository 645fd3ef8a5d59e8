package com.sybelix.core;

import com.beldevex.hcelib.CBPCard;
import com.beldevex.mastercard.mcbp.userinterface.MakeDefaultListener;

/**
 * Default card (contactless and remote payment) handling of the wallet.
 */
public interface DefaultCardsManager {

    CBPCard getContactlessDefault();

    CBPCard getRemoteDefault();

    boolean isAppDefault();

    boolean isDefaultContactless(CBPCard card);

    boolean isDefaultRemote(CBPCard card);

    void setAppAsDefault(MakeDefaultListener listener);

    void setAsDefaultContactless(CBPCard card, MakeDefaultListener listener);

    void setAsDefaultContactless(CBPCard card, boolean customizeDefaultApp, MakeDefaultListener listener);

    boolean setAsDefaultRemote(CBPCard card);

    void unsetAsDefaultContactless(CBPCard card, MakeDefaultListener listener);

    boolean unsetAsDefaultRemote(CBPCard card);
}
