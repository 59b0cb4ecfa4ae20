/*
 * Reacts to license-key validation results with Swing dialogs, reading the current license from
 * the profiler configuration. Each status hook shows either a message or a two-button option
 * dialog. Picking the second button either opens a web page through Util.showUrl or sends a
 * support request that carries the raw key text the user typed. The remaining overrides give the
 * base panel a fixed evaluation day count, product code and product version.
 */
package com.zendeno.frontend.license;

import com.welneria.framework.license.License;
import com.welneria.framework.license.LicensePanel;
import com.install4j.api.Util;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.IconLoader;
import com.zendeno.platform.PlatformUtils;
import com.zendeno.settings.ProfilerConfig;

import java.awt.Component;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.swing.JOptionPane;

public class LicenseErrorDialog extends LicensePanel {

    public LicenseErrorDialog(Component parentComponent) {
        super(parentComponent);
    }

    @Override
    public License getLicenseInfo() {
        // Returns the probe license held by the configuration singleton at call time, so the panel
        // checks whatever key is stored there now.
        return ProfilerConfig.getInstance().getProbeLicense();
    }

    @Override
    protected void onStatusMinus2() {
        IconLoader.showMessage(parentComponent, "The license key you entered has already expired.", null, JOptionPane.ERROR_MESSAGE);
    }

    @Override
    protected void onStatusMinus3() {
        int choice = IconLoader.showOptionDialog(parentComponent,
                "Invalid license key",
                "The license key you have entered is invalid for this version of ZendeNo.\n" +
                        "If you believe that this is an error, please send the license key to\n" +
                        "support@vendor.example", new String[]{"Enter new key", "Send mail"}, 0);
        // The option labels are passed in order, so index 1 means "Send mail". Index 0, the
        // default, and any other result do nothing here and leave the user to enter a new key.
        if (choice == 1) {
            try {
                // The request body is form-style: the product prefix joined to the platform name,
                // a fixed type, and a URL-encoded description. The key is wrapped in > and < so
                // leading or trailing spaces stay visible. Encoding turns spaces into + and the
                // line break into %0A.
                FrontendApplication.getInstance().sendRequest("support",
                        "product=zendeno_" + PlatformUtils.getPlatformName(false) +
                                "&type=installation" +
                                "&description=" + URLEncoder.encode(
                                "Problem with invalid license key\n"
                                        + "License Key: >" + getRawKeyText() + "<", "ISO-8859-1"));
            } catch (UnsupportedEncodingException e) {
                // Every Java platform must support ISO-8859-1. In this branch the method only
                // prints the stack trace and sends nothing.
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onStatusMinus8() {
        int choice = IconLoader.showOptionDialog(parentComponent,
                "Invalid license key",
                "The license key you have entered is only valid for a previous major release of ZendeNo.\n"
                        + "You can get an evaluation key for the current version at "
                        + FrontendApplication.HOME_URL.toString(),
                new String[]{"Enter new key", "Visit web site"}, 0);
        // Index 1 is "Visit web site", which opens the trial page rather than the home page named
        // in the message.
        if (choice == 1) {
            Util.showUrl(FrontendApplication.TRIAL_URL);
        }
    }

    @Override
    protected void onStatusMinus9() {
        int choice = IconLoader.showOptionDialog(parentComponent,
                "Invalid license key",
                "The license key you have entered is only valid for a more recent major release of ZendeNo.\n"
                        + "You can download it on " + FrontendApplication.HOME_URL.toString(),
                new String[]{"Enter new key", "Visit web site"}, 0);
        if (choice == 1) {
            // Here the second button opens the same home page that the message names.
            Util.showUrl(FrontendApplication.HOME_URL);
        }
    }

    @Override
    protected void onStatusMinus10() {
        int choice = IconLoader.showOptionDialog(parentComponent,
                "Invalid license key",
                "The license key you have entered is only valid for a different product.\n" +
                        "If you believe that this is an error, please send the license key to\n" +
                        "support@vendor.example", new String[]{"Enter new key", "Send mail"}, 0);
        // The flow matches the invalid-key case, and only the first description line differs, so
        // the two reports can be told apart.
        if (choice == 1) {
            try {
                FrontendApplication.getInstance().sendRequest("support",
                        "product=zendeno_" + PlatformUtils.getPlatformName(false) +
                                "&type=installation" +
                                "&description=" + URLEncoder.encode(
                                "Problem with license key for different product\n"
                                        + "License Key: >" + getRawKeyText() + "<", "ISO-8859-1"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void showError(String msg) {
        IconLoader.showMessage(parentComponent, msg, null, JOptionPane.WARNING_MESSAGE);
    }

    @Override
    protected int getEvalDays() {
        return 10;
    }

    @Override
    protected String getProductCode() {
        return "zendeno";
    }

    @Override
    protected int getProductVersion() {
        return 10;
    }

}
