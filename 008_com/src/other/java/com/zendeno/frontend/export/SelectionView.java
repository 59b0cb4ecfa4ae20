/*
 * Base for table views that can be exported to HTML, CSV or XML files. doExport drives the flow:
 * it loads each format's stored options from the global config and shows a save chooser listing
 * only the formats this view supports. It then persists the options and chosen format class,
 * writes the file, and opens it when that format's openFile option is true. Writing branches on
 * the format: HTML wraps the subclass body between a header and footer, CSV pulls rows from the
 * addExtraRows and hasMoreRows hooks, and XML goes to writeXml. The format objects and
 * exportDirectory are static, so every instance shares their options and the last directory.
 */
package com.zendeno.frontend.export;

import com.install4j.api.Util;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.comm.types.Liveness;
import com.zendeno.core.comm.types.OptionValue;
import com.zendeno.core.comm.types.ThreadStatus;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.window.BaseWindow;
import com.zendeno.frontend.window.export.model.DataModel;
import com.zendeno.config.ConfigManager;
import com.zendeno.settings.DirectoryPresets;
import com.zendeno.settings.ExportFormat;
import com.zendeno.settings.ExportFormatClass;
import com.zendeno.export.AppSettings;
import com.sylanex.base.icons.ExportableIcon;
import com.sylanex.base.text.TextUtil;
import com.welneria.framework.gui.YesNo;
import com.sylanex.base.widgets.LineStyle;

import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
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
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public abstract class SelectionView<F extends BaseWindow> extends BaseView<F> {

    /**
     * A provider's delegate wins even if the view is itself a SelectionView; any other view gives
     * null. The casts are unchecked, so F is not verified at runtime.
     */
    public static <F extends BaseWindow> SelectionView<F> asExportView(BaseView<F> view) {
        if (view instanceof ExportViewProvider) {
            return ((ExportViewProvider<F>) view).getExportView();
        }
        if (view instanceof SelectionView) {
            return (SelectionView<F>) view;
        }
        return null;
    }

    public interface ExportViewProvider<F extends BaseWindow> {
        SelectionView<F> getExportView();
    }

    public static final ExportContext.HtmlFormat HTML_FORMAT = new ExportContext.HtmlFormat();
    public static final ExportContext.CsvFormat CSV_FORMAT = new ExportContext.CsvFormat();
    public static final ExportContext.XmlFormat XML_FORMAT = new ExportContext.XmlFormat();
    /**
     * This order sets the order of the keys in the format option built by addFormatOption, HTML's
     * key before CSV's before XML's.
     */
    public static final ExportContext.ExportSettings[] FORMATS = new ExportContext.ExportSettings[] {
            HTML_FORMAT, CSV_FORMAT, XML_FORMAT
    };

    public static final String AGGREGATION_KEY = "aggregation";
    public static final String LIVENESS_KEY = "liveness";
    public static final String THREAD_GROUP_KEY = "threadgroup";
    public static final String THREAD_KEY = "thread";
    public static final String THREAD_STATUS_KEY = "threadstatus";
    public static final String VIEW_FILTERS_KEY = "viewfilters";

    public static final String WIDTH_KEY = "width";
    public static final String HEIGHT_KEY = "height";

    /**
     * Options are stored as text, so booleans round-trip through strings: a missing key gives the
     * default, and any stored text other than true, in any letter case, reads as false.
     */
    public static boolean getBooleanOption(ExportContext.ExportSettings settings, String key, boolean defaultValue) {
        return Boolean.valueOf(settings.getValue(key, Boolean.toString(defaultValue)));
    }

    public static boolean getBooleanProperty(Properties properties, String key, boolean defaultValue) {
        return Boolean.valueOf(properties.getProperty(key, Boolean.toString(defaultValue)));
    }

    public static String joinWithPipe(OptionValue[] values) {
        return join(values, '|');
    }

    public static String joinWithComma(OptionValue[] values) {
        return join(values, ',');
    }

    /**
     * A separator goes only between names, never before the first or after the last, and an empty
     * array gives an empty string. Example: names a, b and c with '|' give a|b|c.
     */
    private static String join(OptionValue[] values, char separator) {
        StringBuilder builder = new StringBuilder();
        for (OptionValue value : values) {
            if (builder.length() > 0) {
                builder.append(separator);
            }
            builder.append(value.getOptionName());
        }
        return builder.toString();
    }

    /**
     * Each value text lists the allowed names joined with pipes; the methods variant lists every
     * AggregationLevel, the classes variant only selectableLevels.
     */
    public static final Option aggregationMethodsOption = new Option(AGGREGATION_KEY, SelectionView.joinWithPipe(AggregationLevel.values()), "Selects the aggregation level for the export. The default value is methods.");
    public static final Option aggregationClassesOption = new Option(AGGREGATION_KEY, SelectionView.joinWithPipe(AggregationLevel.selectableLevels()), "Selects the aggregation level for the export. The default value is classes.");
    public static final Option livenessOption = new Option(LIVENESS_KEY, SelectionView.joinWithPipe(Liveness.values()),
        "Selects the liveness mode for the export, i.e. whether to display live objects, garbage collected objects or both. The default value is live objects.");
    public static final Option threadGroupOption = new Option(THREAD_GROUP_KEY, "[name of thread group]",
        "Selects the thread group for the export. If you specify thread as well, the thread will only be searched in this thread group, otherwise the entire thread group will be shown.");
    public static final Option threadOption = new Option(THREAD_KEY, "[name of thread]",
        "Selects the thread for the export. By default, the call tree is merged for all threads.");
    public static final Option threadStatusOption = new Option(THREAD_STATUS_KEY, SelectionView.joinWithPipe(ThreadStatus.values()),
        "Selects the thread status for the export. The default value is the runnable state.");
    public static final Option viewFiltersOption = new Option(VIEW_FILTERS_KEY, "[comma-separated list]",
        "Sets view filters for the export. If you set view filters, only the specified packages and their sub-packages will be displayed by the exported view.");

    private static final String OPEN_FILE_KEY = "openFile";

    /**
     * Static, so all views share it: writeExport sets it to the written file's folder, and
     * showFileChooser fills it from the directory presets when it is still null.
     */
    private static File exportDirectory;

    private List<Option> options;
    private JCheckBox openFileCheckBox;
    private JPanel optionsPanel;
    private DataModel settings;

    /**
     * The filter approved in this view's last chooser session; once set, it overrides the globally
     * stored last format class the next time this view exports.
     */
    private ExportContext.ExportSettings currentFilter;
    private ExportListener exportListener;
    /**
     * True only while writeExport runs; the finally block clears it even when an exception
     * escapes.
     */
    private boolean exporting;

    public SelectionView(TableContext<F> context, TableRowSource<F> tableRowSource) {
        super(context, tableRowSource);
    }

    public SelectionView(TableContext<F> context) {
        super(context);
    }

    public DataModel getSettings() {
        return settings;
    }

    @Override
    public void setViewEnabled(boolean enabled) {
        super.setViewEnabled(enabled);
        settings.setEnabled(enabled);
    }

    public void setExportListener(ExportListener exportListener) {
        this.exportListener = exportListener;
    }

    public ExportListener getExportListener() {
        return exportListener;
    }

    public boolean acceptsProperties(Properties properties, ExportContext.ExportSettings settings) {
        return true;
    }

    /**
     * Only the HTML format is sized; for the other formats this returns true without reading
     * anything. Missing keys read as 0, and a value of 0 or less keeps the default, so width 1024
     * with no height gives 1024 by 600. A value that is not an integer prints an error and returns
     * false.
     */
    protected boolean loadSize(Properties properties, ExportContext.ExportSettings settings, String keyPrefix) {
        if (settings == HTML_FORMAT) {
            int width;
            try {
                String widthStr = properties.getProperty(keyPrefix + WIDTH_KEY, "0");
                width = Integer.parseInt(widthStr);
            }
            catch (NumberFormatException e) {
                System.err.println("Invalid value for width");
                return false;
            }
            int height;
            try {
                String heightStr = properties.getProperty(keyPrefix + HEIGHT_KEY, "0");
                height = Integer.parseInt(heightStr);
            }
            catch (NumberFormatException e) {
                System.err.println("Invalid value for height");
                return false;
            }
            Dimension size = new Dimension(800, 600);
            if (width > 0) {
                size.width = width;
            }
            if (height > 0) {
                size.height = height;
            }
            // invalidate followed by validate lays the component out again at once with the new
            // size.
            setSize(size);
            invalidate();
            validate();
        }
        return true;
    }


    public boolean isExporting() {
        return exporting;
    }

    /**
     * Returns early, without calling onExportFinished, when the chooser is cancelled, overwriting
     * is declined, or writeExport returns null.
     */
    public void doExport() {
        loadFormatOptions();
        ExportContext context = showFileChooser();
        if (context == null) {
            return;
        }
        // Runs only after approval, so the openFile choice that showFileChooser just stored in the
        // format's options reaches the global config.
        saveFormatOptions();
        JComponent contentPane = (JComponent)getFrame().getContentPane();
        // Repaints synchronously so the area left by the closed chooser is redrawn before the
        // export occupies this thread.
        contentPane.paintImmediately(0, 0, contentPane.getWidth(), contentPane.getHeight());
        hideWaitCursor();
        File file = writeExport(context);
        if (file == null) {
            return;
        }
        // openFile defaults to true; setting the ejt.noNativeLibs system property to true
        // suppresses opening in every case.
        if (getBooleanOption(context.getFormat(), OPEN_FILE_KEY, true) && !Boolean.getBoolean("ejt.noNativeLibs")) {
            try {
                Util.showUrl(file.toURI().toURL());
            }
            catch (MalformedURLException e) {
                // A bad URL is only reported, and the export still counts as finished.
                GuiHelper.showMessage(null, e.getMessage(), 0);
            }
        }
        onExportFinished();
    }

    /**
     * Copies each format's stored options from the global settings into the shared format objects,
     * creating a stored entry on first use; stored keys overwrite matching keys, and other keys
     * already in the format stay.
     */
    private void loadFormatOptions() {
        for (ExportContext.ExportSettings format : FORMATS) {
            ExportFormat exportFormat = ConfigManager.getInstance().getGlobalSettings().findOrCreateExportFormat(format.getFormatName());
            format.getOptions().putAll(exportFormat.getOptions());
        }
    }

    /**
     * Mirror of loadFormatOptions, followed by a save of the whole config.
     */
    private void saveFormatOptions() {
        for (ExportContext.ExportSettings format : FORMATS) {
            ExportFormat exportFormat = ConfigManager.getInstance().getGlobalSettings().findOrCreateExportFormat(format.getFormatName());
            exportFormat.getOptions().putAll(format.getOptions());
        }
        ConfigManager.getInstance().saveConfig();
    }

    /**
     * Writes UTF-8 text. Returns null when the view does not support the format or the HTML body
     * writer reports failure; otherwise it returns the file.
     */
    public File writeExport(ExportContext context) {
        exporting = true;
        try {
            File file = context.getFile();
            // Set before writing so the body and info icons get the output's folder, and so the
            // next chooser opens there.
            exportDirectory = file.getParentFile();
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(file);
                PrintWriter pw = new PrintWriter(new OutputStreamWriter(fos, "UTF-8"));
                ExportContext.ExportSettings format = context.getFormat();
                if (!isFormatSupported(format)) {
                    closeQuietly(fos);
                    GuiHelper.showMessage(getFrame(), "The format '" + format.getFormatName() + "' is not supported by this view.", 0);
                    return null;
                }
                if (format instanceof ExportContext.HtmlFormat) {
                    if (!writeHtml(pw)) {
                        closeQuietly(fos);
                        return null;
                    }
                }
                else if (format instanceof ExportContext.CsvFormat) {
                    writeTable(pw);
                }
                else if (format instanceof ExportContext.XmlFormat) {
                    writeXml(pw);
                }
                // The writer is flushed before fos is closed, because text still buffered in the
                // PrintWriter and OutputStreamWriter would not be written by closing the
                // underlying stream.
                pw.flush();
                fos.close();
            }
            catch (IOException e) {
                closeQuietly(fos);
                GuiHelper.showMessage(getFrame(), "Error while writing " + file.toString(), 0);
            }
            // Reached after an IOException too, so the listener hears of every write that did not
            // return null above.
            if (exportListener != null) {
                exportListener.exportPerformed(context);
            }
            return file;
        }
        finally {
            exporting = false;
        }
    }

    /**
     * Used on paths that give up on the file; the stream may be null, and a failed close is
     * ignored so that only the original problem gets reported.
     */
    private void closeQuietly(FileOutputStream fos) {
        if (fos != null) {
            try {
                fos.close();
            }
            catch (IOException e) {
                // ignore
            }
        }
    }

    @Override
    protected void initOptions() {
        super.initOptions();
        // Rebuilt on each initOptions call and starts with the format option; subclasses can
        // append more, for example through addSizeOptions.
        options = new LinkedList<Option>();
        addFormatOption(options);
        openFileCheckBox = new JCheckBox("Open exported file");
        // One accessory panel per view, which updateOptionsPanel clears and refills each time the
        // chooser's filter changes.
        optionsPanel = LineStyle.createAccessory();
    }

    /**
     * The allowed value is the pipe-joined keys of the supported formats in FORMATS order; when
     * only HTML is supported, it is HTML's key alone.
     */
    protected void addFormatOption(List<Option> options) {
        StringBuilder formatList = new StringBuilder();
        for (ExportContext.ExportSettings format : FORMATS) {
            if (isFormatSupported(format)) {
                if (formatList.length() > 0) {
                    formatList.append('|');
                }
                formatList.append(format.getKey());
            }
        }
        options.add(new Option("format", formatList.toString(), "Determines the output format of the exported file. If not present, the export format will be determined from the extension of the output file."));
    }

    /**
     * The prefix lets one view offer several sized parts with separate keys, and the suffix is
     * added to both descriptions; the stated defaults of 800 and 600 match loadSize.
     */
    protected void addSizeOptions(List<Option> options, String viewName, String prefix, String suffix) {
        options.add(new Option(prefix + WIDTH_KEY, "[number of pixels]", "Minimum width of the " + viewName + " in pixels. The default value is 800." + suffix));
        options.add(new Option(prefix + HEIGHT_KEY, "[number of pixels]", "Minimum height of the " + viewName + " in pixels. The default value is 600." + suffix));
    }

    /**
     * A failing body stops before the footer, and writeExport then returns null.
     */
    private boolean writeHtml(PrintWriter pw) {
        writeHtmlHeader(pw, exportDirectory);
        if (!writeBody(pw, exportDirectory)) {
            return false;
        }
        writeHtmlFooter(pw);
        return true;
    }

    /**
     * The first row comes from addExtraRows and is written even when empty, which gives a blank
     * first line. Then hasMoreRows is asked for row 0, 1, 2 and so on until it returns false, and
     * each call fills a fresh list.
     */
    private void writeTable(PrintWriter pw) {
        List<String> row = new LinkedList<String>();
        int rowNum = 0;
        addExtraRows(row);
        writeRow(row, pw);
        row = new LinkedList<String>();
        while (hasMoreRows(rowNum++, row)) {
            writeRow(row, pw);
            row = new LinkedList<String>();
        }
    }

    protected void writeXml(PrintWriter pw)
        throws IOException {
    }

    /**
     * Cells that look numeric are written bare; all others are wrapped in double quotes, and line
     * feeds become spaces so that no cell breaks its row. Example: with ',' as the grouping
     * separator and stripping allowed, the cells 1,234 and Total come out as 1234 and "Total",
     * joined by the CSV separator.
     */
    private void writeRow(List<String> row, PrintWriter pw) {
        for (Iterator<String> it = row.iterator(); it.hasNext();) {
            String cell = it.next();

            boolean numeric = isNumeric(cell);
            if (!numeric) {
                pw.print('"');
            }
            else if (allowsQuoteStripping()) {
                cell = removeGroupingSeparators(cell);
            }
            pw.print(cell.replaceAll("\n", " "));
            if (!numeric) {
                pw.print('"');
            }
            if (it.hasNext()) {
                pw.print(FrontendApplication.CSV_SEPARATOR);
            }
        }
        pw.print('\n');
    }

    /**
     * Subclasses return false to keep grouping separators inside numeric cells.
     */
    protected boolean allowsQuoteStripping() {
        return true;
    }

    private String removeGroupingSeparators(String cell) {
        if (cell.indexOf(FrontendApplication.GROUPING_SEPARATOR) > -1) {
            char[] chars = cell.toCharArray();
            StringBuilder builder = new StringBuilder();
            for (char ch : chars) {
                if (ch != FrontendApplication.GROUPING_SEPARATOR) {
                    builder.append(ch);
                }
            }
            return builder.toString();
        }
        return cell;
    }

    /**
     * Accepts only digits, '-', '.' and ',' in any position, so an empty cell also counts as
     * numeric and is written with no quotes.
     */
    private boolean isNumeric(String cell) {
        char[] chars = cell.toCharArray();
        for (char ch : chars) {
            if (!Character.isDigit(ch) && ch != '-' && ch != '.' && ch != ',') {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void initSettings() {
        super.initSettings();
        // setViewEnabled forwards to this model, so it must exist before the view is enabled or
        // disabled.
        settings = new DataModel(this);
    }


    public String getFileExtension() {
        return null;
    }

    public List<Option> getOptions() {
        return options;
    }

    /**
     * By default only HTML is supported. The chooser's filter list, the format option and
     * writeExport all consult this method, so subclasses with CSV or XML output must widen it.
     */
    protected boolean isFormatSupported(ExportContext.ExportSettings format) {
        return format instanceof ExportContext.HtmlFormat;
    }


    protected void addExtraRows(List<String> row) {
    }

    /**
     * row is a zero-based index: fill dataRow and return true to write it, or return false to end
     * the table. The default ends it at once.
     */
    protected boolean hasMoreRows(int row, List<String> dataRow) {
        return false;
    }



    /**
     * Writes the HTML body between the header and footer; returning false aborts the export, so
     * writeExport returns null. dir is the folder of the output file.
     */
    protected abstract boolean writeBody(PrintWriter pw, File dir);

    protected String getTitle() {
        return getName();
    }

    /**
     * Adds label and value rows to the header table; the default adds none.
     */
    protected void collectInfo(List<ExportProperty> infos) {
    }

    /**
     * A null label skips the row entirely. An exportable icon is written into the value cell with
     * the export directory before the value.
     */
    public static void writeInfoRow(PrintWriter pw, ExportProperty info, File dir) {
        if (info.getLabel() == null) {
            return;
        }
        pw.print("<td><b>");
        pw.print(info.getLabel());
        pw.print(":&nbsp;</b></td> ");
        pw.print("<td>");
        Icon icon = info.getIcon();
        if (icon instanceof ExportableIcon) {
            ((ExportableIcon) icon).writeImage(pw, dir);
        }
        pw.print(info.getValue());
        pw.print("</td></tr>\n");
    }


    /**
     * Returns null on cancel or when overwriting is declined. On approval it records the chosen
     * filter as currentFilter, the current exportDirectory as the preset default, and the format
     * class as the global last one, then saves the config and the open-file choice.
     */
    private ExportContext showFileChooser() {
        final AppSettings generalSettings = ConfigManager.getInstance().getGlobalSettings();
        ExportFormatClass lastFormatClass = generalSettings.getLastExportFormatClass();

        final DirectoryPresets presets = generalSettings.getDirectoryPresets();
        if (exportDirectory == null) {
            exportDirectory = new File(presets.getDefaultDirectory());
        }
        final LineStyle chooser = new LineStyle(exportDirectory);
        chooser.setAcceptAllFileFilterUsed(false);
        // A filter change proposes a name with the new extension and rebuilds the options panel
        // for that format; both updates are deferred so they run after the chooser finishes
        // handling the change.
        chooser.addPropertyChangeListener(JFileChooser.FILE_FILTER_CHANGED_PROPERTY, new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
                final File file = suggestFile(chooser);
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        chooser.setSelectedFile(file);
                        updateOptionsPanel(optionsPanel, (ExportContext.ExportSettings) chooser.getFileFilter());
                        chooser.revalidate();
                        optionsPanel.revalidate();
                        optionsPanel.repaint();
                    }
                });
            }
        });
        // Proposed before any filter is added, when the filter may be null and the extension
        // empty; the later setFileFilter fires the listener above, which proposes a name again
        // with the right extension.
        chooser.setSelectedFile(suggestFile(chooser));

        // initialize file filter with last used filter
        // if this format is not supported, choose an alternative
        if (lastFormatClass == ExportFormatClass.FORMAT_CLASS_CSV && !isFormatSupported(CSV_FORMAT) && isFormatSupported(XML_FORMAT)) {
            lastFormatClass = ExportFormatClass.FORMAT_CLASS_XML;
        }
        else if (lastFormatClass == ExportFormatClass.FORMAT_CLASS_XML && !isFormatSupported(XML_FORMAT) && isFormatSupported(CSV_FORMAT)) {
            lastFormatClass = ExportFormatClass.FORMAT_CLASS_CSV;
        }
        // Filters are added in the order CSV, XML, HTML; the stored class picks currentFilter only
        // when this view has not chosen one earlier.
        if (isFormatSupported(CSV_FORMAT)) {
            chooser.addChoosableFileFilter(CSV_FORMAT);
            if (currentFilter == null && lastFormatClass == ExportFormatClass.FORMAT_CLASS_CSV) {
                currentFilter = CSV_FORMAT;
            }
        }
        if (isFormatSupported(XML_FORMAT)) {
            chooser.addChoosableFileFilter(XML_FORMAT);
            if (currentFilter == null && lastFormatClass == ExportFormatClass.FORMAT_CLASS_XML) {
                currentFilter = XML_FORMAT;
            }
        }
        if (isFormatSupported(HTML_FORMAT)) {
            chooser.addChoosableFileFilter(HTML_FORMAT);
            if (currentFilter == null && lastFormatClass == ExportFormatClass.FORMAT_CLASS_HTML) {
                currentFilter = HTML_FORMAT;
            }
        }
        // Falls back to HTML when no supported format matched the stored class.
        if (currentFilter == null) {
            currentFilter = HTML_FORMAT;
        }
        chooser.setFileFilter(currentFilter);
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        chooser.setDialogTitle("Choose output file and format");
        updateOptionsPanel(optionsPanel, currentFilter);
        chooser.setAccessoryPanel(optionsPanel);
        int ret = chooser.showSaveDialog(this);
        // Detached once the dialog closes so the view's options panel does not stay inside this
        // chooser.
        chooser.setAccessoryPanel(null);
        if (ret == JFileChooser.APPROVE_OPTION) {
            File file = chooser.getSelectedFile();
            // An existing file is used only after the user answers yes; answering no returns null
            // without saving any settings.
            if (!file.exists() || GuiHelper.selectEnum(getFrame(), "File already exists. Do you want to overwrite\n" + file + "?", YesNo.YES, YesNo.NO, 3).isYes()) {
                currentFilter = (ExportContext.ExportSettings) chooser.getFileFilter();
                ExportContext context = new ExportContext(file, currentFilter);
                presets.setDefaultDirectory(exportDirectory.getPath());
                generalSettings.setLastExportFormatClass(currentFilter.getFormatClass());
                ConfigManager.getInstance().saveConfig();
                saveOpenFileOption(currentFilter);
                return context;
            }
        }
        return null;
    }

    /**
     * A null filter, possible while the chooser has none, leaves the panel unchanged. Otherwise
     * the panel holds the open-file box, set from the format's stored option with a default of
     * true, followed by any controls the listener adds.
     */
    protected void updateOptionsPanel(JPanel optionsPanel, ExportContext.ExportSettings filter) {
        if (filter == null) {
            return;
        }
        optionsPanel.removeAll();
        optionsPanel.add(openFileCheckBox);
        openFileCheckBox.setSelected(getBooleanOption(filter, OPEN_FILE_KEY, true));
        if (exportListener != null) {
            exportListener.addOptions(optionsPanel, filter);
        }
    }

    protected JCheckBox getOpenFileCheckBox() {
        return openFileCheckBox;
    }

    /**
     * Only the given format receives the checkbox value; the other formats keep their own stored
     * choice.
     */
    protected void saveOpenFileOption(ExportContext.ExportSettings settings) {
        settings.getOptions().put(OPEN_FILE_KEY, Boolean.toString(openFileCheckBox.isSelected()));
        if (exportListener != null) {
            exportListener.saveOptions(settings);
        }
    }

    /**
     * Builds the title plus the filter's extension in the chooser's current directory, with spaces
     * changed to underscores and then passed through TextUtil.replaceRepeated. It adds _2, _3 and
     * so on until no file by that name exists. Example: title Call Tree, extension csv, with
     * Call_Tree.csv already present, gives Call_Tree_2.csv.
     */
    private File suggestFile(JFileChooser fileChooser) {
        File dir = fileChooser.getCurrentDirectory();
        ExportContext.ExportSettings settings = (ExportContext.ExportSettings) fileChooser.getFileFilter();
        String extension = settings == null ? "" : settings.getExtension();
        String viewName = getTitle();
        viewName = viewName.replace(' ', '_');
        viewName = TextUtil.replaceRepeated(viewName, "_-_", "_");
        int counter = 1;
        File fileProposal;
        do {
            fileProposal = new File(dir, viewName + (counter == 1 ? "" : "_" + counter) + "." + extension);
            counter++;
        }
        while (fileProposal.exists());
        return fileProposal;
    }

    /**
     * Writes the head and title, then a table holding the window's state and, after a spacer row
     * when there are any, the collected info rows, and closes with a horizontal rule.
     */
    private void writeHtmlHeader(PrintWriter pw, File dir) {
        String title = getTitle();
        pw.print("<html>\n");
        pw.print("<head>\n");
        pw.print("<title>");
        pw.print(title);
        pw.print("</title>\n");
        // Inline CSS gives the whole export one font and size without an external stylesheet.
        pw.print("<style>body, td, th, p, ul, ol, div {" +
            "font-family: Verdana, Arial, Helvetica, sans-serif; font-size: 10pt;}</style>");
        pw.print("</head>\n");
        pw.print("<body>\n");
        pw.print("<h2>");
        pw.print(title);
        pw.print("</h2>\n");
        pw.print("<table border=\"0\">\n");
        getWindow().writeState(pw);
        List<ExportProperty> infos = new ArrayList<ExportProperty>();
        collectInfo(infos);
        if (infos.size() > 0) {
            pw.print("<tr><td>&nbsp;</td><td>&nbsp;</td></tr>\n");
        }
        for (ExportProperty info : infos) {
            writeInfoRow(pw, info, dir);
        }
        pw.print("</table>\n");
        pw.print("\n<hr size=\"1\"/><br />\n");
    }

    private void writeHtmlFooter(PrintWriter pw) {
        pw.print("</body>\n");
        pw.print("</html>\n");
    }

}
