/*
 * Provides the shared export machinery for view panels. A dialog picks a format, a file chooser
 * picks a target, and exportTo writes HTML, CSV, XML or properties output that subclasses fill
 * through overridable hooks. HTML output wraps the abstract writeBody between a generated header
 * and footer. CSV output takes a header row from collectRows, then data rows from hasNextRow until
 * it returns false. The static export directory is shared by every panel, remembered across
 * exports and saved to global settings.
 */
package com.zendeno.frontend.d.display;

import com.install4j.api.Util;
import com.install4j.runtime.filechooser.FileAccessMode;
import com.install4j.runtime.filechooser.FileChooser;
import com.install4j.runtime.filechooser.MultiFileFilter;
import com.welneria.framework.image.Exportable;
import com.welneria.framework.listener.Labeled;
import com.welneria.framework.listener.ListUtil;
import com.welneria.framework.classfile.NumberFormatter;
import com.zendeno.cli.CliOption;
import com.zendeno.cli.CommandLine;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.calltree.request.CallTreeScope;
import com.zendeno.core.messages.LivenessMode;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.menu.ActiveViewHolder;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.sections.ViewType;
import com.zendeno.frontend.view.display.actions.ExportAction;
import com.zendeno.config.ConfigManager;
import com.zendeno.settings3.ExportFormat;
import com.zendeno.settings.export.ExportSettings;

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
import javax.swing.JOptionPane;

public abstract class BasePanel<F extends ActiveViewHolder> extends ViewPanel<F> {

  /**
   * The argument text lists every aggregation level label separated by '|', as built by joinPipe.
   */
  public static final CliOption AGGREGATION_OPTION =
    new CliOption("aggregation", joinPipe(AggregationLevel.values()), FrontendMessages.getMessage("aggregation.help.console"));

  public static final CliOption AGGREGATION_NO_METHODS_OPTION =
    new CliOption("aggregation", joinPipe(AggregationLevel.selectableLevels()), FrontendMessages.getMessage("aggregation.no.methods.help.console"));

  public static final CliOption LIVENESS_OPTION =
    new CliOption("liveness", joinPipe(LivenessMode.values()), FrontendMessages.getMessage("liveness.help.console"));

  public static final CliOption THREAD_GROUP_OPTION =
    new CliOption("threadgroup", "<" + FrontendMessages.getMessage("name.of.thread.group.console") + ">",
                  FrontendMessages.getMessage("thread.group.name.help.console", "thread"));

  public static final CliOption THREAD_OPTION =
    new CliOption("thread", "<" + FrontendMessages.getMessage("name.of.thread.console") + ">", FrontendMessages.getMessage("thread.name.help.console"));

  public static final String AGGREGATION_KEY = "aggregation";

  public static final String LIVENESS_KEY = "liveness";
  public static final String THREAD_GROUP_KEY = "threadgroup";
  public static final String THREAD_KEY = "thread";
  public static final String THREAD_STATUS_KEY = "threadstatus";

  public static final String WIDTH_KEY = "width";
  public static final String HEIGHT_KEY = "height";

  /**
   * Static, so a directory chosen in one panel becomes the default for all panels. During an
   * export it is the parent directory handed to HTML body and icon writers.
   */
  private static File exportDirectory;

  /**
   * Created on first use by getExportDialog and reused afterwards.
   */
  private ExportDialog<?> exportDialog;
  private boolean exportEnabled;
  private List<CliOption> options;
  private ExportAction exportAction;
  private ExportOptionsHook exportListener;
  /**
   * True only while exportTo runs; the finally block resets it with currentExport, even when
   * returning early or throwing.
   */
  private boolean exporting;
  private ExportTarget currentExport;

  public static CliOption threadStatusOption(CallTreeScope scope) {
    return new CliOption("threadstatus", joinPipe(CallTreeScope.values()),
                         FrontendMessages.getMessage("thread.status.help.console", scope.getLabel()));
  }

  @SuppressWarnings("unchecked")
  public static <F extends ActiveViewHolder> BasePanel<F> asExportableView(ViewPanel<F> viewPanel) {
    if (viewPanel instanceof ExportViewProvider) {
      return ((ExportViewProvider<F>) viewPanel).getView();
    } else if (viewPanel instanceof BasePanel) {
      return (BasePanel<F>) viewPanel;
    } else {
      return null;
    }
  }

  public static boolean getBooleanProperty(Properties props, String key, boolean defaultValue) {
    // A missing key falls back to the default. Any value other than a case-insensitive "true"
    // parses as false.
    String value = props.getProperty(key, Boolean.toString(defaultValue));
    return Boolean.parseBoolean(value);
  }

  public static String joinPipe(Labeled[] obj) {
    return join(obj, '|');
  }

  public static String joinComma(Labeled[] obj) {
    return join(obj, ',');
  }

  /**
   * Puts the delimiter only between labels, so an empty array gives "" and one element gives just
   * its label.
   */
  private static String join(Labeled[] obj, char delimiter) {
    StringBuilder sb = new StringBuilder();
    for (Labeled o : obj) {
      if (sb.length() > 0) {
        sb.append(delimiter);
      }

      sb.append(o.getLabel());
    }

    return sb.toString();
  }

  public BasePanel(final FilterSectionPanel<F> viewFilterSection) {
    super(viewFilterSection);
  }

  public BasePanel(FilterSectionPanel<F> f, DetailColumn<F> detailColumn) {
    super(f, detailColumn);
  }

  public ExportAction getExportAction() {
    return exportAction;
  }

  @Override
  public void setViewEnabled(boolean enabled) {
    super.setViewEnabled(enabled);
    exportAction.setEnabled(enabled);
  }

  protected boolean isExportEnabled() {
    return exportEnabled;
  }

  public void setExportEnabled(boolean enabled) {
    this.exportEnabled = enabled;
  }

  public void setExportListener(ExportOptionsHook listener) {
    exportListener = listener;
  }

  public ExportOptionsHook getExportListener() {
    return exportListener;
  }

  public boolean validateProperties(Properties props, ExportFormat format) {
    return true;
  }

  /**
   * For HTML only, sizes the view component from the prefix-qualified width and height properties
   * before layout. A missing, zero or negative value keeps the 800x600 default, so width=1024 with
   * no height gives 1024x600. A non-integer value prints a console error and returns false; other
   * formats always return true.
   */
  protected boolean applySize(Properties props, ExportFormat format, String prefix) {
    // sizing only in html
    if (format == ExportFormat.HTML) {
      int width;
      try {
        width = Integer.parseInt(props.getProperty(prefix + WIDTH_KEY, "0"));
      } catch (NumberFormatException e) {
        CommandLine.printError(FrontendMessages.getMessage("invalid.width.console"));
        return false;
      }

      int height;
      try {
        height = Integer.parseInt(props.getProperty(prefix + HEIGHT_KEY, "0"));
      } catch (NumberFormatException e) {
        CommandLine.printError(FrontendMessages.getMessage("invalid.height.console"));
        return false;
      }

      Dimension size = new Dimension(800, 600);
      if (width > 0) {
        size.width = width;
      }
      if (height > 0) {
        size.height = height;
      }

      JComponent component = getViewComponent();
      component.setSize(size);
      component.doLayout();
    }

    return true;
  }

  protected JComponent getViewComponent() {
    return this;
  }

  public boolean isExporting() {
    return exporting;
  }

  public ExportTarget getCurrentExport() {
    return currentExport;
  }

  /**
   * Repaints the dock window's content right away so the closed dialog leaves no stale area during
   * the blocking export. On success it either opens the written file or shows a notification,
   * depending on the export options.
   */
  public void exportAndShow() {
    ExportTarget viewExportTarget = showExportDialog();
    if (viewExportTarget == null) {
      return;
    }
    JComponent contentPane = (JComponent) getDockWindow().getContentPane();
    contentPane.paintImmediately(0, 0, contentPane.getWidth(), contentPane.getHeight());
    showWaitCursor();
    File file = exportTo(viewExportTarget);
    if (file == null) {
      return;
    }
    if (ConfigManager.getInstance().getGlobalSettings().getExportOptions().isOpenFile()) {
      try {
        Util.showUrl(file.toURI().toURL());
      } catch (MalformedURLException e) {
        DialogUtil.showMessage(getDockWindow(), FrontendMessages.getMessage("error.showing.file.alert"), e.getMessage(), JOptionPane.ERROR_MESSAGE);
      }
    }
    else {
      getViewContext().getSelectionModel().showNotification(FrontendMessages.getMessage("file.0.written.successfully.label", file.getName()), ExportAction.exportIcon);
    }
    clearWaitCursor();
  }

  /**
   * Checks for cancellation after setVisible returns. Otherwise it moves straight to the file
   * chooser for the selected format; a null result means the user backed out at either step.
   */
  private ExportTarget showExportDialog() {
    ExportDialog<?> exportDialog = getExportDialog();

    exportDialog.setVisible(true);

    if (exportDialog.isCancelled()) {
      return null;
    } else {
      return chooseOutputFile(exportDialog.getSelectedFormat());
    }
  }

  protected ExportDialog<?> getExportDialog() {
    if (exportDialog == null) {
      exportDialog = createExportDialog(getOwnerWindow());
    }
    return exportDialog;
  }

  protected ExportDialog<? extends BasePanel> createExportDialog(Window ownerWindow) {
    return new ExportDialog<>(ownerWindow, this);
  }

  /**
   * Records the target's parent as the shared export directory before writing so HTML writers see
   * it. Output is UTF-8. An unsupported format shows an error and returns null. In silent mode, a
   * view that cannot be activated returns null without a dialog. A body writer that returns false
   * also yields null. Each of these paths closes the stream first.
   */
  public File exportTo(ExportTarget exportTarget) {
    exporting = true;
    currentExport = exportTarget;
    try {
      File file = exportTarget.getFile();
      exportDirectory = file.getParentFile();

      FileOutputStream fos = null;
      try {
        fos = new FileOutputStream(file);
        PrintWriter pw = new PrintWriter(new OutputStreamWriter(fos, StandardCharsets.UTF_8));
        ExportFormat format = exportTarget.getFormat();
        if (!supportsFormat(format)) {
          closeQuietly(fos);
          DialogUtil.showMessage(getDockWindow(), FrontendMessages.getMessage("format.0.is.not.supported.by.view.alert", format.getExtension()), null,
                              JOptionPane.ERROR_MESSAGE);
          return null;
        } else if (FrontendApplication.getInstance().isSilent() && !getViewContext().activateView(this)) {
          closeQuietly(fos);
          return null;
        }
        switch (format) {
          case HTML:
            if (!writeHtml(pw)) {
              closeQuietly(fos);
              return null;
            }
            break;
          case CSV:
            writeCsv(pw);
            break;
          case XML:
            writeXml(pw);
            break;
          case PROPERTIES:
            writeProperties(pw);
            break;
          default:
            // Only reachable for an ExportFormat constant not handled above.
            throw new RuntimeException("Unsupported export format " + format);
        }
        pw.flush();
        fos.close();
      } catch (IOException e) {
        closeQuietly(fos);
        DialogUtil.showMessage(getDockWindow(), FrontendMessages.getMessage("export.failed.alert"),
                            FrontendMessages.getMessage("error.writing.0.alert", file.toString()), JOptionPane.ERROR_MESSAGE);
      }
      // The listener is told about the target only after the write attempt, so it never sees the
      // early-return cases.
      if (exportListener != null) {
        exportListener.setTarget(exportTarget);
      }
      return file;
    } finally {
      exporting = false;
      currentExport = null;
    }
  }

  /**
   * LinkedHashMap keeps the order in which collectProperties inserted entries. Each entry becomes
   * one key=value line, written with no escaping.
   */
  protected void writeProperties(PrintWriter pw) {
    LinkedHashMap<String, String> properties = new LinkedHashMap<>();
    collectProperties(properties);
    for (Map.Entry<String, String> entry : properties.entrySet()) {
      pw.print(entry.getKey());
      pw.print("=");
      pw.println(entry.getValue());
    }
  }

  protected void collectProperties(LinkedHashMap<String, String> props) {
  }

  private void closeQuietly(FileOutputStream fos) {
    if (fos != null) {
      try {
        fos.close();
      } catch (IOException e) {
        // ignore exception
      }
    }
  }

  protected void writeXml(PrintWriter pw) throws IOException {
  }

  public String getDefaultName() {
    return "default";
  }

  /**
   * Writes the HTML body between the generated header and footer; returning false aborts the
   * export and discards the result.
   */
  protected abstract boolean writeBody(PrintWriter pw, File file);

  @Override
  protected void initializeOptions() {
    super.initializeOptions();
    buildOptions();
  }

  /**
   * Starts a fresh option list each time, so options from an earlier initialization are replaced.
   */
  protected void buildOptions() {
    options = new LinkedList<>();

    addFormatOption(options);
  }

  /**
   * Lists the file extensions of the formats this view supports, joined by '|'; with only HTML
   * supported, the list holds just its extension.
   */
  protected void addFormatOption(List<CliOption> options) {
    StringBuilder sb = new StringBuilder();
    for (ExportFormat format : ExportFormat.values()) {
      if (supportsFormat(format)) {
        if (sb.length() > 0) {
          sb.append('|');
        }
        sb.append(format.getFileExtension());
      }
    }

    options.add(new CliOption("format", sb.toString(), FrontendMessages.getMessage("format.help.console")));
  }

  /**
   * The option names are prefix plus "width"/"height", the same keys applySize reads, so both must
   * use the same prefix.
   */
  protected void addSizeOptions(List<CliOption> options, String name, final String prefix, String optionSuffix) {

    String pixelsArg = "<" + FrontendMessages.getMessage("number.of.pixels.console") + ">";
    options.add(new CliOption(prefix + WIDTH_KEY, pixelsArg, FrontendMessages.getMessage("width.help.console", name) +
        optionSuffix));

    options.add(new CliOption(prefix + HEIGHT_KEY, pixelsArg, FrontendMessages.getMessage("height.help.console", name) +
        optionSuffix));
  }

  public List<CliOption> getOptions() {
    return options;
  }

  /**
   * The footer is written only after a successful body; returning false stops exportTo before any
   * closing tags are written.
   */
  private boolean writeHtml(PrintWriter pw) {
    writeHtmlHeader(pw, exportDirectory);
    if (!writeBody(pw, exportDirectory)) {
      return false;
    }
    writeHtmlFooter(pw);
    return true;
  }

  private void writeCsv(PrintWriter pw) {
    writeHeader(pw);
    List<String> values;
    // A new list is passed for every row. Rows left empty are skipped without ending the loop, and
    // the loop stops only when hasNextRow returns false. With the default hasNextRow, only the
    // header row is written.
    for (int rowIndex = 0; hasNextRow(rowIndex, values = new LinkedList<>()); rowIndex++) {
      if (!values.isEmpty()) {
        writeRow(values, pw);
      }
    }
  }

  /**
   * The header row comes from collectRows; with the default no-op, the header is an empty line.
   */
  protected void writeHeader(PrintWriter pw) {
    ArrayList<String> values = new ArrayList<>();
    collectRows(values);
    writeRow(values, pw);
  }

  protected void collectRows(List<String> values) {
  }

  protected boolean hasNextRow(int rowIndex, List<String> values) {
    return false;
  }

  /**
   * Values made only of digits, '-', '.' and ',' are written unquoted, with grouping separators
   * stripped when enabled. For example, 12.5 stays 12.5 and abc becomes "abc". An empty string
   * counts as numeric and is written as nothing. Newlines inside values become spaces, and the
   * separator comes from the global export options.
   */
  protected void writeRow(List<String> values, PrintWriter pw) {
    for (Iterator<String> iterator = values.iterator(); iterator.hasNext(); ) {
      String value = iterator.next();
      boolean numberLike = isNumeric(value);
      if (!numberLike) {
        pw.print('\"');
      } else if (isStripEnabled()) {
        value = stripSpecialChars(value);
      }
      value = value.replaceAll("\n", " ");
      pw.print(value);
      if (!numberLike) {
        pw.print('\"');
      }
      if (iterator.hasNext()) {
        pw.print(ConfigManager.getInstance().getGlobalSettings().getExportOptions().getCsvSeparator());
      }
    }
    pw.print('\n');
  }

  protected boolean isStripEnabled() {
    return true;
  }

  /**
   * Removes every occurrence of the grouping separator; values without one are returned as is.
   */
  private String stripSpecialChars(String value) {
    if (value.indexOf(NumberFormatter.GROUPING_SEPARATOR) > -1) {
      StringBuilder sb = new StringBuilder();

      char[] chars = value.toCharArray();
      for (char c : chars) {
        if (c != NumberFormatter.GROUPING_SEPARATOR) {
          sb.append(c);
        }
      }

      return sb.toString();
    } else {
      return value;
    }
  }

  /**
   * Returns true for the empty string and for strings like "-" or ",". It checks characters only,
   * not whether the value parses as a number.
   */
  private boolean isNumeric(String value) {
    for (char c : value.toCharArray()) {
      if (!Character.isDigit(c) && c != '-' && c != '.' && c != ',') {
        return false;
      }
    }
    return true;
  }

  @Override
  protected void initExportAction() {
    super.initExportAction();
    exportAction = new ExportAction(this);
  }

  /**
   * Defaults to HTML only; subclasses widen this to enable the CSV, XML or properties branches in
   * exportTo and the format option.
   */
  protected boolean supportsFormat(ExportFormat format) {
    return format == ExportFormat.HTML;
  }

  protected boolean isPreformatted() {
    return false;
  }

  protected String getExportName() {
    return getName();
  }

  protected void collectDetails(List<ItemDescriptor> details) {
  }

  /**
   * Detail rows with a null title produce no output. An Exportable icon is written into parentDir,
   * and its img tag is aligned to the top when the text holds a "<br" line break, otherwise to the
   * middle.
   */
  public static void writeDetailRow(PrintWriter pw, ItemDescriptor detail, File parentDir) {
    if (detail.getTitle() == null) {
      return;
    }

    String details = detail.getText();
    boolean multiLine = details.contains("<br");
    pw.print("<td><b>");
    pw.print(detail.getTitle());
    pw.print(":&nbsp;</b></td> ");
    pw.print("<td>");
    Icon icon1 = detail.getIcon();
    if (icon1 instanceof Exportable) {
      StringWriter sw = new StringWriter();
      ((Exportable) icon1).writeTo(new PrintWriter(sw), parentDir);
      String iconCode = sw.toString();
      if (multiLine) {
        iconCode = iconCode.replace("<img ", "<img style=\"vertical-align: top\" \"");
      } else {
        iconCode = iconCode.replace("<img ", "<img style=\"vertical-align: middle\" \"");
      }
      pw.print(iconCode);
    }
    pw.print(details);
    pw.print("</td></tr>\n");
  }

  public String getExportTitle() {
    ViewType viewTypeId = getState();
    return viewTypeId != null ? viewTypeId.getSettingsName() : null;
  }

  /**
   * Falls back to the directory in the export settings when none has been chosen yet. The proposed
   * file is a unique name in that directory.
   */
  private ExportTarget chooseOutputFile(ExportFormat format) {
    ExportSettings exportSettings = ConfigManager.getInstance().getGlobalSettings().getExportSettings();

    // default directory
    if (exportDirectory == null) {
      exportDirectory = new File(exportSettings.getDirectory());
    }

    FileChooser chooser = FileChooser.create().parent(this).fileAccessMode(FileAccessMode.SAVE).addFileFilter(
        new MultiFileFilter(format.getExtensions(), format.getDescriptionKey())).defaultSelectedFile(
        createUniqueFile(exportDirectory, format)).title(FrontendMessages.getMessage("choose.output.file.title"));
    if (chooser.select()) {
      File file = chooser.getSelectedFile();
      // Looks for a dot anywhere in the path, so a dot in a directory name also stops the primary
      // extension from being appended.
      if (file.getPath().indexOf('.') == -1) {
        file = new File(file.getPath() + "." + format.getPrimaryExtension());
      }
      ExportTarget target = new ExportTarget(file, format);
      // Remembers the chosen directory both statically and in global settings, saved
      // asynchronously, for the next export.
      exportDirectory = file.getParentFile();
      exportSettings.setDirectory(exportDirectory.getPath());
      ConfigManager.getInstance().saveAsync();
      onExported(format);
      return target;
    } else {
      return null;
    }
  }

  protected void onExported(ExportFormat format) {

  }

  /**
   * Uses the user's home directory when none is set. The base name is the export name with spaces
   * turned into underscores and "_-_" turned into "_", followed by the view's data key. Candidates
   * are base.ext, then base_2.ext, base_3.ext and so on until a name does not exist yet. A null
   * format leaves an empty extension after the dot.
   */
  private File createUniqueFile(File dir, ExportFormat exportFormat) {
    if (dir == null || dir.getPath().isEmpty()) {
      dir = new File(System.getProperty("user.home"));
    }
    String extension = exportFormat == null ? "" : exportFormat.getPrimaryExtension();
    String fileBaseName = ListUtil.replaceAll2(getExportName().replace(' ', '_'),
                                              "_-_", "_") + getViewContext().getDataKey();
    for (int i = 1; ; i++) {
      File result = new File(dir, fileBaseName + (i == 1 ? "" : "_" + i) + "." + extension);
      if (!result.exists()) {
        return result;
      }
    }
  }

  /**
   * The info table holds the view context's export information, then a spacer row and each
   * non-hidden detail, but the spacer appears only when there are details. A horizontal rule
   * separates this header from the body.
   */
  private void writeHtmlHeader(PrintWriter pw, File parentDir) {
    String title = getExportName();
    pw.print("<!DOCTYPE html>\n");
    pw.print("<html>\n");
    pw.print("<head>\n");

    pw.print("<meta charset=\"utf-8\"></meta>\n");
    pw.print("<title>");
    pw.print(title);
    pw.print("</title>\n");
    pw.print(
        "<style>body, td, th, p, ul, ol, div {font-family: Verdana, Arial, Helvetica, sans-serif; font-size: 10pt;}</style>");
    pw.print("</head>\n");
    pw.print("<body>\n");
    pw.print("<h2>");
    pw.print(title);
    pw.print("</h2>\n");
    pw.print("<table border=\"0\">\n");

    getViewContext().writeExportInfo(pw);

    ArrayList<ItemDescriptor> details = new ArrayList<>();
    collectDetails(details);
    if (!details.isEmpty()) {
      pw.print("<tr><td>&nbsp;</td><td>&nbsp;</td></tr>\n");
    }
    for (ItemDescriptor detail : details) {
      if (!detail.isHidden()) {
        writeDetailRow(pw, detail, parentDir);
      }
    }

    pw.print("</table>\n");

    pw.print("\n<hr size=\"1\"/><br />\n");
  }

  private void writeHtmlFooter(PrintWriter pw) {
    pw.print("</body>\n");
    pw.print("</html>\n");
  }

  public void onClosed() {
  }

  public interface ExportViewProvider<F extends ActiveViewHolder> {
    BasePanel<F> getView();
  }
}
