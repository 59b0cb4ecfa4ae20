/*
 * Lays toolbar entries out in a two-row MigLayout: each added component takes the next column of
 * row 0, and a button that closes a group from ToolBarBuilder gets a centred label in row 1. That
 * label spans from the group's first button to the closing button. The components list tracks the
 * row-0 entries, so its size is the next column and its indexes show where a group starts; labels
 * go into the container but not into that list. setLabelsVisible shows or hides all labels, and
 * removeAll resets both lists so columns start again at 0.
 */
package com.welneria.framework.gui.toolbar;

import com.welneria.framework.AppServices;
import com.welneria.framework.gui.ComponentConfigurer;
import com.welneria.framework.gui.GuiUtils;

import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JSeparator;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

public class MainToolBar extends JToolBar {
   
   public static final String MAIN_TOOLBAR_NAME = "mainToolBar";
   
   private List<Component> components = new ArrayList<>();
   private List<JLabel> groupLabels = new ArrayList<>();
   private boolean labelsVisible = true;
   
   public MainToolBar() {
      setFloatable(false);
      // hidemode 3 gives hidden components no space, so hidden labels collapse the second row.
      setLayout(new MigLayout("insets 0, hidemode 3",    "[]0", "[]0[]"));
      setName(MAIN_TOOLBAR_NAME);
      setOpaque(false);
      
      if (!AppServices.getInstance().isTrialMode()) {
         GuiUtils.applyMacTitleBarInset(this);
      }
   }
   
   @Override
   public Component add(Component comp) {
      int col = components.size();
      StringBuilder sb = new StringBuilder();
      sb.append("cell ");
      sb.append(col);
      sb.append(" 0");
      // A separator right after a grouped button spans two rows, so it also divides the labels.
      if (comp instanceof JSeparator && hasTrailingGroup()) {
         sb.append(" 1 2");
      }
      sb.append(", growy");
      
      if (comp instanceof JSeparator) {
         sb.append(", gap 3 3");
         // Setting the minimum to the preferred size keeps the layout from squeezing the
         // separator.
         comp.setMinimumSize(comp.getPreferredSize());
      }
      
      add(comp, sb.toString());
      components.add(comp);
      
      if (comp instanceof AbstractButton) {
         addGroupLabel((AbstractButton) comp);
      }
      
      return comp;
   }

   private void addGroupLabel(AbstractButton comp) {
      GroupInfo group = (GroupInfo) comp.getClientProperty(ToolBarBuilder.GROUP_KEY);
      if (group != null) {
         JLabel label = createGroupLabel(group);
         AbstractButton groupEnd = (AbstractButton) comp.getClientProperty(ToolBarBuilder.GROUP_END_KEY);
         int groupBeg = components.indexOf(groupEnd);
         // For example, with the first button at column 2 and this button just added at column 4,
         // size is 5, so the label spans 5 - 2 = 3 columns starting at column 2.
         add(label, "cell " + groupBeg + " 1 " + (components.size() - groupBeg) + " 1, growx, gaptop 3");
         groupLabels.add(label);
      }
   }
   
   private JLabel createGroupLabel(GroupInfo group) {
      JLabel label = new JLabel(group.getTitle());
      label.setHorizontalAlignment(SwingConstants.CENTER);
      ComponentConfigurer.configureLabel(label, o -> o.setFont(UIManager.getFont("small.font")));
      label.setToolTipText(group.getTooltip());
      label.setEnabled(false);
      label.setVisible(labelsVisible);
      return label;
   }
   
   private boolean hasTrailingGroup() {
      if (getComponentCount() > 0) {
         // Compares against the last tracked row-0 component rather than the last container child,
         // which may be a label.
         var trailingComp = components.getLast();
        if (trailingComp instanceof AbstractButton button) {
           GroupInfo group = (GroupInfo) button.getClientProperty(ToolBarBuilder.GROUP_KEY);
           return group != null;
        }
      }
      return false;
   }

   public void setLabelsVisible(boolean labelsVisible) {
      this.labelsVisible = labelsVisible;
      for (JLabel label : groupLabels) {
         label.setVisible(labelsVisible);
      }
      revalidate();
   }
   
   @Override
   public void addSeparator() {
      add(new JSeparator(SwingConstants.VERTICAL));
   }

   @Override
   public void removeAll() {
      super.removeAll();
      components.clear();
      groupLabels.clear();
   }

   @Override
   public Dimension getMinimumSize() {
      Dimension size = super.getMinimumSize();
      // The minimum width is fixed at 100 whatever the buttons need, so an enclosing layout can
      // shrink the bar down to that.
      size.width = 100;
      return size;
   }
   
}
