/*
 * Gives callers a card's contactless session without tying them to the card class.
 */
package cardsession;

import emv.session.ContactlessSession;

public interface ContactlessHost {
	public ContactlessSession getSession();
}
