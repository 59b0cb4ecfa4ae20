/*
 * Holds three flame graph display flags and stores them under a flameGraph element using the read
 * and write helpers of ViewSettings. Packages and signatures are hidden by default, and package
 * shortening is on by default.
 */
package com.zendeno.flamegraph;

import org.jdom2.Element;

public class FlameGraphSettings extends ViewSettings {

   private static final String ELEMENT_NAME = "flameGraph";
   private static final String SHOW_SIGNATURE_KEY = "showSignature";
   private static final String SHOW_PACKAGES_KEY = "showPackages";
   private static final String SHORTEN_PACKAGES_KEY = "shortenPackages";

   private static final boolean DEFAULT_SHOW_PACKAGES = false;
   private static final boolean DEFAULT_SHOW_SIGNATURE = false;
   private static final boolean DEFAULT_SHORTEN_PACKAGES = true;

   private boolean showPackages = DEFAULT_SHOW_PACKAGES;
   private boolean showSignature = DEFAULT_SHOW_SIGNATURE;
   private boolean shortenPackages = DEFAULT_SHORTEN_PACKAGES;

   @Override
   protected String getElementName() {
      return ELEMENT_NAME;
   }

   public boolean getShowPackages() {
      return showPackages;
   }

   public void setShowPackages(boolean showPackages) {
      this.showPackages = showPackages;
   }

   public boolean getShowSignature() {
      return showSignature;
   }

   public void setShowSignature(boolean showSignature) {
      this.showSignature = showSignature;
   }

   public boolean getShortenPackages() {
      return shortenPackages;
   }

   public void setShortenPackages(boolean shortenPackages) {
      this.shortenPackages = shortenPackages;
   }

   @Override
   protected void saveTo(Element element) {
      // Each flag is handed to writeBoolean together with its default value.
      writeBoolean(element, SHOW_PACKAGES_KEY, showPackages, DEFAULT_SHOW_PACKAGES);
      writeBoolean(element, SHOW_SIGNATURE_KEY, showSignature, DEFAULT_SHOW_SIGNATURE);
      writeBoolean(element, SHORTEN_PACKAGES_KEY, shortenPackages, DEFAULT_SHORTEN_PACKAGES);
   }

   @Override
   protected void loadFrom(Element element) {
      // The current field value is passed as the fallback, so a key missing from the element
      // leaves that flag as it was.
      showPackages = readBoolean(element, SHOW_PACKAGES_KEY, showPackages);
      showSignature = readBoolean(element, SHOW_SIGNATURE_KEY, showSignature);
      shortenPackages = readBoolean(element, SHORTEN_PACKAGES_KEY, shortenPackages);
   }
}
