/*
 * Base class for views that can write their content to a file as HTML, CSV, XML or properties.
 * runExport drives the flow: it shows a lazily created ExportDialog, asks for an output file in
 * chooseOutputFile, then calls writeExport. writeExport dispatches on the format to writers that
 * call subclass hooks such as writeBody, collectRows/hasMoreRows, writeXml and collectProperties.
 * The static lastExportDirectory is shared by all views and seeds the suggested file location. The
 * exporting flag is true only while writeExport runs. The class also defines the command-line
 * options that describe export parameters.
 */
package com.zendeno.frontend.widgets;

import com.welneria.framework.gui.Dimens;
import com.welneria.framework.icons.HtmlExportIcon;
import com.welneria.framework.selection.Keyed;
import com.welneria.framework.util.StringUtils;
import com.install4j.api.Util;
import com.install4j.runtime.filechooser.FileAccessMode;
import com.install4j.runtime.filechooser.FileChooser;
import com.install4j.runtime.filechooser.MultiFileFilter;
import com.zendeno.cli.CliOption;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.recording.ObjectScope;
import com.zendeno.core.comm.message.ThreadStatus2;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.views.ProfilerWindow;
import com.zendeno.frontend.view.detail.action.ExportViewAction;
import com.zendeno.frontend.views2.ViewType;
import com.zendeno.settings.ProfilerConfig;
import com.zendeno.export.ExportFormat;
import com.zendeno.export.ExportPaths;

import java.awt.Dimension;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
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

public abstract class ExportableView<F extends ProfilerWindow> extends AutoUpdatable<F>
{
	/**
	 * Both aggregation options use the key "aggregation". This one lists every AggregationLevel,
	 * while aggregationClassesOption lists only the selectable levels and states a different
	 * default.
	 */
	final static public CliOption aggregationMethodsOption = new CliOption(
		"aggregation",
		joinPipeSeparated(AggregationLevel.values()),
		"Selects the aggregation level for the export. The default value is methods."
	);
	final static public CliOption aggregationClassesOption = new CliOption(
		"aggregation",
		joinPipeSeparated(AggregationLevel.selectableLevels()),
		"Selects the aggregation level for the export. The default value is classes."
	);

	/**
	 * Builds a new option each call so that the described default can differ per view.
	 */
	public static CliOption threadStatusOption(ThreadStatus2 defaultStatus)
	{
		return new CliOption(
			threadStatusName,
			joinPipeSeparated(ThreadStatus2.values()),
			"Selects the thread status for the export. The default value is \"" + defaultStatus.getKey() + "\"."
		);
	}

	final static public CliOption livenessOption = new CliOption(
		"liveness",
		joinPipeSeparated(ObjectScope.values()),
		"Selects the liveness mode for the export, i.e. whether to display live objects, garbage collected objects or both. The default value is live objects."
	);
	final static public CliOption threadGroupOption = new CliOption(
		"threadgroup",
		"<name of thread group>",
		"Selects the thread group for the export. If you specify thread as well, the thread will only be searched in this thread group, otherwise the entire thread group will be shown."
	);
	final static public CliOption threadOption = new CliOption(
		"thread",
		"<name of thread>",
		"Selects the thread for the export. By default, the call tree is merged for all threads."
	);

	public static interface ExportViewProvider<F extends ProfilerWindow>
	{
		public ExportableView<F> getExportView();
	}

	/**
	 * A provider is checked first, so a view that delegates its export wins over being exportable
	 * itself. The method returns null when neither applies.
	 */
	public static <F extends ProfilerWindow> ExportableView<F> asExportView(AutoUpdatable<F> view)
	{
		if (view instanceof ExportViewProvider)
		{
			ExportViewProvider<F> provider = (ExportViewProvider<F>)view;
			return provider.getExportView();
		}
		else if (view instanceof ExportableView)
		{
			return (ExportableView)view;
		}
		return null;
	}

	/**
	 * Static, so a directory used by one view becomes the starting point for the next export from
	 * any view.
	 */
	static private File lastExportDirectory;

	static public boolean getBooleanProperty(Properties properties, String key, boolean defaultValue)
	{
		// A missing key yields the default. A present value is true only when it equals "true",
		// ignoring case, so "yes" gives false.
		String strValue = properties.getProperty(key, Boolean.toString(defaultValue));
		return Boolean.valueOf(strValue);
	}

	public static String joinPipeSeparated(Keyed[] keyed)
	{
		return join(keyed, '|');
	}

	public static String joinCommaSeparated(Keyed[] keyed)
	{
		return join(keyed, ',');
	}

	/**
	 * Places separators only between keys. For example, keys a, b, c with '|' give "a|b|c", and an
	 * empty array gives "".
	 */
	private static String join(Keyed[] keyed, char separator)
	{
		StringBuilder builder = new StringBuilder();
		for (Keyed k : keyed)
		{
			if (builder.length() > 0)
			{
				builder.append(separator);
			}
			builder.append(k.getKey());
		}
		return builder.toString();
	}

	private ExportDialog<?> exportDialog;
	private boolean autoSize;
	private List<CliOption> cliOptions;
	private ExportViewAction exportAction;
	private DetailLayout exportCallback;
	private boolean exporting;

	public ExportableView(SectionPanel<F> sectionPanel)
	{
		super(sectionPanel);
	}

	public ExportableView(SectionPanel<F> sectionPanel, ViewColumn<F> context)
	{
		super(sectionPanel, context);
	}

	public ExportViewAction getExportAction()
	{
		return exportAction;
	}

	@Override
	public void setEnabled2(boolean enabled)
	{
		super.setEnabled2(enabled);
		// exportAction is created in initExportButton, so this must not run before that method.
		exportAction.setEnabled(enabled);
	}

	protected boolean isAutoSize()
	{
		return autoSize;
	}

	public void setAutoSize(boolean autoSize)
	{
		this.autoSize = autoSize;
	}

	public void setExportCallback(DetailLayout exportCallback)
	{
		this.exportCallback = exportCallback;
	}

	public DetailLayout getExportCallback()
	{
		return exportCallback;
	}

	/**
	 * Default accepts any properties; subclasses override it to apply export parameters and return
	 * false on invalid input.
	 */
	public boolean applyExportProperties(Properties properties, ExportFormat format)
	{
		return true;
	}

	// For HTML exports, sizes the component from the "width" and "height" properties (default 800x600)
	protected boolean applySizeProperties(Properties properties, ExportFormat format, String prefix)
	{
		if (format == ExportFormat.HTML)
		{
			int width;
			try
			{
				// A missing property parses as "0", which keeps the default. Non-numeric text
				// prints an error and aborts with false.
				width = Integer.parseInt(properties.getProperty(prefix + widthName, "0"));
			}
			catch (NumberFormatException e)
			{
				System.err.println("Invalid value for width");
				return false;
			}
			int height;
			try
			{
				height = Integer.parseInt(properties.getProperty(prefix + heightName, "0"));
			}
			catch (NumberFormatException e)
			{
				System.err.println("Invalid value for height");
				return false;
			}
			Dimension size = new Dimension(800, 600);
			// Only positive values override the 800x600 defaults. For example, width "1024" with
			// no height gives 1024x600.
			if (width > 0)
			{
				size.width = width;
			}
			if (height > 0)
			{
				size.height = height;
			}
			JComponent component = getSizedComponent();
			// Sizing and laying out the component lets an off-screen view be rendered at the
			// requested size for HTML output.
			component.setSize(size);
			component.doLayout();
		}
		return true;
	}

	protected JComponent getSizedComponent()
	{
		return this;
	}

	public boolean isExporting()
	{
		return exporting;
	}

	public void runExport()
	{
		// A null target means the dialog or the file chooser was cancelled.
		ExportTarget target = showExportDialog();
		if (target == null)
		{
			return;
		}

		// Repaint the window immediately before the export starts
		JComponent contentPane = (JComponent)getFrame().getContentPane();
		// Paints synchronously so the closed dialog leaves no stale area while the export blocks
		// the event thread.
		contentPane.paintImmediately(0, 0, contentPane.getWidth(), contentPane.getHeight());

		beforeExport();

		File exportFile = writeExport(target);
		// A null result skips opening the file, the status message and afterExport.
		if (exportFile == null)
		{
			return;
		}
		// The open-file choice is read from the shared settings that the dialog saved.
		if (ProfilerConfig.getInstance().getSettingsStore().getExportOptions().isOpenFile())
		{
			try
			{
				Util.showUrl(exportFile.toURI().toURL());
			}
			catch (MalformedURLException e)
			{
				IconLoader.showMessage(getOwnerWindow(), "Error when showing file", e.getMessage(), JOptionPane.ERROR_MESSAGE);
			}
		}
		else
		{
			getFrame().getStatusBar().showMessage("<html>File <b>" + exportFile.getName() + "</b>&nbsp; has been written successfully", ExportViewAction.exportIcon);
		}

		afterExport();
	}

	private ExportTarget showExportDialog()
	{
		// The dialog is created once per view and reused, so its components keep their state
		// between exports.
		if (exportDialog == null)
		{
			exportDialog = createExportDialog(getOwnerWindow());
		}
		exportDialog.setVisible(true);
		if (exportDialog.isCancelled())
		{
			return null;
		}

		ExportFormat format = exportDialog.getSelectedFormat();
		return chooseOutputFile(format);
	}

	protected ExportDialog<? extends ExportableView> createExportDialog(Window parent)
	{
		return new ExportDialog(parent, this);
	}

	public File writeExport(ExportTarget target)
	{
		// Reset in the finally block so the flag is cleared on every return and exception path.
		exporting = true;
		try
		{
			File outputFile = target.getFile();
			// Remembered before writing; writeHtml passes this directory as the base directory for
			// HTML output.
			lastExportDirectory = outputFile.getParentFile();
			FileOutputStream fos = null;
			try
			{
				fos = new FileOutputStream(outputFile);
				PrintWriter out = new PrintWriter(new OutputStreamWriter(fos, "UTF-8"));
				ExportFormat format = target.getFormat();
				if (!isFormatSupported(format))
				{
					IconLoader.showMessage(getOwnerWindow(), "The format '" + format.getDisplayExtension() + "' is not supported by this view.", null, JOptionPane.ERROR_MESSAGE);
					return null;
				}
				// In headless mode the frame must prepare the view first; if it declines, the
				// export returns null.
				if (FrontendApplication.getInstance().isHeadless() && !getFrame().prepareExport(this))
				{
					return null;
				}
				switch (format)
				{
					case HTML:
						// A writeBody failure closes the stream and returns null, so runExport
						// reports nothing.
						if (!writeHtml(out))
						{
							closeQuietly(fos);
							return null;
						}
						break;
					case CSV:
						writeRows(out);
						break;
					case XML:
						writeXml(out);
						break;
					case PROPERTIES:
						writeProperties(out);
						break;
					default:
						throw new RuntimeException("Unsupported export format " + format);
				}
				// Flushing the PrintWriter pushes buffered UTF-8 text to the stream before it is
				// closed.
				out.flush();
				fos.close();
			}
			catch (IOException e)
			{
				closeQuietly(fos);
				IconLoader.showMessage(getOwnerWindow(), "Export failed", "Error while writing " + outputFile.toString(), JOptionPane.ERROR_MESSAGE);
			}

			if (exportCallback != null)
			{
				exportCallback.setHandler(target);
			}
			return outputFile;
		}
		finally
		{
			exporting = false;
		}
	}

	protected void writeProperties(PrintWriter out)
	{
		// A LinkedHashMap keeps the order in which collectProperties adds entries, so each
		// key=value line is written in that order.
		LinkedHashMap<String, String> props = new LinkedHashMap();
		collectProperties(props);
		Iterator<Map.Entry<String, String>> it = props.entrySet().iterator();

		while(it.hasNext()) {
			Map.Entry<String, String> entry = it.next();
			out.print((String)entry.getKey());
			out.print("=");
			out.println((String)entry.getValue());
		}

	}

	/**
	 * Hook for subclasses; with no entries, the file is left empty.
	 */
	protected void collectProperties(LinkedHashMap<String, String> props)
	{

	}

	private void closeQuietly(FileOutputStream fos)
	{
		if (fos != null)
		{
			try
			{
				fos.close();
			}
			catch (IOException ignore)
			{
				// ignore
			}
		}
	}

	@Override
	protected void initCliOptions()
	{
		super.initCliOptions();
		// A fresh list is made on each call, replacing any options from an earlier call.
		cliOptions = new LinkedList<CliOption>();
		addFormatOption(cliOptions);
	}

	protected void addFormatOption(List<CliOption> cliOptions)
	{
		// Joins the suffixes of supported formats with '|'; under the default isFormatSupported
		// only HTML's suffix appears.
		StringBuilder formats = new StringBuilder();
		for (ExportFormat format : ExportFormat.values())
		{
			if (isFormatSupported(format))
			{
				if (formats.length() > 0)
				{
					formats.append('|');
				}
				formats.append(format.getSuffix());
			}
		}
		cliOptions.add(new CliOption(
			"format",
			formats.toString(),
			"Determines the output format of the exported file. If not present, the export format will be determined from the extension of the output file."
		));
	}

	/**
	 * orIgnored is appended as-is to both descriptions, so callers pass any extra sentence or an
	 * empty string.
	 */
	protected void addSizeOptions(List<CliOption> cliOptions, String subject, String prefix, String orIgnored)
	{
		cliOptions.add(new CliOption(
			prefix + widthName,
			"<number of pixels>",
			"Minimum width of the " + subject + " in pixels. The default value is 800." + orIgnored
		));
		cliOptions.add(new CliOption(
			prefix + heightName,
			"<number of pixels>",
			"Minimum height of the " + subject + " in pixels. The default value is 600." + orIgnored
		));
	}

	private boolean writeHtml(PrintWriter out)
	{
		writeHtmlHeader(out, lastExportDirectory);
		if (!writeBody(out, lastExportDirectory))
		{
			return false;
		}
		writeHtmlFooter(out);
		return true;
	}

	private void writeRows(PrintWriter out)
	{
		LinkedList<String> headers = new LinkedList<String>();
		// collectRows fills the header cells, which are always written as the first line, even
		// when no rows follow.
		collectRows(headers);
		writeCsvLine(headers, out);
		// Asks hasMoreRows with indexes 0, 1, 2 and so on until it returns false. A call that
		// returns true but adds no cells writes no line.
		for (int i = 0;; i++)
		{
			LinkedList<String> cells = new LinkedList<String>();
			boolean hasMore = hasMoreRows(i, cells);
			if (!hasMore)
			{
				break;
			}
			if (cells.size() > 0)
			{
				writeCsvLine(cells, out);
			}
		}
	}

	protected void writeXml(PrintWriter out) throws IOException
	{
	}

	private void writeCsvLine(List<String> cells, PrintWriter out)
	{
		Iterator<String> it = cells.iterator();
		while (it.hasNext())
		{
			String cell = it.next();
			// A cell counts as numeric when every character is a digit, '-', '.' or ','. For
			// example, "1,234" is written bare and "abc" becomes "abc" in quotes. An empty cell is
			// numeric and written bare.
			boolean numeric = isNumeric(cell);
			if (!numeric)
			{
				out.print('"');
			}
			else
			{
				if (shouldStripMarkers())
				{
					cell = stripMarkers(cell);
				}
			}
			// Newlines become spaces so each row stays on one line.
			out.print(cell.replaceAll("\n", " "));
			if (!numeric)
			{
				out.print('"');
			}
			if (it.hasNext())
			{
				// The separator is read from the shared settings between cells, not after the last
				// one.
				out.print(ProfilerConfig.getInstance().getSettingsStore().getExportOptions().getCsvSeparator());
			}
		}
		out.print('\n');
	}

	protected boolean shouldStripMarkers()
	{
		return true;
	}

	private String stripMarkers(String value)
	{
		// Builds a copy only when the marker occurs; otherwise the same string is returned.
		if (value.indexOf(Dimens.MARKER_CHAR) > -1)
		{
			StringBuilder builder = new StringBuilder();
			for (char c : value.toCharArray())
			{
				if (c != Dimens.MARKER_CHAR)
				{
					builder.append(c);
				}
			}
			value = builder.toString();
		}
		return value;
	}

	private boolean isNumeric(String cell)
	{
		for (char c : cell.toCharArray())
		{
			if (!Character.isDigit(c)
				&& c != '-'
				&& c != '.'
				&& c != ',')
			{
				return false;
			}
		}
		return true;
	}

	protected void collectRows(List<String> headers)
	{
	}

	/**
	 * Hook: call is the zero-based row index; returning false ends the CSV. The default writes
	 * only the header line.
	 */
	protected boolean hasMoreRows(int call, List<String> cells)
	{
		return false;
	}

	/**
	 * Writes the HTML body between the header and the footer. Returning false aborts the export
	 * with no file reported.
	 */
	protected abstract boolean writeBody(PrintWriter out, File baseDir);

	protected String getTitleText()
	{
		return getName();
	}

	protected void collectHeaders(List<ActionDescriptor> headers)
	{
	}

	public static void writeHeaderRow(PrintWriter out, ActionDescriptor actionDescriptor, File baseDir)
	{
		// Descriptors without a label produce no output.
		String label = actionDescriptor.getLabel();
		if (label == null)
		{
			return;
		}

		String tooltip = actionDescriptor.getTooltip();
		// A tooltip with a line break gets its icon aligned to the top, otherwise to the middle.
		boolean isWrapped = tooltip.contains("<br");
		out.print("<td><b>");
		out.print(label);
		out.print(":&nbsp;</b></td> ");
		out.print("<td>");
		Icon icon = actionDescriptor.getIcon();
		if (icon instanceof HtmlExportIcon)
		{
			// The icon's HTML is rendered into a buffer so its img tag can gain a vertical-align
			// style before output.
			StringWriter stringWriter = new StringWriter();
			PrintWriter printWriter = new PrintWriter(stringWriter);
			((HtmlExportIcon)icon).writeHtml(printWriter, baseDir);
			String string = stringWriter.toString();
			String valign;
			if (isWrapped)
			{
				valign = "top";
			}
			else
			{
				valign = "middle";
			}
			out.print(string.replace("<img ", "<img style=\"vertical-align: " + valign + "\" \""));
		}
		out.print(tooltip);
		out.print("</td></tr>\n");
	}

	private ExportTarget chooseOutputFile(ExportFormat format)
	{
		ExportPaths exportPaths = ProfilerConfig.getInstance().getSettingsStore().getExportPaths();
		// Seeded from the saved export directory only when no export has set it yet this run.
		if (lastExportDirectory == null)
		{
			lastExportDirectory = new File(exportPaths.getExportDir());
		}
		FileChooser fileChooser = FileChooser.create()
			.parent(this)
			.fileAccessMode(FileAccessMode.SAVE)
			.addFileFilter(new MultiFileFilter(format.getExtensions(), format.getDescription()))
			.defaultSelectedFile(suggestFile(lastExportDirectory, format))
			.title("Choose Output File");
		if (fileChooser.select())
		{
			File outputFile = fileChooser.getSelectedFile();
			ExportTarget target = new ExportTarget(outputFile, format);
			// The chosen file's directory is kept for this run and persisted in the settings,
			// saved asynchronously.
			lastExportDirectory = outputFile.getParentFile();
			exportPaths.setExportDir(lastExportDirectory.getPath());
			ProfilerConfig.getInstance().saveAsync();
			// Hook called only after a file has been chosen; a cancelled chooser returns null
			// without calling it.
			onFormatChosen(format);
			return target;
		}
		return null;
	}

	@SuppressWarnings("unused")
	protected void onFormatChosen(ExportFormat format)
	{
	}

	private File suggestFile(File lastUsed, ExportFormat format)
	{
		File parentDir = lastUsed;
		// Null or empty-path directories fall back to the user's home directory.
		if (parentDir == null || parentDir.getPath().isEmpty())
		{
			parentDir = new File(System.getProperty("user.home"));
		}
		String suggestedExtension = format == null ? "" : format.getDefaultExtension();
		String titleText = getTitleText();
		// Example: title "CPU - Hot Spots" becomes "CPU_-_Hot_Spots" and then "CPU_Hot_Spots",
		// followed by the frame's file name suffix.
		String baseName = StringUtils.replaceAll(titleText.replace(' ', '_'), "_-_", "_");
		baseName += getFrame().getFileNameSuffix();

		int i = 1;
		File file;
		do
		{
			// Tries baseName.ext, then baseName_2.ext, baseName_3.ext and so on, until a name does
			// not exist yet.
			String suffix = i == 1 ? "" : "_" + i;
			file = new File(parentDir, baseName + suffix + "." + suggestedExtension);
			i++;
		} while (file.exists());
		return file;
	}

	private void writeHtmlHeader(PrintWriter out, File baseDir)
	{
		String titleText = getTitleText();
		out.print("<!DOCTYPE html>\n");
		out.print("<html>\n");
		out.print("<head>\n");
		out.print("<meta charset=\"utf-8\"></meta>\n");
		out.print("<title>");
		out.print(titleText);
		out.print("</title>\n");
		out.print("<style>body, td, th, p, ul, ol, div {font-family: Verdana, Arial, Helvetica, sans-serif; font-size: 10pt;}</style>");
		out.print("</head>\n");
		out.print("<body>\n");
		out.print("<h2>");
		out.print(titleText);
		out.print("</h2>\n");

		out.print("<table border=\"0\">\n");
		// The frame writes its state as rows into the table opened just before.
		getFrame().dumpState(out);

		List<ActionDescriptor> headers = new ArrayList<ActionDescriptor>();
		collectHeaders(headers);
		// The blank row separates the frame state from the header rows, and is written only when
		// headers were collected.
		if (headers.size() > 0)
		{
			out.print("<tr><td>&nbsp;</td><td>&nbsp;</td></tr>\n");
		}
		for (ActionDescriptor header : headers)
		{
			if (!header.isEnabled())
			{
				writeHeaderRow(out, header, baseDir);
			}
		}
		out.print("</table>\n");

		out.print("\n<hr size=\"1\"/><br />\n");
	}

	private void writeHtmlFooter(PrintWriter out)
	{
		out.print("</body>\n");
		out.print("</html>\n");
	}

	@Override
	protected void initExportButton()
	{
		super.initExportButton();
		// Creates the action that setEnabled2 and getExportAction rely on.
		exportAction = new ExportViewAction(this);
	}

	public String getDescription()
	{
		ViewType viewType = getViewType();
		// Null when the view has no view type.
		return viewType != null ? viewType.getKey() : null;
	}

	public List<CliOption> getCliOptions()
	{
		return cliOptions;
	}

	protected boolean isFormatSupported(ExportFormat format)
	{
		// By default only HTML is supported; subclasses widen this, which also changes the
		// dialog's buttons and the CLI format list.
		return format == ExportFormat.HTML;
	}

	public void onShow()
	{
	}

	/**
	 * Option keys; widthName and heightName are combined with a caller-given prefix in
	 * applySizeProperties and addSizeOptions.
	 */
	public static final String aggregationName = "aggregation";
	public static final String livenessName = "liveness";
	public static final String threadGroupName = "threadgroup";
	public static final String threadName = "thread";
	public static final String threadStatusName = "threadstatus";
	public static final String widthName = "width";
	public static final String heightName = "height";
}
