/*
 * Contactless state after the PPSE has been selected; only the inherited SELECT moves on, to an
 * application. GPO and READ RECORD are refused without changing state. GENERATE AC and checksum
 * commands abort the transaction before refusing.
 */
package app.contactless;

import com.sybelix.core.card.StateValue;
import com.sybelix.mobile_api.bytes.ApduBuffer;
import com.sybelix.mobile_api.bytes.BufferFactory;

public final class PpseState extends ContactlessState {
    public PpseState(CardContext cardContext) {
        super(cardContext);
    }

    @Override
    protected final ApduBuffer readRecord(ApduBuffer param) {
        return BufferFactory.INSTANCE.fromShort(27013);
    }

    @Override
    protected final ApduBuffer getProcessingOptions(ApduBuffer param) {
        return BufferFactory.INSTANCE.fromShort(27013);
    }

    @Override
    protected final ApduBuffer generateAc(ApduBuffer param) {
        // abort runs before the reply, so the context is already back in RemoteInitState when the
        // status is returned.
        abort();
        return BufferFactory.INSTANCE.fromShort(27013);
    }

    @Override
    protected final ApduBuffer computeChecksum(ApduBuffer param) {
        abort();
        return BufferFactory.INSTANCE.fromShort(27013);
    }

    @Override
    public final StateValue getState() {
        return StateValue.CLNotSelected;
    }
}
