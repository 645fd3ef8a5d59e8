package app.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.sybelix.lde.WipeWalletResult;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CortexDatabaseTest {

    @Test
    public void userIdOutlivesTheInstanceUntilWiped() {
        Context ctx = RuntimeEnvironment.getApplication();
        new CortexDatabase(ctx).saveUserId("10000000301");
        CortexDatabase again = new CortexDatabase(ctx);
        assertTrue(again.containsUser("10000000301"));
        assertFalse(again.containsUser("10000000302"));
        assertEquals(WipeWalletResult.OK, again.wipe());
        assertFalse(new CortexDatabase(ctx).containsUser("10000000301"));
    }
}
