package com.obsalio.nmhms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.huawei.hms.ads.installreferrer.api.InstallReferrerClient;
import com.huawei.hms.ads.installreferrer.api.ReferrerDetails;
import com.obsalio.InstallReferrerResult;

/** The install referrer (Kotlin object) as the app calls it, the HMS referrer service played by the stubs/ client. */
@RunWith(RobolectricTestRunner.class)
public class NMInstallReferrerHelperTest {

    private static final String REFERRER = "nm_fid%3Df-77%26nm_campid%3D12%26nm_source%3Dsms%26nm_deeplink";

    private final List<HashMap<String, String>> received = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    private final InstallReferrerResult result = new InstallReferrerResult() {
        @Override
        public void onInstallReferrerReceived(HashMap<String, String> params, String error) {
            received.add(params);
            errors.add(error);
        }
    };

    @After
    public void serviceGone() {
        InstallReferrerClient.setReferrerDetails(null);
    }

    private void track(String preUrl, String preClickTime) {
        received.clear();
        errors.clear();
        NMInstallReferrerHelper.INSTANCE.trackInstallReferrer(RuntimeEnvironment.getApplication(), preUrl, preClickTime, result);
    }

    @Test
    public void referrerParamsAndSkipRule() {
        HashMap<String, String> params = NMInstallReferrerHelper.INSTANCE.retrieveReferrerParams(REFERRER);
        assertEquals("f-77", params.get(NMInstallReferrerHelper.KEY_FID));
        assertEquals("12", params.get(NMInstallReferrerHelper.KEY_CAMPAIGN_ID));
        assertTrue(params.containsKey(NMInstallReferrerHelper.KEY_DEEPLINK));
        assertNull(params.get(NMInstallReferrerHelper.KEY_DEEPLINK));
        assertNull(NMInstallReferrerHelper.INSTANCE.retrieveReferrerParams(""));

        NMInstallReferrerHelper h = NMInstallReferrerHelper.INSTANCE;
        assertTrue(h.shouldSkipInstallReferrer("", "1", null, null));      // nothing to report
        assertFalse(h.shouldSkipInstallReferrer("a=b", "1", null, null));  // first time
        assertTrue(h.shouldSkipInstallReferrer("a=b", "1", " a=b\n", "1")); // unchanged
        assertFalse(h.shouldSkipInstallReferrer("a=b", "2", "a=b", "1"));  // clicked again
    }

    @Test
    public void trackReportsTheReferrerOnceAndSkipsItWhenUnchanged() {
        InstallReferrerClient.setReferrerDetails(new ReferrerDetails(REFERRER, 1700000000L, 1700000100L));
        track(null, null);
        HashMap<String, String> params = received.get(0);
        assertNull(errors.get(0));
        assertEquals("f-77", params.get(NMInstallReferrerHelper.KEY_FID));
        assertEquals("1700000100", params.get("installTime"));
        assertEquals("1700000000", params.get("clickTime"));
        assertEquals(REFERRER, params.get("referrerLink"));

        // the app keeps the link and click time it was given and hands them back on the next start
        track(params.get("referrerLink"), params.get("clickTime"));
        assertEquals(1, received.size());
        assertNull(received.get(0));
        assertEquals("No change on InstallReferrer, skipping!!", errors.get(0));

        InstallReferrerClient.setReferrerDetails(new ReferrerDetails("nm_source%3Dsms", 1700000200L, 1700000300L));
        track(params.get("referrerLink"), params.get("clickTime"));
        assertNull(received.get(0));
        assertEquals("InstallReferrer :: KEY_FID or KEY_CAMPAIGN_ID not found", errors.get(0));

        // service unavailable (response code 1): the helper reports the failure
        InstallReferrerClient.setReferrerDetails(null);
        track(null, null);
        assertEquals(1, received.size());
        assertNull(received.get(0));
        assertEquals("InstallReferrer service not available. Response code :: 1", errors.get(0));
    }
}
