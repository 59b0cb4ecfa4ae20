/*
 * Supplies the framework license handler with this application's dialogs and product data. The
 * current license is read from the configuration manager, and each kind of rejected key gets its
 * own message. The invalid, previous-version, newer-version and other-product dialogs each offer
 * two buttons: entering a new key at index 0 and a follow-up at index 1. Only index 1 triggers
 * anything here, either a support request that carries the entered key or opening a web page.
 */
package com.zendeno.frontend.licensing;

import com.welneria.framework.license.AbstractLicenseHandler;
import com.welneria.framework.license.License;
import com.install4j.api.Util;
import com.zendeno.config.ConfigManager;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.app.ApplicationUtil;

import java.awt.Component;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class LicenseMessageHandler extends AbstractLicenseHandler {

    public LicenseMessageHandler(Component freezeComponent) {
        super(freezeComponent);
    }

    @Override
    public License getLicenseInfo() {
        return ConfigManager.getInstance().getLicenseSettings();
    }
    
    @Override
    protected void showLicenseExpiredMessage() {
        DialogUtil.showMessage(parent, FrontendMessages.getMessage("license.key.expired.alert"), null, 0);
    }

    @Override
    protected void showLicenseInvalidMessage() {
        // Button 0 asks for a new key and button 1 sends a support request; any other result, such
        // as 0, does nothing here.
        int res = DialogUtil.showOptionDialog(parent, FrontendMessages.getMessage("invalid.license.key.alert"), 
                FrontendMessages.buildText("invalid.license.key.version.message", "The license key you have entered is invalid for this version of ZendeNo.\nIf you believe that this is an error, please send the license key to\n{0,comment:email address}").format("support@vendor.example"),
                new String[]{FrontendMessages.getMessage("enter.new.key.action"), FrontendMessages.getMessage("send.mail.action")}, 0);
        if (res == 1) {
           // The description is URL-encoded as ISO-8859-1 and wraps the key in > and < so its
           // exact extent shows; for an entered key abc, its second line reads "License Key:
           // >abc<".
           FrontendApplication.getInstance().openRedirectUrl("support", "product=zendeno_"+ApplicationUtil.getVersion(false)+"&type=installation&description="+URLEncoder.encode("Problem with invalid license key\nLicense Key: >"+getEnteredKey()+"<", StandardCharsets.ISO_8859_1));
        }
    }

    @Override
    protected void showLicensePreviousMessage() {
        // The text gets the download page address at {0}, while button 1 opens the upgrade-check
        // page instead.
        int res = DialogUtil.showOptionDialog(parent, FrontendMessages.getMessage("invalid.license.key.alert"), 
                FrontendMessages.buildText("invalid.license.key.previous.version.message", "The license key you have entered is only valid for a previous major release of ZendeNo.\nYou can check online at {0,comment:URL} if the license key is eligible for a free upgrade.").format(FrontendApplication.DOWNLOAD_URL),
                new String[]{FrontendMessages.getMessage("enter.new.key.action"), FrontendMessages.getMessage("check.for.upgrade.action")}, 0);
        if (res == 1) {
            Util.showUrl(FrontendApplication.UPGRADE_CHECK_URL);
        }
    }

    @Override
    protected void showLicenseNewerMessage() {
        // Here both the {0} placeholder and button 1 point at the download page.
        int res = DialogUtil.showOptionDialog(parent, FrontendMessages.getMessage("invalid.license.key.alert"),
                FrontendMessages.buildText("invalid.license.key.future.version.message", "The license key you have entered is only valid for a more recent major release of ZendeNo.\nYou can download it on {0,comment:URL}").format(FrontendApplication.DOWNLOAD_URL),
                new String[]{FrontendMessages.getMessage("enter.new.key.action"), FrontendMessages.getMessage("visit.web.site.action")}, 0);
        if (res == 1) {
            Util.showUrl(FrontendApplication.DOWNLOAD_URL);
        }
    }

    @Override
    protected void showLicenseOtherProductMessage() {
        // Same dialog and support request as for an invalid key, but the description names a key
        // for a different product.
        int res = DialogUtil.showOptionDialog(parent, FrontendMessages.getMessage("invalid.license.key.alert"), 
                FrontendMessages.buildText("invalid.license.key.different.product.message", "The license key you have entered is only valid for a different product.\nIf you believe that this is an error, please send the license key to\n{0,comment:email address}").format("support@vendor.example"),
                new String[]{FrontendMessages.getMessage("enter.new.key.action"), FrontendMessages.getMessage("send.mail.action")}, 0);
        if (res == 1) {
           FrontendApplication.getInstance().openRedirectUrl("support", "product=zendeno_"+ApplicationUtil.getVersion(false)+"&type=installation&description="+URLEncoder.encode("Problem with license key for different product\nLicense Key: >"+getEnteredKey()+"<", StandardCharsets.ISO_8859_1));
        }
    }
    
    @Override
    protected void showWarningMessage(String message) {
        // Shows the base class's warning text unchanged, with message type 2 instead of the 0 used
        // for the expired alert.
        DialogUtil.showMessage(parent, message, null, 2);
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
        return 13;
    }
}
