/*
 * Base view for panels that can write their content to a file as HTML, CSV, XML or properties.
 * exportInteractively opens the export dialog, lets the user choose a file, then writeExport
 * checks that the format is supported and sends the writer to the matching format method.
 * Subclasses widen attachModel and supply the HTML body, the CSV columns and rows, and the
 * property values through overridable hooks. The last export directory is static, so all views
 * share it. The exporting flag and the current target are set only while writeExport runs.
 */
package com.zendeno.frontend.stacktrace;

import com.welneria.framework.icons.ExportableIcon;
import com.welneria.framework.util.OptionValue;
import com.welneria.framework.util.TextUtil;
import com.install4j.api.Util;
import com.install4j.runtime.filechooser.FileAccessMode;
import com.install4j.runtime.filechooser.FileChooser;
import com.install4j.runtime.filechooser.MultiFileFilter;
import com.zendeno.cli.CliParser;
import com.zendeno.cli.CliOption;
import com.zendeno.frontend.d.display.ItemDescriptor;
import com.zendeno.model.Configuration;
import com.zendeno.config.settings.ExportFormat;
import com.zendeno.config.settings.PathSettings;
import com.zendeno.core.calltree.request.LivenessMode;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.calltree.request.CallTreeScope;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.Resources;
import com.zendeno.frontend.sections.TopLevelViewType;
import com.zendeno.frontend.view.ProbeData;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.view.stacktrace.actions.StatisticsAction;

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

public abstract class ExportableView<F extends ProbeData> extends ViewPanel<F> {
	/**
	 * These property keys are shared by the command-line options and the export properties; WIDTH
	 * and HEIGHT are combined with a prefix by the dimension helpers.
	 */
	public static final String AGGREGATION = "aggregation";
	public static final String LIVENESS = "liveness";
	public static final String THREAD_GROUP = "threadgroup";
	public static final String THREAD = "thread";
	public static final String THREAD_STATUS = "threadstatus";
	public static final String WIDTH = "width";
	public static final String HEIGHT = "height";

	public static final CliOption AGGREGATION_OPTION = new CliOption(AGGREGATION, joinOptionsWithPipes(AggregationLevel.values()), FrontendMessages.getMessage("aggregation.help.console"));
	public static final CliOption AGGREGATION_NO_METHODS_OPTION = new CliOption(AGGREGATION, joinOptionsWithPipes(AggregationLevel.valuesWithoutMethods()), FrontendMessages.getMessage("aggregation.no.methods.help.console"));
	public static final CliOption LIVENESS_OPTION = new CliOption(LIVENESS, joinOptionsWithPipes(LivenessMode.values()), FrontendMessages.getMessage("liveness.help.console"));
	public static final CliOption THREAD_GROUP_OPTION = new CliOption(THREAD_GROUP, "<" + FrontendMessages.getMessage("name.of.thread.group.console") + ">", FrontendMessages.getMessage("thread.group.name.help.console", new Object[]{THREAD}));
	public static final CliOption THREAD_OPTION = new CliOption(THREAD, "<" + FrontendMessages.getMessage("name.of.thread.console") + ">", FrontendMessages.getMessage("thread.name.help.console"));

	/**
	 * The status option lists every scope, and its help text names the given default state.
	 */
	public static CliOption threadStatusOption(CallTreeScope defaultState) {
		String options = joinOptionsWithPipes(CallTreeScope.values());
		String description = FrontendMessages.getMessage("thread.status.help.console", new Object[]{defaultState.getDisplayName()});
		return new CliOption(THREAD_STATUS, options, description);
	}

	/**
	 * Set by each export and by the file chooser, and loaded from the path settings when it is
	 * still null.
	 */
	private static File lastExportDirectory;

	/**
	 * Created on first use by getExportDialog and then reused for later exports.
	 */
	private ExportDialog<?> exportDialog;
	private boolean tableVisible;
	private List<CliOption> exportOptions;
	private StatisticsAction exportButton;
	private ExportListener exportListener;
	/**
	 * Both fields are cleared in writeExport's finally block, so they are non-null or true only
	 * during a write.
	 */
	private boolean exporting;
	private ExportTarget currentExport;


	/**
	 * A ViewHolder is unwrapped to the view it holds; any other panel that is not exportable
	 * yields null.
	 */
	public static <F extends ProbeData> ExportableView<F> asExportableView(ViewPanel<F> viewPanel) {
		if (viewPanel instanceof ViewHolder) {
			return (ExportableView<F>) ((ViewHolder) viewPanel).getExportableView();
		}
		return viewPanel instanceof ExportableView ? (ExportableView<F>) viewPanel : null;
	}

	/**
	 * A missing key gives the default; any value other than "true" (case ignored) gives false.
	 */
	public static boolean getBooleanProperty(Properties p, String key, boolean defaultValue) {
		return Boolean.parseBoolean(p.getProperty(key, Boolean.toString(defaultValue)));
	}

	public static String joinOptionsWithPipes(OptionValue[] options) {
		return joinWithSeparator(options, '|');
	}

	public static String joinOptionsWithCommas(OptionValue[] options) {
		return joinWithSeparator(options, ',');
	}

	/**
	 * The separator goes only between names, so [A, B, C] with '|' gives "A|B|C" and an empty
	 * array gives "".
	 */
	private static String joinWithSeparator(OptionValue[] options, char separator) {
		StringBuilder sb = new StringBuilder();
		for (OptionValue kind : options) {
			if (!sb.isEmpty()) {
				sb.append(separator);
			}
			sb.append(kind.getDisplayName());
		}
		return sb.toString();
	}

	public ExportableView(ViewContext<F> viewContext) {
		super(viewContext);
	}

	public ExportableView(ViewContext<F> viewContext, ViewDataProvider<F> dataProvider) {
		super(viewContext, dataProvider);
	}

	public StatisticsAction getExportButton() {
		return exportButton;
	}

	@Override
	public void setExportEnabled(boolean exportEnabled) {
		super.setExportEnabled(exportEnabled);
		// Relies on createComponents having already created exportButton.
		exportButton.setEnabled(exportEnabled);
	}

	protected boolean isTableVisible() {
		return tableVisible;
	}

	public void setTableVisible(boolean tableVisible) {
		this.tableVisible = tableVisible;
	}

	public void setExportListener(ExportListener exportListener) {
		this.exportListener = exportListener;
	}

	public ExportListener getExportListener() {
		return exportListener;
	}

	public boolean validateProperties(Properties p, ExportFormat format) {
		return true;
	}

	/**
	 * Applies only to HTML; other formats return true untouched. A missing or non-positive value
	 * keeps the 800x600 default, so width "1024" with no height gives 1024x600. An unparsable
	 * number prints a console error and returns false.
	 */
	protected boolean applyDimensionProperties(Properties p, ExportFormat format, String prefix) {
		if (format == ExportFormat.HTML) {
			int w;
			try {
				w = Integer.parseInt(p.getProperty(prefix + WIDTH, "0"));
			} catch (NumberFormatException e) {
				CliParser.printError(FrontendMessages.getMessage("invalid.width.console"));
				return false;
			}
			int h;
			try {
				h = Integer.parseInt(p.getProperty(prefix + HEIGHT, "0"));
			} catch (NumberFormatException e) {
				CliParser.printError(FrontendMessages.getMessage("invalid.height.console"));
				return false;
			}
			Dimension dimension = new Dimension(800, 600);
			if (w > 0) {
				dimension.width = w;
			}
			if (h > 0) {
				dimension.height = h;
			}
			JComponent c = getContentComponent();
			c.setSize(dimension);
			c.doLayout();
		}
		return true;
	}

	/**
	 * Subclasses override this to size a child instead of the whole panel.
	 */
	protected JComponent getContentComponent() {
		return this;
	}

	public boolean isExporting() {
		return exporting;
	}

	public ExportTarget getCurrentExport() {
		return currentExport;
	}

	public void exportInteractively() {
		ExportTarget exportTarget = promptForExport();
		if (exportTarget != null) {
			JComponent contentPane = (JComponent) getActiveFrame().getContentPane();
			// The closed dialog's area is repainted at once, before the blocking write starts.
			contentPane.paintImmediately(0, 0, contentPane.getWidth(), contentPane.getHeight());
			showWaitCursor();
			File file = writeExport(exportTarget);
			if (file == null) {
				return;
			}
			// Opens the written file when the settings ask for it; otherwise a success message
			// appears in the status bar.
			if (Configuration.getInstance().getSettings().getExportSettings().isOpenAfterExport()) {
				try {
					Util.showUrl(file.toURI().toURL());
				} catch (MalformedURLException e) {
					Resources.showAlert(getActiveFrame(), FrontendMessages.getMessage("error.showing.file.alert"), e.getMessage(), JOptionPane.ERROR_MESSAGE);
				}
			} else {
				getProbe().getStatusBar().showStatus(FrontendMessages.getMessage("file.0.written.successfully.label", new Object[]{file.getName()}), StatisticsAction.SUCCESS_STATUS);
			}
			clearWaitCursor();
		}
	}

	private ExportTarget promptForExport() {
		ExportDialog<?> dialog = getExportDialog();
		dialog.setVisible(true);
		// A cancelled dialog yields null, and nothing is written.
		if (dialog.isCancelled()) return null;
		return chooseExportFile(dialog.getFormat());
	}

	protected ExportDialog<?> getExportDialog() {
		if (exportDialog == null) {
			exportDialog = createExportDialog(getOwnerWindow());
		}
		return exportDialog;
	}

	/**
	 * Override to supply a dialog with extra, view-specific settings.
	 */
	protected ExportDialog<? extends ExportableView> createExportDialog(Window owner) {
		return new ExportDialog<>(owner, this);
	}

	public File writeExport(ExportTarget exportTarget) {
		try {
			exporting = true;
			currentExport = exportTarget;
			File file = exportTarget.getFile();
			// Recorded before writing so that the HTML writers can place side files, such as icon
			// images, next to the output.
			lastExportDirectory = file.getParentFile();
			FileOutputStream fileOutputStream = null;
			try {
				fileOutputStream = new FileOutputStream(file);
				// UTF-8 matches the charset declared in the HTML header.
				PrintWriter writer = new PrintWriter(new OutputStreamWriter(fileOutputStream, StandardCharsets.UTF_8));
				ExportFormat format = exportTarget.getFormat();
				if (!attachModel(format)) {
					closeQuietly(fileOutputStream);
					Resources.showAlert(getActiveFrame(),
							FrontendMessages.getMessage("format.0.is.not.supported.by.view.alert", new Object[]{format.getDisplayName()}), null, JOptionPane.ERROR_MESSAGE);
					return null;
				}
				// In headless mode the probe can veto the export; the opened stream is closed and
				// null returned.
				if (FrontendApplication.getInstance().isHeadless() && !getProbe().canExport(this)) {
					closeQuietly(fileOutputStream);
					return null;
				}
				switch (format) {
					case HTML:
						if (!writeHtml(writer)) {
							closeQuietly(fileOutputStream);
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
						throw new RuntimeException("Unsupported export format " + format);
				}
				// The writer buffers, so it is flushed before the underlying stream is closed.
				writer.flush();
				fileOutputStream.close();
			} catch (IOException e) {
				closeQuietly(fileOutputStream);
				Resources.showAlert(getActiveFrame(), com.zendeno.frontend.FrontendMessages.getMessage("export.failed.alert"),
						com.zendeno.frontend.FrontendMessages.getMessage("error.writing.0.alert", new Object[]{file.toString()}), JOptionPane.ERROR_MESSAGE);
			}
			if (exportListener != null) {
				exportListener.onExport(exportTarget);
			}
			return file;
		} finally {
			exporting = false;
			currentExport = null;
		}
	}

	/**
	 * Writes one key=value line per entry, in insertion order, with no escaping of keys or values.
	 */
	protected void writeProperties(PrintWriter writer) {
		LinkedHashMap<String, String> properties = new LinkedHashMap<>();
		fillProperties(properties);
		for (Map.Entry<String, String> e : properties.entrySet()) {
			writer.print(e.getKey());
			writer.print("=");
			writer.println(e.getValue());
		}
	}

	/**
	 * Hook; left empty, the properties file is empty.
	 */
	protected void fillProperties(LinkedHashMap<String, String> properties) {
	}

	private void closeQuietly(FileOutputStream fileOutputStream) {
		if (fileOutputStream != null) {
			try {
				fileOutputStream.close();
			} catch (IOException e) {
				// ignore
			}
		}
	}

	@Override
	protected void initializeOptions() {
		super.initializeOptions();
		// The export options are rebuilt after the superclass options, each time options are
		// initialized.
		buildOptions();
	}

	protected void buildOptions() {
		exportOptions = new LinkedList<>();
		addFormatOption(exportOptions);
	}

	/**
	 * Only formats that attachModel accepts are listed, joined by '|'. With the default
	 * attachModel this lists HTML alone.
	 */
	protected void addFormatOption(List<CliOption> exportItems) {
		StringBuilder formats = new StringBuilder();
		for (ExportFormat exportFormat : ExportFormat.values()) {
			if (attachModel(exportFormat)) {
				if (!formats.isEmpty()) {
					formats.append('|');
				}
				formats.append(exportFormat.getConsoleName());
			}
		}
		exportItems.add(new CliOption("format", formats.toString(), FrontendMessages.getMessage("format.help.console")));
	}

	/**
	 * Adds the prefixed width and height options; extraFormatInformation is appended to both help
	 * texts.
	 */
	protected void addDimensionOptions(List<CliOption> items, String objectName, String prefix, String extraFormatInformation) {
		String valueDescription = "<" + FrontendMessages.getMessage("number.of.pixels.console") + ">";
		items.add(new CliOption(prefix + WIDTH, valueDescription, FrontendMessages.getMessage("width.help.console", new Object[]{objectName}) + extraFormatInformation));
		items.add(new CliOption(prefix + HEIGHT, valueDescription, FrontendMessages.getMessage("height.help.console", new Object[]{objectName}) + extraFormatInformation));
	}

	private boolean writeHtml(PrintWriter writer) {
		writeHtmlHeader(writer, lastExportDirectory);
		// If the body fails, the footer is skipped and the caller discards the export.
		if (!writeHtmlBody(writer, lastExportDirectory)) {
			return false;
		}
		writeHtmlFooter(writer);
		return true;
	}

	/**
	 * After the header, nextRow is called with 0, 1, 2… and a fresh list each time until it
	 * returns false. A row left empty is skipped, but the index still advances: nextRow(0) fills
	 * cells and is written, nextRow(1) adds none and is skipped, nextRow(2) returning false ends
	 * the loop.
	 */
	private void writeCsv(PrintWriter writer) {
		List<String> row;
		writeCsvHeader(writer);
		int i = 0;
		while (nextRow(i, row = new LinkedList<>())) {
			i++;
			if (!row.isEmpty()) {
				writeCsvRow(row, writer);
			}
		}
	}

	protected void writeCsvHeader(PrintWriter writer) {
		List<String> row = new ArrayList<>();
		addCsvColumns(row);
		writeCsvRow(row, writer);
	}

	protected void writeXml(PrintWriter writer) throws IOException {
	}

	/**
	 * Cells made only of digits, '-', '.' and ',' are written unquoted, so "1,234.5" is bare while
	 * "12 ms" is quoted. An empty cell also counts as numeric. Newlines become spaces, cells are
	 * joined by the configured separator, and each row ends with '\n'.
	 */
	protected void writeCsvRow(List<String> row, PrintWriter writer) {
		Iterator<String> iter = row.iterator();
		while (iter.hasNext()) {
			String element = iter.next();
			// numeric values are written without quotes
			boolean numeric = isNumeric(element);
			if (!numeric) {
				writer.print('"');
			} else {
				if (isCharacterStripEnabled()) {
					element = stripSpecialChars(element);
				}
			}
			element = element.replaceAll("\n", " ");
			writer.print(element);
			if (!numeric) {
				writer.print('"');
			}
			if (iter.hasNext()) {
				writer.print(Configuration.getInstance().getSettings().getExportSettings().getCsvSeparator());
			}
		}
		writer.print('\n');
	}

	/**
	 * Subclasses return false to keep the special character in numeric cells.
	 */
	protected boolean isCharacterStripEnabled() {
		return true;
	}

	private String stripSpecialChars(String element) {
		// Removes every occurrence of the special character; a string without it is returned as
		// is.
		if (element.indexOf(TextUtil.SPECIAL_CHAR) > -1) {
			StringBuilder replaced = new StringBuilder();
			for (char c : element.toCharArray()) {
				if (c != TextUtil.SPECIAL_CHAR) {
					replaced.append(c);
				}
			}
			element = replaced.toString();
		}
		return element;
	}

	private boolean isNumeric(String element) {
		for (char c : element.toCharArray()) {
			if (!Character.isDigit(c) && c != '-' && c != '.' && c != ',') {
				return false;
			}
		}
		return true;
	}

	@Override
	protected void createComponents() {
		super.createComponents();
		exportButton = new StatisticsAction(this);
	}

	public String getViewTitle() {
		TopLevelViewType viewState = getViewState();
		if (viewState != null) {
			// Null when the view has no view state.
			return viewState.getDataKey();
		}
		return null;
	}

	public List<CliOption> getExportOptions() {
		return exportOptions;
	}

	/**
	 * By default only HTML is supported; this also decides which formats the format option lists.
	 */
	protected boolean attachModel(ExportFormat exportFormat) {
		return exportFormat == ExportFormat.HTML;
	}

	protected boolean isSelectionRequired() {
		return false;
	}

	public String getDefaultVariant() {
		return "default";
	}

	public void refresh() {
	}

	protected void addCsvColumns(List<String> row) {
	}

	/**
	 * Fills row for sequenceId and returns whether more calls should follow; the default ends the
	 * CSV after its header.
	 */
	protected boolean nextRow(int sequenceId, List<String> row) {
		return false;
	}

	/**
	 * Returning false aborts the export, and writeExport then returns null.
	 */
	protected abstract boolean writeHtmlBody(PrintWriter out, File outputDir);

	protected String getExportTitle() {
		return getName();
	}

	protected void addHtmlRows(List<ItemDescriptor> items) {
	}

	/**
	 * Items without a title are skipped, and the value must be non-null. An exportable icon's
	 * image tag is written into outputDir and given an inline vertical-align: top when the value
	 * contains a "<br" line break, middle otherwise. Label and value are written as HTML without
	 * escaping.
	 */
	public static void writeHtmlRow(PrintWriter out, ItemDescriptor item, File outputDir) {
		String label = item.getTitle();
		if (label == null) {
			return;
		}
		String value = item.getText();
		boolean multiLineValue = value.contains("<br");
		out.print("<td><b>");
		out.print(label);
		out.print(":&nbsp;</b></td> ");
		out.print("<td>");
		Icon icon = item.getIcon();
		if (icon instanceof ExportableIcon) {
			StringWriter imgWriter = new StringWriter();
			((ExportableIcon)icon).writeImageTag(new PrintWriter(imgWriter), outputDir);
			String img = imgWriter.toString().replace("<img ", 
					"<img style=\"vertical-align: " + (multiLineValue ? "top" : "middle") + "\" ");
			out.print(img);
		}
		out.print(value);
		out.print("</td></tr>\n");
	}

	public interface ViewHolder<F extends ProbeData> {
		ExportableView<F> getExportableView();
	}

	/**
	 * Suggests a free file name in the last directory. The format's extension is added only when
	 * the chosen path has no '.' anywhere, including in directory names. The chosen directory is
	 * saved to the settings, and afterExport runs before the target is returned.
	 */
	private ExportTarget chooseExportFile(ExportFormat format) {
		PathSettings pathSettings = Configuration.getInstance().getSettings().getPathSettings();
		if (lastExportDirectory == null) {
			lastExportDirectory = new File(pathSettings.getExportDirectory());
		}
		FileChooser chooser = FileChooser.create().parent(this)
				.fileAccessMode(FileAccessMode.SAVE)
				.addFileFilter(new MultiFileFilter(format.getFilterDescription(), format.getFilterExtensions()))
				.defaultSelectedFile(nextAvailableFile(lastExportDirectory, format)).title(com.zendeno.frontend.FrontendMessages.getMessage("choose.output.file.title"));
		if (chooser.select()) {
			File file = chooser.getSelectedFile();
			if (file.getPath().indexOf('.') == -1) {
				file = new File(file.getPath() + "." + format.getExtension());
			}
			ExportTarget exportTarget = new ExportTarget(file, format);
			lastExportDirectory = file.getParentFile();
			pathSettings.setExportDirectory(lastExportDirectory.getPath());
			Configuration.getInstance().save();
			afterExport(format);
			return exportTarget;
		} else {
			return null;
		}
	}

	protected void afterExport(ExportFormat format) {
	}

	/**
	 * Falls back to the user's home directory. The name is the export title with spaces turned to
	 * underscores and "_-_" collapsed to "_", followed by the session id. "CPU - Calls" in session
	 * 3 gives "CPU_Calls3.<ext>", then "CPU_Calls3_2.<ext>", "_3" and so on while a file exists.
	 */
	private File nextAvailableFile(File outputDir, ExportFormat exportFormat) {
		if (outputDir == null || outputDir.getPath().isEmpty()) {
			outputDir = new File(System.getProperty("user.home"));
		}
		String extension = exportFormat == null ? "" : exportFormat.getExtension();
		String fileName = com.welneria.framework.util.StringUtils.replaceAll(getExportTitle().replace(' ', '_'), "_-_", "_") + getProbe().getSessionId();
		File file;
		int i = 1;
		do {
			file = new File(outputDir, fileName + (i == 1 ? "" : ("_" + i)) + '.' + extension);
			i++;
		} while (file.exists());
		return file;
	}

	/**
	 * Opens the document and a table holding the session info, then a blank spacer row and the
	 * visible items only when items were added. The table is closed and a rule drawn; the body
	 * stays open for writeHtmlBody. The title is written unescaped.
	 */
	private void writeHtmlHeader(PrintWriter out, File outputDir) {
		String title = getExportTitle();
		out.print("<!DOCTYPE html>\n");
		out.print("<html>\n");
		out.print("<head>\n");
		out.print("<meta charset=\"utf-8\"></meta>\n");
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
		getProbe().writeSessionInfo(out);
		ArrayList<ItemDescriptor> items = new ArrayList<>();
		addHtmlRows(items);
		if (!items.isEmpty()) {
			out.print("<tr><td>&nbsp;</td><td>&nbsp;</td></tr>\n");
		}
		for (ItemDescriptor item : items) {
			if (!item.isHidden()) {
				writeHtmlRow(out, item, outputDir);
			}
		}
		out.print("</table>\n");
		out.print("\n<hr size=\"1\"/><br />\n");
	}

	/**
	 * Closes the body and html elements opened by writeHtmlHeader.
	 */
	private void writeHtmlFooter(PrintWriter out) {
		out.print("</body>\n");
		out.print("</html>\n");
	}
}
