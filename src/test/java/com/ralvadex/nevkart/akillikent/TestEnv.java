package com.ralvadex.nevkart.akillikent;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.robolectric.RuntimeEnvironment;

import cmsstandin.StandInServer;
import com.ralvadex.nevkart.akillikent.hce.HceBusinessLogic;
import com.ralvadex.nevkart.akillikent.hce.SimpleCallback;
import pelriren.hcecortex.HceCortexServices;

/** Test helper: one stand-in CMS/backend per test JVM, and the app's own objects as the manifest's application built them. */
public final class TestEnv {

    private static StandInServer server;

    private TestEnv() {
    }

    /** Starts the stand-in once and points the app's Constants at it; call it from @BeforeClass, before the app starts. */
    public static synchronized StandInServer server() throws Exception {
        if (server == null) {
            server = new StandInServer().start(0);
            String base = "http://127.0.0.1:" + server.getPort();
            System.setProperty("hce.cms.url", base + "/cms");
            System.setProperty("hce.backend.url", base + "/backend");
        }
        return server;
    }

    public static HceBusinessLogic hce() {
        return ((KUApplication) RuntimeEnvironment.getApplication()).getKUBusinessLogic().getHceBusinessLogic();
    }

    public static HceCortexServices services() {
        return hce().getHceCortexServices();
    }

    /** initializeIfNot as the app's screens call it: the callback's result, or null when none came. */
    public static Boolean initialize(String userId) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        final AtomicBoolean result = new AtomicBoolean();
        hce().initializeIfNot(userId, RuntimeEnvironment.getApplication(), new SimpleCallback() {
            @Override
            public void onDone(boolean isSuccess) {
                result.set(isSuccess);
                done.countDown();
            }
        });
        return done.await(30, TimeUnit.SECONDS) ? result.get() : null;
    }

    /** A new user's initializeIfNot, waiting until both cards are provisioned (the app calls back once per card). */
    public static boolean register(String userId) throws InterruptedException {
        final CountDownLatch cards = new CountDownLatch(2);
        final AtomicBoolean failed = new AtomicBoolean();
        hce().initializeIfNot(userId, RuntimeEnvironment.getApplication(), new SimpleCallback() {
            @Override
            public void onDone(boolean isSuccess) {
                failed.compareAndSet(false, !isSuccess);
                cards.countDown();
                if (!isSuccess) {
                    cards.countDown();
                }
            }
        });
        return cards.await(30, TimeUnit.SECONDS) && !failed.get();
    }
}
