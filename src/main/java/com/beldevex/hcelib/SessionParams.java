package com.beldevex.hcelib;

/**
 * Fixed integer codes for card and wallet session operations. The values are not contiguous, e.g.
 * PROVISION is 103 while INITIATE_PROVISION is 108. Compare against the constants, not a range.
 */
public class SessionParams {

    /**
     * The SessionParams for deleting a card profile.
     */
    public static final int DELETE = 102;
    /**
     * The SessionParams for provisioning card.
     */
    public static final int PROVISION = 103;
    /**
     * The SessionParams for replenishing on a card.
     */
    public static final int REPLENISH = 104;
    /**
     * The SessionParams for resuming a card.
     */
    public static final int RESUME = 105;
    /**
     * The SessionParams for suspending a card.
     */
    public static final int SUSPEND = 106;

    /**
     * The SessionParams for unregistering a wallet.
     */
    public static final int UNREGISTER_WALLET = 111;

    public static final int INITIATE_DELETE = 114;

    public static final int INITIATE_PROVISION = 108;

    public static final int INFORM_REMAINING_KEY_COUNT = 134 ;

    public static final int INITIATE_REPLENISHMENT = 128;
}
