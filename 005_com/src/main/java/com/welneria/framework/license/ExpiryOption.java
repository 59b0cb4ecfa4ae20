/*
 * Lists the four choices offered when an evaluation key has expired, each with a localized title
 * and description. The texts are looked up once, when the enum class is initialized, so a later
 * change of locale does not alter them.
 */
package com.welneria.framework.license;

public enum ExpiryOption {
   /**
    * Unlike the other options, this one passes an HTML default text along with its key, through
    * getHtmlText rather than getMessage.
    */
   PURCHASE(
      LicenseMessages.getMessage("expiry.purchase"),
      LicenseMessages.getHtmlText(
         "expiry.option.purchase",
         "Your default web browser will be opened and the online shop will be displayed. <font color=\"#009000\"><b>You can get your permanent license key within minutes</b></font>."
      )
   ),
   ENTER_KEY(LicenseMessages.getMessage("expiry.enter.key"), LicenseMessages.getMessage("expiry.option.enter.key")),
   REQUEST_NEW_KEY(LicenseMessages.getMessage("expiry.request.new.key"), LicenseMessages.getMessage("expiry.option.request.new.key")),
   EXIT(LicenseMessages.getMessage("expiry.exit"), LicenseMessages.getMessage("expiry.option.exit"));

   private final String title;
   private final String description;

   private ExpiryOption(String title, String description) {
      this.title = title;
      this.description = description;
   }

   public String getDescription() {
      return this.description;
   }

   @Override
   public String toString() {
      return this.title;
   }
}
