/*
 * Combo box that lists every LivenessMode value, with typed access to the selection and a helper
 * that adds it to a panel next to a help link.
 */
package com.zendeno.frontend.liveness;

import com.welneria.framework.gui.HelpComponents;
import com.welneria.framework.gui.LayoutUtil;
import com.zendeno.core.memory.liveness.LivenessMode;
import com.zendeno.frontend.views.Messages;

import javax.swing.JComboBox;
import javax.swing.JPanel;

public class LivenessChooser extends JComboBox<LivenessMode>
{
   public static final String NAME = "livenessChooser";

   private static final String MEMORY_KEY = "zendeno.memory";

   public void addTo(JPanel p)
   {
      // Added with the growx constraint and a help link keyed by MEMORY_KEY.
      LayoutUtil.addWithHelp(this, "growx", p, HelpComponents.createHelpLink(Messages.getString("liveness.modes.more"), MEMORY_KEY));
   }

   public LivenessChooser()
   {
      super(LivenessMode.values());
      setName(NAME);   
   }

   /**
    * Returns null when nothing is selected.
    */
   public LivenessMode getMode()
   {
      return (LivenessMode)getSelectedItem();      
   }

   public void setMode(LivenessMode mode)
   {
      setSelectedItem(mode);
   }
}
