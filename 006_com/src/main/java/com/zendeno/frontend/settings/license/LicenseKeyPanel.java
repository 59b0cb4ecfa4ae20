package com.zendeno.frontend.settings.license;

import com.welneria.framework.gui.YesNo;
import com.welneria.framework.license.License;
import com.welneria.framework.license.LicensePanel;
import com.install4j.api.Util;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.session.ConfigStore;

import java.awt.Component;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.swing.JOptionPane;

/**
 * The key entry panel of this product: the key is checked against the license of the
 * configuration, and each refusal status of the key check gets its message. The status passed to
 * each hook is the one the shared panel dispatches: -2 an expired key, -3 a key that is not valid,
 * -8 a key of a previous major release, -9 a key of a later major release, -10 a key of another
 * product.
 */
public class LicenseKeyPanel extends LicensePanel {

    private static final int EVAL_DAYS = 10;

    public LicenseKeyPanel(Component parent) {
        super(parent);
    }

    @Override
    public License getLicenseStore() {
        return ConfigStore.getInstance().getSettings();
    }

    @Override
    protected void onKeyRejected() {
        FrontendUtil.showMessage(parent, "The license key you entered has already expired.", JOptionPane.ERROR_MESSAGE);
    }

    @Override
    protected void onKeyExpired() {
        offerSupportMail("The license key you have entered is invalid for this version of " + FrontendApplication.PRODUCT_NAME + ".",
                "Problem with invalid license key");
    }

    @Override
    protected void onKeyLimitReached() {
        YesNo visit = FrontendUtil.askEnumOption(parent,
                "The license key you have entered is only valid for a previous major release of " + FrontendApplication.PRODUCT_NAME + ".\n" +
                "You can get an evaluation key for the current version at " + FrontendApplication.HOMEPAGE_URL + "\n\n" +
                "Would you like to visit the web site now?", YesNo.NO, YesNo.NO, JOptionPane.QUESTION_MESSAGE);
        if (visit.isYes()) {
            Util.showUrl(FrontendApplication.TRIAL_URL);
        }
    }

    @Override
    protected void onKeyRevoked() {
        YesNo visit = FrontendUtil.askEnumOption(parent,
                "The license key you have entered is only valid for a more recent major release of " + FrontendApplication.PRODUCT_NAME + ".\n" +
                "You can download it on " + FrontendApplication.HOMEPAGE_URL + "\n\n" +
                "Would you like to visit the web site now?", YesNo.NO, YesNo.NO, JOptionPane.QUESTION_MESSAGE);
        if (visit.isYes()) {
            Util.showUrl(FrontendApplication.HOMEPAGE_URL);
        }
    }

    @Override
    protected void onKeyNotForProduct() {
        offerSupportMail("The license key you have entered is only valid for a different product.",
                "Problem with license key for different product");
    }

    @Override
    protected void showError(String message) {
        FrontendUtil.showMessage(parent, message, JOptionPane.WARNING_MESSAGE);
    }

    @Override
    protected int getEvalDays() {
        return EVAL_DAYS;
    }

    @Override
    protected String getProductCode() {
        return "zendeno";
    }

    @Override
    protected int getVersionSeries() {
        return Integer.parseInt(FrontendApplication.PRODUCT_VERSION);
    }

    /**
     * The key stays refused; the user may send it to support, then enters another one.
     */
    private void offerSupportMail(String message, String description) {
        YesNo send = FrontendUtil.askEnumOption(parent,
                message + "\nIf you believe that this is an error, please send the license key to\n" +
                FrontendApplication.SUPPORT_EMAIL + "\n\nWould you like to send it now?", YesNo.NO, YesNo.NO, JOptionPane.ERROR_MESSAGE);
        if (!send.isYes()) {
            return;
        }
        try {
            FrontendApplication.getInstance().openRedirectUrl(FrontendApplication.SUPPORT_TARGET,
                    "product=zendeno_" + FrontendApplication.PRODUCT_VERSION + "&type=installation&description=" +
                    URLEncoder.encode(description + "\nLicense Key: >" + getRawKey() + "<", "ISO-8859-1"));
        }
        catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }
    }
}
