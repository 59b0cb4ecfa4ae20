/*
 * Dialog shown when an evaluation key has expired, offering one radio button for each
 * ExpiredKeyOption with its description below. show() builds the dialog on the event thread
 * through ExpiredKeyDialogFactory, makes it visible and, once setVisible returns, reports the
 * selected option. Only the OK button, relabelled "Proceed", is visible, and the key also serves
 * as the help key.
 */
package com.welneria.framework.license;

import com.welneria.framework.gui.AbstractOkCancelDialog;
import com.welneria.framework.gui.DetailLabel;
import com.welneria.framework.gui.IconLoader;
import com.welneria.framework.gui.RadioButtonGroup;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.platform.StringUtils;

import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class ExpiredKeyDialog extends AbstractOkCancelDialog
{
   private static final Icon expiredIcon = IconLoader.getIcon("expired_48.png");

   private String             key;
   private DetailLabel        message;
   private RadioButtonGroup   options;

   public static ExpiredKeyOption show(List dependentIcons, String key)
   {
      // callOnEdt runs the factory's call() and hands back the built dialog, which is cast back
      // from Object.
      ExpiredKeyDialog dlg = (ExpiredKeyDialog)SwingUtils.callOnEdt(new ExpiredKeyDialogFactory(dependentIcons, key));
      dlg.setVisible(true);

      return (ExpiredKeyOption)dlg.options.getSelected();
   }

   ExpiredKeyDialog(List dependentIcons, String key)
   {
      this.key = key;
      // The key is stored before buildDialog(), so the overridden getHelpKey() can return it if
      // the build asks for it.
      buildDialog();
      SwingUtils.setIconImagesCompat(dependentIcons, this);
   }

   @Override
   protected String getHelpKey()
   {
      return key;
   }

   @Override
   protected String getDialogTitle()
   {
      return "Evaluation Key Expired";
   }

   @Override
   protected void createButtons()
   {
      super.createButtons();
      message = new DetailLabel("<html><b>Your evaluation key has expired.</b><br><br>The following options are available: ");
      options = new RadioButtonGroup(ExpiredKeyOption.values());
   }

   @Override
   protected void layoutContent()
   {
      super.layoutContent();

      // Hiding Cancel leaves the radio choice plus Proceed as the only way forward from the
      // buttons.
      getCancelButton().setVisible(false);
      getOkButton().setText("Proceed");
   }

   @Override
   protected JComponent createContent()
   {
      // One header row and then, for each option, a button row, a related gap, a description row
      // and an unrelated gap. With four options this gives
      // "[]para[]rel[]unrel[]rel[]unrel[]rel[]unrel[]rel[]unrel".
      JPanel p = new JPanel(new MigLayout("wmax 500, wrap", "[grow]", "[]para" + StringUtils.repeat("[]rel[]unrel", ExpiredKeyOption.values().length) + ""));

      p.add(new JLabel(expiredIcon), "split, gapright 10");
      p.add(message, "grow, wrap");

      for (ExpiredKeyOption option : ExpiredKeyOption.values())
      {
         p.add(options.getButton(option));
         // Indenting by the radio button's width lines each description up with the text of its
         // button.
         p.add(new DetailLabel(option.getDescription()), "growx, gapleft " + SwingUtils.RADIO_BUTTON_WIDTH);
      }

      return p;
   }

   @Override
   protected int getDefaultWidth()
   {
      return -1;
   }

   @Override
   protected int getDefaultHeight()
   {
      return -1;
   }

   @Override
   protected void confirm()
   {
   }

   public static void main(String[] args)
   {
      show(null, null);
   }
}
