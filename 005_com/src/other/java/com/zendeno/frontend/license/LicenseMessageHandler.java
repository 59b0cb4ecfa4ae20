/*
 * Adapts the shared license framework to this application by supplying the stored license info,
 * fixed evaluation values and the dialogs shown for each kind of rejected key. Each rejection
 * dialog offers entering a new key as its first choice and a follow-up action as its second, and
 * that action runs only when the second choice is picked. Support requests go to a redirect page
 * with the entered key embedded in a URL-encoded description.
 */
package com.zendeno.frontend.license;

import com.welneria.framework.license.LicenseInfo;
import com.welneria.framework.license.LicenseMessageHandlerBase;
import com.install4j.api.Util;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.panels.MessageBundle;
import com.zendeno.probe.SystemEnvironment;
import com.zendeno.settings.ConfigManager;

import java.awt.Component;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.swing.JOptionPane;

public class LicenseMessageHandler extends LicenseMessageHandlerBase {

    public LicenseMessageHandler(Component parent) {
        super(parent);
    }

    @Override
    public LicenseInfo getLicenseInfo() {
        return ConfigManager.getInstance().getProbeSettings();
    }

    @Override
    protected void showLicenseExpiredMessage() {
        Dialogs.showDialog(parent, MessageBundle.getMessage("license.key.expired.alert"), null, JOptionPane.ERROR_MESSAGE);
    }

    @Override
    protected void showLicenseInvalidMessage() {
        int result = Dialogs.showDialog(parent, MessageBundle.getMessage("invalid.license.key.alert"),
                        MessageBundle.buildText("invalid.license.key.version.message", "The license key you have entered is invalid for this version of ZendeNo.\n" +
                                "If you believe that this is an error, please send the license key to\n" +
                                "{0,comment:email address}").withArguments("support@vendor.example"),
                new String[]{MessageBundle.getMessage("enter.new.key.action"), MessageBundle.getMessage("send.mail.action")},
                JOptionPane.ERROR_MESSAGE);
        // Result 1 is the second entry of the option array, the send-mail choice; any other result
        // does nothing here.
        if (result == 1) {
            // The description is encoded as ISO-8859-1, so a space becomes + and the newline
            // becomes %0A; for a key AB the tail is License+Key%3A+%3EAB%3C, with the angle
            // brackets marking where the key starts and ends.
            FrontendApplication.getInstance().openRedirPage("support", "product=zendeno_" +
                    SystemEnvironment.getPlatformDirName(false) + "&type=installation&description=" + URLEncoder.encode(
                    "Problem with invalid license key\n" +
                    "License Key: >" + getEnteredKey() + "<", StandardCharsets.ISO_8859_1));
        }
    }

    @Override
    protected void showLicensePreviousMessage() {
        int answer = Dialogs.showDialog(parent, MessageBundle.getMessage("invalid.license.key.alert"),
                MessageBundle.buildText("invalid.license.key.previous.version.message", "The license key you have entered is only valid for a previous major release of ZendeNo.\n" +
                        "You can check online at {0,comment:URL} if the license key is eligible for a free upgrade.").withArguments(FrontendApplication.HOME_URL),
                new String[]{MessageBundle.getMessage("enter.new.key.action"), MessageBundle.getMessage("check.for.upgrade.action")},
                JOptionPane.ERROR_MESSAGE);
        // Answer 1 is the check-for-upgrade choice, which opens the upgrade page in the browser.
        if (answer == 1) {
            Util.showUrl(FrontendApplication.UPGRADE_URL);
        }
    }

    @Override
    protected void showLicenseNewerMessage() {
        int answer = Dialogs.showDialog(parent, MessageBundle.getMessage("invalid.license.key.alert"),
                MessageBundle.buildText("invalid.license.key.future.version.message", "The license key you have entered is only valid for a more recent major release of ZendeNo.\n" +
                        "You can download it on {0,comment:URL}").withArguments(FrontendApplication.HOME_URL),
                new String[]{MessageBundle.getMessage("enter.new.key.action"), MessageBundle.getMessage("visit.web.site.action")},
                JOptionPane.ERROR_MESSAGE);
        // Answer 1 is the visit-web-site choice, which opens the home page whose address was also
        // shown in the message.
        if (answer == 1) {
            Util.showUrl(FrontendApplication.HOME_URL);
        }
    }

    @Override
    protected void showLicenseOtherProductMessage() {
        int answer = Dialogs.showDialog(parent, MessageBundle.getMessage("invalid.license.key.alert"),
                MessageBundle.buildText("invalid.license.key.different.product.message", "The license key you have entered is only valid for a different product.\n" +
                        "If you believe that this is an error, please send the license key to\n" +
                        "{0,comment:email address}").withArguments("support@vendor.example"),
                new String[]{MessageBundle.getMessage("enter.new.key.action"), MessageBundle.getMessage("send.mail.action")},
                JOptionPane.ERROR_MESSAGE);
        // Same support redirect as for an invalid key, with a description naming a different
        // product.
        if (answer == 1) {
            FrontendApplication.getInstance().openRedirPage("support", "product=zendeno_" +
                    SystemEnvironment.getPlatformDirName(false) + "&type=installation&description=" + URLEncoder.encode(
                    "Problem with license key for different product\n" +
                    "License Key: >" + getEnteredKey() + "<", StandardCharsets.ISO_8859_1));
        }
    }

    @Override
    protected void showWarningMessage(String warning) {
        // The warning text is shown with nothing passed as the second text and no option buttons.
        Dialogs.showDialog(parent, warning, null, JOptionPane.WARNING_MESSAGE);
    }

    @Override
    protected int getAutoEvalValidity() {
        return 10;
    }

    @Override
    protected String getAutoEvalProduct() {
        return "zendeno";
    }

    @Override
    protected int getProductVersion() {
        return 14;
    }
}
