/*
 * Panel that shows one button between two text labels in a left-aligned row at the top. The button
 * is made by a ToolbarAction factory, and its state comes from whether the provider's model is
 * active when the panel is built. createButton must run before layoutPanel, which puts the button
 * into the row.
 */
package com.zendeno.frontend.tables;

import com.app.ui.ButtonUtils;
import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.GraphModel;
import com.zendeno.frontend.view.DockableView;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class LabeledButtonPanel<Model extends GraphModel> extends ViewPanel<Model> {
   private JButton button;
   private ToolbarAction buttonFactory;
   private String leftLabel;
   private String rightLabel;

   public LabeledButtonPanel(DockableView<Model> provider, ToolbarAction buttonFactory, String leftLabel, String rightLabel) {
      super(provider);
      this.buttonFactory = buttonFactory;
      this.leftLabel = leftLabel;
      this.rightLabel = rightLabel;
      this.createButton();
      this.layoutPanel();
   }

   public ToolbarAction getButtonFactory() {
      return this.buttonFactory;
   }

   protected void createButton() {
      // The active flag is read only here, so the button keeps the state it had when the panel was
      // built.
      boolean active = this.getProvider().getModel().isActive();
      this.button = this.buttonFactory.createButton(active);
      ButtonUtils.whiteBackground(this.button);
      this.button.setFocusPainted(false);
   }

   protected void layoutPanel() {
      this.setLayout(new BorderLayout());
      // FlowLayout 0 is FlowLayout.LEFT. The inner row copies this panel's background, white by
      // default in ViewPanel, so the row does not show as a separate block.
      JPanel panel = new JPanel(new FlowLayout(0));
      panel.setBackground(this.getBackground());
      panel.add(new JLabel(this.leftLabel));
      panel.add(this.button);
      panel.add(new JLabel(this.rightLabel));
      // Placed at North so the row keeps its preferred height instead of stretching over the
      // panel.
      this.add(panel, "North");
   }
}
