/*
 * Lets a view write its contents to a file as HTML, CSV, XML or properties, and describes the
 * command-line options for doing so. Interactively, exportAndShow shows a reused export dialog and
 * then a save file chooser, and calls writeExport, which opens the file as UTF-8, checks the
 * format and the restricted-mode confirmation, and hands off to the matching writer; the result is
 * then opened or announced in the status bar. Subclasses supply content through writeContent and
 * hooks such as hasNextRow, collectRows, fillProperties, writeXml and isFormatSupported. A static
 * lastDirectory is shared by every instance and carries the last export folder into the next
 * chooser and into HTML writers. initialize builds the option list and initView creates the export
 * action, so getOptions and setViewEnabled depend on those having run.
 */
package com.zendeno.frontend.display.base;

import com.welneria.framework.graphics.ExportableComponent;
import com.welneria.framework.gui.UiConstants;
import com.welneria.framework.util.ArgumentSplitter;
import com.welneria.framework.util.OptionValue;
import com.install4j.api.Util;
import com.install4j.runtime.filechooser.FileAccessMode;
import com.install4j.runtime.filechooser.FileChooser;
import com.install4j.runtime.filechooser.MultiFileFilter;
import com.zendeno.cli.CliApplication;
import com.zendeno.cli.CliOption;
import com.zendeno.config.ConfigManager;
import com.zendeno.common.export.ConsoleInput;
import com.zendeno.common.export.ExportSettings;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.model.settings.LivenessType;
import com.zendeno.core.comm.message.ThreadStatus2;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.windows.FrameSession;
import com.zendeno.frontend.display.base.actions.ExportAction;
import com.zendeno.frontend.views.ViewType;

import java.awt.Dimension;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.Icon;
import javax.swing.JComponent;

public abstract class ExportView<F extends FrameSession> extends BaseView<F> {
    /**
     * Property keys for reading console options; they match the names of the CliOption constants
     * below.
     */
    public static final String AGGREGATION = "aggregation";
    public static final String LIVENESS = "liveness";
    public static final String THREADGROUP = "threadgroup";
    public static final String THREAD = "thread";
    public static final String THREADSTATUS = "threadstatus";
    public static final String WIDTH = "width";
    public static final String HEIGHT = "height";

    /**
     * The argument text lists every aggregation level's option name joined by '|', for example
     * "a|b" for levels named a and b.
     */
    public static final CliOption AGGREGATION_OPTION = new CliOption("aggregation",
            joinWithPipes(AggregationLevel.values()), FrontendMessages.getMessage("aggregation.help.console"));
    /**
     * Uses the same "aggregation" key as AGGREGATION_OPTION but offers only the selectable levels.
     */
    public static final CliOption AGGREGATION_NO_METHODS_OPTION = new CliOption("aggregation",
            joinWithPipes(AggregationLevel.selectableLevels()),
            FrontendMessages.getMessage("aggregation.no.methods.help.console"));
    public static final CliOption LIVENESS_OPTION = new CliOption("liveness",
            joinWithPipes(LivenessType.values()), FrontendMessages.getMessage("liveness.help.console"));
    public static final CliOption THREADGROUP_OPTION = new CliOption("threadgroup",
            '<' + FrontendMessages.getMessage("name.of.thread.group.console") + '>',
            FrontendMessages.getMessage("thread.group.name.help.console", "thread"));
    public static final CliOption THREAD_OPTION = new CliOption("thread",
            '<' + FrontendMessages.getMessage("name.of.thread.console") + '>',
            FrontendMessages.getMessage("thread.name.help.console"));

    /**
     * Built fresh on each call because the help text embeds the key of the given status.
     */
    public static CliOption threadStatusOption(ThreadStatus2 info) {
        return new CliOption("threadstatus", joinWithPipes(ThreadStatus2.values()),
                FrontendMessages.getMessage("thread.status.help.console", info.getKey()));
    }

    /**
     * A ViewProvider is checked first, so a wrapper that is also an ExportView yields its wrapped
     * view, not itself; anything else gives null.
     */
    public static <F extends FrameSession> ExportView<F> asExportView(BaseView<F> view) {
        if (view instanceof ViewProvider) {
            return ((ViewProvider<F>) view).getView();
        }
        if (view instanceof ExportView) {
            return (ExportView<F>) view;
        }
        return null;
    }

    /**
     * A missing property falls back to the default, and any value other than "true" (ignoring
     * case) reads as false, so "yes" gives false.
     */
    public static boolean parseBooleanProperty(Properties properties, String name, boolean defaultValue) {
        return Boolean.parseBoolean(properties.getProperty(name, Boolean.toString(defaultValue)));
    }

    public static String joinWithPipes(OptionValue[] options) {
        return join(options, '|');
    }

    public static String joinWithCommas(OptionValue[] options) {
        return join(options, ',');
    }
    
    /**
     * The separator goes only between names, so an empty array gives "" and names A and B with '|'
     * give "A|B".
     */
    private static String join(OptionValue[] options, char separator) {
        StringBuilder result = new StringBuilder();
        for (OptionValue option : options) {
            if (result.length() > 0) {
                result.append(separator);
            }
            result.append(option.getOptionName());
        }
        return result.toString();
    }

    /**
     * Static, so it is shared by all export views; chooseFile and writeExport both update it.
     */
    private static File lastDirectory;

    /**
     * Created lazily on the first export and then reused, so dialog choices carry over between
     * exports from this view.
     */
    private ExportDialog<?> exportDialog;
    private boolean exportEnabled;
    private List<CliOption> options;
    private ExportAction exportAction;
    private ExportListener exportListener;
    /**
     * True only while writeExport runs; the finally block resets it on every exit path.
     */
    private boolean exporting;


    public ExportView(ViewSection<F> section) {
        super(section);
    }

    public ExportView(ViewSection<F> section, ViewModel<F> model) {
        super(section, model);
    }

    public ExportAction getExportAction() {
        return exportAction;
    }

    @Override
    public void setViewEnabled(boolean enabled) {
        super.setViewEnabled(enabled);
        // Keeps the export action's enabled state in step with the view.
        exportAction.setEnabled(enabled);
    }

    protected boolean isExportEnabled() {
        return exportEnabled;
    }

    public void setExportEnabled(boolean exportEnabled) {
        this.exportEnabled = exportEnabled;
    }

    public void setExportListener(ExportListener listener) {
        this.exportListener = listener;
    }

    public ExportListener getExportListener() {
        return exportListener;
    }

    /**
     * By default any console properties are accepted; overrides can reject them by returning
     * false.
     */
    public boolean acceptProperties(Properties properties, ConsoleInput defaultFormat) {
        return true;
    }

    /**
     * Only HTML output is sized; other formats return true without reading anything. The prefix is
     * put in front of the width and height keys, matching addSizeOptions. Missing or non-positive
     * values keep the 800x600 default, so width 1024 with no height gives 1024x600; a non-integer
     * prints an error and returns false.
     */
    protected boolean applySizeProperties(Properties properties, ConsoleInput defaultFormat, String prefix) {
        if (defaultFormat == ConsoleInput.HTML) {
            int sizeInput;
            try {
                sizeInput = Integer.parseInt(properties.getProperty(prefix + "width", "0"));
            } catch (NumberFormatException e) {
                CliApplication.printError(FrontendMessages.getMessage("invalid.width.console"));
                return false;
            }
            int width = sizeInput;
            try {
                sizeInput = Integer.parseInt(properties.getProperty(prefix + "height", "0"));
            } catch (NumberFormatException e) {
                CliApplication.printError(FrontendMessages.getMessage("invalid.height.console"));
                return false;
            }
            int height = sizeInput;
            Dimension size = new Dimension(800, 600);
            if (width > 0) {
                size.width = width;
            }
            if (height > 0) {
                size.height = height;
            }
            // Sizing and laying out at once gives the component's children bounds for the
            // requested size before content is written.
            JComponent component = getExportComponent();
            component.setSize(size);
            component.doLayout();
        }
        return true;
    }

    protected JComponent getExportComponent() {
        return this;
    }

    public boolean isExporting() {
        return exporting;
    }

    /**
     * Stops quietly if the dialog or chooser is cancelled, or if writeExport returns null.
     */
    public void exportAndShow() {
        ExportTarget chosen = showExportDialog();
        if (chosen == null) {
            return;
        }

        // paintImmediately paints synchronously instead of queuing a repaint.
        final JComponent contentPane = (JComponent) getFrame().getContentPane();
        // repaint all pending views
        contentPane.paintImmediately(0, 0, contentPane.getWidth(), contentPane.getHeight());

        beforeExport();
        final File exportFile = writeExport(chosen);
        if (exportFile == null) {
            return;
        }

        // A setting decides whether the written file is opened through its URL or only reported in
        // the status bar.
        if (ConfigManager.getInstance().getSettings().getExportOptions().isShowExportedFile()) {
            try {
                Util.showUrl(exportFile.toURI().toURL());
            } catch (MalformedURLException e) {
                DialogUtil.showMessage(getFrame(),
                        FrontendMessages.getMessage("error.showing.file.alert"), e.getMessage(), 0);
            }
        } else{
          getSession().getStatusBar().showMessage( FrontendMessages.getBoldArgumentsHtml("file.0.written.successfully.label", exportFile.getName())
              , ExportAction.ICON);

        }

        afterExport();
    }

    /**
     * Returns null when the dialog is cancelled or the chooser is dismissed; the format picked in
     * the dialog sets the chooser's filter and default extension.
     */
    private ExportTarget showExportDialog() {
        if (exportDialog == null) {
            exportDialog = createDialog(getWindow());
        }
        exportDialog.setVisible(true);
        if (exportDialog.isCanceled()) {
            return null;
        }

        return chooseFile(exportDialog.getSelectedFormat());
    }

    /**
     * Called once per view, because the dialog is cached; override to supply a different dialog.
     */
    protected ExportDialog<? extends ExportView> createDialog(Window parent) {
        return new ExportDialog<ExportView>(parent, this);
    }

    /**
     * Also callable directly with a prepared target. The file is created before the format and
     * confirmation checks, so it exists on disk even when one of those returns null.
     */
    public File writeExport(ExportTarget chosen) {
        exporting = true;
        try {
            File exportFile = chosen.getFile();
            // Recorded before writing so HTML writers get the export folder as the base for
            // relative paths.
            lastDirectory = exportFile.getParentFile();

            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(exportFile);
                PrintWriter writer = new PrintWriter(
                        new OutputStreamWriter(fos, StandardCharsets.UTF_8));

                ConsoleInput format = chosen.getFormat();
                if (!isFormatSupported(format)) {
                    DialogUtil.showMessage(getFrame(),
                            FrontendMessages.getMessage("format.0.is.not.supported.by.view.alert",
                                    format.getDisplayName()), null, 0);
                    return null;
                }
                // In restricted mode the session has to confirm the export; a refusal returns
                // null.
                if (FrontendApplication.getInstance().isRestricted() && !getSession().confirmExport(this)) {
                    return null;
                }
                switch (format) {
                case HTML:
                    // A false result from the HTML writer aborts the export; the stream is closed
                    // and null returned.
                    if (!writeHtml(writer)) {
                        closeQuietly(fos);
                        return null;
                    }
                    break;
                case CSV:
                    writeCsv(writer);
                    break;
                case XML:
                    writeXml(writer);
                    break;
                case PROPERTIES:
                    writeProperties(writer);
                    break;
                default:
                    // Reached only if isFormatSupported accepts a format that has no case here.
                    throw new RuntimeException("Unsupported export format " + format);
                }
                writer.flush();
                fos.close();
            } catch (IOException e) {
                closeQuietly(fos);
                DialogUtil.showMessage(getFrame(), FrontendMessages.getMessage("export.failed.alert"),
                        FrontendMessages.getMessage("error.writing.0.alert", exportFile.toString()), 0);
            }
            if (exportListener != null) {
                exportListener.exportWritten(chosen);
            }
            return exportFile;
        } finally {
            exporting = false;
        }
    }

    /**
     * Prints one key=value line per entry, in the order fillProperties inserted them; keys and
     * values are printed verbatim.
     */
    protected void writeProperties(PrintWriter writer) {
        LinkedHashMap<String, String> properties = new LinkedHashMap<String, String>();
        fillProperties(properties);
        for (Map.Entry<String, String> property : properties.entrySet()) {
            writer.print(property.getKey());
            writer.print("=");
            writer.println(property.getValue());
        }
    }

    /**
     * Adds nothing by default, which leaves a properties export empty.
     */
    protected void fillProperties(LinkedHashMap<String, String> properties) {
    }

    /**
     * Close failures are ignored here because callers are already on an abort or error path.
     */
    private void closeQuietly(FileOutputStream fos) {
        if (fos != null) {
            try {
                fos.close();
            } catch (IOException e) {
            }
        }
    }

    @Override
    protected void initialize() {
        super.initialize();

        // A LinkedList is used so subclasses can append options after calling super; the format
        // option always comes first.
        options = new LinkedList<CliOption>();
        addFormatOption(options);
    }

    /**
     * Lists only formats this view supports, by CLI name and joined with '|'; with the base
     * isFormatSupported that is just the HTML name.
     */
    protected void addFormatOption(List<CliOption> options) {
        StringBuilder formatArguments = new StringBuilder();
        for (ConsoleInput format : ConsoleInput.values()) {
            if (isFormatSupported(format)) {
                if (formatArguments.length() > 0) {
                    formatArguments.append('|');
                }
                formatArguments.append(format.getCliName());
            }
        }
        options.add(new CliOption("format", formatArguments.toString(),
                FrontendMessages.getMessage("format.help.console")));
    }

    /**
     * Adds prefix+"width" and prefix+"height" options, the keys applySizeProperties reads with the
     * same prefix; defaultText is appended to each help text.
     */
    protected void addSizeOptions(List<CliOption> options, String viewTitle, String prefix,
            String defaultText) {
        String pixelArgument = '<' + FrontendMessages.getMessage("number.of.pixels.console") + '>';
        options.add(new CliOption(prefix + "width", pixelArgument,
                FrontendMessages.getMessage("width.help.console", viewTitle) + defaultText));
        options.add(new CliOption(prefix + "height", pixelArgument,
                FrontendMessages.getMessage("height.help.console", viewTitle) + defaultText));
    }

    /**
     * Writes header, content, then footer; if writeContent returns false the footer is skipped and
     * false is returned.
     */
    private boolean writeHtml(PrintWriter writer) {
        writeHtmlHeader(writer, lastDirectory);
        if (!writeContent(writer, lastDirectory)) {
            return false;
        }
        writeHtmlFooter(writer);
        return true;
    }

    /**
     * Rows are numbered from 0 and each gets a fresh list for hasNextRow to fill; an empty list
     * writes nothing but still advances the row number. The loop ends once hasNextRow returns
     * false, so the base class writes only the header line.
     */
    private void writeCsv(PrintWriter writer) {
        writeCsvHeader(writer);
        int row = 0;
        List<String> columns;
        while (hasNextRow(row, (columns = new LinkedList<String>()))) {
            if (columns.size() > 0) {
                writeRow(columns, writer);
            }
            row++;
        }
    }

    /**
     * The header cells come from collectRows.
     */
    protected void writeCsvHeader(PrintWriter writer) {
        List<String> columns = new ArrayList<String>();
        collectRows(columns);
        writeRow(columns, writer);
    }

    protected void writeXml(PrintWriter writer) throws IOException {
    }

    /**
     * Non-numeric cells are wrapped in double quotes; numeric cells stay unquoted and lose
     * grouping separators when shouldStripQuotes is true. Newlines become spaces, and the
     * configured separator goes between cells. With separator ';' and grouping ',' the cells
     * "Name" and "1,234" give "Name";1234.
     */
    protected void writeRow(List<String> columns, PrintWriter writer) {
        for (Iterator<String> it = columns.iterator(); it.hasNext();) {
            String str = it.next();
            boolean numeric = isNumeric(str);
            if (!numeric) {
                writer.print('\"');
            } else if (shouldStripQuotes()) {
                str = stripMarkers(str);
            }
            writer.print(str.replaceAll("\n", " "));
            if (!numeric) {
                writer.print('\"');
            }
            if (it.hasNext()) {
                writer.print(ConfigManager.getInstance().getSettings().getExportOptions().getCsvSeparator());
            }
        }
        writer.print('\n');
    }

    /**
     * Despite the name, this decides whether grouping separators are removed from numeric cells.
     */
    protected boolean shouldStripQuotes() {
        return true;
    }

    /**
     * A new string is built only when the grouping separator occurs at least once.
     */
    private String stripMarkers(String str) {
        if (str.indexOf(UiConstants.groupingSeparator) > -1) {
            StringBuilder result = new StringBuilder();
            for (char ch : str.toCharArray()) {
                if (ch != UiConstants.groupingSeparator) {
                    result.append(ch);
                }
            }
            return result.toString();
        } else {
            return str;
        }
    }

    /**
     * Accepts digits, '-', '.' and ','; "-1.5" counts as numeric, "1e5" does not, and an empty
     * string counts as numeric because the loop never runs.
     */
    private boolean isNumeric(String string) {
        for (char ch : string.toCharArray()) {
            if (!Character.isDigit(ch) && ch != '-' && ch != '.' && ch != ',') {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void initView() {
        super.initView();
        // The export action is created here, after the superclass has set up the view.
        this.exportAction = new ExportAction(this);
    }

    /**
     * Null when the view has no view type.
     */
    public String getViewTitle() {
        ViewType viewType = getViewType();
        return viewType != null ? viewType.getTitle() : null;
    }

    public List<CliOption> getOptions() {
        return options;
    }

    /**
     * The base class supports only HTML; subclasses widen this to allow other formats.
     */
    protected boolean isFormatSupported(ConsoleInput format) {
        return format == ConsoleInput.HTML;
    }

    public String getDefaultName() {
        return "default";
    }

    protected void collectRows(List<String> rows) {
    }

    protected boolean hasNextRow(int row, List<String> currentRow) {
        return false;
    }

    /**
     * Returning false aborts the export, and writeExport then returns null.
     */
    protected abstract boolean writeContent(PrintWriter writer, File relativeTo);

    /**
     * Used for the HTML title and heading and as the stem of the default file name.
     */
    protected String getExportTitle() {
      return getName();
    }

    protected void addSummaryRows(List<ParameterEntry> summaryRows) {
    }

    /**
     * Rows without a name are skipped. A value containing "<br" counts as multiline, which aligns
     * the icon to the top instead of the middle. An exportable icon is first rendered into a
     * string so its img tag can be given that style attribute.
     */
    public static void writeSummaryRow(PrintWriter writer, ParameterEntry row, File relativeTo) {
        if (row.getName() == null) {
            return;
        }

        String value = row.getValue();
        boolean multiline = value.contains("<br");

        writer.print("<td><b>");
        writer.print(row.getName());
        writer.print(":&nbsp;</b></td> ");
        writer.print("<td>");
        Icon icon = row.getIcon();
        if (icon instanceof ExportableComponent) {
            StringWriter imgWriter = new StringWriter();
            ((ExportableComponent) icon).writeHtml(new PrintWriter(imgWriter), relativeTo);
            writer.print(imgWriter.toString().replace("<img ",
                    "<img style=\"vertical-align: " + (multiline ? "top" : "middle") + "\" "));
        }
        writer.print(value);
        writer.print("</td></tr>\n");
    }

    /**
     * On first use lastDirectory comes from the saved export settings. A file name with no '.'
     * gets a '.' plus the format's extension; the check covers the whole path, so a dot in any
     * folder name also counts.
     */
    private ExportTarget chooseFile(ConsoleInput initialFormat) {
        ExportSettings settings = ConfigManager.getInstance().getSettings().getExportSettings();

        if (lastDirectory == null) {
            lastDirectory = new File(settings.getDirectory());
        }

        FileChooser chooser = FileChooser.create().parent(this).fileAccessMode(
                FileAccessMode.SAVE);
        chooser = chooser.addFileFilter(new MultiFileFilter(initialFormat.getDescription(), initialFormat
                .getExtensions()));
        FileChooser fileChooser = (FileChooser)chooser.defaultSelectedFile(defaultFile(lastDirectory,
                initialFormat)).title(FrontendMessages.getMessage("choose.output.file.title"));
        if (fileChooser.select()) {
            File selectedFile = fileChooser.getSelectedFile();
            if (selectedFile.getPath().indexOf('.') == -1) {
                selectedFile = new File(selectedFile.getPath() + '.' + initialFormat.getExtension());
            }
            ExportTarget chosen = new ExportTarget(selectedFile, initialFormat);
            lastDirectory = selectedFile.getParentFile();
            // The chosen folder is stored in the configuration and saved, so later sessions start
            // there.
            settings.setDirectory(lastDirectory.getPath());
            ConfigManager.getInstance().saveConfig();
            // Runs once a file is chosen, before anything is written.
            onExported(initialFormat);
            return chosen;
        } else {
            return null;
        }
    }

    protected void onExported(ConsoleInput format) {
    }

    /**
     * Falls back to the user's home directory when the base is null or has an empty path. Spaces
     * in the title become underscores before the "_-_" replacement.
     */
    private File defaultFile(File base, ConsoleInput initialFormat) {
        if (base == null || base.getPath().isEmpty()) {
            base = new File(System.getProperty("user.home"));
        }

        String format = initialFormat == null ? "" : initialFormat.getExtension();
        String title = getExportTitle().replace(' ', '_');
        title = ArgumentSplitter.replace(title, "_-_", "_");
        String suffix = getSession().getFileNameSuffix();
        // The first candidate has no number and later ones get _2, _3 and so on; if Title.ext
        // exists the next try is Title_2.ext. A null format leaves the name ending in '.'.
        int count = 1;
        do {
            File file = new File(base, title + suffix + (count == 1 ? "" : "_" + count) + '.'
                    + format);
            if (!file.exists()) {
                return file;
            }
            count++;
        } while (true);
    }

    /**
     * Session info rows come first, then a blank spacer row when there are any summary rows, then
     * every summary row not marked hidden.
     */
    private void writeHtmlHeader(PrintWriter writer, File relativeTo) {
        String title = getExportTitle();

        writer.print("<!DOCTYPE html>\n");
        writer.print("<html>\n");
        writer.print("<head>\n");
        writer.print("<meta charset=\"utf-8\"></meta>\n");
        writer.print("<title>");
        writer.print(title);
        writer.print("</title>\n");
        writer.print("<style>body, td, th, p, ul, ol, div {font-family: Verdana, Arial, "
                + "Helvetica, sans-serif; font-size: 10pt;}</style>");
        writer.print("</head>\n");
        writer.print("<body>\n");
        writer.print("<h2>");
        writer.print(title);
        writer.print("</h2>\n");
        writer.print("<table border=\"0\">\n");

        getSession().writeHtmlInfo(writer);

        List<ParameterEntry> rows = new ArrayList<ParameterEntry>();
        addSummaryRows(rows);

        if (rows.size() > 0) {
            writer.print("<tr><td>&nbsp;</td><td>&nbsp;</td></tr>\n");
        }
        for (ParameterEntry row : rows) {
            if (!row.isHidden()) {
                writeSummaryRow(writer, row, relativeTo);
            }
        }

        writer.print("</table>\n");
        writer.print("\n<hr size=\"1\"/><br />\n");
    }

    /**
     * Closes the body and html elements opened by writeHtmlHeader.
     */
    private void writeHtmlFooter(PrintWriter writer) {
        writer.print("</body>\n");
        writer.print("</html>\n");
    }

    /**
     * Empty hook for subclasses.
     */
    public void onPrepare() {
    }


    /**
     * Lets a wrapper expose the ExportView it holds; asExportView checks this before a direct
     * instanceof test.
     */
    public interface ViewProvider<F extends FrameSession> {
        ExportView<F> getView();
    }
}
