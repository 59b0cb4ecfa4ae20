/*
 * Swing panel that shows one error message in a light red box with a 2 pixel red border,
 * optionally followed by a hyperlink button for an action. The outer panel puts padding from
 * getPadding, zero here, around that box. Its key lets DataFeedChart.setErrorPanel avoid showing
 * the same message twice.
 */
package com.zendeno.frontend.chart2;

import com.welneria.framework.gui.HyperlinkButton;
import com.welneria.framework.gui.SwingUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Insets;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class ErrorMessagePanel extends JPanel {
   public static final String ERROR_PANEL_NAME = "errorMessagePanel";
   public static final String HYPERLINK_NAME = "hyperlinkLabel";
   private static final Color BACKGROUND = new Color(255, 220, 220);
   private static final Color BORDER_COLOR = new Color(255, 17, 49);

   private JLabel messageLabel;
   private String key;

   public ErrorMessagePanel(String key, String message, Action hyperlinkAction) {
      this.key = key;

      // Fixed component names let the panel and its link be found by name.
      setName(ERROR_PANEL_NAME);

      JPanel panel = new JPanel(new MigLayout("", "[][]", "[]"));
      panel.setBackground(BACKGROUND);
      panel.setBorder(BorderFactory.createLineBorder(BORDER_COLOR, 2));

      messageLabel = new JLabel(message);
      panel.add(messageLabel);

      if (hyperlinkAction != null) {
         HyperlinkButton hyperlinkButton = new HyperlinkButton(hyperlinkAction);
         hyperlinkButton.setName(HYPERLINK_NAME);
         panel.add(hyperlinkButton);
      }

      setLayout(new BorderLayout());
      // Subclasses can widen the padding by overriding getPadding, which runs during construction,
      // before a subclass's own fields are set.
      Insets padding = getPadding();
      setBorder(BorderFactory.createEmptyBorder(padding.top, padding.left, padding.bottom, padding.right));
      add(panel, BorderLayout.CENTER);
   }

   public String getMessage() {
      return messageLabel.getText();
   }

   /**
    * Returns the key that was used to identify the error message to prevent adding the same error message
    * panel twice.
    */
   public String getKey() {
      return key;
   }

   protected Insets getPadding() {
      return SwingUtils.ZERO_INSETS;
   }
}
