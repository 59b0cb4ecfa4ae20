/*
 * Adds file export to a dockable view: runExport loads each format's stored options, asks for a
 * file and format, saves the options, writes the file and can open it. writeFile picks a writer by
 * format. HTML wraps the subclass's writeBody in a generated header and footer, CSV pulls rows
 * from collectHeaderRows and hasMoreRows, and XML writes a declaration before writeXmlBody. The
 * three format objects, their option maps and the last export directory are static, so every panel
 * shares them. buildPanels and buildHeader create the check box, accessory panel, option list and
 * options panel that export and setViewEnabled rely on.
 */
package com.zendeno.frontend.view;

import com.zendeno.frontend.FrontendUtil;
import com.app.core.Grammar;
import com.app.core.PlatformInfo;
import com.selmevel.ui.html.HtmlWritable;
import com.welneria.framework.gui.AppFileChooser;
import com.app.ui.LookAndFeelUtils;
import com.app.ui.MessageDialogs;
import com.zendeno.core.comm.message.AggregationSettings;
import com.zendeno.core.comm.message.LivenessType;
import com.zendeno.core.comm.message.ScopeOption;
import com.zendeno.core.comm.message.ThreadStatusType;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.GraphModel;
import com.zendeno.frontend.settings.AppServices;
import com.zendeno.frontend.settings2.DirectoryPresets;
import com.zendeno.frontend.settings.model.ExportFormatSettings;
import com.zendeno.frontend.settings.model.Registry;
import com.zendeno.frontend.view.ExportRequest.CsvFormat;
import com.zendeno.frontend.view.ExportRequest.ExportFormat;
import com.zendeno.frontend.view.ExportRequest.HtmlFormat;
import com.zendeno.frontend.view.ExportRequest.XmlFormat;
import com.zendeno.frontend.detail.MenuEntry;
import com.zendeno.frontend.detail.NameHolder;
import com.zendeno.frontend.view.detail.options.ElementInfo;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public abstract class BaseGraphPanel<F extends GraphModel> extends DockableView<F> {

    public static interface ViewFactory<F extends GraphModel> {
        BaseGraphPanel<F> createView();
    }

    public static final HtmlFormat HTML_FORMAT = new HtmlFormat();
    public static final CsvFormat CSV_FORMAT = new CsvFormat();
    public static final XmlFormat XML_FORMAT = new XmlFormat();

    /**
     * loadOptions, saveOptions and addOptions walk this array, so the format option lists the
     * extensions in this order.
     */
    public static final ExportFormat[] FORMATS = new ExportFormat[] {
            HTML_FORMAT,
            CSV_FORMAT,
            XML_FORMAT,
    };

    public static final String AGGREGATION_KEY = "aggregation";
    public static final String LIVENESS_KEY = "liveness";
    public static final String THREAD_GROUP_KEY = "threadgroup";
    public static final String THREAD_KEY = "thread";
    public static final String THREAD_STATUS_KEY = "threadstatus";

    /**
     * Each NameHolder pairs an option key with its allowed values and help text. Both aggregation
     * options use the same key: the first lists every AggregationSettings value, the second only
     * its subset.
     */
    public static final NameHolder AGGREGATION_METHODS_OPTION = new NameHolder(AGGREGATION_KEY, joinPipeSeparated(AggregationSettings.values()),
            "Selects the aggregation level for the export. The default value is methods.");
    public static final NameHolder AGGREGATION_CLASSES_OPTION = new NameHolder(AGGREGATION_KEY, joinPipeSeparated(AggregationSettings.getSubset()),
            "Selects the aggregation level for the export. The default value is classes.");
    public static final NameHolder LIVENESS_OPTION = new NameHolder(LIVENESS_KEY, joinPipeSeparated(LivenessType.values()),
            "Selects the liveness mode for the export, i.e. whether to display live objects, garbage collected objects " +
                    "or both. The default value is live objects.");
    public static final NameHolder THREAD_GROUP_OPTION = new NameHolder(THREAD_GROUP_KEY, "[name of thread group]",
            "Selects the thread group for the export. If you specify thread as well, the thread will only be searched " +
                    "in this thread group, otherwise the entire thread group will be shown.");
    public static final NameHolder THREAD_OPTION = new NameHolder(THREAD_KEY, "[name of thread]",
            "Selects the thread for the export. By default, the call tree is merged for all threads.");
    public static final NameHolder THREAD_STATUS_OPTION = new NameHolder(THREAD_STATUS_KEY, joinPipeSeparated(ThreadStatusType.values()),
            "Selects the thread status for the export. The default value is the runnable state.");

    /**
     * Joins the keys of the given options. For example, keys a, b and c give a|b|c here and a,b,c
     * from joinCommaSeparated.
     */
    public static String joinPipeSeparated(ScopeOption[] optionArray) {
        return join(optionArray, '|');
    }

    public static String joinCommaSeparated(ScopeOption[] optionArray) {
        return join(optionArray, ',');
    }

    /**
     * A separator goes only before the second and later keys, so there is none at either end. An
     * empty array gives an empty string.
     */
    private static String join(ScopeOption[] optionArray, char separator) {
        StringBuffer buffer = new StringBuffer();
        for (ScopeOption option : optionArray) {
            if (buffer.length() > 0) {
                buffer.append(separator);
            }
            buffer.append(option.getKey());
        }
        return buffer.toString();
    }

    protected static final String TRUE_VALUE = "true";
    protected static final String FALSE_VALUE = "false";

    private static final String OPEN_FILE_KEY = "openFile";

    /**
     * Shared by all panels. It is set from the export preset on first use and then from the parent
     * of each written file. It is also handed to writeBody and HtmlWritable icons as the content
     * directory.
     */
    private static File lastDirectory;

    private List<NameHolder> options;
    private JCheckBox openFileCheckBox;
    private JPanel accessoryPanel;
    private ElementInfo optionsPanel;
    private ExportFormat selectedFormat;

    /**
     * True only while writeFile runs; its finally block clears it even when an error occurs.
     */
    private boolean writing;

    public BaseGraphPanel(AbstractTabbedView<F> owner) {
        super(owner);
    }

    public BaseGraphPanel(AbstractTabbedView<F> owner, ViewContext<F> context) {
        super(owner, context);
    }

    public ElementInfo getOptionsPanel() {
        return optionsPanel;
    }

    public void setViewEnabled(boolean enabled) {
        super.setViewEnabled(enabled);
        optionsPanel.setEnabled(enabled);
    }

    public boolean acceptsOptions(Properties properties, ExportFormat format) {
        return true;
    }

    public boolean isWriting() {
        return writing;
    }

    /**
     * Options are loaded before the chooser, so the open-file check box reflects stored values.
     * They are saved only after a file was chosen, which also persists the check box state that
     * chooseOutputFile put into the format. Cancelling the chooser ends the export with nothing
     * written.
     */
    public void runExport() {
        loadOptions();
        ExportRequest request = chooseOutputFile();
        if (request == null) {
            return;
        }
        saveOptions();
        // Repaints the current window's content at once, so the area the file dialog covered is
        // redrawn before the export occupies this thread.
        JComponent dialogRoot = (JComponent) getCurrentState().getContentPane();
        dialogRoot.paintImmediately(0, 0, dialogRoot.getWidth(), dialogRoot.getHeight());
        showWaitCursor();
        File outputFile = writeFile(request);
        if (outputFile == null) {
            return;
        }
        ExportFormat format = request.getFormat();
        // Opening defaults to on: the file is opened unless the format's openFile option holds
        // something other than true. A failure to open is only reported.
        if (format.getOption(OPEN_FILE_KEY, TRUE_VALUE).equals(TRUE_VALUE)) {
            try {
                PlatformInfo.openFile(outputFile.toString(), null);
            }
            catch (PlatformInfo.OpenFailedException e) {
                FrontendUtil.showMessage(null, e.getMessage(), JOptionPane.ERROR_MESSAGE);
            }
        }
        clearWaitCursor();
    }

    /**
     * Finds each format's registry entry by file suffix, creating it if absent, and copies its
     * stored values into the static format's option map. Keys that are not stored keep their
     * current values.
     */
    private void loadOptions() {
        for (ExportFormat format : FORMATS) {
            ExportFormatSettings formatSettings = AppServices.getInstance().getRegistry().findOrCreateExportFormat(format.getFileSuffix());
            format.getOptions().putAll(formatSettings.getOptions());
        }
    }

    /**
     * The reverse of loadOptions: copies each format's options into its registry entry, then
     * persists the settings once.
     */
    private void saveOptions() {
        for (ExportFormat format : FORMATS) {
            ExportFormatSettings formatSettings = AppServices.getInstance().getRegistry().findOrCreateExportFormat(format.getFileSuffix());
            formatSettings.getOptions().putAll(format.getOptions());
        }
        AppServices.getInstance().saveSettings();
    }

    /**
     * The target's parent becomes lastDirectory before the stream opens, so the HTML writers
     * receive the export's own folder. Output is encoded as ISO-8859-1, matching the XML
     * declaration. An unsupported format is reported and yields null, and a writer returning false
     * closes the stream and yields null.
     */
    public File writeFile(ExportRequest request) {
        writing = true;
        try {
            File outputFile = request.getFile();
            lastDirectory = outputFile.getParentFile();
            PrintWriter writer;
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(outputFile);
                writer = new PrintWriter(new OutputStreamWriter(out, "ISO-8859-1"));
                ExportFormat format = request.getFormat();
                if (!supportsFormat(format)) {
                    FrontendUtil.showMessage(getCurrentState(), "The format '" + format.getFileSuffix() + "' is not supported by this view.", JOptionPane.ERROR_MESSAGE);
                    return null;
                }
                if (format instanceof HtmlFormat) {
                    if (!writeHtml(writer)) {
                        closeQuietly(out);
                        return null;
                    }
                }
                else if (format instanceof CsvFormat) {
                    if (!writeCsv(writer)) {
                        closeQuietly(out);
                        return null;
                    }
                }
                else if (format instanceof XmlFormat) {
                    if (!writeXml(writer)) {
                        closeQuietly(out);
                        return null;
                    }
                }
                writer.flush();
                out.close();
                return outputFile;
            }
            catch (IOException e) {
                FrontendUtil.showMessage(getCurrentState(), "Error while writing " + outputFile.toString(), JOptionPane.ERROR_MESSAGE);
                try {
                    if (out != null) {
                        out.close();
                    }
                }
                catch (IOException ignore) {
                    // ignore
                }
                return outputFile;
            }
        }
        finally {
            writing = false;
        }
    }

    private void closeQuietly(FileOutputStream out) {
        try {
            out.close();
        }
        catch (IOException ignore) {
        }
    }

    /**
     * Builds the option list through the addOptions hook so subclasses can contribute entries. It
     * also prepares the open-file check box and the accessory panel that chooseOutputFile shows.
     */
    protected void buildPanels() {
        super.buildPanels();
        options = new LinkedList<NameHolder>();
        addOptions(options);
        openFileCheckBox = new JCheckBox("Open exported file");
        accessoryPanel = new JPanel();
        accessoryPanel.setLayout(new BoxLayout(accessoryPanel, BoxLayout.X_AXIS));
        int indent = 5;
        if (LookAndFeelUtils.isWindows()) {
            indent = 100;
        }
        accessoryPanel.setBorder(BorderFactory.createEmptyBorder(2, indent, 5, 5));
    }

    /**
     * Offers a format option whose values are the extensions of the supported formats joined by
     * '|' in FORMATS order. With the default supportsFormat, only the HTML extension appears.
     */
    protected void addOptions(List<NameHolder> options) {
        StringBuffer formatBuffer = new StringBuffer();
        for (ExportFormat format : FORMATS) {
            if (supportsFormat(format)) {
                if (formatBuffer.length() > 0) {
                    formatBuffer.append('|');
                }
                formatBuffer.append(format.getExtension());
            }
        }
        options.add(new NameHolder(
                "format", formatBuffer.toString(),
                "Determines the output format of the exported file. If not present, the export format " +
                "will be determined from the extension of the output file."
        ));
    }

    /**
     * A false result from writeBody skips the footer and makes writeFile return null.
     */
    private boolean writeHtml(PrintWriter writer) {
        writeHtmlHeader(writer, lastDirectory);
        if (!writeBody(writer, lastDirectory)) {
            return false;
        }
        writeHtmlFooter(writer);
        return true;
    }

    /**
     * The header row is always written, even when empty, which gives a bare newline. hasMoreRows
     * is then asked with index 0, 1, 2 and so on, each time with a new empty list to fill, and the
     * first false ends the output. The default returns false at once, so the file holds only the
     * header line.
     */
    private boolean writeCsv(PrintWriter writer) {
        List<String> row = new LinkedList<String>();
        collectHeaderRows(row);
        writeRow(row, writer);
        for (int i = 0; true; i++) {
            row = new LinkedList<String>();
            if (!hasMoreRows(i, row)) {
                break;
            }
            writeRow(row, writer);
        }
        return true;
    }

    /**
     * The declared encoding matches the ISO-8859-1 writer that writeFile creates. The body comes
     * from writeXmlBody, which is empty by default.
     */
    private boolean writeXml(PrintWriter writer) {
        writer.print("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n");
        writeXmlBody(writer);
        return true;
    }

    protected void writeXmlBody(PrintWriter writer) {
    }

    /**
     * Cells that look numeric are written bare, with grouping separators removed while
     * removesGrouping is true. All other cells are wrapped in double quotes. The CSV separator
     * goes only between cells and every row ends with a newline character, so an empty row is just
     * a newline.
     */
    private void writeRow(List<String> row, PrintWriter writer) {
        for (Iterator<String> iterator = row.iterator(); iterator.hasNext();) {
            String cell = iterator.next();
            boolean numeric = isNumeric(cell);
            if (!numeric) {
                writer.print('"');
            }
            else {
                if (removesGrouping()) {
                    cell = removeGrouping(cell);
                }
            }
            writer.print(cell);
            if (!numeric) {
                writer.print('"');
            }
            if (iterator.hasNext()) {
                writer.print(FrontendApplication.CSV_SEPARATOR);
            }
        }
        writer.print('\n');
    }

    protected boolean removesGrouping() {
        return true;
    }


    /**
     * Copies the cell without any FrontendApplication.GROUPING_SEPARATOR characters. A cell
     * containing none is returned unchanged, without copying.
     */
    private String removeGrouping(String cell) {
        if (cell.indexOf(FrontendApplication.GROUPING_SEPARATOR) > -1) {
            StringBuffer buffer = new StringBuffer();
            for (char c : cell.toCharArray()) {
                if (c != FrontendApplication.GROUPING_SEPARATOR) {
                    buffer.append(c);
                }
            }
            return buffer.toString();
        }
        return cell;
    }

    /**
     * A cell counts as numeric when every character is a digit, '-', '.' or ','. So 1,234.5 and
     * -12 count, 12 ms does not, and an empty cell counts because the loop never runs.
     */
    private boolean isNumeric(String value) {
        for (char c : value.toCharArray()) {
            if (Character.isDigit(c)) {
                continue;
            }
            if (c == '-') {
                continue;
            }
            if (c == '.') {
                continue;
            }
            if (c == ',') {
                continue;
            }
            return false;
        }
        return true;
    }

    /**
     * The options panel is created here and must exist before setViewEnabled, which enables and
     * disables it along with the view.
     */
    protected void buildHeader() {
        super.buildHeader();
        optionsPanel = new ElementInfo(this);
    }

    public String getBorderTitle() {
        return null;
    }

    public List<NameHolder> getOptions() {
        return options;
    }

    /**
     * Only HTML is supported by default. This one check decides both which chooser filters are
     * offered and whether writeFile accepts a format.
     */
    protected boolean supportsFormat(ExportFormat format) {
        return (format instanceof HtmlFormat);
    }

    /**
     * CSV hooks: the first fills the header cells, the second fills row number index and returns
     * true while rows remain.
     */
    protected void collectHeaderRows(List<String> row) {
    }

    protected boolean hasMoreRows(int index, List<String> row) {
        return false;
    }

    /**
     * Writes the HTML content between the generated header and footer; contentDir is the folder of
     * the output file. Returning false aborts the export.
     */
    protected abstract boolean writeBody(PrintWriter out, File contentDir);

    protected String getExportTitle() {
        return getName();
    }

    protected void addTableRows(List<MenuEntry> menuEntries) {
    }

    /**
     * Entries with null text are skipped. Otherwise the text is printed bold with a trailing
     * colon, followed by any icon that writes itself as HTML into contentDir, and then the
     * description.
     */
    protected void writeTableRow(PrintWriter out, MenuEntry menuEntry, File contentDir) {
        if (menuEntry.getText() == null) {
            return;
        }
        out.print("<td><b>");
        out.print(menuEntry.getText());
        out.print(":&nbsp;</b></td> ");
        out.print("<td>");
        Icon icon = menuEntry.getIcon();
        if (icon instanceof HtmlWritable) {
            ((HtmlWritable) icon).writeHtml(out, contentDir);
        }
        out.print(menuEntry.getDescription());
        out.print("</td></tr>\n");
    }

    /**
     * Returns the chosen file and format, or null when the user cancels or declines to overwrite
     * an existing file. On first use, lastDirectory comes from the export directory preset.
     */
    private ExportRequest chooseOutputFile() {
        Registry registry = AppServices.getInstance().getRegistry();
        int lastFormatClass = registry.getLastExportFormatClass();
        DirectoryPresets directoryPresets = registry.getDirectoryPresets();
        if (lastDirectory == null) {
            lastDirectory = new File(directoryPresets.getExportDir());
        }
        final AppFileChooser chooser = new AppFileChooser(lastDirectory);
        // With the accept-all filter removed, the filter in use is null or one of the
        // ExportFormats added below, which is what the casts here and in suggestFile expect.
        chooser.setAcceptAllFileFilterUsed(false);
        // The new file name is computed as soon as the filter changes. Applying it and rebuilding
        // the check box for the new format are deferred to invokeLater.
        chooser.addPropertyChangeListener(JFileChooser.FILE_FILTER_CHANGED_PROPERTY, new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                final File suggestedFile = suggestFileFrom(BaseGraphPanel.this, chooser);
                // after the file filter has changed, the file name must be changed, too
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        chooser.setSelectedFile(suggestedFile);
                        updateChooserAccessory(getAccessoryPanel(BaseGraphPanel.this), (ExportFormat) chooser.getFileFilter());
                        chooser.revalidate();
                        getAccessoryPanel(BaseGraphPanel.this).revalidate();
                        getAccessoryPanel(BaseGraphPanel.this).repaint();
                    }
                });
            }
        });
        chooser.setSelectedFile(suggestFile(chooser));
        // A format is preselected only while selectedFormat is still null. A stored class of 2
        // picks CSV if supported, otherwise XML, and a stored class of 1 picks HTML. Once set,
        // selectedFormat stays on this panel, so later exports reuse the last chosen format
        // whatever the registry holds.
        if (supportsFormat(CSV_FORMAT)) {
            chooser.addChoosableFileFilter(CSV_FORMAT);
            if (selectedFormat == null && lastFormatClass == 2) {
                selectedFormat = CSV_FORMAT;
            }
        }
        if (supportsFormat(XML_FORMAT)) {
            chooser.addChoosableFileFilter(XML_FORMAT);
            if (selectedFormat == null && lastFormatClass == 2) {
                selectedFormat = XML_FORMAT;
            }
        }
        if (supportsFormat(HTML_FORMAT)) {
            chooser.addChoosableFileFilter(HTML_FORMAT);
            if (selectedFormat == null && lastFormatClass == 1) {
                selectedFormat = HTML_FORMAT;
            }
        }
        if (selectedFormat != null) {
            chooser.setFileFilter(selectedFormat);
        }
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        chooser.setDialogTitle("Choose output file and format");
        // With no preselected format, this returns early and the accessory stays as it is until
        // the filter listener fills it.
        updateChooserAccessory(accessoryPanel, selectedFormat);
        chooser.setAccessoryPanel(accessoryPanel);
        int returnVal = chooser.showSaveDialog(this);
        chooser.setAccessoryPanel(null);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File chosenFile = chooser.getSelectedFile();
            // Overwriting goes ahead only when the first of the yes/no options is chosen.
            if (!chosenFile.exists() || FrontendUtil.askOption2(getCurrentState(),
                    "File already exists. Do you want to overwrite\n" + chosenFile + "?", MessageDialogs.YES_NO_OPTIONS, JOptionPane.QUESTION_MESSAGE) == 0) {
                selectedFormat = (ExportFormat) chooser.getFileFilter();
                ExportRequest request = new ExportRequest(chosenFile, selectedFormat);
                directoryPresets.setExportDir(lastDirectory.getPath());
                // The format's type is stored as the number that the 1 and 2 checks above compare
                // against. The check box state goes into the format's options, and saveOptions in
                // runExport persists it.
                registry.setLastExportFormatClass(selectedFormat.getType());
                AppServices.getInstance().saveSettings();
                storeOpenFileOption(selectedFormat);
                return request;
            }
        }
        return null;
    }

    /**
     * A null format changes nothing. Otherwise the accessory is rebuilt to hold only the check
     * box, which is ticked unless the format's openFile option holds something other than true.
     */
    protected void updateChooserAccessory(JPanel chooserAccessory, ExportFormat format) {
        if (format == null) {
            return;
        }
        chooserAccessory.removeAll();
        chooserAccessory.add(openFileCheckBox);
        openFileCheckBox.setSelected(format.getOption(OPEN_FILE_KEY, TRUE_VALUE).equals(TRUE_VALUE));
    }

    protected void storeOpenFileOption(ExportFormat format) {
        format.getOptions().put(OPEN_FILE_KEY, toBoolString(openFileCheckBox.isSelected()));
    }

    protected String toBoolString(boolean value) {
        return (value ? TRUE_VALUE : FALSE_VALUE);
    }

    /**
     * Spaces in the export title become underscores, the result passes through
     * Grammar.collapseSeparators with "_-_" and "_", and the filter's name serves as the extension
     * (empty with no filter). Numbering starts at 2: for a title that becomes Call_Tree with
     * extension html, it tries Call_Tree.html, then Call_Tree_2.html, Call_Tree_3.html and so on
     * until a name is free in the chooser's current directory.
     */
    private File suggestFile(JFileChooser chooser) {
        File directory = chooser.getCurrentDirectory();
        ExportFormat filter = (ExportFormat) chooser.getFileFilter();
        String fileSuffix = (filter == null ? "" : filter.getName());
        String title = Grammar.collapseSeparators(getExportTitle().replace(' ', '_'), "_-_", "_");
        File file;
        int i = 1;
        while (true) {
            file = new File(directory, title + (i == 1 ? "" : "_" + i) + "." + fileSuffix);
            if (!file.exists()) {
                return file;
            }
            i++;
        }
    }

    /**
     * Uses the export title as both the window title and the heading. The borderless table holds
     * the GraphModel's state rows and then the addTableRows entries, with a spacer row before them
     * when there are any. The table and a horizontal rule are closed before writeBody runs.
     */
    private void writeHtmlHeader(PrintWriter out, File contentDir) {
        String title = getExportTitle();
        out.print("<html>\n");
        out.print("<head>\n");
        out.print("<title>");
        out.print(title);
        out.print("</title>\n");
        out.print("<style>body, td, th, p, ul, ol, div {font-family: Verdana, Arial, Helvetica, sans-serif; font-size: 10pt;}</style>");
        out.print("</head>\n");
        out.print("<body>\n");
        out.print("<h2>");
        out.print(title);
        out.print("</h2>\n");
        out.print("<table border=\"0\">\n");
        getGraphModel().writeState(out);
        ArrayList<MenuEntry> menuEntries = new ArrayList<MenuEntry>();
        addTableRows(menuEntries);
        if (menuEntries.size() > 0) {
            out.print("<tr><td>&nbsp;</td><td>&nbsp;</td></tr>\n");
        }
        for (Iterator<MenuEntry> iterator = menuEntries.iterator(); iterator.hasNext();) {
            MenuEntry menuEntry = iterator.next();
            writeTableRow(out, menuEntry, contentDir);
        }
        out.print("</table>\n");
        out.print("\n<hr size=\"1\"/><br />\n");
    }

    private void writeHtmlFooter(PrintWriter out) {
        out.print("</body>\n");
        out.print("</html>\n");
    }

    /**
     * These static accessors give the anonymous listener in chooseOutputFile access to this
     * panel's private members.
     */
    static File suggestFileFrom(BaseGraphPanel view, JFileChooser chooser) {
        return view.suggestFile(chooser);
    }

    static JPanel getAccessoryPanel(BaseGraphPanel view) {
        return view.accessoryPanel;
    }

}
