/*
 * Provides the general preferences page: interface language, look and feel with a high-contrast
 * option, toolbar icon style, remembering window sizes, and re-enabling warning dialogs the user
 * has hidden. The constructor creates the widgets, lays them out and wires listeners, in that
 * order. readSettings copies values from the shared GeneralSettings object held by ConfigRegistry
 * into the widgets, and applySettings writes them back to it. The language selector can reject an
 * apply, which stops every other setting from being written. The hidden-messages dialog is created
 * on first use and then reused.
 */
package com.zendeno.frontend.settings;

import com.welneria.framework.gui.GuiHelper;
import com.welneria.framework.gui.IconLoader;
import com.welneria.framework.gui.RadioButtonChooser;
import com.welneria.framework.gui.SettingsPage;
import com.welneria.framework.gui.WindowSizeCache;
import com.welneria.framework.gui.laf.LookAndFeelSelector;
import com.welneria.framework.gui.locale.LanguageSelector;
import com.welneria.framework.icons.IconStyle;
import com.welneria.framework.locale.Language;
import com.zendeno.config.ConfigRegistry;
import com.zendeno.config.model.GeneralSettings;
import com.zendeno.config.model.WarningMessage;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.tags.Messages;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.EnumSet;
import java.util.Iterator;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class GeneralSettingsPanel
  extends SettingsPage
  implements ActionListener
{
  /**
   * Null until Configure is pressed while at least one message is hidden; after that the same
   * instance is shown again, and it reloads its list every time it becomes visible.
   */
  private HiddenMessagesDialog hiddenMessagesDialog;
  private RadioButtonChooser<IconStyle> toolbarIconsChooser;
  private LanguageSelector languageSelector;
  private LookAndFeelSelector lookAndFeelSelector;
  private JCheckBox highContrastBox;
  private JButton configureButton;
  private JCheckBox rememberWindowSizesBox;
  private JButton clearCacheButton;
  /**
   * Kept as the concrete SettingsDialog so it can own the alert and the hidden-messages dialog.
   */
  private SettingsDialog owner;
  
  public GeneralSettingsPanel(SettingsDialog dialog)
  {
    super(dialog);
    
    owner = dialog;
    
    buildComponents();
  }
  
  @Override
  public void actionPerformed(ActionEvent event)
  {
    // Only configureButton is registered with this listener; the clear-cache button has its own
    // lambda in addListeners.
    if (event.getSource() == configureButton)
    {
      // The scan stops at the first disabled message, because it only needs to know whether any
      // message is hidden at all.
      boolean hiddenMessages = false;
      Iterator iterator = ConfigRegistry.getInstance().getGeneralSettings().getWarningMessages().values().iterator();
      while (iterator.hasNext())
      {
        WarningMessage message = (WarningMessage)iterator.next();
        if (!message.isEnabled())
        {
          hiddenMessages = true;
          break;
        }
      }
      if (!hiddenMessages)
      {
        // With nothing hidden, an alert is shown and the dialog is never opened.
        DialogUtil.showMessage(owner, Messages.get("all.messages.shown.alert"), null, 1);
        return;
      }
      if (hiddenMessagesDialog == null) {
        hiddenMessagesDialog = new HiddenMessagesDialog(owner);
      }
      hiddenMessagesDialog.setVisible(true);
    }
  }
  
  @Override
  protected void readSettings()
  {
    GeneralSettings ds = ConfigRegistry.getInstance().getGeneralSettings();
    
    // The language selector loads its own state and takes no settings object.
    languageSelector.load();
    
    lookAndFeelSelector.load(ds);
    
    toolbarIconsChooser.setSelectedValue(ds.getIconStyle());
    rememberWindowSizesBox.setSelected(ds.isRememberWindowSizes());
    highContrastBox.setSelected(ds.isHighContrast());
  }
  
  @Override
  public boolean applySettings()
  {
    GeneralSettings ds = ConfigRegistry.getInstance().getGeneralSettings();
    
    // Returning here happens before anything is written, so a rejected language change leaves look
    // and feel, contrast, icons and window sizes unchanged.
    if (!languageSelector.apply()) {
      return false;
    }
    // The flag is true only when the checkbox differs from the stored value, for example stored
    // false and checked true. It must be computed before setHighContrast below overwrites the
    // stored value, or it would always be false.
    lookAndFeelSelector.apply(ds, highContrastBox.isSelected() != ds.isHighContrast());
    
    ds.setHighContrast(highContrastBox.isSelected());
    
    IconStyle oldStyle = ds.getIconStyle();
    IconStyle newStyle = toolbarIconsChooser.getSelectedValue();
    // The icon loader is only reset when the style actually changes; applying with the same style
    // leaves loaded icons alone.
    if (oldStyle != newStyle)
    {
      ds.setIconStyle(newStyle);
      IconLoader.setIconStyle(null, newStyle);
      
      // The cast selects the String overload of setIconSet for the null argument.
      IconLoader.setIconSet((String)null);
    }
    ds.setRememberWindowSizes(rememberWindowSizesBox.isSelected());
    
    return true;
  }
  
  protected void buildComponents()
  {
    createWidgets();
    
    layoutComponents();
    
    addListeners();
  }
  
  private void createWidgets()
  {
    // Only English and Simplified Chinese are offered.
    languageSelector = new LanguageSelector(EnumSet.of(Language.ENGLISH, Language.SIMPLIFIED_CHINESE));
    
    lookAndFeelSelector = new LookAndFeelSelector();
    highContrastBox = new JCheckBox(Messages.get("use.high.contrast.colors.checkbox"));
    
    toolbarIconsChooser = new RadioButtonChooser<>(IconStyle.values());
    configureButton = new JButton(Messages.get("configure.action"));
    
    rememberWindowSizesBox = new JCheckBox(Messages.get("remember.window.sizes.checkbox"));
    
    clearCacheButton = new JButton(Messages.get("clear.cache.action"));
  }
  
  private void layoutComponents()
  {
    // Two growing columns with automatic wrapping: the language and look-and-feel sections span
    // both columns, and the toolbar and persistent-state panels then sit side by side on one row.
    setLayout(new MigLayout("insets 0, fillx, wrap", "[grow][grow]"));
    
    add(languageSelector, "growx, spanx");
    
    // The high-contrast checkbox is placed inside the look-and-feel section, on its own line,
    // rather than on this panel.
    lookAndFeelSelector.add(highContrastBox, "newline, spanx");
    
    add(lookAndFeelSelector, "growx, spanx");
    
    add(createToolbarPanel(), "growx, aligny top");
    
    add(createPersistentStatePanel(), "growx, aligny top");
  }
  
  private void addListeners()
  {
    configureButton.addActionListener(this);
    // Clearing the cache takes effect immediately, not on apply, and the confirmation is owned by
    // this panel.
    clearCacheButton.addActionListener(e -> {
      WindowSizeCache.clear();
      DialogUtil.showMessage(this, Messages.get("window.size.cache.cleared"), null, 1);
    });
  }
  
  private JPanel createToolbarPanel()
  {
    JPanel panel = GuiHelper.createTitledPanel(Messages.get("toolbar.icons.title"));
    // Axis value 1 is BoxLayout.Y_AXIS, so the radio buttons stack vertically.
    panel.setLayout(new BoxLayout(panel, 1));
    toolbarIconsChooser.addButtonsTo(panel);
    return panel;
  }
  
  private JPanel createPersistentStatePanel()
  {
    JPanel panel = GuiHelper.createTitledPanel(Messages.get("persistent.state.title"));
    panel.setLayout(new MigLayout("insets 0, wrap", "[][]"));
    panel.add(rememberWindowSizesBox);
    // The clear button is indented relative to the remember-sizes checkbox so it reads as
    // belonging to it.
    panel.add(GuiHelper.createIndented(clearCacheButton, rememberWindowSizesBox));
    panel.add(new JLabel(Messages.get("hidden.message.dialogs.label")));
    panel.add(configureButton);
    return panel;
  }
}
