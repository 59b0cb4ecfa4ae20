/*
 * Choices offered by ExpiredKeyDialog; each has a short label, returned by toString(), and an HTML
 * description shown under its radio button.
 */
package com.welneria.framework.license;

public enum ExpiredKeyOption
{
   PURCHASE("Purchase online", "Your default web browser will be opened and the online shop will be displayed. <font color=\"#009000\"><b>You can get your permanent license key within minutes</b></font>."),
   ENTER_KEY("Enter license key", "If you have purchased a license key or received another evaluation key, you can enter it now."),
   REQUEST_NEW_KEY("Request new evaluation key", "Your default web browser will be opened and the contact form will be shown. The message text will already be filled in."),
   EXIT("Quit", "No further action is taken, the application is closed.");

   private String displayName;
   private String description;

   ExpiredKeyOption(String displayName, String description)
   {
      this.displayName = displayName;
      // The "<html>" prefix makes Swing labels render the bold and font markup in the description
      // instead of showing the tags.
      this.description = "<html>" + description;
   }

   public String getDescription()
   {
      return description;
   }

   @Override
   public String toString()
   {
      // Code that displays the constant through its string form shows this label rather than the
      // constant's name.
      return displayName;
   }
}
