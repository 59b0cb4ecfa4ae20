/*
 * Supplies the UI for the base LicenseHandler. It reads the current license from ConfigManager and
 * reports each kind of license-key problem in a dialog parented to the component given at
 * construction. The invalid, previous-release, newer-release and other-product messages each offer
 * two buttons: the first is labelled for entering a new key, and the second leads out to the
 * support contact form with the entered key, the upgrade page or the website. The remaining
 * overrides return fixed values for the base class to read.
 */
package com.zendeno.frontend.license;

import com.welneria.framework.license.LicenseHandler;
import com.welneria.framework.license.LicenseInfo;
import com.install4j.api.Util;
import com.zendeno.config.ConfigManager;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.platform.PlatformDetector;

import java.awt.Component;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.swing.JOptionPane;

public class LicenseMessageHandler extends LicenseHandler {
    public LicenseMessageHandler(Component parent) {
        super(parent);
    }

    @Override
    public LicenseInfo getLicenseInfo() {
        // Same ConfigManager license object from which EvaluationNagDialog reads the remaining
        // days.
        return ConfigManager.getInstance().getLicense();
    }

    @Override
    protected void showLicenseExpiredMessage() {
        DialogUtil.showMessage(parent, FrontendMessages.getMessage("license.key.expired.alert"), null, JOptionPane.ERROR_MESSAGE);
    }

    @Override
    protected void showLicenseInvalidMessage() {
        int response = DialogUtil.showOptionDialog(parent, FrontendMessages.getMessage("invalid.license.key.alert"), FrontendMessages.buildText("invalid.license.key.version.message", "The license key you have entered is invalid for this version of ZendeNo.\nIf you believe that this is an error, please send the license key to\n{0,comment:email address}").format("support@vendor.example"), new String[]{FrontendMessages.getMessage("enter.new.key.action"), FrontendMessages.getMessage("send.mail.action")}, JOptionPane.YES_OPTION);
        // JOptionPane.NO_OPTION has the value 1, which is the index of the second entry in the
        // options array, the send-mail button.
        if (response == JOptionPane.NO_OPTION) {
            try {
                // The description is form-URL-encoded, so the newline becomes %0A and spaces
                // become '+'. The entered key sits between '>' and '<' so that any leading or
                // trailing spaces in it show in the form.
                FrontendApplication.getInstance().openContactForm("support", "product=zendeno_" + PlatformDetector.getDirName(false) + "&type=installation&description=" + URLEncoder.encode("Problem with invalid license key\nLicense Key: >" + getEnteredKey() + "<", "ISO-8859-1"));
            } catch (UnsupportedEncodingException e) {
                // ISO-8859-1 is a charset every JVM must support, so this branch only prints the
                // trace and the form is not opened.
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void showLicensePreviousMessage() {
        int response = DialogUtil.showOptionDialog(parent, FrontendMessages.getMessage("invalid.license.key.alert"), FrontendMessages.buildText("invalid.license.key.previous.version.message", "The license key you have entered is only valid for a previous major release of ZendeNo.\nYou can check online at {0,comment:URL} if the license key is eligible for a free upgrade.").format(FrontendApplication.WEBSITE_URL), new String[]{FrontendMessages.getMessage("enter.new.key.action"), FrontendMessages.getMessage("check.for.upgrade.action")}, JOptionPane.YES_OPTION);
        // As in showLicenseInvalidMessage, NO_OPTION (1) matches the second button, here the
        // upgrade check.
        if (response == JOptionPane.NO_OPTION) {
            Util.showUrl(FrontendApplication.UPGRADE_URL);
        }
    }

    @Override
    protected void showLicenseNewerMessage() {
        int response = DialogUtil.showOptionDialog(parent, FrontendMessages.getMessage("invalid.license.key.alert"), FrontendMessages.buildText("invalid.license.key.future.version.message", "The license key you have entered is only valid for a more recent major release of ZendeNo.\nYou can download it on {0,comment:URL}").format(FrontendApplication.WEBSITE_URL), new String[]{FrontendMessages.getMessage("enter.new.key.action"), FrontendMessages.getMessage("visit.web.site.action")}, JOptionPane.YES_OPTION);
        if (response == JOptionPane.NO_OPTION) {
            Util.showUrl(FrontendApplication.WEBSITE_URL);
        }
    }

    @Override
    protected void showLicenseOtherProductMessage() {
        int response = DialogUtil.showOptionDialog(parent, FrontendMessages.getMessage("invalid.license.key.alert"), FrontendMessages.buildText("invalid.license.key.different.product.message", "The license key you have entered is only valid for a different product.\nIf you believe that this is an error, please send the license key to\n{0,comment:email address}").format("support@vendor.example"), new String[]{FrontendMessages.getMessage("enter.new.key.action"), FrontendMessages.getMessage("send.mail.action")}, JOptionPane.YES_OPTION);
        // Same contact-form flow as in showLicenseInvalidMessage, with a description that names a
        // different-product key.
        if (response == JOptionPane.NO_OPTION) {
            try {
                FrontendApplication.getInstance().openContactForm("support", "product=zendeno_" + PlatformDetector.getDirName(false) + "&type=installation&description=" + URLEncoder.encode("Problem with license key for different product\nLicense Key: >" + getEnteredKey() + "<", "ISO-8859-1"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void showWarningMessage(String message) {
        // Warning texts come from the base handler and are shown unchanged.
        DialogUtil.showMessage(parent, message, null, JOptionPane.WARNING_MESSAGE);
    }

    @Override
    protected int getAutoEvalValidity() {
        // These three values are constants read by the base handler and are not derived from the
        // entered license.
        return 10;
    }

    @Override
    protected String getAutoEvalProduct() {
        return "zendeno";
    }

    @Override
    protected int getProductVersion() {
        return 12;
    }
}
