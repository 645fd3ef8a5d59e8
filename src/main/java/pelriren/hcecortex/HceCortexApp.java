/*
 * Base class an app extends to set up the HCE stack. Its constructor builds the HCE library
 * through ExpertAppBridge only when the device supports it. It then installs the default list
 * provider and creates the HTTP client and local database, and hands them all to a new
 * HceCortexServices. Subclasses supply the CMS configuration and the activity and service classes
 * through the abstract methods, which the bridges call back into.
 */
package pelriren.hcecortex;

import android.app.Application;
import android.content.Context;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Build;

import defaults.DefaultListProvider;
import lists.ListProvider;
import app.db.CortexDatabase;
import app.net.HttpClientApi;
import app.net.HttpClientImpl;

import pelriren.hcecortex.userInterface.CortexCMSConfiguration;

import com.beldevex.hcelib.HCExpertApplication;
import com.beldevex.mastercard.mcbp.remotemanagement.CMSConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class HceCortexApp {

    private HCExpertApplication hceLib;
    private HceCortexServices hceCortexServices;
    private static final String TAG = "HceCortexApp";

    public HceCortexApp(Application application) {

        // The library is built only on Lollipop or later with an NFC adapter. Otherwise hceLib
        // stays null, and HceCortexServices takes its no-HCE paths, such as the local-database
        // check in initialize.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (checkNfcSupport(application)) {
                this.hceLib = new ExpertAppBridge(this).manualInitialisation(application);
            }
        }

        // Assigned before HceCortexServices is created, so the services see the default provider.
        ListProvider.instance = new DefaultListProvider();

        HttpClientApi httpClientApi = new HttpClientImpl();
        httpClientApi.clearCertificate();
        httpClientApi.setHostName("");

        CortexDatabase cortexDatabase = new CortexDatabase(application);

        // setCortexCMSConfiguration is called from this superclass constructor, so the subclass's
        // own field initialisers have not yet run when it executes.
        this.hceCortexServices = new HceCortexServices(hceLib, httpClientApi, setCortexCMSConfiguration(), cortexDatabase, application);
    }


    /**
     * Returns true when the NFC manager reports a default adapter. A device without NFC hardware
     * yields null and hence false.
     */
    private boolean checkNfcSupport(Context context) {
        NfcManager manager = (NfcManager) context.getSystemService(Context.NFC_SERVICE);
        NfcAdapter adapter = manager.getDefaultAdapter();
        if (adapter != null) {
            return true;
        } else
            return false;
    }

    // The Developer implements this method to supply their CMS configuration.
    public abstract CortexCMSConfiguration setCortexCMSConfiguration();

    final CMSConfiguration setCmsConfig() {
        return new CmsConfigBridge(this);
    }

    // The Developer implements this method to return the class given to the HCE library as its default activity.
    public abstract Class setDefaultHceClass();

    // The Developer implements this method to reference their HCE service class implementation
    public abstract Class setHCEServiceClass();

    private byte[] toByteArray(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1)
            out.write(c);
        return out.toByteArray();
    }

    public HceCortexServices getHceCortexServices() {
        return hceCortexServices;
    }

    public HCExpertApplication getHceLib() {
        return hceLib;
    }

}
