package app.db;

import android.content.Context;
import android.content.SharedPreferences;

import com.sybelix.lde.WipeWalletResult;

// The one user id whose wallet is set up on this device; kept apart from the card database (LDE).
public final class CortexDatabase {

    private static final String PREFS_NAME = "hce_cortex";
    private static final String KEY_USER_ID = "userId";

    private final SharedPreferences preferences;

    public CortexDatabase(Context context) {
        this.preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public boolean containsUser(String userId) {
        return userId != null && userId.equals(preferences.getString(KEY_USER_ID, null));
    }

    public void saveUserId(String userId) {
        preferences.edit().putString(KEY_USER_ID, userId).commit();
    }

    public WipeWalletResult wipe() {
        if (preferences.edit().remove(KEY_USER_ID).commit()) {
            return WipeWalletResult.OK;
        }
        return WipeWalletResult.INTERNAL_ERROR;
    }
}
