/*
 * Builds a dialog where the user picks one export format that the ExportContext supports, together
 * with format options and general options, and stores the choices in the shared ExportSettings.
 * createContentPanel adds one radio button per supported format and records, in formatComponents,
 * which formats each option control belongs to. setVisible(true) loads the stored settings,
 * selects the remembered format and then enables only the controls for that format. confirm first
 * validates, then saves the settings, and only then lets BaseDialog finish. An ExportOptions
 * supplied by the context can add its own controls and load and save its own settings at the same
 * points.
 */
package com.zendeno.frontend.export;

import com.welneria.framework.gui.BaseDialog;
import com.welneria.framework.gui.GuiConstants;
import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.HelpLabel;
import com.welneria.framework.gui.text.DataType;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.zendeno.config.ConfigManager;
import com.zendeno.core.export.ExportFormat;
import com.zendeno.core.export.ExportSettings;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendSession;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class ExportDialog<V extends ExportContext> extends BaseDialog {

    /**
     * Names given to the matching controls with setName in createContentPanel.
     */
    public static final String openExportedCheckBoxName = "openExportedCheckBox";
    public static final String addSessionCheckBoxName = "addSessionCheckBox";
    public static final String csvSeparatorFieldName = "csvSeparatorTextField";
    public static final String bitmapImageCheckBoxName = "bitmapImageCheckBox";

    private V context;
    private JCheckBox openExportedCheckBox;
    private JCheckBox addSessionCheckBox;
    private JTextField csvSeparatorField;
    private JCheckBox bitmapImageCheckBox;
    /**
     * Maps each radio button to its format; it is filled in createContentPanel, so
     * getSelectedFormat and restoreSelection depend on that having run first.
     */
    private Map<JRadioButton, ExportFormat> formatButtons;
    /**
     * Maps each control to every format under which it is enabled; a key may hold several formats,
     * and ExportOptions may add its own entries.
     */
    private Multimap<JComponent, ExportFormat> formatComponents = ArrayListMultimap.create();


    public ExportDialog(Window parent, V context) {
        super(parent);
        this.context = context;

        // context is assigned before setupDialog, so any overridable method reached from it sees a
        // non-null context.
        setupDialog();
    }

    protected V getContext() {
        return context;
    }

    protected Multimap<JComponent, ExportFormat> getFormatComponents() {
        return formatComponents;
    }

    public ExportFormat getSelectedFormat() {
        // The ButtonGroup allows at most one selected button, so the first match is the only one;
        // iteration order of the HashMap does not matter here.
        for (Map.Entry<JRadioButton, ExportFormat> entry : formatButtons.entrySet()) {
            if (entry.getKey().isSelected()) {
                return entry.getValue();
            }
        }
        // This is reached when no button is selected yet, for example before restoreSelection has
        // run.
        throw new RuntimeException("No export format selected");
    }


    @Override
    protected String getTitleText() {
        return com.zendeno.frontend.windows.WindowMessages.getString("export.view.title");
    }

    @Override
    protected JComponent createContentPanel() {
        JPanel formatPanel = GuiUtils.createTitledPanel(com.zendeno.frontend.windows.WindowMessages.getString("format.title"));
        formatPanel.setLayout(new MigLayout("insets 0", "[grow]"));

        bitmapImageCheckBox = new JCheckBox(com.zendeno.frontend.windows.WindowMessages.getString("bitmap.instead.of.svg"));
        bitmapImageCheckBox.setName(bitmapImageCheckBoxName);

        csvSeparatorField = new DataType(1);
        csvSeparatorField.setName(csvSeparatorFieldName);
        // Registered only under CSV, so updateComponentStates enables the separator field only
        // while CSV is selected.
        formatComponents.put(csvSeparatorField, ExportFormat.CSV);

        ButtonGroup buttonGroup = new ButtonGroup();
        formatButtons = new HashMap<JRadioButton, ExportFormat>();
        // Formats are laid out in enum order and unsupported ones are skipped; HTML gets the
        // indented bitmap checkbox below it when the context allows it, and CSV gets an indented
        // label and separator field on a new line.
        for (ExportFormat format : ExportFormat.values()) {
            if (!isFormatAvailable(format)) continue;

            addFormatButton(formatPanel, buttonGroup, format, formatButtons);

            if (format == ExportFormat.HTML) {
                if (supportsBitmapOption()) {
                    formatPanel.add(bitmapImageCheckBox, "newline, gapleft " + GuiConstants.getIndentGap());
                }
            }
            else if (format == ExportFormat.CSV) {
                formatPanel.add(GuiUtils.labelFor(new JLabel(com.zendeno.frontend.windows.WindowMessages.getString("separate.with.label")), csvSeparatorField),
                        "newline, split, gapleft " + GuiConstants.getIndentGap());
                formatPanel.add(csvSeparatorField);
            }
        }

        JPanel optionPanel = GuiUtils.createTitledPanel(com.zendeno.frontend.FrontendMessages.getString("options.title"));
        optionPanel.setLayout(new MigLayout("insets 0, wrap", "[grow]"));

        openExportedCheckBox = new JCheckBox(com.zendeno.frontend.windows.WindowMessages.getString("open.exported.file.checkbox"));
        openExportedCheckBox.setName(openExportedCheckBoxName);

        addSessionCheckBox = new JCheckBox(com.zendeno.frontend.windows.WindowMessages.getString("add.session.name.checkbox"));
        addSessionCheckBox.setName(addSessionCheckBoxName);

        // Runs after both checkboxes are created, because addExtraControls adds
        // openExportedCheckBox to the panel.
        addExtraControls(optionPanel);

        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[fill, grow]", "[]unrel"));
        panel.add(formatPanel);
        panel.add(optionPanel);
        return panel;
    }

    /**
     * Context-specific option controls come first and receive formatComponents so they can
     * register format-dependent controls; the session-name checkbox is shown only for a
     * FrontendSession.
     */
    protected void addExtraControls(JPanel optionPanel) {
        ExportOptions options = context.getExportOptions();
        if (options != null) {
            options.addControls(optionPanel, formatComponents);
        }

        optionPanel.add(openExportedCheckBox);

        if (context.getSession() instanceof FrontendSession) {
            optionPanel.add(addSessionCheckBox);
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
    public void setVisible(boolean b) {
        if (b) {
            // restoreSelection must come first: it selects a button, and without that
            // getSelectedFormat would throw.
            restoreSelection();
            updateComponentStates(getSelectedFormat());
        }

        super.setVisible(b);
    }

    private void restoreSelection() {
        loadSettings();

        ExportFormat format = resolveFormat();

        // Selects the button whose format equals the resolved one.
        for (Map.Entry<JRadioButton, ExportFormat> entry : formatButtons.entrySet()) {
            if (entry.getValue() == format) {
                entry.getKey().setSelected(true);
                return;
            }
        }

        // Reached when the resolved format has no button, e.g. the HTML fallback on a context
        // without HTML; it then picks whichever key the HashMap yields first, and throws
        // NoSuchElementException if the context supports no format at all.
        formatButtons.keySet().iterator().next().setSelected(true);
    }


    @Override
    protected void confirm() {
        // On failure the dialog stays open and nothing is saved.
        if (!validateInput()) return;

        saveSettings();
        super.confirm();
    }

    protected boolean validateInput() {
        String separator = csvSeparatorField.getText();
        // The separator matters only for CSV; whitespace alone counts as empty, so a value of " "
        // is rejected.
        if (getSelectedFormat() == ExportFormat.CSV && separator.trim().isEmpty()) {
            DialogUtil.showMessage(this, com.zendeno.frontend.windows.WindowMessages.getString("enter.csv.separator.alert"), null, 2);
            return false;
        }
        return true;
    }

    protected void loadSettings() {
        ExportSettings settings = getSettings();

        bitmapImageCheckBox.setSelected(settings.isBitmapImage());
        csvSeparatorField.setText(settings.getCsvSeparator());
        openExportedCheckBox.setSelected(settings.isOpenExported());
        addSessionCheckBox.setSelected(settings.isAddSessionName());

        ExportOptions options = context.getExportOptions();
        if (options != null) {
            options.loadSettings();
        }

    }

    protected void saveSettings() {

        ExportSettings settings = getSettings();

        // The format is remembered per view id, so each view restores its own last choice.
        settings.setFormat(getSelectedFormat(), context.getViewId());
        // Only the option of the chosen format is written, so exporting as HTML leaves the stored
        // CSV separator unchanged, and the reverse.
        if (getSelectedFormat() == ExportFormat.HTML) {
            settings.setBitmapImage(bitmapImageCheckBox.isSelected());
        }
        else if (getSelectedFormat() == ExportFormat.CSV) {
            settings.setCsvSeparator(csvSeparatorField.getText());
        }
        settings.setOpenExported(openExportedCheckBox.isSelected());
        // Saved even when the checkbox was not added to the panel, i.e. for sessions that are not
        // FrontendSession.
        settings.setAddSessionName(addSessionCheckBox.isSelected());

        ExportOptions options = context.getExportOptions();
        if (options != null) {
            options.saveSettings();
        }
    }

    private void addFormatButton(JPanel formatPanel, ButtonGroup buttonGroup, final ExportFormat format,
                                 Map<JRadioButton, ExportFormat> formatButtons) {
        JRadioButton button = new JRadioButton(format.toString());
        button.setName(format.name());
        formatButtons.put(button, format);
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                updateComponentStates(format);
            }
        });
        buttonGroup.add(button);
        final String help = format.getDescription();
        // When a help text exists, the button joins the MigLayout size group "buttons" so that all
        // such buttons share one width, and its cell is split with the help label that follows.
        formatPanel.add("newline" + (help != null ? ",sgx buttons, split 2" : ""), button);
        if (help != null) {
            formatPanel.add(new HelpLabel(help, new JComponent[]{button}));
        }
    }

    private void updateComponentStates(ExportFormat selectedFormat) {
        for (JComponent component : formatComponents.keySet()) {
            if (component != null) {
                // A control is enabled exactly when its registered formats include the selected
                // one; every other control is disabled.
                component.setEnabled(formatComponents.get(component).contains(selectedFormat));
            }
        }
    }

    private ExportFormat resolveFormat() {
        // If CSV is stored but only XML is supported here, XML is used; an XML setting falls back
        // to CSV in the same way.
        ExportFormat exportFormat = getSettings().getFormat(context.getViewId());
        // Fall back between CSV and XML when the stored format is not available here
        if (exportFormat == ExportFormat.CSV && !isFormatAvailable(ExportFormat.CSV) && isFormatAvailable(ExportFormat.XML)) {
            exportFormat = ExportFormat.XML;
        }
        else if (exportFormat == ExportFormat.XML && !isFormatAvailable(ExportFormat.XML) && isFormatAvailable(ExportFormat.CSV)) {
            exportFormat = ExportFormat.CSV;
        }

        // Returns the stored format only if the context supports it; a null or unsupported value
        // gives HTML, even where HTML is unsupported, and restoreSelection then falls back to the
        // first button.
        for (ExportFormat format : ExportFormat.values()) {
            if (isFormatAvailable(format) && exportFormat == format) {
                return format;
            }
        }
        return ExportFormat.HTML;
    }

    private boolean isFormatAvailable(ExportFormat format) {
        return context.isFormatSupported(format);
    }

    private boolean supportsBitmapOption() {
        return context.supportsBitmapImages();
    }

    protected ExportSettings getSettings() {
        // Reads and writes go to the one ExportSettings object of the profiler config held by
        // ConfigManager, so values persist across dialogs and views.
        return ConfigManager.getInstance().getProfilerConfig().getExportSettings();
    }
}
