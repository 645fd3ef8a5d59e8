package app.card;

import cardsession.ContactlessCard;
import com.beldevex.hcelib.CBPCard;
import com.beldevex.hcelib.PaymentNetwork;
import com.beldevex.mastercard.mcbp.core.mcbpcards.McbpCoreCard;
import com.sybelix.core.card.CardholderValidator;
import com.sybelix.lde.GetAllCardResult;
import com.sybelix.lde.GetAllCardResultCode;
import com.sybelix.lde.LDEState;
import com.sybelix.lde.LocalDataEngine;
import com.sybelix.lde.containers.CardContainer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Business view of the LDE: builds the card objects from the stored card profiles.
 */
public final class CardQuery {

    public final LocalDataEngine lde;

    /**
     * Cards already built, keyed by their card container
     */
    private Map cards = new HashMap();

    public CardQuery(LocalDataEngine lde) {
        this.lde = lde;
    }

    /**
     * @return one card per card container of the LDE, in provisioning order
     */
    public synchronized GetAllCardResult getAllCards() {
        GetAllCardResult result = new GetAllCardResult();
        if (lde.getState() == LDEState.UNINITIALIZED) {
            result.setResultCode(GetAllCardResultCode.ERROR_UNINITIALIZED_LDE);
            return result;
        }
        Map built = new HashMap();
        CBPCard[] list = new CBPCard[lde.cardContainers.size()];
        int i = 0;
        Iterator dcIds = lde.cardContainers.keySet().iterator();
        while (dcIds.hasNext()) {
            String dcId = (String) dcIds.next();
            CardContainer container = (CardContainer) lde.cardContainers.get(dcId);
            CBPCard card = (CBPCard) cards.get(container);
            if (card == null) {
                card = buildCard(dcId, container);
            }
            built.put(container, card);
            list[i++] = card;
        }
        cards = built;
        result.setCards(list);
        result.setResultCode(GetAllCardResultCode.OK);
        return result;
    }

    public CBPCard[] getCards() {
        GetAllCardResult result = getAllCards();
        if (result.getResultCode() != GetAllCardResultCode.OK) {
            return null;
        }
        return result.getCards();
    }

    private CBPCard buildCard(String dcId, CardContainer container) {
        CBPCard card;
        if (container.paymentNetwork == PaymentNetwork.Mastercard) {
            card = new McbpCoreCard(dcId, container, lde.sessionKeyHandler);
        } else {
            card = new ContactlessCard(dcId, container, lde.sessionKeyHandler);
        }
        card.setCHValidator(new CardholderValidator[] {
                new CardholderValidator(container.userInteractionContainer.settings.getCardholderValidator()) });
        return card;
    }
}
