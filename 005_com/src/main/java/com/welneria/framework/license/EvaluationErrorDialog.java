/*
 * Shows a one-off dialog that tells the user how to get an evaluation key. It holds an optional
 * error text, a clickable link that opens the given URL in the browser, and a button that copies
 * the URL to the clipboard. The static show method builds, displays and disposes the dialog, and
 * the base class calls the overridden hooks. createButtons makes the copy button that addListeners
 * and addButtonPanelExtras later use.
 */
package com.welneria.framework.license;

import com.welneria.framework.Dialogs;
import com.welneria.framework.gui.CommonIcons;
import com.welneria.framework.gui.AbstractDialog;
import com.welneria.framework.gui.HtmlLabel;
import com.welneria.framework.gui.HyperlinkButton;
import com.install4j.api.Util;

import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class EvaluationErrorDialog extends AbstractDialog {
   private static final Icon infoIcon = CommonIcons.loadCommonIcon("info_48.png");
   private Exception error;
   private String url;
   private JButton copyUrlButton;

   /**
    * dispose runs once setVisible returns, so each call builds a fresh dialog and releases its
    * window afterwards.
    */
   public static void show(Window parent, String url, Exception error) {
      EvaluationErrorDialog dialog = new EvaluationErrorDialog(parent, url, error);
      dialog.setVisible(true);
      dialog.dispose();
   }

   private EvaluationErrorDialog(Window parent, String url, Exception error) {
      super(parent);
      this.error = error;
      this.url = url;
      this.initialize2();
   }

   @Override
   protected String createTitle() {
      return LicenseMessages.getMessage("evaluation.key.title");
   }

   @Override
   protected JComponent getScaledSavedBounds() {
      // Two columns: the icon sits in the first and spans all rows, while the text, link and mail
      // hint share the growing second; "skip" moves the later rows past the icon column.
      JPanel rightPanel = new JPanel(new MigLayout("insets 0, wrap", "[]para[grow]"));
      StringBuilder text = new StringBuilder();
      // With no error only the web site hint is shown; otherwise a bold heading and the exception
      // message come first, followed by a blank line.
      if (this.error != null) {
         text.append("<b>");
         text.append(LicenseMessages.getMessage("error.occurred"));
         text.append("&nbsp;&nbsp;</b>");
         text.append(this.error.getMessage());
         text.append("<br/><br/>");
      }

      text.append(LicenseMessages.getMessage("auto.eval.visit.web.site"));
      rightPanel.add(new JLabel(infoIcon), "aligny top, spany");
      rightPanel.add(new HtmlLabel(text.toString()), "gaptop unrel, growx, wrap para");
      rightPanel.add(new HyperlinkButton(this.url, new AbstractAction() {
         @Override
         public void actionPerformed(ActionEvent e) {
            try {
               Util.showUrl(new URL(EvaluationErrorDialog.this.url));
            } catch (MalformedURLException ex) {
               ex.printStackTrace();
            }
         }
      }), "skip, alignx 50%, wrap para");
      rightPanel.add(new HtmlLabel(LicenseMessages.getMessage("eval.key.email")), "skip, growx");
      return rightPanel;
   }

   @Override
   protected int getBaseWidth() {
      return 450;
   }

   @Override
   protected int getBaseHeight() {
      return -1;
   }

   @Override
   protected void createButtons() {
      super.createButtons();
      // Only OK stays visible, so the dialog offers no separate cancel choice.
      this.getCancelButton().setVisible(false);
      this.copyUrlButton = new JButton(LicenseMessages.getMessage("copy.url.to.clipboard.action"));
   }

   @Override
   protected void addListeners() {
      super.addListeners();
      // copyUrlButton is created in createButtons, so this listener relies on that hook having run
      // first.
      this.copyUrlButton.addActionListener(e -> {
         StringSelection stringSelection = new StringSelection(this.url);
         Clipboard clpbrd = Toolkit.getDefaultToolkit().getSystemClipboard();
         clpbrd.setContents(stringSelection, stringSelection);
         Dialogs.getInstance().showMessage(this.copyUrlButton, LicenseMessages.getMessage("url.copied.to.clipboard.alert"), null, 1);
      });
   }

   @Override
   protected void addButtonPanelExtras(JPanel buttonPanel) {
      super.addButtonPanelExtras(buttonPanel);
      // "tag ok" places the copy button with the OK button, and "sgy buttons" gives it the same
      // height as the other buttons in that size group.
      buttonPanel.add(this.copyUrlButton, "tag ok, sgy buttons");
   }
}
