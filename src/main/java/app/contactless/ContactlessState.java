/*
 * Base behaviour for the contactless APDU states. processApdu checks the header and dispatches on
 * the instruction byte: it handles SELECT itself and passes GPO, READ RECORD, GENERATE AC and
 * checksum commands to subclass methods. A state changes by assigning a new object to
 * context.state, so the next APDU reaches whichever state the previous one chose. Kernel lifecycle
 * calls are refused with STATE_ERROR. abort wipes card and transaction data and returns the
 * context to a RemoteInitState.
 */
package app.contactless;

import com.sybelix.core.card.CardCredentials;
import com.sybelix.core.card.ReturnCode;
import com.sybelix.core.card.TransactionInformation;
import com.sybelix.core.mobilekernel.KernelResponseListener;
import com.sybelix.core.mobilekernel.ApplicationSelectionData;
import com.sybelix.core.profile.AlternateContactlessPaymentData;
import com.sybelix.core.profile.DC_CP_CBP;
import com.sybelix.core.profile.Records;
import com.sybelix.mobile_api.bytes.ApduBuffer;
import com.sybelix.mobile_api.bytes.BufferFactory;
import app.emv.RawTemplate;
import kernel.CardKernel;
import kernel.KernelResult;

public abstract class ContactlessState implements CardKernel {
    protected final CardContext context;

    public ContactlessState(CardContext cardContext) {
        context = cardContext;
    }

    @Override
    public final ReturnCode initCard(CardCredentials cardCredentials) {
        return ReturnCode.STATE_ERROR;
    }

    @Override
    public final ReturnCode startTransaction(CardCredentials cardCredentials, KernelResponseListener mobileKernelCallback,
            TransactionInformation transactionInfo, boolean isUCAF, boolean forceOnline, boolean swipedSale) {
        return ReturnCode.STATE_ERROR;
    }

    @Override
    public final ReturnCode loadProfile(DC_CP_CBP profile) {
        return ReturnCode.STATE_ERROR;
    }

    @Override
    public final KernelResult selectApplication(ApplicationSelectionData mobileKernelData) {
        return new KernelResult(ReturnCode.STATE_ERROR);
    }

    /**
     * processSelect compares against this name first; a match moves the context into PpseState.
     */
    public static final ApduBuffer ppseAid = BufferFactory.INSTANCE.fromHexString("325041592E5359532E4444463031");

    private ApduBuffer processSelect(ApduBuffer command) {
        byte p1 = command.getByte(2);
        byte p2 = command.getByte(3);

        // Only P1 0x04 with P2 0 is accepted; any other pair returns a fixed status and leaves the
        // state unchanged.
        if (p1 != 0x04 || p2 != 0) {
            return BufferFactory.INSTANCE.fromShort(27270);
        }
        ApduBuffer name;
        try {
            // Lc is read unsigned, so 0x80..0xFF count as 128..255. The command must hold at least
            // 5 + Lc bytes, and any exception from the buffer calls returns the same length
            // status.
            int lc = command.getByte(4) & 0xFF;
            if (command.getLength() < 5 + lc) {
                return BufferFactory.INSTANCE.fromShort(26368);
            }
            name = BufferFactory.INSTANCE.create(lc);
            name.copyBytes(command, 5, 0, lc);
        } catch (Exception e) {
            return BufferFactory.INSTANCE.fromShort(26368);
        }

        DC_CP_CBP profile = context.profile;

        // Names are checked in the order PPSE, primary AID, then alternate AID. Each FCI is cloned
        // before append so the trailing status does not extend the profile's stored buffer.
        if (name.isEqual(ppseAid)) {
            context.state = new PpseState(context);
            return profile.getContactlessPaymentData().getPPSE_FCI().clone().append(BufferFactory.INSTANCE.fromShort(-28672));
        }

        if (name.isEqual(profile.getContactlessPaymentData().getAID())) {
            context.state = new SelectedState(context);
            return profile.getContactlessPaymentData().getPaymentFCI().clone().append(BufferFactory.INSTANCE.fromShort(-28672));
        }

        AlternateContactlessPaymentData altdata = profile.getContactlessPaymentData()
                .getAlternateContactlessPaymentData();
        if (altdata != null && name.isEqual(altdata.getAID())) {
            // Found matching alternate application
            context.getTransactionData().alternateAid = true;
            context.state = new SelectedState(context);
            return altdata.getPaymentFCI().clone().append(BufferFactory.INSTANCE.fromShort(-28672));
        }

        return BufferFactory.INSTANCE.fromShort(27266);
    }

    protected abstract ApduBuffer getProcessingOptions(ApduBuffer command);

    protected abstract ApduBuffer readRecord(ApduBuffer command);

    protected abstract ApduBuffer generateAc(ApduBuffer command);

    protected abstract ApduBuffer computeChecksum(ApduBuffer command);

    protected final ApduBuffer findRecord(ApduBuffer apdu) {

        RawTemplate commandData = new RawTemplate(apdu);

        byte p1 = apdu.getByte(2);
        byte p2 = apdu.getByte(3);
        // P1 carries the record number and must be nonzero, and the low three bits of P2 must
        // equal 4; otherwise a parameter status is returned.
        if (p1 == 0x00 || (p2 & 0x07) != 0x04) {
            return BufferFactory.INSTANCE.fromShort(27270);
        }

        byte recordNo = commandData.getThirdByte();
        byte SFI = (byte) (commandData.data.getByte(3) >>> 3);

        // A record-number byte of 0xFF, which is -1 as a signed byte, is rejected as not found.
        if (recordNo == -1) {
            return BufferFactory.INSTANCE.fromShort(27267);
        }

        Records[] records = context.profile.getContactlessPaymentData().getRecords();
        if (records == null || records.length == 0) {
            return BufferFactory.INSTANCE.fromShort(27267);
        }
        ApduBuffer data = null;
        // The loop has no break, so if several records share the SFI and number, the last one in
        // the array is returned.
        for (Records r : records) {
            if ((r.getRecordNumber() == recordNo) && (r.getSFI() == SFI)) {
                data = r.getRecordValue();
            }
        }

        if (data == null) {
            // Record not found
            return BufferFactory.INSTANCE.fromShort(27267);
        }

        // Cloned so that appending the status does not grow the profile's record buffer.
        data = data.clone();
        return data.append(BufferFactory.INSTANCE.fromShort(-28672));

    }

    @Override
    public final ReturnCode abort() {
        // Credentials and transaction data are cleared before the state is swapped, so nothing
        // from the aborted transaction carries into the next startTransaction.
        context.wipeCardInfo();
        context.getTransactionData().wipe();
        context.state = new RemoteInitState(context, context.profile);
        return ReturnCode.OK;
    }

    @Override
    public final ApduBuffer processApdu(ApduBuffer command) {
        command.getHexString();

        // Fewer than 4 bytes means there is no full CLA, INS, P1, P2 header, so nothing else is
        // read.
        if (command.getLength() < 4) {
            return BufferFactory.INSTANCE.fromShort(26368);
        }

        byte ins = command.getByte(1);
        byte cla = command.getByte(0);
        // Each instruction needs its own class byte: 0x00 for SELECT and READ RECORD, 0x80 for the
        // others. Unknown instructions fall through to the final status.
        switch (ins) {
        case (byte) 0xA4: // Select Command
            if (cla != 0x00) {
                return BufferFactory.INSTANCE.fromShort(28160);
            }
            return processSelect(command);
        case (byte) 0xA8: // GPO
            if (cla != (byte) 0x80) {
                return BufferFactory.INSTANCE.fromShort(28160);
            }
            return getProcessingOptions(command);
        case (byte) 0xB2: // READ RECORD
            if (cla != 0x00) {
                return BufferFactory.INSTANCE.fromShort(28160);
            }
            return readRecord(command);
        case (byte) 0xAE: // Generate AC
            if (cla != (byte) 0x80) {
                return BufferFactory.INSTANCE.fromShort(28160);
            }
            return generateAc(command);
        case (byte) 0x2A: // Compute Checksum
            if (cla != (byte) 0x80) {
                return BufferFactory.INSTANCE.fromShort(28160);
            }
            return computeChecksum(command);
        }
        return BufferFactory.INSTANCE.fromShort(27904);
    }

    /**
     * Returns true when the low nibble is 3 or 6: 0x43 and 0x16 fail, 0x45 passes. SelectedState
     * applies it to the byte sent in the GPO data.
     */
    protected static boolean isFailureStatus(byte tvr_byte5) {
        return (tvr_byte5 & 0xF) == 3 || (tvr_byte5 & 0xF) == 6;
    }
}
