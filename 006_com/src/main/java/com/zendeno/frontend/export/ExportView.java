/*
 * Abstract base panel for views that export their content as HTML, CSV or XML. export() first
 * copies the stored options into the three shared format objects, then shows a save dialog with
 * one filter per supported format and an options accessory. After that it writes the options back
 * to the config, calls writeOutput, and may open the result. writeOutput picks the writer from the
 * chosen format: HTML is a header, then the subclass's writeContent, then a footer; CSV is a
 * header row followed by rows from fillRow until it returns false; XML goes to writeXml. The
 * format objects and lastDirectory are static, so every export view shares them, while
 * selectedFormat, columns and the panels belong to each view. The file also defines the
 * command-line options that describe export parameters.
 */
package com.zendeno.frontend.export;

import com.zendeno.cli.CliOption;

import com.welneria.framework.report.Exportable;
import com.welneria.framework.gui.AppFileChooser;
import com.welneria.framework.gui.YesNo;
import com.welneria.framework.platform.StringUtils;
import com.install4j.api.Util;
import com.zendeno.core.comm.command.GroupingType;
import com.zendeno.core.comm.command.Labeled;
import com.zendeno.core.comm.command.LivenessMode;
import com.zendeno.core.comm.command.ThreadState;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.view.actions.ExportViewAction;
import com.zendeno.session.ConfigStore;
import com.zendeno.settings.DirectoryPresets;
import com.zendeno.settings.ExportFormat;
import com.zendeno.settings.ExportFormatClass;
import com.zendeno.settings.GeneralSettings;

import java.awt.Dimension;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public abstract class ExportView extends BaseViewPanel {

    /**
     * Single shared instances: their translations hold the per-format options and are seen by
     * every ExportView, and the export code compares against them by identity.
     */
    public static final HtmlFormat HTML_FORMAT = new HtmlFormat();
    public static final CsvFormat CSV_FORMAT = new CsvFormat();
    public static final XmlFormat XML_FORMAT = new XmlFormat();
    /**
     * storeSettings, loadSettings and addFormatOption all walk the formats in this order: HTML,
     * CSV, XML.
     */
    public static final ReportFormat[] FORMATS = { HTML_FORMAT, CSV_FORMAT, XML_FORMAT };
    /**
     * Key in a format's translations that holds the open-file checkbox state as "true" or "false";
     * when the key is missing, readers use true.
     */
    private static final String OPEN_FILE_KEY = "openFile";
    
    public static final String AGGREGATION_KEY = "aggregation";
    public static final String LIVENESS_KEY = "liveness";
    public static final String THREAD_GROUP_KEY = "threadgroup";
    public static final String THREAD_KEY = "thread";
    public static final String THREAD_STATUS_KEY = "threadstatus";
    public static final String VIEW_FILTERS_KEY = "viewfilters";
    /**
     * WIDTH_KEY and HEIGHT_KEY are appended to a prefix in both addSizeOptions and
     * applyStoredSize, so those two must use the same prefix to read what the options describe.
     */
    public static final String WIDTH_KEY = "width";
    public static final String HEIGHT_KEY = "height";
    
    /**
     * The value hint lists the GroupingType keys joined by '|'; AGGREGATION_CLASSES_OPTION below
     * uses GroupingType.getValues() instead of values().
     */
    public static final CliOption AGGREGATION_METHODS_OPTION =
        new CliOption(AGGREGATION_KEY, joinPipe(GroupingType.values()), "Selects the aggregation level for the export. The default value is methods.");
    public static final CliOption AGGREGATION_CLASSES_OPTION =
        new CliOption(AGGREGATION_KEY, joinPipe(GroupingType.getValues()), "Selects the aggregation level for the export. The default value is classes.");
    public static final CliOption LIVENESS_OPTION =
        new CliOption(LIVENESS_KEY, joinPipe(LivenessMode.values()), "Selects the liveness mode for the export, "
                             + "i.e. whether to display live objects, garbage collected objects or both. The default value is live objects.");
    public static final CliOption THREAD_GROUP_OPTION =
        new CliOption(THREAD_GROUP_KEY,
                             "[name of thread group]", "Selects the thread group for the export. If you specify thread as well, "
                             + "the thread will only be searched in this thread group, otherwise the entire thread group will be shown.");
    public static final CliOption THREAD_OPTION =
        new CliOption(THREAD_KEY, "[name of thread]", "Selects the thread for the export. By default, the call tree is merged for all threads.");
    public static final CliOption THREAD_STATUS_OPTION =
        new CliOption(THREAD_STATUS_KEY, joinPipe(ThreadState.values()), "Selects the thread status for the export. The default value is the runnable state.");
    public static final CliOption VIEW_FILTERS_OPTION =
        new CliOption(VIEW_FILTERS_KEY, "[comma-separated list]", "Sets view filters for the export. If you set view filters, "
                              + "only the specified packages and their sub-packages will be displayed by the exported view.");
    
    /**
     * The last directory that a file was exported to.
     */
    private static File lastDirectory;
    
    /**
     * Raw List of CliOption entries, built in createCards and returned by getColumns2; it is null
     * until createCards runs.
     */
    private List columns;
    
    private JCheckBox openFileCheckBox;
    /**
     * Accessory panel for the file chooser; configurePanel empties it and refills it each time the
     * dialog is prepared.
     */
    JPanel optionsPanel;

    /**
     * Created in onInit; setActionsEnabled dereferences it, so it must not be called before
     * onInit.
     */
    private ExportViewAction exportPanel;
    /**
     * Format chosen in this view's last approved dialog. It is only set from the stored last
     * format class while it is still null, that is on the view's first export.
     */
    private ReportFormat selectedFormat;
    
    private ExportListener listener;

    /**
     * True only while writeOutput runs; the finally block resets it even when writing throws.
     */
    private boolean exporting;

    /**
     * Returns the export view for the given view component. This method returns {@code null}
     * if the given view does not support exporting. If the view embeds an export view, the
     * embedded one is returned.
     * @param view the view
     * @return the export view
     */
    public static ExportView exportViewOf(BaseViewPanel view) {
        ExportView exportView;
        // HasFileChooser is checked first, so a view that provides an embedded export view gets
        // that one back even if it is an ExportView itself.
        if (view instanceof HasFileChooser) {
            exportView = ((HasFileChooser) view).getFileChooser();
        } else if (view instanceof ExportView) {
            exportView = (ExportView) view;
        } else {
            exportView = null;
        }
        return exportView;
    }
    
    /**
     * Reads a boolean option with a default value from the translations.
     * @param name the name of the option
     * @param defVal the default value
     * @return the option's value
     */
    public static boolean readBoolean(ReportFormat format, String name, boolean defVal) {
        // Boolean.valueOf is true only for "true" in any letter case, so a stored value such as
        // "yes" reads as false; the default is passed in as its string form.
        return Boolean.valueOf(format.translate(name, Boolean.toString(defVal)));
    }
    
    public static boolean readBoolean(Properties props, String name, boolean defVal) {
        return Boolean.valueOf(props.getProperty(name, Boolean.toString(defVal)));
    }
    
    public static String joinPipe(Labeled[] values) {
        return join(values, '|');
    }

    public static String joinComma(Labeled[] values) {
        return join(values, ',');
    }

    /**
     * Puts the separator before every element except the first and uses each Labeled's getKey();
     * for keys "x" and "y" with '|' the result is "x|y", and an empty array gives "".
     */
    private static String join(Labeled[] values, char separator) {
        StringBuilder sb = new StringBuilder();
        for(Labeled value : values) {
            if (sb.length() > 0) {
                sb.append(separator);
            }
            sb.append(value.getKey());
        }
        return sb.toString();
    }
    
    public ExportView(SectionContainer sectionContainer) {
        super(sectionContainer);
    }
    
    public ExportView(SectionContainer sectionContainer, IconResources iconResources) {
        super(sectionContainer, iconResources);
    }

    public ExportViewAction getExportPanel() {
        return exportPanel;
    }
    
    @Override
    public void setActionsEnabled(boolean enabled) {
        super.setActionsEnabled(enabled);
        exportPanel.setEnabled(enabled);
    }

    /**
     * Sets the listener for this view.
     * @param listener the listener
     */
    public void setListener(ExportListener listener) {
        this.listener = listener;
    }
    
    public ExportListener getListener() {
        return listener;
    }

    /**
     * Validates the parameters specified during export.
     * @param translations the configured translations indexed by option name
     * @param format the format 
     */
    public boolean validateSettings(Properties translations, ReportFormat format) {
        // The base accepts every setting; subclasses override it to reject bad option values.
        return true;
    }
    
    /**
     * Resizes only for the HTML_FORMAT instance; every other format returns true without a change.
     * A missing key reads as "0". A value of zero or below keeps the 800x600 default, so with
     * prefix "p", "pwidth"=1024 and no height, the size becomes 1024x600. A non-numeric value
     * prints an error and returns false before setSize, so the size stays as it was.
     */
    protected boolean applyStoredSize(Properties translations, ReportFormat format, String prefix) {
        // read width/height
        if (format == HTML_FORMAT) {
            int width;
            try {
                String val = translations.getProperty(prefix + WIDTH_KEY, "0");
                width = Integer.parseInt(val);
            } catch (NumberFormatException e) {
                System.err.println("Invalid value for width");
                return false;
            }
            int height;
            try {
                String val = translations.getProperty(prefix + HEIGHT_KEY, "0");
                height = Integer.parseInt(val);
            } catch (NumberFormatException e) {
                System.err.println("Invalid value for height");
                return false;
            }
            Dimension dimension = new Dimension(800, 600);
            if (width > 0) {
                dimension.width = width;
            }
            if (height > 0) {
                dimension.height = height;
            }
            // invalidate followed by validate lays the panel out again at the new size before it
            // is rendered for the export.
            setSize(dimension);
            invalidate();
            validate();
        }
        return true;
    }

    public boolean isExporting() {
        return exporting;
    }
    
    /**
     * Writes the output file for the current view.
     */
    public void export() {
        // copy the stored options into the formats
        storeSettings();
        
        // A null target means the dialog was cancelled or overwriting was declined; returning here
        // also skips loadSettings, so nothing is saved.
        ExportTarget target = chooseOutputFile();
        if (target==null) {
            return;
        }
        
        // persist the options of the formats
        loadSettings();
        
        // Repaints the host content pane at once, because the write below runs in this same call
        // and would hold back a normal queued repaint.
        JComponent contentPane = (JComponent) getHostWindow().getContentPane();
        contentPane.paintImmediately(0, 0, contentPane.getWidth(), contentPane.getHeight());
        setBusyCursor();
                
        // writeOutput returns null for an unsupported format or when writeContent reports failure,
        // and that ends the export here.
        File file = writeOutput(target);
        if (file == null) {
            return;
        }
        
        // Opening follows the format's stored openFile option (default true). Setting the system
        // property ejt.noNativeLibs to true suppresses opening.
        if (readBoolean(target.getFormat(), OPEN_FILE_KEY, true)) {
            if (!Boolean.getBoolean("ejt.noNativeLibs")) {
                try {
                    Util.showUrl(file.toURI().toURL());
                } catch (MalformedURLException e) {
                    FrontendUtil.showMessage(null, e.getMessage(), JOptionPane.ERROR_MESSAGE);
                }
            }
        }
        
        clearCursor();
    }

    /**
     * Store to formats: the stored options of each format id overwrite matching keys in the shared
     * translations, and keys that exist only in the translations stay. findOrCreateExportFormat
     * means every format id gets a stored entry.
     */
    private void storeSettings() {
        for (ReportFormat format : FORMATS) {
            ExportFormat storedFormat = ConfigStore.getInstance().getOptionsStore().findOrCreateExportFormat(format.getFormatId());
            format.getTranslations().putAll(storedFormat.getOptions());
        }
    }

    /**
     * Formats to store, the reverse of storeSettings: it copies the translations, including the
     * checkbox value set by storeOptions, into the stored options, then saves the config.
     */
    private void loadSettings() {
        for (ReportFormat format : FORMATS) {
            ExportFormat storedFormat = ConfigStore.getInstance().getOptionsStore().findOrCreateExportFormat(format.getFormatId());
            storedFormat.getOptions().putAll(format.getTranslations());
        }
        ConfigStore.getInstance().saveDefault();
    }

    public File writeOutput(ExportTarget target) {
        
        exporting = true;
        try {
            File file = target.getFile();
            
            // lastDirectory is set to the target's parent before the file is opened. writeHtml
            // passes it on as the base directory, so exported resources land next to the output
            // file.
            lastDirectory = file.getParentFile();
                      
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(file);
                // Writes as UTF-8, independent of the platform's default encoding.
                PrintWriter writer = new PrintWriter(new OutputStreamWriter(out, "UTF-8"));
                ReportFormat format = target.getFormat();
                if (!isSupported(format)) {
                    FrontendUtil.showMessage(getHostWindow(), "The format '" + format.getFormatId() + "' is not supported by this view.", JOptionPane.ERROR_MESSAGE);
                    return null;
                }
                // Chooses the writer by runtime type, so a subclass of one of the format classes
                // uses that format's writer.
                if (format instanceof HtmlFormat) {                
                    // A false result from writeHtml comes from writeContent; the stream is closed,
                    // the listener is not notified, and null is returned.
                    if (!writeHtml(writer)) {
                        closeQuietly(out);
                        return null;
                    }
                } else if (format instanceof CsvFormat) {
                    writeCsv(writer);
                } else if (format instanceof XmlFormat) {
                    writeXml(writer);
                }
                // The writer must be flushed before the raw stream is closed, because PrintWriter
                // and OutputStreamWriter buffer characters that would otherwise never reach the
                // file.
                writer.flush();
                out.close();
            } catch (IOException e) {
                // The stream is closed quietly before the error is reported, so a failing close
                // cannot replace the message about the write failure.
                closeQuietly(out);
                FrontendUtil.showMessage(getHostWindow(), "Error while writing " + file.toString(), JOptionPane.ERROR_MESSAGE);
            }
            
            if (listener != null) {
                // Called after the file has been flushed and closed, so a listener can read the
                // finished file.
                listener.onExported(target);
            }
            
            return file;
        } finally {
            exporting = false;
        }
    }
    
    /**
     * Null-safe close that ignores IOException, for failure paths where a close error must not
     * replace the outcome already decided.
     */
    private void closeQuietly(FileOutputStream out) {
        if (out != null) {
            try {
                out.close();
            } catch (IOException ex) {};
        }
    }

    @Override
    protected void createCards() {
        super.createCards();
        // The command-line option list starts with the format option; subclasses can append more,
        // for example through addSizeOptions.
        columns = new LinkedList();
        addFormatOption(columns);
        
        // create options panel
        openFileCheckBox = new JCheckBox("Open exported file");
        optionsPanel = AppFileChooser.createAccessoryPanel();
    }
    
    /**
     * Lists the names of the supported formats in FORMATS order, joined by '|'; a view that
     * supports HTML and XML gets "<HTML name>|<XML name>".
     */
    protected void addFormatOption(List columns) {
        StringBuilder formatNames = new StringBuilder();
        for (int i = 0; i < FORMATS.length; i++) {
            ReportFormat format = FORMATS[i];
            if (isSupported(format)) {
                if (formatNames.length() > 0) {
                    formatNames.append('|');
                }
                formatNames.append(format.getName());
            }
        }
        columns.add(new CliOption("format", formatNames.toString(),
                             "Determines the output format of the exported file. "
                             + "If not present, the export format will be determined from the extension of the output file."));
    }
    
    /**
     * Adds the prefix+width and prefix+height options; their 800 and 600 defaults match the
     * Dimension used in applyStoredSize.
     */
    protected void addSizeOptions(List columns, String aspect, String prefix, String extraText) {
        columns.add(new CliOption(prefix + WIDTH_KEY, "[number of pixels]",
                             "Minimum width of the " + aspect + " in pixels. "
                             + "The default value is 800." + extraText));
        columns.add(new CliOption(prefix + HEIGHT_KEY, "[number of pixels]",
                "Minimum height of the " + aspect + " in pixels. "
                + "The default value is 600." + extraText));
    }
    
    private boolean writeHtml(PrintWriter writer) {
        writeHtmlHeader(writer, lastDirectory);
        // If writeContent reports failure, the footer is not written and writeOutput discards the
        // result.
        if (!writeContent(writer, lastDirectory)) {
            return false;
        }
        writeHtmlFooter(writer);
        return true;
    }
    
    /**
     * The header row is always written, even when it is empty. Rows are then requested with
     * indices 0, 1, 2 and so on until fillRow returns false, and a row left empty is skipped, not
     * written as a blank line. With the default fillRow only the header row is written. A subclass
     * must eventually return false, or the loop never ends.
     */
    private void writeCsv(PrintWriter writer) {
        List headers = new LinkedList();
        addHeaders(headers);
        writeRow(headers, writer);
        List row;
        for (int i = 0; true; i++) {
            row = new LinkedList();
            if (!fillRow(i, row)) {
                break;
            }
            if (row.size() > 0) {
                writeRow(row, writer);
            }
        }
    }
    
    /**
     * The base writes nothing; views that support XML override this.
     */
    protected void writeXml(PrintWriter writer) throws IOException {}

    /**
     * Each value that isNumeric accepts is written bare, with grouping separators removed when
     * shouldStripGrouping allows; every other value is wrapped in double quotes. Newlines become
     * spaces so a value stays on one line, and CSV_SEPARATOR goes only between values. For
     * example, "run" and "12" give "run" in quotes, the separator, 12, and a newline.
     */
    private void writeRow(List row, PrintWriter writer) {
        Iterator iter = row.iterator();
        while(iter.hasNext()) {
            String val = (String) iter.next();
            boolean isNumeric = isNumeric(val);
            if (!isNumeric) {
                writer.print('"');
            } else if (shouldStripGrouping()) {
                val = stripGroupingSeparator(val);
            }
            val = val.replaceAll("\n", " ");
            writer.print(val);
            if (!isNumeric) {
                writer.print('"');
            }
            if (iter.hasNext()) {
                writer.print(FrontendApplication.CSV_SEPARATOR);
            }
        }
        writer.print('\n');
    }
    
    /**
     * Subclasses can return false to keep grouping separators in numeric CSV cells.
     */
    protected boolean shouldStripGrouping() {
        return true;
    }

    /**
     * Returns the same string when the separator does not occur; otherwise it copies every other
     * character, wherever the separator stands.
     */
    private String stripGroupingSeparator(String val) {
        if (val.indexOf(FrontendApplication.GROUPING_SEPARATOR)>-1) {
            StringBuilder sb = new StringBuilder();
            for (char ch : val.toCharArray()) {
                if (ch!=FrontendApplication.GROUPING_SEPARATOR) {
                    sb.append(ch);
                }
            }
            return sb.toString();
        } else {
            return val;
        }
    }

    /**
     * Only digits, '-', '.' and ',' are allowed, in any order: "-1,234.5" passes, while "12 ms"
     * fails because of the space and the letters.
     */
    private boolean isNumeric(String val) {
        for (char ch : val.toCharArray()) {
            if (!Character.isDigit(ch) && ch != '-' && ch!='.' && ch!=',') {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onInit() {
        super.onInit();
        // exportPanel exists only from here on; setActionsEnabled and getExportPanel depend on
        // this hook having run.
        exportPanel = new ExportViewAction(this);
    }

    public String getDefaultFileName() {
        return null;
    }

    public List getColumns2() {
        return columns;
    }

    /**
     * By default only HTML is supported. The file chooser, writeOutput and addFormatOption all ask
     * this method, so an override changes all three together.
     */
    protected boolean isSupported(ReportFormat format) {
        return format instanceof HtmlFormat;
    }
    
    protected void addHeaders(List headers) {}

    /**
     * Called with increasing row indices by writeCsv; return false to end the rows, or leave the
     * list empty to skip a row.
     */
    protected boolean fillRow(int row, List columns) {
        return false;
    }

    /**
     * Writes the HTML body between header and footer; baseDir is the output file's directory, and
     * returning false cancels the export.
     */
    protected abstract boolean writeContent(PrintWriter writer, File baseDir);

    public String getTitle() {
        // The title is used as the HTML title and heading, and it is the base name that
        // nextFreeFile builds on.
        return getName();
    }

    /**
     * Hook for extra SelectableItem entries that writeHtmlHeader renders below the data source's
     * rows.
     */
    protected void addHtmlItems(List htmlItems) {}

    public static void writeHtmlItem(PrintWriter writer, SelectableItem item, File baseDir) {
        // Items without a name write nothing at all.
        if (item.getName() == null) {
            return;
        }
        writer.print("<td><b>");
        writer.print(item.getName());
        writer.print(":&nbsp;</b></td> ");
        writer.print("<td>");
        Icon icon = item.getIcon();
        // An icon that implements Exportable writes itself into the cell, with baseDir passed as
        // the place for any files it needs, before the description text.
        if (icon instanceof Exportable) {
            Exportable ea = (Exportable) icon;
            ea.export(writer, baseDir);
        }        
        writer.print(item.getDescription());
        writer.print("</td></tr>\n");
    }

    private ExportTarget chooseOutputFile() {
        
        GeneralSettings settings = ConfigStore.getInstance().getOptionsStore();
        ExportFormatClass lastFormat = settings.getLastExportFormat();
        DirectoryPresets presets = settings.getDirectoryPresets();

        // lastDirectory is static, so after the first export in this process every view's dialog
        // starts where the previous export went; until then the preset export dir is used.
        if (lastDirectory == null) {
            lastDirectory = new File(presets.getExportDir());
        }
        AppFileChooser fileChooser = new AppFileChooser(lastDirectory);
        // Without the accept-all filter, every selectable filter is one of the ReportFormat
        // objects, which the casts in nextFreeFile and at the approval step rely on.
        fileChooser.setAcceptAllFileFilterUsed(false);
        
        SelectedFileListener sf = new SelectedFileListener(this, fileChooser);
        fileChooser.addPropertyChangeListener(JFileChooser.FILE_FILTER_CHANGED_PROPERTY, sf);
        // The suggested name is computed before any format filters are added, so the null-filter
        // case in nextFreeFile can apply and give an empty extension.
        fileChooser.setSelectedFile(nextFreeFile(fileChooser));
        
        // A stored CSV preference maps to XML when this view supports only XML of the two, and the
        // reverse for XML, so a tabular choice carries over.
        if (lastFormat == ExportFormatClass.FORMAT_CLASS_CSV && !isSupported(CSV_FORMAT) && isSupported(XML_FORMAT)) {
            lastFormat = ExportFormatClass.FORMAT_CLASS_XML;
        } else if (lastFormat == ExportFormatClass.FORMAT_CLASS_XML && !isSupported(XML_FORMAT) && isSupported(CSV_FORMAT)) {
            lastFormat = ExportFormatClass.FORMAT_CLASS_CSV;
        }
        
        // Filters are added in the order CSV, XML, HTML, and the stored last format only fills
        // selectedFormat while it is still null.
        if (isSupported(CSV_FORMAT)) {
            fileChooser.addChoosableFileFilter(CSV_FORMAT);
            if (selectedFormat == null && lastFormat == ExportFormatClass.FORMAT_CLASS_CSV) {
                selectedFormat = CSV_FORMAT;
            }
        }
        if (isSupported(XML_FORMAT)) {
            fileChooser.addChoosableFileFilter(XML_FORMAT);
            if (selectedFormat == null && lastFormat == ExportFormatClass.FORMAT_CLASS_XML) {
                selectedFormat = XML_FORMAT;
            }
        }
        if (isSupported(HTML_FORMAT)) {
            fileChooser.addChoosableFileFilter(HTML_FORMAT);
            if (selectedFormat == null && lastFormat == ExportFormatClass.FORMAT_CLASS_HTML) {
                selectedFormat = HTML_FORMAT;
            }
        }
        
        // If the stored format did not match any supported format, HTML is the fallback.
        if (selectedFormat == null) {
            selectedFormat = HTML_FORMAT;
        }
        
        fileChooser.setFileFilter(selectedFormat);
        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fileChooser.setDialogTitle("Choose output file and format");
        
        // The accessory is filled for the initially selected format before the modal save dialog
        // is shown.
        configurePanel(optionsPanel, selectedFormat);
        fileChooser.installAccessory(optionsPanel);
        int retVal = fileChooser.showSaveDialog(this);
        // The accessory is removed after the dialog closes, so the same panel can be installed
        // again in the next chooser.
        fileChooser.installAccessory(null);
        if (retVal == JFileChooser.APPROVE_OPTION) {
            File file = fileChooser.getSelectedFile();
            boolean overwriteConfirmed;
            // Declining to overwrite returns null, the same result as cancelling the dialog.
            if (file.exists()) {
                YesNo res = (YesNo) FrontendUtil.askEnumOption(getHostWindow(),
                              "File already exists. Do you want to overwrite\n" + file + "?",
                              YesNo.YES, YesNo.NO, JOptionPane.QUESTION_MESSAGE);
                overwriteConfirmed = res.isYes();
            } else {
                overwriteConfirmed = true;
            }
            if (overwriteConfirmed) {
                
                // The format is taken from the filter that is selected when the user approves,
                // which may differ from the one preselected above.
                selectedFormat = (ReportFormat) fileChooser.getFileFilter();
                ExportTarget target = new ExportTarget(file, selectedFormat);

                presets.setExportDir(lastDirectory.getPath());
                settings.setLastExportFormat(selectedFormat.getFormatClass());
                ConfigStore.getInstance().saveDefault();
                
                // Puts the checkbox state into the format's translations; export's later
                // loadSettings call writes it to the config.
                storeOptions(selectedFormat);
                
                return target;
            }
        }
        return null;
    }

    /**
     * A null format leaves the panel as it is. Otherwise the panel is rebuilt with the checkbox
     * showing the stored openFile value, and a listener can then add its own controls.
     */
    protected void configurePanel(JPanel panel, ReportFormat format) {
        if (format == null) {
            return;
        }
        panel.removeAll();
        panel.add(openFileCheckBox);
        openFileCheckBox.setSelected(readBoolean(format, OPEN_FILE_KEY, true));
        if (listener != null) {
            listener.onPanelConfigured(panel, format);
        }
    }
    
    protected JCheckBox getOpenFileCheckBox() {
        return openFileCheckBox;
    }
    
    protected void storeOptions(ReportFormat format) {
        format.getTranslations().put(OPEN_FILE_KEY, Boolean.toString(openFileCheckBox.isSelected()));
        if (listener != null) {
            listener.onFormatStored(format);
        }
    }

    /**
     * Spaces become underscores and "_-_" collapses to "_". For example, the title "Heap -
     * Classes" with extension "csv" gives "Heap_Classes.csv", then "Heap_Classes_2.csv",
     * "Heap_Classes_3.csv" and so on until a name that does not exist is found. A null filter
     * gives an empty extension, so the name ends in ".".
     */
    File nextFreeFile(JFileChooser ch) {
        File dir = ch.getCurrentDirectory();
        ReportFormat flt = (ReportFormat) ch.getFileFilter();
        String ext = (flt == null ? "" : flt.getExtension());
        String name = StringUtils.replaceAll(getTitle().replace(' ', '_'), "_-_", "_");
        int i = 1;
        while (true) {
            File file = new File(dir, name + (i==1 ? "" : "_" + i) + "." + ext);
            if (!file.exists()) {
                return file;
            }
            i++;
        }
    }

    private void writeHtmlHeader(PrintWriter writer, File dir) {
        String title = getTitle();
        writer.print("<html>\n");
        writer.print("<head>\n");
        writer.print("<title>"); writer.print(title); writer.print("</title>\n");
        writer.print("<style>body, td, th, p, ul, ol, div {font-family: Verdana, Arial, Helvetica, sans-serif; font-size: 10pt;}</style>");
        writer.print("</head>\n");
        writer.print("<body>\n");
        writer.print("<h2>"); writer.print(title); writer.print("</h2>\n");
        writer.print("<table border=\"0\">\n");
        // The data source writes its own rows into the table that is opened just above.
        getDataSource().writeHeader(writer);

        // get extra html items from view
        ArrayList items = new ArrayList();
        addHtmlItems(items);
        // A spacer row separates the view's extra items from the data source rows, and it is added
        // only when there are items.
        if (items.size() > 0) {
            writer.print("<tr><td>&nbsp;</td><td>&nbsp;</td></tr>\n");
        }
        for (Iterator iter = items.iterator(); iter.hasNext(); ) {
            SelectableItem item = (SelectableItem) iter.next();
            writeHtmlItem(writer, item, dir);
        }
        writer.print("</table>\n");
        writer.print("\n<hr size=\"1\"/><br />\n");
    }
    
    private void writeHtmlFooter(PrintWriter writer) {
        writer.print("</body>\n");
        writer.print("</html>\n");
    }

    /**
     * No-op hook that subclasses can override to react when the view is shown.
     */
    public void onShown() {}

}
