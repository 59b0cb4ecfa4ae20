package com.zendeno.frontend.statistics.view;

import com.welneria.framework.gui.ButtonLayouts;
import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.view.ProfileContext;
import com.zendeno.frontend.export.ViewBase;

import javax.swing.JButton;

/** Base class for statistics panels that use buttons to let the user trigger actions. */
public abstract class ButtonStatisticsPanel
   <F extends ProfileContext>
   extends AbstractStatisticsPanel<F>
{
   protected ButtonStatisticsPanel(ViewBase<F> owner) {
      super(owner);
   }

   public abstract void setButtonsEnabled(boolean enabled);

   /** Creates a padded, focusable toolbar-style button for the given action. */
   protected JButton createButton(ToolbarAction action, boolean isTopAligned) {
      JButton button = action.createButtonWithOptions(isTopAligned, true);

      ButtonLayouts.padButton(button, true);

      button.setFocusable(true);
      return button;
   }
}
