package pelriren.hcecortex;

import com.beldevex.hcelib.HCExpertApplication;
import com.beldevex.mastercard.mcbp.hce.AndroidHCEService;

// Apps extend this class and hand their HceCortexApp to the HCE library through setCortexApp().
public abstract class CortexHceService extends AndroidHCEService {

    /**
     * This hands the library the instance HceCortexApp built, which is null below Lollipop or when
     * the device has no NFC adapter.
     */
    @Override
    public HCExpertApplication setApplication() {
        return this.setCortexApp().getHceLib();
    }

    // Subclasses return their HceCortexApp instance.
    public abstract HceCortexApp setCortexApp();

    @Override
    public Class setSecondTapActivity() {
        return null;
    }

    @Override
    public boolean disableTapAndPay() {
        return true;
    }

    @Override
    public boolean withoutPIN() {
        return false;
    }

}
