/*
 * Serves as the base for the per-session-type settings cards held by GeneralSettingsPanel, which
 * later calls loadSettings, validateInput, saveSettings, commit and refresh on it; the default
 * versions do nothing or return true. The constructor builds the panel by calling
 * createComponents, layoutComponents and addListeners in that order. A JVM combo, built on the
 * owner's model, exists only when a subclass makes hasJvmSelector return true.
 */
package com.zendeno.frontend.session.application;

import com.app.ui.ButtonUtils;
import com.zendeno.frontend.common.config.JvmConfig;
import com.zendeno.frontend.classpath.SessionConfig2;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

abstract public class SessionSettingsPanel extends JPanel implements ActionListener
{
   protected static final int CHECKBOX_WIDTH = new JCheckBox().getPreferredSize().width;
   protected GeneralSettingsPanel owner;
   protected JvmComboBox jvmCombo;
   protected JvmConfig jvm;

   /**
    * These three steps run before any subclass constructor body or field initializer. A subclass
    * field given an initializer would therefore be reset after the subclass override had set it.
    */
   public SessionSettingsPanel(GeneralSettingsPanel owner) {
      this.owner = owner;
      createComponents();
      layoutComponents();
      addListeners();
   }

   public void actionPerformed(ActionEvent e) {
      // to be overridden
   }
   public boolean validateInput() {
      return true;
   }
   public boolean saveSettings(SessionConfig2 modified, boolean wasShown) {
      return true;
   }
   public void commit() {
      // to be overridden
   }
   public void refresh() {
      // to be overridden
   }
   public void loadSettings(SessionConfig2 reference) {
      // to be overridden    
   }

   protected void createComponents() {
      if(hasJvmSelector())
      {
         jvmCombo = new JvmComboBox(owner.getJvmModel());
         jvmCombo.setToolTipText("Configure JREs and JDKs under \"General Settings\"");
      }
   }

   public void selectJvm(JvmConfig jvm) {
      // Does nothing when there is no selector, because jvmCombo is then null.
      if(hasJvmSelector())
      {
         jvmCombo.setSelectedItem(jvm);
      }
   }

   protected void layoutComponents() {
      // to be overridden
   }

   protected void addListeners() {
      // to be overridden
   }

   protected boolean hasJvmSelector() {
      return false;
   }

   /**
    * The button takes the field's preferred height and keeps its own width, and only the field
    * grows. For example, a 30x25 button beside a field 20 high becomes 30x20.
    */
   protected JPanel createFieldWithButton(JTextField field, JButton button) {
      JPanel result = new JPanel(new GridBagLayout());
      GridBagConstraints gc = new GridBagConstraints();
      gc.gridx = 0;
      gc.gridy = 0;
      Dimension size = button.getPreferredSize();
      size.height = field.getPreferredSize().height;
      button.setPreferredSize(size);
      ButtonUtils.lockSize(button);
      gc.weightx = 1.0;
      gc.fill = GridBagConstraints.HORIZONTAL;
      result.add(field, gc);
      gc.gridx = 1;
      gc.weightx = 0.0;
      gc.fill = GridBagConstraints.NONE;
      result.add(button, gc);
      return result;
   }
}
