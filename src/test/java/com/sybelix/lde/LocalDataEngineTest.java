package com.sybelix.lde;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.response.ResponseDeserializer;
import base.SingletonBase;
import cmsstandin.StandInServer.Card;
import cmsstandin.StandInServer.Key;
import com.beldevex.hcelib.Bootstrap;
import com.beldevex.hcelib.CBPCard;
import com.beldevex.mastercard.mcbp.core.mcbpcards.McbpCoreCard;
import com.beldevex.mastercard.mcbp.remotemanagement.TransactionData;
import com.sybelix.core.card.ContextType;
import com.sybelix.core.card.TransactionContext;
import com.sybelix.crypto.CryptoEngine;
import com.sybelix.crypto.DefaultCryptoEngine;
import com.sybelix.lde.data.DcSuk;
import com.sybelix.lde.data.MobileKeys;
import com.sybelix.mobile_api.bytes.ApduBuffer;
import device.DeviceEngineFactory;

/**
 * The LDE as AppInitializer builds it, fed what the stand-in CMS sends (a Mastercard profile and three session keys)
 * and stored the way remote management stores them (steps 13 and 14); read back after restarts of the engine.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LocalDataEngineTest {

    @Test
    public void storedWalletAndCardComeBackAfterRestartAndKeysAreConsumedAndLogged() throws Exception {
        Bootstrap.initializeSingletons();
        LocalDataEngine lde = engine();
        assertEquals(GetAllCardResultCode.ERROR_UNINITIALIZED_LDE, lde.cardCache.getAllCards().getResultCode());
        ApduBuffer walletId = new ApduBuffer("00112233445566778899AABBCCDDEEFF"), conf = new ApduBuffer("0F0E0D0C0B0A09080706050403020100");
        AdditionalCheckHelper wallet = new AdditionalCheckHelper(walletId, "http://cms.test/rm",
                new MobileKeys(conf, new ApduBuffer("1F1E1D1C1B1A19181716151413121110")), "PB");
        assertEquals(InitLDEReturnCodes.OK, lde.store.newWallet(wallet));
        assertEquals(InitLDEReturnCodes.OK, lde.store.updateWalletData(wallet));

        // what the stand-in issues for a transport card: its DC_CP (step 13) and a batch of 3 DC_SUKs (step 14)
        Constructor<Card> newCard = Card.class.getDeclaredConstructor(String.class, String.class, String.class, String.class);
        newCard.setAccessible(true);
        String dcId = "0102030405060708090A0B0C0D0E0F1011";
        Card card = newCard.newInstance(dcId, "5454541234567897", "transport", "Mastercard");
        card.profile = (byte[]) profiles("profile", new Class<?>[] {Card.class}, card);
        ApduBuffer profile = new ApduBuffer(card.profile);
        card.hash = CryptoEngine.INSTANCE.decryptBlock(profile).getHexString();
        List<Key> keys = (List<Key>) profiles("newKeys", new Class<?>[] {Card.class, int.class}, card, 3);
        String sukList = (String) profiles("sukList", new Class<?>[] {Card.class, List.class}, card, keys);

        ResponseDeserializer parser = (ResponseDeserializer) SingletonBase.instance;
        assertEquals(dcId, parser.parseDcCp(profile).getDC_ID().getHexString());
        assertEquals(Provision_DC_CP_Result.OK_DC_CREATED, lde.store.provisionCard(dcId, card.hash, profile));
        assertEquals(Provision_DC_CP_Result.OK_DC_CP_ACTIVATED, lde.store.checkCardProfile(dcId));
        String[] suks = parser.splitIssuerConfig(sukList);
        for (int i = 0; i < suks.length; i++) {
            DcSuk suk = parser.parseDcSuk(suks[i]);
            if (i == 0) {
                lde.store.markSukAdded(card.hash);
            } else {
                lde.store.incrementFetchIndex(card.hash);
            }
            assertEquals(ProvisionSUKResult.OK, lde.store.provisionSuk(suk));
        }

        lde = engine();   // restart: wallet, card and keys from the database
        assertEquals(LDEState.INITIALIZED, lde.getState());
        assertEquals(walletId.getHexString(), lde.data.walletId.getHexString());
        assertEquals(conf.getHexString(), lde.data.keys.getConfKey().getHexString());
        CBPCard[] cards = lde.cardCache.getCards();
        assertEquals(1, cards.length);
        assertTrue(cards[0] instanceof McbpCoreCard);
        assertEquals(dcId, cards[0].getDcId());
        assertEquals(3, lde.interactionHandler.getKeyCount(dcId));
        assertEquals(3, lde.store.getMaxSukCount(dcId));

        // a payment: the card takes its next key, uses it up and logs the transaction
        GetSessionKeysResult next = lde.sessionKeyHandler.getSessionKeysSafe(dcId);
        assertEquals(GetSessionKeysReturnCodes.OK, next.code);
        assertEquals(keys.get(0).id, next.sessionKey.getId());
        assertArrayEquals(keys.get(0).umd, next.sessionKey.getSK_UMD().getBytes());
        lde.sessionKeyHandler.markCredentialUsed(dcId, next.sessionKey.getId());
        TransactionContext tx = new TransactionContext();
        tx.contextType = ContextType.MCHIP_COMPLETED;
        tx.amount = new ApduBuffer("000000000150");
        tx.currencyCode = new ApduBuffer("0949");
        tx.transactionDate = new ApduBuffer("261210");
        tx.ATC = next.sessionKey.getATC();
        tx.cryptogram = new ApduBuffer("1122334455667788");
        assertEquals(AddToLogResult.OK, lde.sessionKeyHandler.addToLog(TransactionLog.fromTransactionContext(dcId, tx, false, false)));
        assertEquals(2, lde.interactionHandler.getKeyCount(dcId));

        lde = engine();   // the used key stays gone, the log stays unsent
        assertEquals(2, lde.interactionHandler.getKeyCount(dcId));
        assertEquals(keys.get(1).id, lde.sessionKeyHandler.getSessionKeysSafe(dcId).sessionKey.getId());
        List<TransactionData> logs = lde.store.getLogs(dcId);
        assertEquals(1, logs.size());
        assertEquals("000000000150", logs.get(0).amount);
        assertEquals(String.format("%04X", keys.get(0).atc), logs.get(0).atc);
        assertEquals("1122334455667788", logs.get(0).applicationCryptogram);
        assertEquals(1, logs.get(0).cryptogramFormat);
    }

    @Test
    public void aSessionKeySentWithoutKeyInfoIsStillRead() {
        Bootstrap.initializeSingletons();
        String umd = "00112233445566778899AABBCCDDEEFF";
        DcSuk suk = ((ResponseDeserializer) SingletonBase.instance).parseDcSuk("{\"TEMP_KEY_ID\":\"00000001\",\"TEMP_KEY_CONTENT\":"
                + "{\"Hash\":\"AB\",\"ATC\":\"0001\",\"TMP_CL_UMD\":\"" + umd + "\",\"TMP_CL_MD\":\"" + umd + "\",\"IDN\":\"0102030405060708\"}}");
        assertTrue(suk.getTEMP_KEY_CONTENT().isValid());
        assertEquals(umd, suk.getSessionKey().getSK_UMD().getHexString());
    }

    /** As AppInitializer.initServices builds it. */
    private static LocalDataEngine engine() {
        return new LocalDataEngine(new DeviceEngineFactory(RuntimeEnvironment.getApplication(), new DefaultCryptoEngine()));
    }

    /** The stand-in's own profile and key makers (package-private in cmsstandin). */
    private static Object profiles(String name, Class<?>[] types, Object... args) throws Exception {
        Method m = Class.forName("cmsstandin.Profiles").getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }
}
