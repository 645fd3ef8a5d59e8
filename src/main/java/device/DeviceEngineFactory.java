package device;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.beldevex.mastercard.mcbp.core.mcbpcards.CardInitState;
import com.beldevex.mastercard.mcbp.remotemanagement.TransactionData;
import com.sybelix.core.profile.DC_CP;
import com.sybelix.crypto.CryptoException;
import com.sybelix.crypto.DefaultCryptoEngine;
import com.sybelix.lde.AddToLogResult;
import com.sybelix.lde.AdditionalCheckHelper;
import com.sybelix.lde.InitLDEReturnCodes;
import com.sybelix.lde.LDEState;
import com.sybelix.lde.ProvisionSUKResult;
import com.sybelix.lde.Provision_DC_CP_Result;
import com.sybelix.lde.TransactionLog;
import com.sybelix.lde.WipeCardResult;
import com.sybelix.lde.WipeSukResult;
import com.sybelix.lde.WipeWalletResult;
import com.sybelix.lde.containers.WalletContainer;
import com.sybelix.lde.data.DC_ID;
import com.sybelix.lde.data.DcSuk;
import com.sybelix.lde.data.DcSukContent;
import com.sybelix.lde.data.MobileKeys;
import com.sybelix.mobile_api.bytes.ApduBuffer;
import com.sybelix.mobile_api.bytes.BufferFactory;

import app.response.ResponseDeserializer;
import base.SingletonBase;
import lde.ILdeStorage;
import lde.LdeDatabaseHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * SQLite storage of the LDE (schema: {@link LdeDatabaseHelper}).
 * Mobile keys, card profiles, session keys and the device value are stored encrypted (AES, padding method 2) under a
 * random 16-byte key generated on first use and kept in the app's SharedPreferences.
 */
public final class DeviceEngineFactory implements ILdeStorage {

    private static final String DATABASE_NAME = "lde.db";
    private static final String PREFERENCES = "lde";
    private static final String STORAGE_KEY = "storage_key";

    private static final String ENVIRONMENT = "environment_container";
    private static final String CARDS = "card_profiles_list";
    private static final String SUKS = "suk_list";
    private static final String LOGS = "card_transaction_list";
    private static final String DEFAULT_CARDS = "default_cards_list";
    private static final String MAX_SUK_COUNT = "max_suk_count";
    private static final String CARD_STATUS = "card_status_list";
    private static final String FINGERPRINT = "device_fingerprint_list";
    private static final String KEY_COUNT_REPORT = "key_count_report_list";

    private final SQLiteDatabase db;
    private final DefaultCryptoEngine crypto;
    private final ApduBuffer storageKey;

    public DeviceEngineFactory(Context context, DefaultCryptoEngine crypto) {
        this.crypto = crypto;
        this.db = new LdeDatabaseHelper(context, DATABASE_NAME).getWritableDatabase();
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String key = preferences.getString(STORAGE_KEY, null);
        if (key == null) {
            key = crypto.generateRandomBytes(16).getHexString();
            preferences.edit().putString(STORAGE_KEY, key).commit();
        }
        this.storageKey = BufferFactory.instance.fromHex(key);
    }

    // ---- wallet (environment_container, device_fingerprint_list)

    @Override
    public InitLDEReturnCodes newWallet(AdditionalCheckHelper configuration) {
        return storeWallet(configuration, LDEState.REGISTER);
    }

    @Override
    public InitLDEReturnCodes updateWalletData(AdditionalCheckHelper configuration) {
        return storeWallet(configuration, LDEState.INITIALIZED);
    }

    private InitLDEReturnCodes storeWallet(AdditionalCheckHelper configuration, LDEState state) {
        if (configuration == null || configuration.walletId == null || configuration.mobileKeys == null) {
            return InitLDEReturnCodes.ERROR_INVALID_INPUT;
        }
        ContentValues values = new ContentValues();
        values.put("cmsmpaid", configuration.walletId.getBytes());
        values.put("lde_initialized", state.name());
        values.put("remoteurl", configuration.remoteUrl);
        values.put("mobilepin_base", configuration.MobilePINBase);
        values.put("mobilekey_conf", seal(configuration.mobileKeys.getConfKey()));
        values.put("mobilekey_mac", seal(configuration.mobileKeys.getMacKey()));
        db.delete(ENVIRONMENT, null, null);
        return db.insert(ENVIRONMENT, null, values) == -1 ? InitLDEReturnCodes.INTERNAL_ERROR : InitLDEReturnCodes.OK;
    }

    @Override
    public LDEState getState() {
        String state = queryString("SELECT lde_initialized FROM " + ENVIRONMENT);
        return state == null ? LDEState.UNINITIALIZED : LDEState.valueOf(state);
    }

    @Override
    public void removeWallet() {
        db.delete(ENVIRONMENT, null, null);
        db.delete(FINGERPRINT, null, null);
    }

    @Override
    public void loadData(WalletContainer container) {
        Cursor c = db.rawQuery("SELECT cmsmpaid, remoteurl, mobilepin_base, mobilekey_conf, mobilekey_mac FROM "
                + ENVIRONMENT, null);
        try {
            if (c.moveToFirst()) {
                container.walletId = wrap(c.getBlob(0));
                container.url = c.getString(1);
                container.MobilePINBase = c.getString(2);
                container.keys = new MobileKeys(open(c.getBlob(3)), open(c.getBlob(4)));
            }
        } finally {
            c.close();
        }
    }

    @Override
    public void setPinData(ApduBuffer pinData) {
        db.delete(FINGERPRINT, null, null);
        ContentValues values = new ContentValues();
        values.put("device_fingerprint", seal(pinData));
        db.insert(FINGERPRINT, null, values);
    }

    @Override
    public ApduBuffer getPinData() {
        ApduBuffer value = open(queryBlob("SELECT device_fingerprint FROM " + FINGERPRINT));
        return value == null ? new ApduBuffer(0) : value;
    }

    @Override
    public WipeWalletResult wipeWallet() {
        try {
            String[] tables = {ENVIRONMENT, CARDS, SUKS, LOGS, DEFAULT_CARDS, MAX_SUK_COUNT, CARD_STATUS, FINGERPRINT,
                    KEY_COUNT_REPORT};
            for (int i = 0; i < tables.length; i++) {
                db.delete(tables[i], null, null);
            }
            return WipeWalletResult.OK;
        } catch (RuntimeException e) {
            return WipeWalletResult.INTERNAL_ERROR;
        }
    }

    @Override
    public WipeWalletResult wipeAllWallets() {
        return wipeWallet();
    }

    // ---- card profiles (card_profiles_list)

    @Override
    public Provision_DC_CP_Result provisionCard(String dcId, String cardHash, ApduBuffer cardProfile) {
        if (getState() == LDEState.UNINITIALIZED) {
            return Provision_DC_CP_Result.ERROR_UNINITIALIZED_LDE;
        }
        if (!DC_ID.isValid(dcId)) {
            return Provision_DC_CP_Result.ERROR_INVALID_DC_ID;
        }
        if (cardHash == null || cardProfile == null || cardProfile.getLength() == 0) {
            return Provision_DC_CP_Result.ERROR_INVALID_DC_CP;
        }
        ContentValues values = new ContentValues();
        values.put("card_hash", cardHash.toUpperCase());
        values.put("card_data", seal(cardProfile));
        if (db.update(CARDS, values, "card_id = ?", new String[] {dcId}) > 0) {
            return Provision_DC_CP_Result.OK_DC_CP_UPDATED;
        }
        values.put("card_id", dcId);
        values.put("cardstate", CardInitState.UNINITIALIZED.name());
        values.put("atc", new byte[2]);
        db.insert(CARDS, null, values);
        return Provision_DC_CP_Result.OK_DC_CREATED;
    }

    @Override
    public Provision_DC_CP_Result checkCardProfile(String dcId) {
        ContentValues values = new ContentValues();
        values.put("cardstate", CardInitState.INITIALIZED.name());
        if (db.update(CARDS, values, "card_id = ?", new String[] {arg(dcId)}) == 0) {
            return Provision_DC_CP_Result.ERROR_INVALID_DC_ID;
        }
        return Provision_DC_CP_Result.OK_DC_CP_ACTIVATED;
    }

    @Override
    public ApduBuffer getCardData(String dcId) {
        return open(queryBlob("SELECT card_data FROM " + CARDS + " WHERE card_id = ?", dcId));
    }

    @Override
    public DC_CP getCardProfile(String dcId) {
        ApduBuffer cardProfile = getCardData(dcId);
        return cardProfile == null ? null : parse(cardProfile);
    }

    @Override
    public Map getAllCardProfiles() {
        Map profiles = new LinkedHashMap();
        try {
            Cursor c = db.rawQuery("SELECT card_id, card_data FROM " + CARDS + " WHERE cardstate = ? ORDER BY rowid",
                    new String[] {CardInitState.INITIALIZED.name()});
            try {
                while (c.moveToNext()) {
                    DC_CP profile = parse(open(c.getBlob(1)));
                    if (profile != null) {
                        profiles.put(c.getString(0), profile);
                    }
                }
            } finally {
                c.close();
            }
        } catch (RuntimeException e) {
            profiles.clear();
        }
        return profiles;
    }

    @Override
    public String getCardIdByHash(String cardHash) {
        String dcId = queryString("SELECT card_id FROM " + CARDS + " WHERE card_hash = ?", upper(cardHash));
        return dcId == null ? "" : dcId;
    }

    @Override
    public String getCardId(ApduBuffer cardHash) {
        return getCardIdByHash(cardHash.getHexString());
    }

    @Override
    public String getCardHash(String dcId) {
        return queryString("SELECT card_hash FROM " + CARDS + " WHERE card_id = ?", dcId);
    }

    @Override
    public void storeCardData(String dcId, ApduBuffer atc) {
        ContentValues values = new ContentValues();
        values.put("atc", atc.getBytes());
        db.update(CARDS, values, "card_id = ?", new String[] {arg(dcId)});
    }

    @Override
    public byte[] getCardAtc(String dcId) {
        byte[] atc = queryBlob("SELECT atc FROM " + CARDS + " WHERE card_id = ?", dcId);
        return atc == null || atc.length < 2 ? new byte[2] : atc;
    }

    @Override
    public WipeCardResult wipeCard(String dcId) {
        if (!DC_ID.isValid(dcId)) {
            return WipeCardResult.ERROR_INVALID_DC_ID;
        }
        String[] args = {dcId};
        if (db.delete(CARDS, "card_id = ?", args) == 0) {
            return WipeCardResult.ERROR_CARD_NOT_FOUND;
        }
        db.delete(CARD_STATUS, "card_id = ?", args);
        db.delete(KEY_COUNT_REPORT, "card_id = ?", args);
        return WipeCardResult.OK;
    }

    // ---- session keys (suk_list, max_suk_count)

    @Override
    public ProvisionSUKResult provisionSuk(DcSuk suk) {
        if (getState() == LDEState.UNINITIALIZED) {
            return ProvisionSUKResult.ERROR_UNINITIALIZED_LDE;
        }
        DcSukContent content = suk.getTEMP_KEY_CONTENT();
        if (suk.getTEMP_KEY_ID() == null || content == null || content.getHash() == null || !content.isValid()) {
            return ProvisionSUKResult.ERROR_INVALID_DC_SUK;
        }
        String cardHash = content.getHash().getHexString();
        if ("".equals(getCardIdByHash(cardHash))) {
            return ProvisionSUKResult.ERROR_CARD_NOT_FOUND;
        }
        ContentValues values = new ContentValues();
        values.put("suk_id", suk.getTEMP_KEY_ID().getHexString());
        values.put("suk_info", bytes(content.getTemp_Key_Info()));
        values.put("suk_cl_umd", seal(content.getTMP_CL_UMD()));
        values.put("suk_cl_md", seal(content.getTMP_CL_MD()));
        values.put("suk_rp_umd", seal(content.getTMP_RP_UMD()));
        values.put("suk_rp_md", seal(content.getTMP_RP_MD()));
        values.put("idn", bytes(content.getIDN()));
        values.put("atc", bytes(content.getATC()));
        values.put("hash", cardHash);
        return db.insert(SUKS, null, values) == -1 ? ProvisionSUKResult.INTERNAL_ERROR : ProvisionSUKResult.OK;
    }

    @Override
    public List getSuks(String cardHash) {
        List suks = new ArrayList();
        Cursor c = db.rawQuery("SELECT suk_id, suk_info, suk_cl_umd, suk_cl_md, suk_rp_umd, suk_rp_md, idn, atc, hash FROM "
                + SUKS + " WHERE hash = ? ORDER BY internal_counter", new String[] {upper(cardHash)});
        try {
            while (c.moveToNext()) {
                DcSukContent content = new DcSukContent();
                content.setTemp_Key_Info(wrap(c.getBlob(1)));
                content.setTMP_CL_UMD(open(c.getBlob(2)));
                content.setTMP_CL_MD(open(c.getBlob(3)));
                content.setTMP_RP_UMD(open(c.getBlob(4)));
                content.setTMP_RP_MD(open(c.getBlob(5)));
                content.setIDN(wrap(c.getBlob(6)));
                content.setATC(wrap(c.getBlob(7)));
                content.setHash(BufferFactory.instance.fromHex(c.getString(8)));
                DcSuk suk = new DcSuk();
                suk.setTEMP_KEY_ID(BufferFactory.instance.fromHex(c.getString(0)));
                suk.setTEMP_KEY_CONTENT(content);
                suks.add(suk);
            }
        } finally {
            c.close();
        }
        return suks;
    }

    @Override
    public DcSuk getSuk(String cardHash) {
        List suks = getSuks(cardHash);
        return suks.isEmpty() ? null : (DcSuk) suks.get(0);
    }

    @Override
    public List getCardSuks(String dcId) {
        return getSuks(getCardHash(dcId));
    }

    @Override
    public void deleteSuk(String dcId, String sukId) {
        db.delete(SUKS, "suk_id = ? AND hash = ?", new String[] {arg(sukId), upper(getCardHash(dcId))});
    }

    @Override
    public WipeSukResult wipeSuks(String cardHash) {
        if (cardHash == null) {
            return WipeSukResult.ERROR_CARD_NOT_FOUND;
        }
        db.delete(SUKS, "hash = ?", new String[] {upper(cardHash)});
        return WipeSukResult.OK;
    }

    @Override
    public void refreshCard(String dcId) {
        // the card takes its new key: no earlier key of the card may remain
        db.delete(SUKS, "hash = ?", new String[] {upper(getCardHash(dcId))});
    }

    /**
     * A new batch of keys for the card hash: its key count restarts at 1.
     */
    @Override
    public void markSukAdded(String cardHash) {
        putInt(MAX_SUK_COUNT, "card_hash", upper(cardHash), "suk_count", 1);
    }

    /**
     * One more key of the current batch for the card hash.
     */
    @Override
    public boolean incrementFetchIndex(String cardHash) {
        putInt(MAX_SUK_COUNT, "card_hash", upper(cardHash), "suk_count", getFetchIndex(cardHash) + 1);
        return true;
    }

    @Override
    public int getFetchIndex(String cardHash) {
        return getInt(MAX_SUK_COUNT, "card_hash", upper(cardHash), "suk_count", 0);
    }

    @Override
    public int getMaxSukCount(String dcId) {
        return getFetchIndex(getCardHash(dcId));
    }

    /**
     * Visa: the payments the new key allows (its counter limit, IDN bytes 9-10, less the card ATC), kept as the
     * card's maximum.
     */
    @Override
    public int getSukFetchIndex(DcSuk suk) {
        String cardHash = suk.getTEMP_KEY_CONTENT().getHash().getHexString();
        byte[] idn = suk.getTEMP_KEY_CONTENT().getIDN().getBytes();
        byte[] atc = getCardAtc(getCardIdByHash(cardHash));
        int count = (((idn[9] & 0xFF) << 8) | (idn[10] & 0xFF)) - (((atc[0] & 0xFF) << 8) | (atc[1] & 0xFF));
        if (count < 0) {
            count = 0;
        }
        putInt(MAX_SUK_COUNT, "card_hash", upper(cardHash), "suk_count", count);
        return count;
    }

    // ---- card status, sending-report status, default cards

    @Override
    public void setCardStatus(String dcId, Integer status) {
        putInt(CARD_STATUS, "card_id", arg(dcId), "card_statu", status.intValue());
    }

    @Override
    public int getCardStatus(String dcId) {
        return getInt(CARD_STATUS, "card_id", arg(dcId), "card_statu", 0);
    }

    @Override
    public void setKeyCountReport(String dcId, Integer status) {
        putInt(KEY_COUNT_REPORT, "card_id", arg(dcId), "key_count_report", status.intValue());
    }

    @Override
    public int getSendingReportStatus(String dcId) {
        return getInt(KEY_COUNT_REPORT, "card_id", arg(dcId), "key_count_report", 0);
    }

    @Override
    public void setDefaultContactlessCard(String dcId) {
        setDefaultCard("default_cl", dcId);
    }

    @Override
    public String getDefaultContactlessCard() {
        return getDefaultCard("default_cl");
    }

    @Override
    public void setDefaultRemoteCard(String dcId) {
        setDefaultCard("default_rp", dcId);
    }

    @Override
    public String getDefaultRemoteCard() {
        return getDefaultCard("default_rp");
    }

    // ---- transaction logs (card_transaction_list)

    @Override
    public AddToLogResult addTransactionLog(TransactionLog log) {
        ContentValues values = new ContentValues();
        values.put("card_id", log.getDcID());
        values.put("time_stamp", System.currentTimeMillis());
        values.put("trans_log", log.getAsByteArray());
        values.put("is_send", 0);
        return db.insert(LOGS, null, values) == -1 ? AddToLogResult.INTERNAL_ERROR : AddToLogResult.OK;
    }

    /**
     * @return the card's logs not yet reported to the CMS, oldest first, as {@link TransactionData}
     */
    @Override
    public List getLogs(String dcId) {
        List logs = new ArrayList();
        Cursor c = db.rawQuery("SELECT trans_log FROM " + LOGS + " WHERE card_id = ? AND is_send = 0 ORDER BY time_stamp",
                new String[] {arg(dcId)});
        try {
            while (c.moveToNext()) {
                TransactionLog log = new TransactionLog(c.getBlob(0));
                TransactionData data = new TransactionData();
                data.amount = hex(log.getAmount());
                data.cryptogramFormat = log.getCryptogramFormat();
                data.atc = hex(log.getATC());
                data.applicationCryptogram = hex(log.getCryptogram());
                data.date = hex(log.getDate());
                data.currencyCode = hex(log.getCurrencyCode());
                logs.add(data);
            }
        } finally {
            c.close();
        }
        return logs;
    }

    @Override
    public void clearLogs(String dcId) {
        ContentValues values = new ContentValues();
        values.put("is_send", 1);
        db.update(LOGS, values, "card_id = ? AND is_send = 0", new String[] {arg(dcId)});
    }

    @Override
    public void clearLogState(String dcId) {
        setKeyCountReport(dcId, 0);
    }

    /**
     * @return all logs of the card, newest first
     */
    @Override
    public List getTransactionLogs(String dcId) {
        List logs = new ArrayList();
        Cursor c = db.rawQuery("SELECT trans_log FROM " + LOGS + " WHERE card_id = ? ORDER BY time_stamp DESC",
                new String[] {arg(dcId)});
        try {
            while (c.moveToNext()) {
                logs.add(new TransactionLog(c.getBlob(0)));
            }
        } finally {
            c.close();
        }
        return logs;
    }

    // ---- helpers

    private static DC_CP parse(ApduBuffer cardProfile) {
        return ((ResponseDeserializer) SingletonBase.instance).parseDcCp(cardProfile);
    }

    private void setDefaultCard(String column, String dcId) {
        ContentValues values = new ContentValues();
        values.put(column, dcId);
        if (db.update(DEFAULT_CARDS, values, null, null) == 0) {
            db.insert(DEFAULT_CARDS, null, values);
        }
    }

    private String getDefaultCard(String column) {
        String dcId = queryString("SELECT " + column + " FROM " + DEFAULT_CARDS);
        return dcId == null ? "" : dcId;
    }

    private void putInt(String table, String keyColumn, String key, String column, int value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        if (db.update(table, values, keyColumn + " = ?", new String[] {key}) == 0) {
            values.put(keyColumn, key);
            db.insert(table, null, values);
        }
    }

    private int getInt(String table, String keyColumn, String key, String column, int defaultValue) {
        Cursor c = db.rawQuery("SELECT " + column + " FROM " + table + " WHERE " + keyColumn + " = ?", new String[] {key});
        try {
            return c.moveToFirst() && !c.isNull(0) ? c.getInt(0) : defaultValue;
        } finally {
            c.close();
        }
    }

    private String queryString(String sql, String... args) {
        Cursor c = db.rawQuery(sql, args(args));
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    private byte[] queryBlob(String sql, String... args) {
        Cursor c = db.rawQuery(sql, args(args));
        try {
            return c.moveToFirst() ? c.getBlob(0) : null;
        } finally {
            c.close();
        }
    }

    private static String[] args(String[] args) {
        for (int i = 0; i < args.length; i++) {
            args[i] = arg(args[i]);
        }
        return args;
    }

    private static String arg(String value) {
        return value == null ? "" : value;
    }

    private static String upper(String value) {
        return arg(value).toUpperCase();
    }

    private static byte[] bytes(ApduBuffer value) {
        return value == null ? null : value.getBytes();
    }

    private static ApduBuffer wrap(byte[] value) {
        return value == null ? null : new ApduBuffer(value);
    }

    private static String hex(ApduBuffer value) {
        return value == null ? null : value.getHexString();
    }

    /**
     * Encrypts a value for storage: padding method 2 (0x80, then zeros to a multiple of 16), AES with the storage key.
     */
    private byte[] seal(ApduBuffer value) {
        if (value == null) {
            return null;
        }
        byte[] padded = new byte[(value.getLength() / 16 + 1) * 16];
        System.arraycopy(value.getBytes(), 0, padded, 0, value.getLength());
        padded[value.getLength()] = (byte) 0x80;
        try {
            return crypto.transform(new ApduBuffer(padded), storageKey, true).getBytes();
        } catch (CryptoException e) {
            throw new IllegalStateException(e);
        }
    }

    private ApduBuffer open(byte[] sealed) {
        if (sealed == null) {
            return null;
        }
        byte[] padded;
        try {
            padded = crypto.transform(new ApduBuffer(sealed), storageKey, false).getBytes();
        } catch (CryptoException e) {
            throw new IllegalStateException(e);
        }
        int end = padded.length - 1;
        while (end > 0 && padded[end] == 0) {
            end--;
        }
        return new ApduBuffer(padded, end);
    }
}
