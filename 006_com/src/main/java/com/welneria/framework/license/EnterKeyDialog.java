/*
 * Wraps a LicenseDialog panel in a modal dialog for license key entry, with Enter bound to the
 * panel's OK button. The close button does nothing by itself and is routed to the panel's
 * onCancel() through EnterKeyWindowListener.
 */
package com.welneria.framework.license;

import com.welneria.framework.gui.AppDialog;
import com.welneria.framework.gui.AppFrame;
import com.welneria.framework.platform.SystemUtil;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.WindowConstants;

public class EnterKeyDialog extends AppDialog
{
   LicenseDialog panel;

   public EnterKeyDialog(LicenseDialog panel, AppFrame owner)
   {
      super(owner);
      this.panel = panel;
      setUp();
   }

   public EnterKeyDialog(LicenseDialog panel, AppDialog owner)
   {
      super(owner);
      this.panel = panel;
      setUp();
   }

   @Override
   protected int getContentHeight()
   {
      return -1;
   }

   @Override
   protected int getContentWidth()
   {
      return -1;
   }

   private void setUp()
   {
      setContentPanel(panel);

      if (SystemUtil.isMacOs())
      {
         JComponent c = (JComponent)getContentPane();
         // On macOS an empty 11-pixel border is added below the content.
         c.setBorder(BorderFactory.createEmptyBorder(0, 0, 11, 0));
      }

      pack();
      setModal(true);
      setTitle("Enter License Key");
      // The bounds are computed after pack() has sized the dialog to its content.
      setBounds(computeBounds());
      setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
      getRootPane().setDefaultButton(panel.getOkButton());
      addWindowListener(new EnterKeyWindowListener(this));
   }
}
