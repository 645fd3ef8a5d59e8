package com.beldevex.mastercard.mcbp.remotemanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

import app.http.ApiResponse;
import app.http.HttpClient;
import app.http.RequestBuilder;
import app.response.FlexResponseDeserializer;
import com.beldevex.hcelib.Bootstrap;
import com.beldevex.hcelib.CardUpdateResults;
import com.beldevex.mastercard.mcbp.core.DeviceInfoProvider;
import com.beldevex.mastercard.mcbp.userinterface.UIListener;
import com.sybelix.crypto.CryptoEngine;
import com.sybelix.crypto.DefaultCryptoEngine;
import com.sybelix.lde.AdditionalCheckHelper;
import com.sybelix.lde.LocalDataEngine;
import com.sybelix.lde.data.MobileKeys;
import com.sybelix.mobile_api.bytes.ApduBuffer;
import device.DeviceEngineFactory;

/**
 * A CMS session message built with the engine (E(K_conf, step code | session code) | MAC(K_mac, ..)) run through
 * openRemoteSession: its slicing, MAC check and decrypt must give back both codes. The step code (32, device info)
 * picks the command, as the ManageWallet answer's FunctionType is not in the step table; the session code gives the
 * authentication code and the session keys of both protected blocks. The device info carries a non-ASCII model name.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OpenRemoteSessionTest {

    private static final String MODEL = "Çağrı Telefonu ŞÖ";
    private final CryptoEngine engine = new CryptoEngine();
    private final List<Map<String, String>> sent = new ArrayList<>();
    private final Deque<String> answers = new ArrayDeque<>();

    @Test
    public void sessionMessageGivesBackStepCodeAndSessionCode() throws Exception {
        ShadowBuild.setModel(MODEL);
        Context ctx = RuntimeEnvironment.getApplication();
        Bootstrap.initializeSingletons();
        LocalDataEngine lde = new LocalDataEngine(new DeviceEngineFactory(ctx, new DefaultCryptoEngine()));
        RemoteManager rm = manager(ctx, lde);
        ApduBuffer walletId = engine.generateRandomBytes(16), conf = engine.generateRandomBytes(16);
        ApduBuffer mac = engine.generateRandomBytes(16), device = engine.generateRandomBytes(32);
        ApduBuffer code = engine.generateRandomBytes(29);
        ApduBuffer c = engine.transform(new ApduBuffer("000020").append(code), conf, true);
        String head = "00112233445566778899" + "0A1B2C3D" + c.getHexString(), tail = "A1B2C3D4E5F6";
        String rns = head + engine.computeMac(c, mac).getHexString() + tail;

        rm.openRemoteSession(new ApduBuffer(rns));   // no wallet yet: ignored
        assertTrue(sent.isEmpty());
        lde.store.newWallet(new AdditionalCheckHelper(walletId, "http://cms.test/rm", new MobileKeys(conf, mac), "0"));
        lde.store.loadData(lde.data);
        lde.store.setPinData(device);
        rm.openRemoteSession(new ApduBuffer(head + engine.computeMac(c, conf).getHexString() + tail));   // bad MAC: dropped
        assertTrue(sent.isEmpty());

        ApduBuffer skConf = engine.encrypt(code, conf).copyOfRange(0, 16), skMac = engine.encrypt(code, mac).copyOfRange(0, 16);
        ApduBuffer p = engine.encryptMessage(new ApduBuffer("0102"), skConf, 0, true, false);
        answers.add("{\"ResponseCode\":\"0000\",\"ResponseMessage\":\"\",\"FunctionType\":100,\"CurrentStep\":1,\"Data\":\""
                + p.getHexString() + engine.computeMac(p, skMac).getHexString() + "\",\"RecallWebService\":\"1\"}");
        answers.add("{\"ResponseCode\":\"0001\",\"ResponseMessage\":\"end\",\"FunctionType\":100,\"CurrentStep\":1,"
                + "\"Data\":\"\",\"RecallWebService\":\"0\"}");
        rm.openRemoteSession(new ApduBuffer(rns));

        assertEquals(2, sent.size());
        Map<String, String> first = sent.get(0), second = sent.get(1);
        assertEquals("http://cms.test/rm/ManageWallet", first.get("url"));
        assertEquals(walletId.getHexString(), first.get("WalletId"));
        assertEquals(engine.computeMac(walletId.clone().append(code).append(device)).getHexString(),
                first.get("AuthenticationCode"));
        assertEquals("0A1B2C3D", first.get("NotificationDate"));
        assertEquals("A1B2C3D4E5F6", first.get("RetrievalReferenceNumber"));
        assertEquals("0", first.get("SequenceNumber"));

        // request 1 answers step code 32: the device info, protected under the session keys with counter 1
        assertEquals("1", second.get("SequenceNumber"));
        assertEquals("2", second.get("DataId"));
        ApduBuffer block = new ApduBuffer(second.get("Data"));
        ApduBuffer body = block.copyOfRange(0, block.getLength() - 8);
        assertEquals(engine.computeMac(body, skMac).getHexString(), block.copyOfRange(block.getLength() - 8, block.getLength()).getHexString());
        JSONObject info = new JSONObject(new String(engine.encryptMessage(body, skConf, 1, true, false).getBytes(), StandardCharsets.UTF_8));
        assertEquals(MODEL, info.getString("Model"));
    }

    @Test
    public void serverErrorOnManageWalletReachesTheUiListener() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Bootstrap.initializeSingletons();
        LocalDataEngine lde = new LocalDataEngine(new DeviceEngineFactory(ctx, new DefaultCryptoEngine()));
        RemoteManager rm = manager(ctx, lde);
        ApduBuffer conf = engine.generateRandomBytes(16), mac = engine.generateRandomBytes(16);
        lde.store.newWallet(new AdditionalCheckHelper(engine.generateRandomBytes(16), "http://cms.test/rm", new MobileKeys(conf, mac), "0"));
        lde.store.loadData(lde.data);
        lde.store.setPinData(engine.generateRandomBytes(32));
        ApduBuffer c = engine.transform(new ApduBuffer("000020").append(engine.generateRandomBytes(29)), conf, true);
        final List<String> errors = new ArrayList<>();
        rm.uiListener = new UIListener() {
            public void onCardError(String code, String message) { errors.add(message); }
            public void onCardUpdated(CardUpdateResults result) { }
        };
        answers.add("500");   // the CMS answers ManageWallet with a server error
        rm.openRemoteSession(new ApduBuffer("00112233445566778899" + "0A1B2C3D" + c.getHexString()
                + engine.computeMac(c, mac).getHexString() + "A1B2C3D4E5F6"));
        assertEquals(1, sent.size());
        assertEquals(Collections.singletonList("Connection Error"), errors);
    }

    /** As AppInitializer.initServices builds it, on the scripted CMS below. */
    private RemoteManager manager(Context ctx, LocalDataEngine lde) {
        return new RemoteManager(http(), config(), new DeviceInfoProvider(ctx), new FlexResponseDeserializer(),
                lde.interactionHandler, lde.data, new DefaultCryptoEngine(), new BitmapFileSaver(ctx), false);
    }

    /** The CMS side: takes each request's fields, answers with the next scripted response (or bare HTTP status). */
    private HttpClient http() {
        return new HttpClient() {
            public RequestBuilder createRequest(final String url) {
                final Map<String, String> body = new HashMap<>();
                body.put("url", url);
                sent.add(body);
                return new RequestBuilder() {
                    public String getUrl() {
                        return url;
                    }

                    public void put(String name, String value) {
                        body.put(name, value);
                    }

                    public String toBodyString() {
                        return new JSONObject(body).toString();
                    }
                };
            }

            public ApiResponse execute(RequestBuilder request) {
                String answer = answers.remove();
                ApiResponse response = new ApiResponse(answer.startsWith("{") ? 200 : Integer.parseInt(answer));
                response.body = new ApduBuffer(answer.getBytes(StandardCharsets.UTF_8));
                return response;
            }
        };
    }

    private static CMSConfiguration config() {
        return new CMSConfiguration() {
            public String getWspId() { return "3300"; }
            public String getServiceProviderId() { return "2300"; }
            public boolean isVerified() { return true; }
            public String urlInit() { return "http://cms.test"; }
        };
    }
}
