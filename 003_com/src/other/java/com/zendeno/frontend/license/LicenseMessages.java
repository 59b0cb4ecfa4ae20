/*
 * Supplies the application-specific parts of the framework's license handling: where license data
 * comes from, the fixed product identity and version, and the dialogs shown when a key is
 * rejected. Each rejection dialog offers entering a new key as its first button and a follow-up
 * action as its second, and only index 1 triggers that action. Invalid and wrong-product keys lead
 * to a support request carrying the entered key, while wrong-version keys open an upgrade or
 * download page.
 */
package com.zendeno.frontend.license;

import com.welneria.framework.license.LicenseHandler;
import com.welneria.framework.license.LicenseInfo;
import com.install4j.api.Util;
import com.zendeno.attach.AttachPaths;
import com.zendeno.config.ConfigManager;
import com.zendeno.config.LicenseKeyValidator;
import com.zendeno.core.FeatureFlags;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.integrations.util.MapUtil;

import java.awt.Component;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class LicenseMessages extends LicenseHandler {
  private static final String SOURCE_KEY = "source";

  public LicenseMessages(Component parent) {
    super(parent);
  }

  protected boolean isOpenSshSupported() {
    return true;
  }

  public LicenseInfo getLicenseInfo() {
    // License data is the license settings object of the shared configuration, the same object
    // EvaluationDialog reads the remaining days from.
    return ConfigManager.getInstance().getLicenseSettings();
  }

  protected void showLicenseExpiredMessage() {
    Dialogs.showMessage(parent, FrontendMessages.getMessage("license.key.expired.alert"), null, 0);
  }

  protected int getDownloadSource() {
    // The attach parameters are turned into a map and its source entry is parsed as an int, so
    // source=3 returns 3; a missing entry or non-numeric text such as abc falls back to the
    // superclass value.
    String sourceString = (String) MapUtil.toMap(AttachPaths.getParams()).get(SOURCE_KEY);
    if (sourceString != null) {
      try {
        int source = Integer.parseInt(sourceString);
        return source;
      }
      catch (NumberFormatException ignored) {
      }
    }
    return super.getDownloadSource();
  }

  protected void showLicenseInvalidMessage() {
    int selectedButton = Dialogs.askOption(
      parent,
      FrontendMessages.getMessage("invalid.license.key.alert"),
      FrontendMessages.buildText("invalid.license.key.version.message",
      "The license key you have entered is invalid for this version of ZendeNo.\n" +
      "If you believe that this is an error, please send the license key to\n" +
      "{0,comment:email address}").format("support@vendor.example"),
      new String[]{FrontendMessages.getMessage("enter.new.key.action"),
      FrontendMessages.getMessage("send.mail.action")},
      0);

    if (selectedButton == 1) {
      // The description is URL-encoded as ISO-8859-1 so the line break and the key survive in the
      // query string, and the > and < around the key make leading or trailing spaces visible in
      // the report.
      FrontendApplication.getInstance().requestSupport(
        "support",
        "product=zendeno_" + FeatureFlags.getEditionCode(false) + "&type=installation&description=" + URLEncoder.encode("Problem with invalid license key\nLicense Key: >" + getEnteredKey() + "<", StandardCharsets.ISO_8859_1));
    }
  }

  protected void showLicensePreviousMessage() {
    int selectedButton = Dialogs.askOption(
      parent,
      FrontendMessages.getMessage("invalid.license.key.alert"),
      FrontendMessages.buildText("invalid.license.key.previous.version.message",
      "The license key you have entered is only valid for a previous major release of ZendeNo.\nYou can check online at {0,comment:URL} if the license key is eligible for a free upgrade.").format(FrontendApplication.downloadUrl),
      new String[]{FrontendMessages.getMessage("enter.new.key.action"),
      FrontendMessages.getMessage("check.for.upgrade.action")},
      0);

    if (selectedButton == 1) {
      // The second button opens the upgrade page in the browser.
      Util.showUrl(FrontendApplication.upgradeUrl);
    }
  }

  protected void showLicenseNewerMessage() {
    int selectedButton = Dialogs.askOption(
      parent,
      FrontendMessages.getMessage("invalid.license.key.alert"),
      FrontendMessages.buildText("invalid.license.key.future.version.message",
        "The license key you have entered is only valid for a more recent major release of ZendeNo\n" +
      "You can download it on {0,comment:URL}").format(FrontendApplication.downloadUrl),
      new String[]{FrontendMessages.getMessage("enter.new.key.action"),
      FrontendMessages.getMessage("visit.web.site.action")},
      0);

    if (selectedButton == 1) {
      // The second button opens the same download page that the message names.
      Util.showUrl(FrontendApplication.downloadUrl);
    }
  }

  protected void showLicenseOtherProductMessage() {
    int selectedButton = Dialogs.askOption(
      parent,
      FrontendMessages.getMessage("invalid.license.key.alert"),
      FrontendMessages.buildText("invalid.license.key.different.product.message",
        "The license key you have entered is only valid for a different product.\n" +
      "If you believe that this is an error, please send the license key to\n" +
      "{0,comment:email address}").format("support@vendor.example"),
      new String[]{FrontendMessages.getMessage("enter.new.key.action"),
      FrontendMessages.getMessage("send.mail.action")},
      0);

    if (selectedButton == 1) {
      FrontendApplication.getInstance().requestSupport(
        "support",
        "product=zendeno_" + FeatureFlags.getEditionCode(false) + "&type=installation&description=" + URLEncoder.encode("Problem with license key for different product\nLicense Key: >" + getEnteredKey() + "<", StandardCharsets.ISO_8859_1));
    }
  }

  protected void showWarningMessage(String message) {
    // Unlike the expired-license message, which passes 0, warnings are shown with message type 2.
    Dialogs.showMessage(parent, message, null, 2);
  }

  protected int getAutoEvalValidity() {
    // These fixed values are handed to the framework's automatic evaluation: a validity of 10 and
    // the product identifier string.
    return 10;
  }

  protected String getAutoEvalProduct() {
    return "zendeno";
  }

  protected int getProductVersion() {
    // The major version is a constant here while the minor version is delegated to
    // LicenseKeyValidator, so a new major release needs this number changed.
    return 16;
  }

  protected int getMinorVersion() {
    return LicenseKeyValidator.getMinorVersion();
  }
}
