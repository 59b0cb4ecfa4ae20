/*
 * Frame counterpart of EnterKeyDialog. It shows a LicenseDialog panel as its content pane, borrows
 * the owner's icon when an owner is given and binds Enter to the panel's OK button. Closing is
 * left to LicenseWindowListener.
 */
package com.welneria.framework.license;

import com.welneria.framework.gui.AppFrame;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.platform.SystemUtil;

import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.WindowConstants;

public class EnterKeyFrame extends AppFrame
{
   LicenseDialog panel;

   public EnterKeyFrame(LicenseDialog panel, AppFrame owner)
   {
      this.panel = panel;
      setUp(owner);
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

   private void setUp(AppFrame owner)
   {
      if (owner != null)
      {
         SwingUtils.copyIconImage(owner, this);
      }

      setContentPane(panel);

      if (SystemUtil.isMacOs())
      {
         // On macOS an empty 11-pixel border is added below the panel.
         panel.setBorder(BorderFactory.createEmptyBorder(0, 0, 11, 0));
      }

      pack();
      pack();

      // add a bit of room
      Dimension d = getSize();
      // Padding after packing: a frame packed to 300 by 200 becomes 320 by 220 before its bounds
      // are computed.
      d.width += 20;
      d.height += 20;
      setSize(d);

      setTitle("Enter license key");
      setBounds(computeBounds(true));
      // The close button does nothing by itself; the window listener added below handles closing.
      setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
      getRootPane().setDefaultButton(panel.getOkButton());
      addWindowListener(new LicenseWindowListener(this));
   }
}
