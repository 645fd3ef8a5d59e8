package pelriren.hcecortex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.nfc.NfcAdapter;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNfcAdapter;

import com.ralvadex.nevkart.akillikent.KUApplication;
import com.ralvadex.nevkart.akillikent.KUBusinessLogic;
import com.ralvadex.nevkart.akillikent.NfcPhone;
import com.ralvadex.nevkart.akillikent.TestEnv;
import com.ralvadex.nevkart.akillikent.hce.HceBusinessLogic;
import com.sybelix.lde.LDEState;

/** Root/emulator detection, NFC support and version, as the app asks them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = NfcPhone.class)
public class DeviceChecksTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestEnv.server();
    }

    /** The app started again on the same device: a new HCE library over the stored LDE. */
    private static HceBusinessLogic restart() {
        return new KUBusinessLogic(RuntimeEnvironment.getApplication()).getHceBusinessLogic();
    }

    private static LDEState ldeState(HceBusinessLogic hce) {
        return hce.getHceCortexApp().getHceLib().getBusinessService().getLdeState();
    }

    @Test
    public void anEmulatorIsSeenAsRootedAndItsWalletIsWipedAtStart() throws Exception {
        assertEquals(Boolean.TRUE, TestEnv.initialize("10000000142"));
        assertFalse(TestEnv.services().isRootedDevice());
        HceBusinessLogic sameDevice = restart();
        assertFalse(sameDevice.getHceCortexServices().isRootedDevice());
        assertEquals(LDEState.INITIALIZED, ldeState(sameDevice));

        ShadowBuild.setHardware("goldfish");
        HceBusinessLogic emulator = restart();
        assertTrue(emulator.getHceCortexServices().isRootedDevice());
        assertEquals(LDEState.UNINITIALIZED, ldeState(emulator));
    }

    @Test
    public void nfcPhoneReportsNfcSupportStateAndVersion() {
        HceBusinessLogic hce = TestEnv.hce();
        ShadowNfcAdapter adapter = shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication()));
        assertTrue(hce.hasNFCSupport());
        assertFalse(hce.isNFCEnabled());
        adapter.setEnabled(true);
        assertTrue(hce.isNFCEnabled());
        assertEquals("HceCortex: 1.2.9 - HceLib: 1.9.9.9", TestEnv.services().getVersion());
    }

    @Test
    @Config(application = KUApplication.class)
    public void phoneWithoutNfcHasNoSupportAndIsNotRooted() {
        assertFalse(TestEnv.hce().hasNFCSupport());
        assertFalse(TestEnv.hce().isNFCEnabled());
        assertFalse(TestEnv.services().isRootedDevice());
    }

    @Test
    @Config(application = KUApplication.class)
    public void phoneWithoutNfcReportsTheCortexVersionOnly() {
        assertEquals("HceCortex: 1.2.9", TestEnv.services().getVersion());
    }
}
