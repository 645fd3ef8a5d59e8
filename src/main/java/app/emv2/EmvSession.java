package app.emv2;

import app.model.WalletMode;
import com.sybelix.core.card.CardCredentials;
import com.sybelix.core.card.ContextType;
import com.sybelix.core.card.ReturnCode;
import com.sybelix.core.card.TransactionContext;
import com.sybelix.core.profile.ContactlessPaymentData;
import com.sybelix.core.profile.DC_CP_CBP;
import com.sybelix.core.profile.Records;
import com.sybelix.crypto.CryptoEngine;
import com.sybelix.crypto.CryptoException;
import com.sybelix.mobile_api.bytes.ApduBuffer;
import com.sybelix.mobile_api.bytes.BufferFactory;
import emv.tlv.SessionContext;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import kernel.KernelContext;
import kernel.TransactionData;
import tlv.TagHandler;
import tlv.TlvParseException;
import tlv.TlvParser;

// The Visa payment engine behind the app.emv2 contactless states: selection, records, GPO answer and cryptogram.
public final class EmvSession {

	// 2PAY.SYS.DDF01
	private static final ApduBuffer PPSE = BufferFactory.INSTANCE.fromHex("325041592E5359532E4444463031");

	// the CDCVM facts of the device (ContactlessCard.cache)
	final SessionContext cdcvm;

	public EmvSession(SessionContext cdcvm) {
		this.cdcvm = cdcvm;
	}

	static ApduBuffer status(int sw) {
		return BufferFactory.INSTANCE.fromShort(sw);
	}

	// Length, CLA and INS checks of the contactless states; null when the command can be processed
	static ApduBuffer checkCommand(ApduBuffer command) {
		if (command.getLength() < 4) {
			return status(26368);
		}
		byte cla = command.getByte(0);
		switch (command.getByte(1)) {
		case (byte) 0xA4: // SELECT
		case (byte) 0xB2: // READ RECORD
			return cla == 0x00 ? null : status(28160);
		case (byte) 0xA8: // GPO
		case (byte) 0xAE: // GENERATE AC
		case (byte) 0x2A: // COMPUTE CRYPTOGRAPHIC CHECKSUM
			return cla == (byte) 0x80 ? null : status(28160);
		}
		return status(27904);
	}

	// SELECT PPSE / payment AID: the answers of the profile
	ApduBuffer select(KernelContext context, ApduBuffer command) {
		if (command.getByte(2) != 0x04 || command.getByte(3) != 0) {
			return status(27270);
		}
		int lc = command.getLength() < 5 ? -1 : command.getByte(4) & 0xFF;
		if (lc < 0 || command.getLength() < 5 + lc) {
			return status(26368);
		}
		ApduBuffer name = command.copyOfRange(5, 5 + lc);
		ContactlessPaymentData data = context.profile.getContactlessPaymentData();

		if (name.isEqual(PPSE)) {
			context.state = new NotSelectedState(context, this);
			return data.getPPSE_FCI().clone().append(status(-28672));
		}
		if (name.isEqual(data.getAID())) {
			context.state = new SelectedState(context, this);
			return data.getPaymentFCI().clone().append(status(-28672));
		}
		return status(27266);
	}

	// READ RECORD: P1 = record number, P2 = SFI << 3 | 4
	static ApduBuffer readRecord(KernelContext context, ApduBuffer command) {
		byte recordNo = command.getByte(2);
		int p2 = command.getByte(3) & 0xFF;
		if (recordNo == 0 || (p2 & 0x07) != 0x04) {
			return status(27270);
		}
		Records[] records = context.profile.getContactlessPaymentData().getRecords();
		if (records != null) {
			for (Records r : records) {
				if (r.getRecordNumber() == recordNo && (r.getSFI() & 0xFF) == p2 >>> 3) {
					return r.getRecordValue().clone().append(status(-28672));
				}
			}
		}
		return status(27267);
	}

	// The records the AFL (tag 94 of the GPO response template) lists, as SFI << 8 | record number
	static Set<Integer> aflRecords(DC_CP_CBP profile) {
		Set<Integer> records = new HashSet<Integer>();
		ApduBuffer afl = findTag(profile.getContactlessPaymentData().getGPO_Response(), 0x94);
		for (int i = 0; afl != null && i + 3 < afl.getLength(); i += 4) {
			int sfi = (afl.getByte(i) & 0xFF) >>> 3;
			for (int r = afl.getByte(i + 1) & 0xFF; r <= (afl.getByte(i + 2) & 0xFF); r++) {
				records.add(sfi << 8 | r);
			}
		}
		return records;
	}

	// GPO answer over the terminal's PDOL data: next ATC, cryptogram, transaction context; null when the
	// data or the card cannot be used (the caller answers 6985)
	ApduBuffer processingOptions(KernelContext context, ApduBuffer pdolData) {
		ContactlessPaymentData data = context.profile.getContactlessPaymentData();
		ApduBuffer template = findTag(data.getGPO_Response(), 0x77);
		ApduBuffer aip = findTag(template, 0x82);
		Map<Integer, ApduBuffer> terminal = readDol(findTag(data.getPaymentFCI(), 0x9F38), pdolData);
		CardCredentials credentials = context.cardInfo;
		if (aip == null || aip.getLength() != 2 || terminal == null || credentials == null || credentials.ATC == null
				|| credentials.secondaryKey == null || cdcvm.paymentsExhausted) {
			return null;
		}

		// qVSDC unless the terminal (TTQ byte 1) supports MSD only
		ApduBuffer ttq = terminal.get(0x9F66);
		boolean msd = ttq != null && (ttq.getByte(0) & 0x20) == 0 && (ttq.getByte(0) & 0x80) != 0;

		int counter = ((credentials.ATC.getByte(0) & 0xFF) << 8 | (credentials.ATC.getByte(1) & 0xFF)) + 1;
		ApduBuffer atc = BufferFactory.INSTANCE.fromShort(counter);

		ApduBuffer input = field(terminal, 0x9F02, 6).clone();
		input.append(field(terminal, 0x9F03, 6));
		input.append(field(terminal, 0x9F1A, 2));
		input.append(field(terminal, 0x95, 5));
		input.append(field(terminal, 0x5F2A, 2));
		input.append(field(terminal, 0x9A, 3));
		input.append(field(terminal, 0x9C, 1));
		input.append(field(terminal, 0x9F37, 4));
		input.append(aip);
		input.append(atc);
		ApduBuffer cryptogram;
		try {
			cryptogram = CryptoEngine.INSTANCE.computeCryptogram(input, credentials.secondaryKey);
		} catch (CryptoException e) {
			return null;
		}

		// CTQ (9F6C) byte 2 bit 8: consumer device CVM performed
		TagFinder ctq = new TagFinder(0x9F6C);
		parse(template.getBytes(), ctq);
		if (ctq.position >= 0 && ctq.length == 2 && cdcvm.profile != WalletMode.NONE && !cdcvm.cvmRequired) {
			template.getBytes()[ctq.position + 1] |= (byte) 0x80;
		}

		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(template.getBytes(), 0, template.getLength());
		writeTlv(body, 0x9F27, BufferFactory.INSTANCE.fromHex("80"));
		writeTlv(body, 0x9F36, atc);
		writeTlv(body, 0x9F26, cryptogram);
		ByteArrayOutputStream response = new ByteArrayOutputStream();
		writeTlv(response, 0x77, BufferFactory.INSTANCE.fromBytes(body.toByteArray(), body.size()));

		credentials.ATC = atc.clone();
		TransactionData txdata = context.getTransactionData();
		txdata.setAIP(aip);
		TransactionContext result = txdata.transactionContext;
		result.ATC = atc.clone();
		result.amount = field(terminal, 0x9F02, 6).clone();
		result.currencyCode = field(terminal, 0x5F2A, 2).clone();
		result.countryCode = field(terminal, 0x9F1A, 2).clone();
		result.transactionDate = field(terminal, 0x9A, 3).clone();
		result.transactionType = field(terminal, 0x9C, 1).clone();
		result.unpredictableNumber = field(terminal, 0x9F37, 4).clone();
		result.cryptogram = cryptogram;
		result.contextType = msd ? ContextType.GET_PROCESSING_OPTION_MSD : ContextType.GET_PROCESSING_OPTION_QVSDC;

		return BufferFactory.INSTANCE.fromBytes(response.toByteArray(), response.size()).append(status(-28672));
	}

	// Back to the initialized state; a reported transaction context stays with its listener
	ReturnCode abort(KernelContext context) {
		TransactionData txdata = context.getTransactionData();
		txdata.transactionContext = new TransactionContext();
		txdata.wipe();
		context.wipeCardInfo();
		context.state = new InitializedState(context, this, context.profile);
		return ReturnCode.OK;
	}

	// The terminal's PDOL data by tag; null when it does not match the PDOL
	private static Map<Integer, ApduBuffer> readDol(ApduBuffer dol, ApduBuffer data) {
		Map<Integer, ApduBuffer> values = new HashMap<Integer, ApduBuffer>();
		byte[] list = dol == null ? new byte[0] : dol.getBytes();
		int offset = 0;
		for (int i = 0; i < list.length;) {
			int tag = list[i++] & 0xFF;
			if ((tag & 0x1F) == 0x1F) {
				do {
					tag = tag << 8 | (list[i] & 0xFF);
				} while ((list[i++] & 0x80) != 0);
			}
			int length = list[i++] & 0xFF;
			if (offset + length > data.getLength()) {
				return null;
			}
			values.put(tag, data.copyOfRange(offset, offset + length));
			offset += length;
		}
		return offset == data.getLength() ? values : null;
	}

	// A terminal value of n bytes; zeros when the PDOL does not ask for it
	private static ApduBuffer field(Map<Integer, ApduBuffer> values, int tag, int n) {
		ApduBuffer value = values.get(tag);
		return value != null && value.getLength() == n ? value : BufferFactory.INSTANCE.create(n);
	}

	// A copy of the value of a tag, looked for in constructed tags too; null if absent
	static ApduBuffer findTag(ApduBuffer tlv, int tag) {
		if (tlv == null) {
			return null;
		}
		TagFinder finder = new TagFinder(tag);
		byte[] bytes = tlv.getBytes();
		parse(bytes, finder);
		return finder.position < 0 ? null
				: tlv.copyOfRange(finder.position, finder.position + finder.length);
	}

	private static void parse(byte[] bytes, TagFinder finder) {
		try {
			TlvParser.parse(bytes, 0, bytes.length, finder);
		} catch (TlvParseException e) {
			finder.position = -1;
		}
	}

	private static void writeTlv(ByteArrayOutputStream out, int tag, ApduBuffer value) {
		if (tag > 0xFF) {
			out.write(tag >> 8);
		}
		out.write(tag & 0xFF);
		int n = value.getLength();
		if (n > 0xFF) {
			out.write(0x82);
			out.write(n >> 8);
		} else if (n > 0x7F) {
			out.write(0x81);
		}
		out.write(n & 0xFF);
		out.write(value.getBytes(), 0, n);
	}

	private static final class TagFinder extends TagHandler {
		private final int tag;
		int position = -1;
		int length;

		TagFinder(int tag) {
			this.tag = tag;
		}

		@Override
		public void parseTag(byte tag1, int length, byte[] bytes, int valuePosition) throws TlvParseException {
			found(tag1 & 0xFF, (tag1 & 0x20) != 0, length, bytes, valuePosition);
		}

		@Override
		public void parseTag(short tag2, int length, byte[] bytes, int valuePosition) throws TlvParseException {
			found(tag2 & 0xFFFF, (tag2 & 0x2000) != 0, length, bytes, valuePosition);
		}

		private void found(int t, boolean constructed, int length, byte[] bytes, int valuePosition)
				throws TlvParseException {
			if (position >= 0) {
				return;
			}
			if (t == tag) {
				position = valuePosition;
				this.length = length;
			} else if (constructed) {
				TlvParser.parse(bytes, valuePosition, length, this);
			}
		}
	}
}
