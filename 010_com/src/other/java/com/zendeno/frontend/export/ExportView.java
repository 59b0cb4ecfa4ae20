/*
 * Base class for views that write their data to a file as HTML, CSV, XML or a properties list.
 * startExport shows the export dialog and a save file chooser, then runs exportTo on a background
 * worker, and afterwards either opens the written file or shows a notice. exportTo wraps the file
 * in a byte-limited UTF-8 writer, checks format support and export approval, and hands off to the
 * writer for the chosen format. Subclasses supply writeBody for HTML, and addHeaders and fillRow
 * for CSV rows, which are read in chunks on the event dispatch thread. The static lastDirectory is
 * shared by all export views, and exporting and currentRequest are set only while exportTo runs.
 */
package com.zendeno.frontend.export;

import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.ThrottledProgress;
import com.welneria.framework.gui.WaitingWorker;
import com.welneria.framework.html.HtmlWritableIcon;
import com.welneria.framework.io.LimitedOutputStream;
import com.welneria.framework.util.Csv;
import com.welneria.framework.util.Identifiers;
import com.welneria.framework.util.NamedOption;
import com.install4j.api.Util;
import com.install4j.runtime.filechooser.FileAccessMode;
import com.install4j.runtime.filechooser.FileChooser;
import com.install4j.runtime.filechooser.MultiFileFilter;
import com.zendeno.agent.util.io.ExportOutputStream;
import com.zendeno.config.GlobalSettings;
import com.zendeno.config.export.DirectorySettings;
import com.zendeno.config.export.ExportFormat;
import com.zendeno.cli.ConsoleOption;
import com.zendeno.cli.ConsoleOutput;
import com.zendeno.core.model.options.GroupingMode;
import com.zendeno.core.model.options.Liveness;
import com.zendeno.core.model.options.ThreadState;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.view.Messages;
import com.zendeno.frontend.view.ProfileContext;
import com.zendeno.frontend.view.notification.Notices;
import com.zendeno.frontend.view.export.toggle.ExportToggle;
import com.zendeno.frontend.navigation.ViewInfo;

import java.awt.Dimension;
import java.awt.EventQueue;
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
import javax.swing.JOptionPane;

public abstract class ExportView<F extends ProfileContext> extends ViewBase<F> {

  /**
   * Property keys read from console export options, each also used as the option name of the
   * matching ConsoleOption below.
   */
  public static final String AGGREGATION_KEY = "aggregation";
  public static final String LIVENESS_KEY = "liveness";
  public static final String THREADGROUP_KEY = "threadgroup";
  public static final String THREAD_KEY = "thread";

  public static final String THREADSTATUS_KEY = "threadstatus";

  /**
   * Appended to a per-part prefix in applyDimensions and addSizeOptions, so one view can expose
   * several separately sized parts.
   */
  public static final String WIDTH_KEY = "width";
  public static final String HEIGHT_KEY = "height";

  /**
   * Lets a view that is not itself an ExportView hand export over to one; fromView checks for this
   * interface before checking for ExportView.
   */
  public interface ExportViewProvider<F extends ProfileContext> {

    ExportView<F> getExportView();

    default boolean isExporting() {
      return getExportView().isExporting();
    }
  }

  /**
   * The value lists are the option names joined with '|', so three values named a, b and c give
   * "a|b|c".
   */
  public static final ConsoleOption AGGREGATION_OPTION =
      new ConsoleOption(AGGREGATION_KEY, joinWithPipe(GroupingMode.values()), Messages.get("aggregation.help.console"));
  public static final ConsoleOption AGGREGATION_NO_METHODS_OPTION =
      new ConsoleOption(
          AGGREGATION_KEY, joinWithPipe(GroupingMode.withoutMethods()), Messages.get("aggregation.no.methods.help.console"));
  public static final ConsoleOption LIVENESS_OPTION =
      new ConsoleOption(LIVENESS_KEY, joinWithPipe(Liveness.values()), Messages.get("liveness.help.console"));
  public static final ConsoleOption THREADGROUP_OPTION =
      new ConsoleOption(THREADGROUP_KEY, "<" + Messages.get("name.of.thread.group.console") + ">",
          Messages.get("thread.group.name.help.console", "thread"));
  public static final ConsoleOption THREAD_OPTION =
      new ConsoleOption(THREAD_KEY, "<" + Messages.get("name.of.thread.console") + ">", Messages.get("thread.name.help.console"));

  /**
   * The value list is always all ThreadState values; only the help text depends on the given
   * state.
   */
  public static ConsoleOption threadStatusOption(ThreadState state) {
    return new ConsoleOption(THREADSTATUS_KEY, joinWithPipe(ThreadState.values()),
        Messages.get("thread.status.help.console", state.getName()));
  }
  /**
   * Number of rows collected per event-thread call in writeRows.
   */
  protected static final int CHUNK_SIZE = 100;
  /**
   * Upper bound on bytes written per export file, overridable via the zendeno.maxExportBytes
   * system property. Default is 10,000,000,000 bytes.
   */
  private static final long MAX_EXPORT_BYTES = Long.getLong("zendeno.maxExportBytes", 10L * 1000 * 1000 * 1000);

  /**
   * Shared across all export views. chooseRequest and exportTo update it, and it is passed as the
   * base directory to writeBody and to summary row icons.
   */
  private static File lastDirectory;

  /**
   * A provider takes precedence over the view itself; returns null when the view is neither.
   */
  @SuppressWarnings("unchecked")
  public static <F extends ProfileContext> ExportView<F> fromView(ViewBase<F> view) {
    if (view instanceof ExportViewProvider) return ((ExportViewProvider<F>)view).getExportView();

    if (view instanceof ExportView) return (ExportView<F>)view;

    return null;
  }

  private ExportDialog<?> dialog;
  private boolean tableOnly;
  private List<ConsoleOption> columnOptions;
  private ExportToggle exportToggle;
  private ExportListener exportListener;

  /**
   * True and non-null only while exportTo runs; the finally block in exportTo resets both.
   */
  private boolean exporting;
  private ExportRequest currentRequest;

  /**
   * The last started worker; startExport cancels it if it is still running before prompting again.
   */
  private WaitingWorker<File> exportWorker;

  public ExportView(ChartHost<F> context) {
    super(context);
  }

  public ExportView(ChartHost<F> context, ViewOptions<F> options) {
    super(context, options);
  }

  public ExportToggle getExportToggle() {
    return exportToggle;
  }

  /**
   * exportToggle is created in initComponents, so this relies on that having run first.
   */
  @Override
  public void setViewEnabled(boolean enabled) {
    super.setViewEnabled(enabled);
    exportToggle.setEnabled(enabled);
  }

  protected boolean isTableOnly() {
    return tableOnly;
  }

  public void setTableOnly(boolean tableOnly) {
    this.tableOnly = tableOnly;
  }

  public void setExportListener(ExportListener exportListener) {
    this.exportListener = exportListener;
  }

  public ExportListener getExportListener() {
    return exportListener;
  }

  /**
   * The default accepts any properties; subclasses override this to reject unusable combinations.
   */
  public boolean acceptsProperties(Properties props, ExportFormat format) {
    return true;
  }

  public static String joinWithPipe(NamedOption[] options) {
    return join(options, '|');
  }

  public static String joinWithComma(NamedOption[] options) {
    return join(options, ',');
  }

  /**
   * The separator goes only between names, so an empty array gives "" and names A and B with '|'
   * give "A|B".
   */
  private static String join(NamedOption[] options, char c) {
    StringBuilder builder = new StringBuilder();
    for (NamedOption option : options) {
      if (!builder.isEmpty()) builder.append(c);
      builder.append(option.getName());
    }
    return builder.toString();
  }

  /**
   * A missing key yields the default; any value other than "true" (ignoring case) yields false.
   */
  public static boolean getBooleanProperty(Properties props, String key, boolean defaultValue) {
    return Boolean.parseBoolean(props.getProperty(key, Boolean.toString(defaultValue)));
  }

  /**
   * Only HTML resizes the component; other formats return true unchanged. A missing or
   * non-positive width or height keeps 800x600, so width=1024 with no height gives 1024x600. An
   * unparsable number prints a console error and returns false.
   */
  protected boolean applyDimensions(Properties props, ExportFormat format, String prefix) {
    if (format == ExportFormat.HTML) {
      int width;
      try {
        width = Integer.parseInt(props.getProperty(prefix + WIDTH_KEY, "0"));
      } catch (NumberFormatException e) {
        ConsoleOutput.error(Messages.get("invalid.width.console"));
        return false;
      }

      int height;
      try {
        height = Integer.parseInt(props.getProperty(prefix + HEIGHT_KEY, "0"));
      } catch (NumberFormatException e) {
        ConsoleOutput.error(Messages.get("invalid.height.console"));
        return false;
      }

      Dimension size = new Dimension(800, 600);
      if (width > 0) size.width = width;
      if (height > 0) size.height = height;
      JComponent component = asComponent();
      component.setSize(size);
      component.doLayout();
    }

    return true;
  }

  /**
   * Override when the component to size for HTML export is not the view itself.
   */
  protected JComponent asComponent() {
    return this;
  }

  public boolean isExporting() {
    return exporting;
  }

  public ExportRequest getCurrentRequest() {
    return currentRequest;
  }

  /**
   * Returns without exporting when the dialog or the file chooser is cancelled.
   */
  public void startExport() {
    if (exportWorker != null && !exportWorker.isDone()) {
      exportWorker.cancel(true);
    }

    ExportRequest request = promptForRequest();
    if (request == null) return;

    final ExportRequest finalRequest = request;

    prepareExport();

    exportWorker = new WaitingWorker<File>(Messages.get("exporting.data.label")) {

      protected File createFile() throws Exception {
        // wait until all pending events on the event dispatch thread have been processed
        GuiUtils.runOnEdtAndWait(() -> {
        });

        // Runs on the worker thread with the worker's progress, which writeRows polls for
        // cancellation.
        return ExportView.this.exportTo(finalRequest, getProgress());
      }

      // A null result means exportTo stopped early (unsupported format, refused approval or
      // writeBody returning false), so no notice is shown. A failure thrown by createFile surfaces
      // from get and is rethrown wrapped in a RuntimeException.
      @Override
      protected void done() {
        super.done();

        try {
          File file = get();
          if (file == null) return;

          // The user preference decides between opening the file by its URL and showing a
          // notification naming it.
          if (GlobalSettings.getInstance().getPreferences().getExportSettings().isOpenAfterExport()) {
            try {
              Util.showUrl(file.toURI().toURL());
            } catch (MalformedURLException e) {
              Dialogs.show(ExportView.this.getOwner(), Messages.get("error.showing.file.alert"), e.getMessage(), JOptionPane.ERROR_MESSAGE);
            }
          } else {
            ExportView.this.getContext().getNotifications()
                .show(Messages.format("file.0.written.successfully.label", file.getName()), Notices.Kind.info());
          }
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }

      @Override
      protected Object doInBackground() throws Exception {
        return createFile();
      }
    };

    exportWorker.execute();
  }

  protected void prepareExport() {
  }

  /**
   * Returns null if the dialog was cancelled; chooseRequest also returns null if the file chooser
   * is cancelled.
   */
  private ExportRequest promptForRequest() {
    ExportDialog<?> dialog = getDialog();
    dialog.setVisible(true);
    if (dialog.isCancelled()) {
      return null;
    }

    return chooseRequest(dialog.getFormat());
  }

  /**
   * Created on first use and reused for later exports.
   */
  protected ExportDialog<?> getDialog() {
    if (dialog == null) {
      dialog = createDialog(getWindow());
    }

    return dialog;
  }

  protected ExportDialog<? extends ExportView> createDialog(Window window) {
    return new ExportDialog<>(window, this);
  }

  public File exportTo(ExportRequest request) {
    return exportTo(request, null);
  }

  /**
   * Progress may be null, as in the one-argument overload; writeRows then never stops for
   * cancellation.
   */
  public File exportTo(ExportRequest request, ThrottledProgress progress) {
    exporting = true;
    currentRequest = request;
    try {
      File targetFile = request.getFile();
      // Updated before writing so writeHtml passes the target's folder as the base directory.
      lastDirectory = targetFile.getParentFile();

      FileOutputStream fos = null;
      try {
        fos = new FileOutputStream(targetFile);

        // LimitedOutputStream caps the written bytes at MAX_EXPORT_BYTES, and the writer encodes
        // text as UTF-8.
        PrintWriter out = new PrintWriter(new OutputStreamWriter(new ExportOutputStream(new LimitedOutputStream(fos, MAX_EXPORT_BYTES)), StandardCharsets.UTF_8));

        ExportFormat format = request.getFormat();
        if (!isFormatSupported(format)) {
          Dialogs.show(getOwner(), Messages.get("format.0.is.not.supported.by.view.alert", format.getDisplayName()), null,
              JOptionPane.ERROR_MESSAGE);
          return null;
        }

        // In restricted mode the context must approve the export; a refusal returns null without
        // writing any content.
        if (FrontendApplication.getInstance().isRestricted() && !getContext().approveExport(this)) return null;

        switch (format) {
          case HTML -> {
            // When writeBody returns false the stream is closed and null is returned, so no
            // listener is notified.
            if (!writeHtml(out, progress)) {
              closeQuietly(fos);
              return null;
            }
          }
          case CSV -> writeCsv(out, progress);
          case XML -> writeXml(out, progress);
          case PROPERTIES -> writeProperties(out);
          default -> throw new RuntimeException("Unsupported export format " + format);
        }

        // The PrintWriter and its wrapped streams buffer output, so it is flushed before closing
        // the underlying file stream.
        out.flush();
        fos.close();
      } catch (IOException e) {
        closeQuietly(fos);

        Dialogs.show(getOwner(), FrontendMessages.get("export.failed.alert"),
            FrontendMessages.get("error.writing.0.alert", targetFile.toString()), JOptionPane.ERROR_MESSAGE);
      }

      if (exportListener != null) exportListener.onExport(request);

      return targetFile;
    } finally {
      exporting = false;
      currentRequest = null;
    }
  }

  /**
   * Writes one key=value line per entry in the insertion order set by fillProperties, so an entry
   * a to 1 gives "a=1".
   */
  protected void writeProperties(PrintWriter out) {
    LinkedHashMap<String,String> properties = new LinkedHashMap<>();

    fillProperties(properties);

    for (Map.Entry<String, String> entry : properties.entrySet()) {
      out.print(entry.getKey());
      out.print("=");
      out.println(entry.getValue());
    }
  }

  protected void fillProperties(LinkedHashMap<String, String> properties) {
  }

  /**
   * Close failures are ignored because this runs only on abort or error paths.
   */
  private void closeQuietly(FileOutputStream fos) {
    if (fos != null) {
      try {
        fos.close();
      } catch (IOException ex) {
        // ignore
      }
    }
  }

  @Override
  protected void initialize() {
    super.initialize();

    initOptions();

  }

  /**
   * Rebuilt on each initialize; subclasses that add options do so after calling this.
   */
  protected void initOptions() {
    columnOptions = new LinkedList<>();

    addFormatOption(columnOptions);
  }

  /**
   * Lists the keys of the supported formats in enum order, joined with '|'; by default this is
   * only the HTML key.
   */
  protected void addFormatOption(List<ConsoleOption> columns) {
    StringBuilder options = new StringBuilder();
    for (ExportFormat format : ExportFormat.values()) {
      if (isFormatSupported(format)) {
        if (!options.isEmpty()) options.append('|');
        options.append(format.getKey());
      }
    }

    columns.add(new ConsoleOption("format", options.toString(), Messages.get("format.help.console")));
  }

  /**
   * The sizeRestrictions text is appended to both the width and the height help strings.
   */
  protected void addSizeOptions(List<ConsoleOption> columns, String name, String prefix, String sizeRestrictions) {
    String placeholder = "<" + Messages.get("number.of.pixels.console") + ">";
    columns.add(new ConsoleOption(prefix + WIDTH_KEY, placeholder, Messages.get("width.help.console", name) + sizeRestrictions));
    columns.add(new ConsoleOption(prefix + HEIGHT_KEY, placeholder, Messages.get("height.help.console", name) + sizeRestrictions));
  }

  /**
   * The footer is written only if writeBody succeeds; a false result aborts the whole export.
   */
  private boolean writeHtml(PrintWriter out, ThrottledProgress progress) {
    writeHtmlHeader(out, lastDirectory);

    if (!writeBody(out, lastDirectory, progress)) return false;

    writeHtmlFooter(out);

    return true;
  }

  /**
   * A CSV file is one header line followed by the data rows.
   */
  private void writeCsv(PrintWriter out, ThrottledProgress progress) {
    writeRowsOnce(out);
    writeRows(out, progress);
  }

  /**
   * Rows are read in chunks of CHUNK_SIZE until fillRow returns false or a chunk comes back short.
   * With 250 rows the chunks hold 100, 100 and 50 rows, and the loop stops after the third. With
   * exactly 200 rows a third, empty chunk ends it.
   */
  protected void writeRows(final PrintWriter out, ThrottledProgress progress) {
    boolean running = true;
    int startRow = 0;
    while (running) {
      // Cancellation is checked only between chunks, so a chunk already requested is still
      // written.
      if (progress != null && progress.isCanceled()) return;

      final int finalStartRow = startRow;
      final List<List<String>> pendingLines = new ArrayList<>();

      // rows are collected in chunks on the event dispatch thread and written outside of it
      running = GuiUtils.callOnEdt(() -> {
        for (int row = 0; row < CHUNK_SIZE; row++) {
          ArrayList<String> cols = new ArrayList<>();
          // A false result ends the chunk early; the short chunk then stops the outer loop.
          if (!ExportView.this.fillRow(finalStartRow + row, cols)) return false;

          pendingLines.add(cols);
        }

        return true;
      });

      for (List<String> l : pendingLines) {
        // A row for which fillRow returned true but added no columns is counted toward startRow
        // but not written.
        if (!l.isEmpty()) writeCsvLine(l, out);
      }

      startRow += pendingLines.size();
      if (pendingLines.size() < CHUNK_SIZE) running = false;
    }
  }

  protected void writeRowsOnce(PrintWriter out) {
    ArrayList<String> headers = new ArrayList<>();
    addHeaders(headers);

    writeCsvLine(headers, out);
  }

  protected void writeXml(PrintWriter out, ThrottledProgress progress) throws IOException {
  }

  /**
   * Values made only of digits, '-', '.' and ',' are written without quotes, and all other values
   * are wrapped in double quotes. Newlines become spaces, and the separator comes from the export
   * preferences. So "1,234" is written as 1,234, and "abc" as "abc". An empty string counts as
   * numeric and is written as nothing.
   */
  protected void writeCsvLine(List<String> line, PrintWriter out) {
    Iterator<String> iterator = line.iterator();
    while (iterator.hasNext()) {
      String s = iterator.next();

      boolean numeric = isNumeric(s);
      if (!numeric) {
        out.print('\"');
      } else if (isQuoting()) {
        s = stripEscapes(s);
      }


      out.print(s.replace('\n', ' '));

      if (!numeric) out.print('\"');
      if (iterator.hasNext()) out.print(GlobalSettings.getInstance().getPreferences().getExportSettings().getCsvSeparator());
    }

    out.print('\n');
  }

  protected boolean isQuoting() {
    return true;
  }

  /**
   * Removes every Csv.QUOTE character and returns the same string if there is none.
   */
  private String stripEscapes(String s) {
    if (s.indexOf(Csv.QUOTE) > -1) {
      StringBuilder builder = new StringBuilder();
      for (char c : s.toCharArray()) {
        if (c != Csv.QUOTE) builder.append(c);
      }
      return builder.toString();
    } else {
      return s;
    }
  }

  /**
   * Only the character set is checked, so "1.2.3" and "" both count as numeric.
   */
  private boolean isNumeric(String string) {
    for (char c : string.toCharArray()) {
      if (!Character.isDigit(c) && c != '-' && c != '.' && c != ',') return false;
    }
    return true;
  }

  @Override
  protected void initComponents() {
    super.initComponents();
    exportToggle = new ExportToggle(this);
  }

  public String getTitle() {
    ViewInfo viewInfo = getViewInfo();
    if (viewInfo != null)
      return viewInfo.getTitle();
    else
      return null;
  }

  public List<ConsoleOption> getColumnOptions() {
    return columnOptions;
  }

  /**
   * By default only HTML is supported; subclasses widen this set to enable CSV, XML or properties.
   */
  protected boolean isFormatSupported(ExportFormat format) {
    return format == ExportFormat.HTML;
  }

  protected boolean supportsSummary() {
    return false;
  }

  public String getDefaultName() {
    return "default";
  }

  protected void addHeaders(List<String> columns) {
  }

  /**
   * Returns false when row i does not exist, which ends writeRows; the default has no rows.
   */
  protected boolean fillRow(int i, List<String> columns) {
    return false;
  }

  /**
   * Writes the HTML content between header and footer; base is the output folder. Returning false
   * aborts the export, and exportTo then returns null.
   */
  protected abstract boolean writeBody(PrintWriter out, File base, ThrottledProgress progress);

  protected String getExportTitle() {
    return getName();
  }

  protected void addSummaryRows(List<SummaryRow> rows) {
  }

  /**
   * Rows with a null label or a null value write nothing. An HTML icon is inlined before the value
   * and aligned to the top if the value contains "<br", and to the middle otherwise.
   */
  public static void writeSummaryRow(PrintWriter writer, SummaryRow row, File baseName) {
    if (row.getLabel() == null) return;

    String value = row.getValue();
    if (value != null) {
      boolean multiline = value.contains("<br");

      writer.print("<td><b>");
      writer.print(row.getLabel());
      writer.print(":&nbsp;</b></td> ");

      writer.print("<td>");
      Icon icon = row.getIcon();
      if (icon instanceof HtmlWritableIcon) {
        StringWriter out = new StringWriter();
        ((HtmlWritableIcon)icon).writeTo(new PrintWriter(out), baseName);
        writer.print(out.toString().replace("<img ", "<img style=\"vertical-align: " + (multiline ? "top" : "middle") + "\" "));
      }
      writer.print(value);
      writer.print("</td></tr>\n");
    }
  }

  /**
   * On first use, lastDirectory is seeded from the saved preferences.
   */
  private ExportRequest chooseRequest(ExportFormat exportFormat) {
    DirectorySettings directorySettings = GlobalSettings.getInstance().getPreferences().getDirectories();
    if (lastDirectory == null) lastDirectory = new File(directorySettings.getLastDirectory());

    FileChooser fileChooser = FileChooser.create()
        .parent(this)
        .fileAccessMode(FileAccessMode.SAVE)
        .addFileFilter(new MultiFileFilter(exportFormat.getFilterDescription(), exportFormat.getFilterExtensions()))
        .defaultSelectedFile(suggestFile(lastDirectory, exportFormat))
        .title(FrontendMessages.get("choose.output.file.title"));
    if (fileChooser.select()) {
      File targetFile = fileChooser.getSelectedFile();
      // The extension is added only when the whole path contains no '.', so /tmp/report with
      // extension x becomes /tmp/report.x.
      if (targetFile.getPath().indexOf('.') == -1) {
        targetFile = new File(targetFile.getPath() + '.' + exportFormat.getExtension());
      }
      ExportRequest request = new ExportRequest(targetFile, exportFormat);

      lastDirectory = targetFile.getParentFile();

      // The chosen folder is stored in the global settings, which are saved at once.
      directorySettings.setLastDirectory(lastDirectory.getPath());
      GlobalSettings.getInstance().save();

      onFormatChosen(exportFormat);

      return request;
    }
    return null;
  }

  protected void onFormatChosen(ExportFormat format) {
  }

  /**
   * Falls back to the user's home folder when there is no base directory. Spaces in the title
   * become underscores, and the title is sanitized and given the context's file suffix. If
   * Call_Tree.ext exists, Call_Tree_2.ext is tried, then _3, and so on until a free name is found.
   * A null format leaves the name ending in a bare '.'.
   */
  private File suggestFile(File baseDirectory, ExportFormat format) {
    if (baseDirectory == null || baseDirectory.getPath().isEmpty()) {
      baseDirectory = new File(System.getProperty("user.home"));
    }
    String extension = format == null ? "" : format.getExtension();
    String title = getExportTitle().replace(' ', '_');

    title = Identifiers.sanitize(title, "_-_", "_");
    title += getContext().getFileSuffix();

    File file;
    int index = 1;
    do {
      file = new File(baseDirectory, title + (index == 1 ? "" : "_" + index) + '.' + extension);
      index++;
    } while (file.exists());

    return file;
  }

  /**
   * The title appears both in the head and as a heading. A blank spacer row is written only if
   * there are summary rows, and hidden rows are skipped.
   */
  private void writeHtmlHeader(PrintWriter writer, File file) {
    String title = getExportTitle();

    writer.print("<!DOCTYPE html>\n");
    writer.print("<html>\n");
    writer.print("<head>\n");
    writer.print("<meta charset=\"utf-8\"></meta>\n");
    writer.print("<title>");
    writer.print(title);
    writer.print("</title>\n");
    writer.print("<style>body, td, th, p, ul, ol, div {font-family: Verdana, Arial, Helvetica, sans-serif; "
        + "font-size: 10pt;}</style>");
    writer.print("</head>\n");
    writer.print("<body>\n");
    writer.print("<h2>");
    writer.print(title);
    writer.print("</h2>\n");
    writer.print("<table border=\"0\">\n");

    getContext().writeInfo(writer);

    ArrayList<SummaryRow> rows = new ArrayList<>();
    addSummaryRows(rows);

    if (!rows.isEmpty()) {
      writer.print("<tr><td>&nbsp;</td><td>&nbsp;</td></tr>\n");
    }

    for (SummaryRow row : rows) {
      if (!row.isHidden()) writeSummaryRow(writer, row, file);
    }

    writer.print("</table>\n");
    writer.print("\n<hr size=\"1\"/><br />\n");
  }

  private void writeHtmlFooter(PrintWriter writer) {
    writer.print("</body>\n");
    writer.print("</html>\n");
  }

  public void reset() {
  }

  /**
   * Throws IllegalStateException when called on the event dispatch thread.
   */
  public void assertNotOnEventThread() {
    if (EventQueue.isDispatchThread()) throw new IllegalStateException();
  }
}
