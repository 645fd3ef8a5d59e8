/*
 * Gathers a snapshot of Android device properties for the payment library and answers live
 * device-state questions. The constructor reads Wi-Fi, NFC, display and build data once and stores
 * it into the inherited fields, including a tamper flag from the app security check.
 * computeDeviceHash later joins several of those stored fields with the wallet id and the optional
 * IMEI and MAC arguments and returns their SHA-256 digest, so it relies on the constructor having
 * filled them. The other overrides query system services on every call rather than caching
 * results.
 */
package com.beldevex.mastercard.mcbp.core;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Build;
import android.os.Debug;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.beldevex.hcelib.LockType;
import com.sybelix.crypto.CryptoException;
import com.sybelix.mobile_api.bytes.ApduBuffer;
import com.sybelix.mobile_api.bytes.ByteBody;

import security.AppSecurityCheck;
import security.ThreatDetectedException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Device information provider, implementation for Android platform.
 */
public final class DeviceInfoProvider extends DeviceInfo {

  /**
   * Kept because getDeviceId, getLockType, isScreenUnlocked and isNetworkConnected look up system
   * services through it long after construction.
   */
  private Context context;

  public DeviceInfoProvider(Context context) {
    this.context = context;
    // Services are fetched by their service-name strings; the Wi-Fi connection info supplies
    // macAddress and the NFC adapter decides nfcAvailable.
    WifiManager system = (WifiManager) context.getSystemService("wifi");
    WifiInfo connectionInfo = system.getConnectionInfo();
    NfcManager nfcManager = (NfcManager) context.getSystemService("nfc");
    NfcAdapter adapter = nfcManager.getDefaultAdapter();
    Point point = new Point();
    WindowManager windowManager = (WindowManager) context.getSystemService("window");
    Display display = windowManager.getDefaultDisplay();
    // getRealSize fills the point with the full display size in pixels, including any area taken
    // by system bars.
    display.getRealSize(point);
    platform = "ANDROID";
    osVersion = Build.VERSION.RELEASE;
    osIncremental = Build.VERSION.INCREMENTAL;
    manufacturer = Build.MANUFACTURER;
    model = Build.MODEL;
    product = Build.PRODUCT;
    androidId = Settings.Secure
        .getString(context.getContentResolver(), "android_id");
    String nfcFlag;
    // A null default adapter means the device has no NFC, stored as "0"; otherwise "1". This flag
    // string is also hashed by computeDeviceHash.
    if (adapter == null) {
      nfcFlag = "0";
    } else {
      nfcFlag = "1";
    }

    nfcAvailable = nfcFlag;
    macAddress = connectionInfo.getMacAddress();
    // A 1080 by 1920 display gives "1080X1920".
    screenResolution = String.valueOf(point.x) + "X" + String.valueOf(point.y);
    fingerprint = Build.FINGERPRINT;
    version = "1.9.9.9";
    // The security check runs only here, so the flag reflects the state at construction time.
    tampered = isTampered(context);
  }

  /**
   * @return true if the security check reports a threat, false if not
   */
  private static boolean isTampered(Context context) {
    // Only ThreatDetectedException maps to true; any unchecked exception from the check propagates
    // out of the constructor.
    boolean result;
    try {
      AppSecurityCheck.assertNotCompromised(context);
      result = false;
    } catch (ThreatDetectedException e) {
      result = true;
    }
    return result;
  }

  /**
   * Reads the active password quality by reflection on a hidden platform class built with the
   * context, then maps the integer to a LockType. Any failure, such as the class or method being
   * absent or the call being refused, yields LockType.ERROR.
   */
  private static LockType getLockScreenType(Context context) {
    try {
      Class utilsClass = Class.forName("com.android.internal.widget.LockPatternUtils");
      Constructor constructor = utilsClass.getConstructor(new Class[]{Context.class});
      Object utils = constructor.newInstance(new Object[]{context});
      Method method = utilsClass.getMethod("getActivePasswordQuality", new Class[0]);
      int quality = ((Integer) method.invoke(utils)).intValue();
      LockType lockType;
      // Exact values are tested before the thresholds, so order matters: 65536 gives PATERN,
      // 131072 gives PASSCODE, 400000 gives FINGERPRINT, 393216 itself and 262144 both fall to the
      // > 32768 test and give PASSCODE, and 20000 gives OTHER.
      if (quality == 0) {
        lockType = LockType.NONE;
      } else if (quality == 65536) {
        lockType = LockType.PATERN;
      } else if (quality == 131072) {
        lockType = LockType.PASSCODE;
      } else if (quality > 393216) {
        lockType = LockType.FINGERPRINT;
      } else if (quality > 32768) {
        lockType = LockType.PASSCODE;
      } else {
        lockType = LockType.OTHER;
      }

      return lockType;
    } catch (Exception e) {
      return LockType.ERROR;
    }
  }

  /**
   * Sizes the buffer in one pass and fills it in a second; both passes must add the same fields
   * under the same conditions and in the same order. If the size falls short, put throws
   * BufferOverflowException; if it overshoots, the trailing zero bytes are hashed too.
   */
  @Override
  public ApduBuffer computeDeviceHash(ApduBuffer walletId, String imei, String mac)
      throws CryptoException {

    // The wallet id enters the hash as its hex text, not as its raw bytes.
    String p_id = walletId.getHexString();

    int total = p_id.length();
    total += platform.length();

    total += osIncremental.getBytes().length;
    total += manufacturer.getBytes().length;
    total += model.getBytes().length;
    total += product.getBytes().length;

    // A null IMEI or MAC is left out of both passes, so the digest then covers only the remaining
    // fields.
    if (imei != null && imei != "") {
      total += imei.getBytes().length;
    }

    if (mac != null && mac != "") {
      total += mac.getBytes().length;
    }

    total += nfcAvailable.length();

    ByteBuffer temp = ByteBuffer.wrap(new byte[total]);

    temp.put(p_id.getBytes());
    temp.put(platform.getBytes());

    temp.put(osIncremental.getBytes());
    temp.put(manufacturer.getBytes());
    temp.put(model.getBytes());
    temp.put(product.getBytes());

    if (imei != null && imei != "") {
      temp.put(imei.getBytes());
    }
    if (mac != null && mac != "") {

      temp.put(mac.getBytes());
    }

    temp.put(nfcAvailable.getBytes());

    MessageDigest messageDigest;

    try {
      messageDigest = MessageDigest.getInstance("SHA-256");
    } catch (NoSuchAlgorithmException e) {
      throw new CryptoException(e.getMessage());
    }

    // array() returns the whole backing array, so the digest covers every byte that was allocated.
    byte[] digest = messageDigest.digest(temp.array());

    return new ByteBody(digest);
  }

  @Override
  public String getDeviceId() {

    // Stays empty when the permission is missing; when granted, the telephony value is returned as
    // is and may be null.
    String result = "";

    //requires "Manifest.permission.READ_PHONE_STATE" permission

    if (context.checkCallingOrSelfPermission("android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED) {
      TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService("phone");
      result = telephonyManager.getDeviceId();

    }

    return result;
  }

  @Override
  public LockType getLockType() {

    LockType result;

    // The reflective lookup runs again on each call, so a lock-screen change shows up at once.
    result = getLockScreenType(context);

    return result;
  }

  @Override
  public boolean isScreenUnlocked() {

    boolean result;

    KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService("keyguard");
    // inKeyguardRestrictedInputMode is true while the lock screen is shown, so the result is true
    // only when it is not.
    result = !keyguardManager.inKeyguardRestrictedInputMode();

    return result;
  }

  @Override
  public boolean isNetworkConnected() {

    boolean result;

    ConnectivityManager conMgr =
        (ConnectivityManager) context.getSystemService("connectivity");

    // Remains false when the connectivity manager or its network list is missing or when no
    // network is CONNECTED; the loop stops at the first connected one.
    result = false;

    NetworkInfo[] connections = null;

    if (conMgr != null) {
      connections = conMgr.getAllNetworkInfo();
    }

    if (connections != null) {
      for (int i = 0; i < connections.length; i++) {
        if (connections[i].getState() == NetworkInfo.State.CONNECTED) {
          result = true;
          break;
        }
      }
    }

    return result;
  }

  @Override
  public boolean isDebuggerAttached() {
    boolean result;
    // Reports whether a debugger is attached at this moment, not at startup.
    result = Debug.isDebuggerConnected();
    return result;
  }

  @Override
  public boolean isEmulator() {

    boolean result;

    // Any single match marks an emulator. The comparisons are exact and case-sensitive, except the
    // fingerprint, which is a substring test. Build fields are read directly here rather than
    // through the copies cached by the constructor.
    if (Build.PRODUCT.equals("sdk") || Build.PRODUCT.equals("google_sdk")
        || Build.PRODUCT.equals("sdk_x86") || Build.PRODUCT.equals("vbox86p")
        || Build.MANUFACTURER.equals("unknown")
        || Build.MANUFACTURER.equals("Genymotion")
        || Build.BRAND.equals("generic") || Build.BRAND.equals("generic_x86")
        || Build.DEVICE.equals("generic") || Build.DEVICE.equals("generic_x86")
        || Build.DEVICE.equals("vbox86p") || Build.MODEL.equals("sdk")
        || Build.MODEL.equals("google_sdk")
        || Build.MODEL.equals("Android SDK built for x86")
        || Build.HARDWARE.equals("goldfish") || Build.HARDWARE.equals("vbox86")
        || Build.FINGERPRINT.contains("generic/sdk/generic")) {
      result = true;
    } else {
      result = false;
    }

    return result;
  }
}
