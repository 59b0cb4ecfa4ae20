/*
 * Builds a dialog in which the user picks one export format for the source panel and sets related
 * options, then stores the choices in the global export options. getScaledSavedBounds creates the
 * format radio buttons and option controls. The source decides which formats and whether bitmap
 * output are offered, and an optional ExportOptionsHook adds its own controls. Showing the dialog
 * loads the stored settings, selects the remembered format and enables only the controls tied to
 * it. Applying checks the CSV separator, saves, then defers to the superclass.
 */
package com.zendeno.frontend.d.display;

import com.welneria.framework.gui.AbstractDialog;
import com.welneria.framework.gui.HelpLabel;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.ThemeColors;
import com.welneria.framework.gui.textfield.SmallTextField;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.config.ConfigManager;
import com.zendeno.settings3.ExportFormat;
import com.zendeno.settings3.ExportOptions;

import java.awt.Window;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class ExportDialog<V extends BasePanel> extends AbstractDialog
{
  public static final String OPEN_EXPORTED_CHECKBOX = "openExportedCheckBox";
  public static final String ADD_SESSION_CHECKBOX = "addSessionCheckBox";
  public static final String CSV_SEPARATOR_FIELD = "csvSeparatorTextField";
  public static final String BITMAP_IMAGE_CHECKBOX = "bitmapImageCheckBox";

  private V source;
  private JCheckBox openExportedCheck;
  private JCheckBox addSessionCheck;
  private JTextField csvSeparatorField;
  private JCheckBox bitmapImageCheck;
  /**
   * Maps each offered radio button to its format; being a HashMap, its iteration follows hashing,
   * not enum order.
   */
  private Map<JRadioButton, ExportFormat> formatButtons;
  /**
   * Holds the controls that only apply to certain formats, each keyed to every format it serves;
   * updateEnabledState enables a control only when the selected format is among them, and hooks
   * register their controls here too.
   */
  private Multimap<JComponent, ExportFormat> componentFormats = ArrayListMultimap.create();

  public ExportDialog(Window window, V source) {
    super(window);
    this.source = source;
    initialize2();
  }

  protected V getCredentials() { return source; }

  protected Multimap<JComponent, ExportFormat> getComponentFormats() { return componentFormats; }

  /**
   * Scans the buttons for the selected one and throws if none is, so callers rely on setVisible
   * having selected a format first.
   */
  public ExportFormat getSelectedFormat() {
    for (Map.Entry<JRadioButton, ExportFormat> entry : formatButtons.entrySet()) {
      if (entry.getKey().isSelected()) {
        return entry.getValue();
      }
    }
    throw new RuntimeException("No export format selected");
  }

  @Override
  protected String createTitle() {
    return FrontendMessages.getMessage("export.view.title");
  }

  @Override
  protected JComponent getScaledSavedBounds() {
    JPanel formatPanel = SwingUtils.createTitledPanel(FrontendMessages.getMessage("format.title"));
    formatPanel.setLayout(new MigLayout("insets 0", "[grow]"));
    bitmapImageCheck = new JCheckBox(FrontendMessages.getMessage("bitmap.instead.of.svg"));
    bitmapImageCheck.setName(BITMAP_IMAGE_CHECKBOX);
    csvSeparatorField = new SmallTextField(1);
    csvSeparatorField.setName(CSV_SEPARATOR_FIELD);
    // Registered before the loop so the separator field is enabled only while CSV is selected; the
    // bitmap checkbox is not registered and stays enabled.
    componentFormats.put(csvSeparatorField, ExportFormat.CSV);
    ButtonGroup formatGroup = new ButtonGroup();
    formatButtons = new HashMap<JRadioButton, ExportFormat>();
    // Buttons appear in enum order; HTML and CSV get their sub-option on the next line, indented
    // under the button.
    for (ExportFormat format : ExportFormat.values()) {
      if (isFormatAvailable(format)) {
        addFormatButton(formatPanel, formatGroup, format, formatButtons);
        if (format == ExportFormat.HTML) {
          if (supportsBitmap()) {
            formatPanel.add(bitmapImageCheck, "newline, gapleft " + ThemeColors.INDENT_GAP);
          }
        }
        else if (format == ExportFormat.CSV) {
          formatPanel.add(SwingUtils.bindState(new JLabel(FrontendMessages.getMessage("separate.with.label")), csvSeparatorField), "newline, split, gapleft " + ThemeColors.INDENT_GAP);
          formatPanel.add(csvSeparatorField);
        }
      }
    }
    JPanel optionsPanel = SwingUtils.createTitledPanel(FrontendMessages.getMessage("options.title"));
    optionsPanel.setLayout(new MigLayout("insets 0, wrap", "[grow]"));
    openExportedCheck = new JCheckBox(FrontendMessages.getMessage("open.exported.file.checkbox"));
    openExportedCheck.setName(OPEN_EXPORTED_CHECKBOX);
    addSessionCheck = new JCheckBox(FrontendMessages.getMessage("add.session.name.checkbox"));
    addSessionCheck.setName(ADD_SESSION_CHECKBOX);
    wrapWithToolBar(optionsPanel);
    JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[fill, grow]", "[]unrel"));
    panel.add(formatPanel);
    panel.add(optionsPanel);
    return panel;
  }

  /**
   * Hook options come before the built-in checkboxes; the session-name box is only shown when the
   * source's context is a FrontendContext, though its value is still loaded and saved.
   */
  protected void wrapWithToolBar(JPanel result) {
    ExportOptionsHook hook = source.getExportOptionsHook();
    if (hook != null) {
      hook.addOptions(result, componentFormats);
    }
    result.add(openExportedCheck);
    if (source.getContext() instanceof FrontendContext) {
      result.add(addSessionCheck);
    }
  }

  @Override
  protected int getDialogWidth() {
    return -350;
  }

  @Override
  protected int getDialogHeight() {
    return -1;
  }

  @Override
  public void setVisible(boolean visible) {
    if (visible) {
      // The saved format must be selected before getSelectedFormat runs, since it throws when
      // nothing is selected.
      selectSavedFormat();
      updateEnabledState(getSelectedFormat());
    }
    super.setVisible(visible);
  }

  /**
   * Loads stored options, then selects the button for the remembered format; if that format has no
   * button, it picks whichever button the map yields first, and throws NoSuchElementException when
   * no format is offered.
   */
  private void selectSavedFormat() {
    loadSettings();
    ExportFormat savedFormat = getDefaultFormat();
    for (Map.Entry<JRadioButton, ExportFormat> entry : formatButtons.entrySet()) {
      if (entry.getValue() == savedFormat) {
        entry.getKey().setSelected(true);
        return;
      }
    }
    formatButtons.keySet().iterator().next().setSelected(true);
  }

  @Override
  protected void applySize() {
    // On invalid input nothing is saved and the superclass is not called, so the dialog stays as
    // it is.
    if (!validateInput()) {
      return;
    }
    saveSettings();
    super.applySize();
  }

  protected boolean validateInput() {
    String separator = csvSeparatorField.getText();
    // Only CSV is checked: a separator of " " trims to empty and triggers the warning, while any
    // other format ignores the field.
    if (getSelectedFormat() == ExportFormat.CSV && separator.trim().isEmpty()) {
      DialogUtil.showMessage(this, FrontendMessages.getMessage("enter.csv.separator.alert"), null, JOptionPane.WARNING_MESSAGE);
      return false;
    }
    return true;
  }

  protected void loadSettings() {
    ExportOptions settings = getSettings();
    bitmapImageCheck.setSelected(settings.isBitmapImage());
    csvSeparatorField.setText(settings.getCsvSeparator());
    openExportedCheck.setSelected(settings.isOpenFile());
    addSessionCheck.setSelected(settings.isAddSessionName());
    ExportOptionsHook hook = source.getExportOptionsHook();
    if (hook != null) {
      hook.onLoad();
    }
  }

  /**
   * Stores the format per view key; the bitmap flag is written only for HTML and the separator
   * only for CSV, so choosing another format leaves their stored values unchanged, and the hook
   * saves after these.
   */
  protected void saveSettings() {
    ExportOptions settings = getSettings();
    settings.setFormat(getSelectedFormat(), source.getViewKey());
    if (getSelectedFormat() == ExportFormat.HTML) {
      settings.setBitmapImage(bitmapImageCheck.isSelected());
    }
    else if (getSelectedFormat() == ExportFormat.CSV) {
      settings.setCsvSeparator(csvSeparatorField.getText());
    }
    settings.setOpenFile(openExportedCheck.isSelected());
    settings.setAddSessionName(addSessionCheck.isSelected());
    ExportOptionsHook hook = source.getExportOptionsHook();
    if (hook != null) {
      hook.onSave();
    }
  }

  private void addFormatButton(JPanel panel, ButtonGroup formatGroup, final ExportFormat format,
                               Map<JRadioButton, ExportFormat> formatButtons) {
    final JRadioButton button = new JRadioButton(format.toString());
    button.setName(format.name());
    formatButtons.put(button, format);
    button.addActionListener(e -> updateEnabledState(format));
    formatGroup.add(button);
    String description = format.describe();
    // With a description, sgx puts all such buttons in one width group and split 2 keeps the help
    // label on the button's row.
    panel.add("newline" + (description != null ? ",sgx buttons, split 2" : ""), button);
    if (description != null) {
      panel.add(new HelpLabel(description, new JComponent[]{button}));
    }
  }

  private void updateEnabledState(ExportFormat format) {
    for (JComponent component : componentFormats.keySet()) {
      component.setEnabled(componentFormats.get(component).contains(format));
    }
  }

  private ExportFormat getDefaultFormat() {
    ExportFormat defaultFormat = getSettings().normalizePath(source.getViewKey());
    // Swaps CSV and XML when the remembered one is not offered but the other is: a view saved as
    // CSV that only supports XML gets XML.
    if (defaultFormat == ExportFormat.CSV && !isFormatAvailable(ExportFormat.CSV) && isFormatAvailable(ExportFormat.XML)) {
      defaultFormat = ExportFormat.XML;
    }
    else if (defaultFormat == ExportFormat.XML && !isFormatAvailable(ExportFormat.XML) && isFormatAvailable(ExportFormat.CSV)) {
      defaultFormat = ExportFormat.CSV;
    }
    // Returns the adjusted format only if the source offers it, otherwise HTML; selectSavedFormat
    // falls back further if HTML has no button.
    for (ExportFormat format : ExportFormat.values()) {
      if (isFormatAvailable(format) && defaultFormat == format) {
        return format;
      }
    }
    return ExportFormat.HTML;
  }

  private boolean isFormatAvailable(ExportFormat format) {
    return source.isExportFormatSupported(format);
  }

  private boolean supportsBitmap() {
    return source.isBitmapExportSupported();
  }

  protected ExportOptions getSettings() {
    return ConfigManager.getInstance().getGlobalSettings().getExportOptions();
  }
}
