/*
 * Modal dialog that reports an expired evaluation key and lets the user pick one ExpiryOption with
 * radio buttons. show builds the dialog, displays it and returns the selected option after
 * setVisible returns. createButtons makes the message label and option group, which
 * updatePersistence later lays out. buildLayout hides Cancel and renames OK to a proceed label.
 */
package com.welneria.framework.license;

import com.welneria.framework.gui.CommonIcons;
import com.welneria.framework.gui.EnumRadioButtonGroup;
import com.welneria.framework.gui.HtmlLabel;
import com.welneria.framework.gui.Messages2;
import com.welneria.framework.gui.ModalDialog;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.ThemeColors;

import java.awt.Image;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class KeyExpiredDialog extends ModalDialog {
   private static final Icon expiredIcon = CommonIcons.loadCommonIcon("expired_48.png");
   private HtmlLabel messageLabel;
   private EnumRadioButtonGroup<ExpiryOption> optionGroup;

   public static ExpiryOption show(final List<Image> iconImages) {
      KeyExpiredDialog dialog = SwingUtils.<KeyExpiredDialog>callOnEventThread(() -> new KeyExpiredDialog(iconImages));
      dialog.setVisible(true);
      // The choice is read from the radio group only after setVisible has returned.
      return dialog.optionGroup.getSelectedValue();
   }

   private KeyExpiredDialog(List<Image> iconImages) {
      this.bringOwnerToFront();
      SwingLafUtils.setIconImages(iconImages, this);
   }

   @Override
   protected String initListeners() {
      return null;
   }

   @Override
   protected String applyDefaultBackground() {
      return LicenseMessages.getMessage("evaluation.key.expired.title");
   }

   @Override
   protected void createButtons() {
      super.createButtons();
      this.messageLabel = new HtmlLabel(LicenseMessages.getHtmlText("eval.key.expired", "<b>Your evaluation key has expired.</b><p>The following options are available:</p>"));
      this.optionGroup = new EnumRadioButtonGroup<>(ExpiryOption.values());
   }

   @Override
   protected void buildLayout() {
      super.buildLayout();
      this.getCancelButton().setVisible(false);
      this.getOkButton().setText(Messages2.getString("proceed.action"));
   }

   @Override
   protected JComponent updatePersistence() {
      // Builds one header row plus, per option, a button row and a description row, with a related
      // gap inside each pair and an unrelated gap before the next. With four options the string is
      // "[]para" followed by "[]rel[]unrel" four times.
      String optionsButtonPanelRows = "[]para" + "[]rel[]unrel".repeat(ExpiryOption.values().length);
      JPanel mainPanel = new JPanel(new MigLayout("wmax 500, wrap", "[grow]", optionsButtonPanelRows));
      // "split" puts the icon and the message in the same cell of the single column.
      mainPanel.add(new JLabel(expiredIcon), "split, gapright 10");
      mainPanel.add(this.messageLabel, "grow, wrap");

      for (ExpiryOption option : ExpiryOption.values()) {
         mainPanel.add(this.optionGroup.getButton((ExpiryOption)option));
         // Each description gets its own row under its button, indented by ThemeColors.GAP.
         mainPanel.add(new HtmlLabel(option.getDescription()), "growx, gapleft " + ThemeColors.GAP);
      }

      return mainPanel;
   }

   @Override
   protected int getDefaultWidth() {
      return -1;
   }

   @Override
   protected int getDefaultHeight() {
      return -1;
   }

   @Override
   protected void cancel() {
   }

   /**
    * Opens the dialog with no icon images so it can be viewed on its own.
    */
   public static void main(String[] args) {
      show((List<Image>)null);
   }
}
