/*
 * Nests one view's graph settings under an XML element named by the constructor's tag, adding a
 * vertical gridlines choice and two empty hooks, saveChildSettings and loadChildSettings, that
 * subclasses fill to keep more state inside the same element.
 */
package com.zendeno.frontend.settings;

import com.zendeno.frontend.chart.options.TickMarks;

import org.jdom.Element;

public class ViewSettings2 extends GraphSettings {
   private static final String VERTICAL_GRIDLINES_TAG = "verticalGridlines";
   private String tagName;
   private String settingsKey;
   private TickMarks verticalGridlines = TickMarks.MAJOR_AND_MINOR;

   public ViewSettings2(String tagName) {
      this.tagName = tagName;
      // super.getSettingsKey() picks the parent's key, since this class overrides the getter; a
      // parent key "k" with tag "classTracker" yields "k_classTracker".
      this.settingsKey = new StringBuffer().append(super.getSettingsKey()).append("_").append(tagName).toString();
   }

   public String getSettingsKey() {
      return this.settingsKey;
   }

   public TickMarks getVerticalGridlines() {
      return this.verticalGridlines;
   }

   public void setVerticalGridlines(TickMarks verticalGridlines) {
      this.verticalGridlines = verticalGridlines;
   }

   @Override
   public void writeXml(Element parent) {
      Element settings = new Element(this.tagName);
      super.writeXml(settings);
      this.writeEnum(settings, "verticalGridlines", this.verticalGridlines);
      this.saveChildSettings(settings);
      parent.addContent(settings);
   }

   public void readXml(Element parent) {
      Element settings = parent.getChild(this.tagName);
      // Without a matching child element nothing is read and every field keeps its current value.
      if (settings != null) {
         super.readXml(settings);
         this.verticalGridlines = this.readEnum(settings, "verticalGridlines", this.verticalGridlines);
         this.loadChildSettings(settings);
      }

   }

   protected void saveChildSettings(Element settings) {
   }

   protected void loadChildSettings(Element settings) {
   }
}
