/*
 * Provides a settings panel for a LafSettings. It offers theme-type radio buttons, an optional
 * macOS themes checkbox, and a font-override checkbox that enables a FontFamilyComboBox.
 * loadSettings copies the settings into the controls, and saveSettings or applyChanges copy them
 * back. LafHelper.updateTheme is called only when the effective appearance or the font override
 * would change.
 */
package com.welneria.framework.gui.laf;

import com.welneria.framework.Dialogs;
import com.welneria.framework.gui.BaseFrame;
import com.welneria.framework.gui.ComponentFactory;
import com.welneria.framework.gui.EnumRadioButtonGroup;
import com.welneria.framework.gui.KeyBindings;
import com.welneria.framework.gui.Messages2;
import com.welneria.framework.gui.SwingUtils;
import com.install4j.api.Util;
import com.jidesoft.combobox.FontExComboBox;

import java.awt.Font;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

public class LafSettingsPanel extends JPanel {
  
  private EnumRadioButtonGroup<LookAndFeelType> lafTypeCombo;

  /**
   * Always created, loaded and saved, but added to the panel only when the system property at
   * layout time is true; when hidden, it keeps the value that loadSettings gave it.
   */
  private JCheckBox macosThemesCheckBox;

  private JCheckBox overrideFontCheckBox;
  private FontExComboBox fontChooser;
  
  public LafSettingsPanel() {
    initComponents();
    layoutComponents();
  }
  
  private void initComponents() {
    // On platforms other than Windows and macOS the smaller set is offered.
    lafTypeCombo = new EnumRadioButtonGroup<>(LookAndFeelType.getAvailableTypes());
    macosThemesCheckBox = new JCheckBox(Messages2.getString("use.macos.themes.checkbox"));
    overrideFontCheckBox = new JCheckBox(Messages2.getString("custom.ui.font.label"));
    fontChooser = new FontFamilyComboBox();
  }
  
  private void layoutComponents() {
    // The help text shows the key stroke of LafHelper's theme toggle.
    SwingUtils.setTitledBorderWithHelp(this, Messages2.getString("theme.title"), 
        Messages2.buildHtml("theme.settings.help", "Changes will be applied when you close this dialog. To switch between light and dark themes manually at any time, use the <tt>{0}</tt> keyboard shortcut. Such a change is temporary and will not change the setting in this dialog.")
          .format(KeyBindings.keyStrokeToText(LafHelper.THEME_TOGGLE_KEY)));
    setLayout(new MigLayout("insets 0, wrap", "[grow]"));
    
    lafTypeCombo.addAllTo(this);

    if (Boolean.getBoolean("zendeno.macosThemeCheckbox")) {
      add(macosThemesCheckBox, "newline para");
    }

    // On macOS no paragraph gap comes before the checkbox. "split" shares its cell with the font
    // chooser row added next.
    add(overrideFontCheckBox, (Util.isMacOS() ? "" : "newline para, ") + "split");
    // The font chooser is enabled only while the override checkbox is selected.
    ComponentFactory.addSizedRow(SwingUtils.bindToggleEnabled(fontChooser, overrideFontCheckBox), "growx", this, Messages2.getHtml("theme.override.ui.font", "For best results, keep the selected size close to the default font size."));
  }

  public void loadSettings(final LafSettings settings) {
    lafTypeCombo.select(settings.getLookAndFeel());
    overrideFontCheckBox.setSelected(settings.isOverrideUiFont());
    macosThemesCheckBox.setSelected(settings.isMacosThemes());
    
    String family = settings.getUiFontFace();
    int size = settings.getUiFontSize();
    // When the settings hold the interface defaults, Dialog at 12, the current defaultFont is
    // shown instead; a 13-point Segoe UI default, for example, appears as Segoe UI at 13.
    if (family.equals("Dialog") && size == 12) {
      // show the current default font when the settings hold the defaults
      Font uiFont = UIManager.getFont("defaultFont");
      if (uiFont != null) {
        // getFontName gives the face name, while saving and the change check compare getFamily.
        family = uiFont.getFontName();
        size = uiFont.getSize();
      }
    }
    
    Font font = new Font(family, Font.PLAIN, size);
    fontChooser.setSelectedFont(font);
  }
  
  public void saveSettings(final LafSettings settings) {
    applyChanges(settings, false);
  }

  public void applyChanges(final LafSettings settings, final boolean showDelayAlert) {
    // The alert, when requested, is shown before any change is applied.
    showDelayedChangeAlert(showDelayAlert);
    
    boolean oldMacosThemes = settings.isMacosThemes();
    LookAndFeelType oldLafType = settings.getLookAndFeel();
    boolean newMacosThemes = macosThemesCheckBox.isSelected();
    LookAndFeelType newAppLafType = lafTypeCombo.getSelected();
    // AUTO is resolved now to LIGHT or DARK, according to the desktop.
    LookAndFeelType newLafType = LafHelper.resolveType(newAppLafType);

    // The change check has to come before the setters below, which overwrite the old values. Types
    // are compared after resolving, so going from LIGHT to AUTO on a light desktop counts as no
    // change. A font change counts only while the override is on.
    boolean changed = oldMacosThemes != newMacosThemes || LafHelper.resolveType(oldLafType) != newLafType
        || (overrideFontCheckBox.isSelected() != settings.isOverrideUiFont()) || (overrideFontCheckBox.isSelected() && !(fontChooser.getSelectedFont().getFamily().equals(settings.getUiFontFace()) && fontChooser.getSelectedFont().getSize() == settings.getUiFontSize()));
    
    settings.setMacosThemes(newMacosThemes);
    settings.setLookAndFeel(newAppLafType);
    settings.setOverrideUiFont(overrideFontCheckBox.isSelected());
    
    // With the override off, or no font selected, the stored face and size are kept.
    if (overrideFontCheckBox.isSelected() && fontChooser.getSelectedFont() != null) {
      Font font = fontChooser.getSelectedFont();
      settings.setUiFontFace(font.getFamily());
      settings.setUiFontSize(font.getSize());
    }
    
    if (changed) {
      // The settings are already updated at this point, so the reinstall reads the new macOS
      // themes choice and font.
      LafHelper.updateTheme(newLafType == LookAndFeelType.DARK, settings);
    }
  }

  private void showDelayedChangeAlert(final boolean showDelayAlert) {
    if (showDelayAlert) {
      Dialogs.getInstance().showMessage(BaseFrame.getActiveWindow(), 
          Messages2.getString("delayed.configuration.change.alert"),
          Messages2.getString("delayed.appearance.change.message", new Object[]{Dialogs.getInstance().getApplicationName()}), 
          JOptionPane.INFORMATION_MESSAGE);
    }
  }
  
}
