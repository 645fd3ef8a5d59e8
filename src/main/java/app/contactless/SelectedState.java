/*
 * Contactless state after an application's AID is selected. READ RECORD serves profile records
 * through findRecord. GPO accepts one of two PDOL layouts, stores the AIP and the terminal's data
 * in the transaction data, and answers with the primary or alternate GPO response. It then moves
 * to ContactlessCommandHandler unless the status byte fails isFailureStatus, and GENERATE AC and
 * checksum commands abort.
 */
package app.contactless;

import com.sybelix.core.card.StateValue;
import com.sybelix.mobile_api.bytes.ApduBuffer;
import com.sybelix.mobile_api.bytes.BufferFactory;
import com.sybelix.mobile_api.bytes.DefaultByteArrayImpl;
import app.core.ByteUtil;
import kernel.TransactionData;

public final class SelectedState extends ContactlessState {
    public SelectedState(CardContext cardContext) {
        super(cardContext);
    }

    @Override
    protected final ApduBuffer readRecord(ApduBuffer command) {
        return findRecord(command);
    }

    @Override
    protected final ApduBuffer getProcessingOptions(ApduBuffer command) {
        byte p1 = command.getByte(2);
        byte p2 = command.getByte(3);
        // The length is checked before Lc is read at byte 4, so a 4-byte command gets a length
        // status rather than an exception.
        if (command.getLength() < 5) {
            return BufferFactory.INSTANCE.fromShort(26368);
        }
        int lc = command.getByte(4) & 0xFF;

        if (p1 != 0 || p2 != 0) {
            return BufferFactory.INSTANCE.fromShort(27270);
        }
        if (command.getLength() < 5 + lc) {
            return BufferFactory.INSTANCE.fromShort(26368);
        }
        TransactionData txdata = context.getTransactionData();

        // PDOL data reception mode
        if (lc == 3) {
            // Simplified case with PDOL data tag
            if (command.getByte(5) != (byte) 0x83 || command.getByte(6) != 0x01) {
                return BufferFactory.INSTANCE.fromShort(27013);
            }

            // Cryptogram Mode - no validation of cryptogram against supported list
            byte ac = command.getByte(7);

            // With Lc 3 the data must be tag 0x83, length 1 and one byte; that byte is stored as
            // the ARQC value and tested with isFailureStatus.
            byte[] arr;
            if (txdata.alternateAid) {
                // Bytes 4 and 5 of the chosen GPO response are saved as the AIP for later states,
                // while the response itself is returned unchanged.
                txdata.setAIP(context.profile.getContactlessPaymentData().getAlternateContactlessPaymentData()
                        .getGPO_Response().copyOfRange(4, 6)); // AIP only
                arr = context.profile.getContactlessPaymentData().getAlternateContactlessPaymentData().getGPO_Response()
                        .clone().getBytes();
            } else {
                txdata.setAIP(context.profile.getContactlessPaymentData().getGPO_Response().copyOfRange(4, 6)); // AIP only
                arr = context.profile.getContactlessPaymentData().getGPO_Response().clone().getBytes();
            }
            ApduBuffer ac_data = BufferFactory.INSTANCE.create(1);
            ac_data.setByte(0, ac);
            txdata.setArqc(ac_data);

            // Tested after the transaction data is set, so abort's wipe clears it again. A failing
            // byte such as 0x03 ends the transaction instead of moving on.
            if (isFailureStatus(ac)) {
                abort();
                return BufferFactory.INSTANCE.fromShort(27013);
            }

            context.state = new ContactlessCommandHandler(context);
            return new DefaultByteArrayImpl(arr).clone().append(BufferFactory.INSTANCE.fromShort(-28672));

        } else if (lc == 13) {
            // Full case with 11 bytes of PDOL data
            if (command.getByte(5) != (byte) 0x83 || command.getByte(6) != 0x0B) {
                return BufferFactory.INSTANCE.fromShort(27013);
            }

            // Cryptogram Mode - no validation of cryptogram against supported list
            byte ac = command.getByte(17);
            // Lc 13 layout: bytes 5-6 hold tag 0x83 and length 11, bytes 7-14 an 8-byte
            // cryptogram, bytes 15-16 two bytes compared below, and byte 17 the status byte.
            ApduBuffer cryptogram = command.copyOfRange(7, 15);
            ApduBuffer atc_iad = command.copyOfRange(15, 17);
            txdata.setAIP(
                    (txdata.alternateAid ? context.profile.getContactlessPaymentData().getAlternateContactlessPaymentData()
                            .getGPO_Response() : context.profile.getContactlessPaymentData().getGPO_Response())
                                    .copyOfRange(4, 6)); // AIP only
            // Copies the whole 11-byte value, from offset 7 up to 7 + 11.
            txdata.setArqc(command.copyOfRange(7, command.getByte(6) + 7));

            ApduBuffer zerobytes_2 = BufferFactory.INSTANCE.fromShort(0x840);
            byte[] arr = (context.getTransactionData().alternateAid
                    ? context.profile.getContactlessPaymentData().getAlternateContactlessPaymentData().getGPO_Response()
                    : context.profile.getContactlessPaymentData().getGPO_Response()).clone().getBytes();
            // When the two bytes equal the buffer built from 0x840 or are all zero, and the
            // cryptogram is all zero, the stored AIP is ANDed with the -129 mask and response byte
            // 5 loses bit 0x80.
            if (atc_iad.isEqual(zerobytes_2) || ByteUtil.isZero(atc_iad)) {
                if (ByteUtil.isZero(cryptogram)) {
                    txdata.setAIP(txdata.aip.bitWiseAnd(BufferFactory.INSTANCE.fromShort(-129)));
                    arr[4] &= ~0;
                    arr[5] &= 0x7F;
                }
            }

            if (isFailureStatus(ac)) {
                abort();
                return BufferFactory.INSTANCE.fromShort(27013);
            }

            context.state = new ContactlessCommandHandler(context);
            return new DefaultByteArrayImpl(arr).clone()
                    .append(BufferFactory.INSTANCE.fromShort(-28672));
        }
        // Any Lc other than 3 or 13 is rejected with a length status, and the state stays
        // SelectedState.
        return BufferFactory.INSTANCE.fromShort(26368);

    }

    @Override
    protected final ApduBuffer generateAc(ApduBuffer param) {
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
        return StateValue.CLSelected;
    }
}
