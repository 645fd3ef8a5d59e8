package com.ralvadex.nevkart.akillikent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import cmsstandin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = NfcPhone.class)
public class RegisterWalletTest {

    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = TestEnv.server();
    }

    @Test
    public void newDeviceRegistersAndActivatesTheWallet() throws Exception {
        int before = server.wallets().size();
        assertEquals(Boolean.TRUE, TestEnv.initialize("10000000146"));
        assertTrue(TestEnv.hce().isWalletActivated());
        assertEquals(before + 1, server.wallets().size());
    }
}
