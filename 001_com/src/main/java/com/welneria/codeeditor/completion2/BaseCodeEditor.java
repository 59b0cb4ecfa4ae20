/*
 * Implements an abstract Java source editor on top of ScriptPane that sends the current text and
 * caret to an AnalysisService and shows the results in four popups: completion, problem
 * suggestions, parameter hints and quick-fix hints. Document edits bump a modification counter and
 * restart a 300 ms inspection timer; when inspection finishes, the marker area mode and the hint
 * popup are updated. Programmatic edits run inside runSilently, which sets the shared updating
 * flag so caret and selection callbacks are ignored until the edit ends. Rename, refactoring,
 * quick-fix and import results come back as offset-based edits, and the caret is shifted to match
 * them. Javadoc lookups resolve a local directory or an HTTP root and open the page in a browser.
 */
package com.welneria.codeeditor.completion2;

import com.welneria.codeeditor.EditorMessages;
import com.welneria.codeeditor.completion.popup.CodePopup;
import com.welneria.codeeditor.completion.popup.ParameterListPanel;
import com.welneria.codeeditor.completion.popup.ProblemSuggestionPopup;
import com.welneria.codeeditor.completion.popup.ProblemSuggestionPopup.ProblemSource;
import com.welneria.codeeditor.jdk.JdkPanelBase;
import com.welneria.codeeditor.config.ConfigStore;
import com.welneria.codeeditor.config.EditorContext2;
import com.welneria.codeeditor.config.EditorModel;
import com.welneria.codeeditor.config.EditorSettingsSource;
import com.welneria.codeeditor.config.JdkLocator;
import com.welneria.codeeditor.analysis.AnalysisRecord;
import com.welneria.codeeditor.analysis.AnalysisResult2;
import com.welneria.codeeditor.analysis.AnalysisResult3;
import com.welneria.codeeditor.analysis.EditList;
import com.welneria.codeeditor.analysis.ProblemId;
import com.welneria.codeeditor.analysis.SourceEdit;
import com.welneria.codeeditor.analysis.Selection;
import com.welneria.codeeditor.analysis.AnalysisResult.SymbolInfo;
import com.welneria.codeeditor.view.EditorActions;
import com.welneria.codeeditor.view.EditorPanelBase;
import com.welneria.codeeditor.view.ScriptPane;
import com.welneria.codeeditor.completion.ScriptTemplate;
import com.welneria.framework.Application;
import com.welneria.framework.gui.ColoredSyntaxStyle;
import com.welneria.framework.gui.CommonIcons;
import com.welneria.framework.gui.ComponentCustomizer;
import com.welneria.framework.gui.ErrorReporter;
import com.welneria.framework.gui.BaseFrame;
import com.welneria.framework.gui.InputDialogBuilder;
import com.welneria.framework.gui.laf.LafHelper;
import com.welneria.framework.util.Platform;
import com.welneria.framework.util.ModificationListener;
import com.welneria.framework.util.StringUtils;
import com.install4j.api.Util;
import com.install4j.runtime.beans.LightOrDarkColor;
import com.jidesoft.editor.CodeEditorPainter;
import com.jidesoft.editor.SyntaxDocument;
import com.jidesoft.editor.SyntaxStyle;
import com.jidesoft.editor.SyntaxStyleSchema;
import com.jidesoft.editor.caret.CaretEvent;
import com.jidesoft.editor.marker.MarkerArea;
import com.jidesoft.editor.tokenmarker.JavaTokenMarker;
import com.jidesoft.icons.IconsFactory;
import com.jidesoft.marker.DefaultMarkerEyePainter;
import com.jidesoft.marker.DefaultMarkerStripePainter;
import com.jidesoft.marker.MarkerEye;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;

/**
 * Base class for Java code editors that provides completion, quick fixes, refactorings and
 * inspections in addition to common editing operations.
 */
public abstract class BaseCodeEditor<Actions extends EditorActionSupport, Model extends EditorModel> extends
		ScriptPane {

	/**
	 * Each ID keys both a syntax style registered in initEditor and a marker colour registered in
	 * initInspection, so the two registrations must use the same number.
	 */
	public static final int BLUE_MARKER_ID = 129;
	public static final int PINK_MARKER_ID = 130;

	private static final String JDK_PROBLEM_TITLE = "JDK configuration problem";

	/**
	 * These dark-theme colours serve the marker stripe through LightOrDarkColor and also fill the
	 * marker eye in MarkerBoxPainter.
	 */
	private static final Color DARK_ERROR_COLOR = new Color(0xCC4343);
	private static final Color DARK_WARNING_COLOR = new Color(0xE6B265);
	private static final Color DARK_INFO_COLOR = new Color(0x70CC89);

	/**
	 * Pairs a light-theme colour with a dark-theme colour; the same object is used for the blue
	 * marker stripe and the dark blue text style.
	 */
	private static final Color BLUE_HIGHLIGHT_COLOR = new LightOrDarkColor(new Color(0x66ccff),
			new Color(0x407396));
	public static final SyntaxStyle LIGHT_BLUE_STYLE = new SyntaxStyle(new Color(0xE6F2FF), Color.BLACK,
			Color.BLACK);
	public static final SyntaxStyle DARK_BLUE_STYLE = new ColoredSyntaxStyle(new Color(0x1B323F),
			BLUE_HIGHLIGHT_COLOR);

	private static final Color PINK_HIGHLIGHT_COLOR = new LightOrDarkColor(new Color(0xff99ff),
			new Color(0x814d81));
	public static final SyntaxStyle LIGHT_PINK_STYLE = new SyntaxStyle(new Color(0xFFE6FF), Color.BLACK,
			Color.BLACK);
	public static final SyntaxStyle DARK_PINK_STYLE = new ColoredSyntaxStyle(new Color(0x422742),
			PINK_HIGHLIGHT_COLOR);

	private AnalysisService analyzer;

	private CodePopup completionPopup;
	private ProblemSuggestionPopup actionPopup;
	private ParameterListPanel parameterPopup;
	private QuickFixPopup markerPopup;

	/**
	 * Caret offset taken when completion was requested explicitly; an asynchronous result is
	 * dropped if the caret has since moved before this offset.
	 */
	private int completionCaret;
	private List<String> keywords;
	private Inspector inspector;
	private JavaEditorSettingsPanel javadocViewer;
	private CompletionKeyHandler highlightHelper;
	/**
	 * Redirect page written for local Javadoc anchors; the previous page is deleted each time a
	 * new one is written.
	 */
	private File tempHtmlFile = null;
	/**
	 * Counts document change events; inspector calls receive it so they can be matched against the
	 * text they describe.
	 */
	private long modificationCount;
	private MarkerArea markerArea;
	/**
	 * True while runSilently runs; caretUpdated and select return early while it is set.
	 */
	private boolean updating;
	/**
	 * Stays null until initEditorComponents runs, which is why updateUI checks it before use.
	 */
	private List<CompletionPopup> popups;
	/**
	 * Set by applyQuickFix so showHintAtCaret does nothing until finishInspecting clears it.
	 */
	private boolean quickFixApplying;

	protected BaseCodeEditor(AnalysisService analyzer, Window window, EditorSettingsSource settings,
			String jdkTypeKey) {
		super(window, settings, jdkTypeKey);
		this.analyzer = analyzer;
	}

	public abstract JdkPanelBase createPanel(Window container);

	public abstract Model getJdkConfig();

	protected abstract boolean usesJdk();

	protected abstract ConfigStore<Model> getConfigStore();

	protected String getSettingsKey() {
		return null;
	}

	public EditorContext2<Model> getConfig() {
		return getConfigStore().getContext();
	}

	public AnalysisService getAnalyzer() {
		return analyzer;
	}

	/**
	 * Unchecked cast: the panel from ScriptPane must really be of the Actions type, or callers get
	 * a ClassCastException.
	 */
	public Actions getActions() {
		return (Actions) super.getEditorPanel();
	}

	/**
	 * Closes the completion, suggestion and parameter popups; the quick-fix marker popup is left
	 * as it is.
	 */
	public void hidePopups() {
		completionPopup.dismiss();
		actionPopup.dismiss();
		parameterPopup.dismiss();
	}

	public List<String> getKeywords() {
		return keywords;
	}

	/**
	 * Installs a new token marker so highlighting takes effect with the given keyword list.
	 */
	public void setKeywords(List<String> keywords) {
		this.keywords = keywords;
		setTokenMarker(new JavaTokenMarker2(keywords));
	}

	/**
	 * Markers are cleared first because their offsets refer to the old text. The replacement runs
	 * silently, and the inspector is reset before a fresh inspection is scheduled.
	 */
	@Override
	public void setText(String newContent) {
		getMarkerModel().clearMarkers();
		runSilently(() -> super.setText(newContent));
		inspector.clear();
		getActions().getFormatActions().setEnabled(false);
		inspectCode();
	}

	/**
	 * Restores the previous flag value rather than false, so nested calls work. runRefactoring
	 * calls runSilently, and applyTextChanges inside it calls runSilently again; the inner call
	 * leaves the flag true and only the outer call clears it. Each level scrolls to the caret.
	 */
	protected void runSilently(Runnable action) {
		// suppress caret and selection handling while the action changes the text
		boolean oldUpdating = updating;
		updating = true;
		try {
			action.run();
		} finally {
			updating = oldUpdating;
			scrollToCaret();
		}
	}

	/**
	 * Popups and the inspector are created here, after the base editor is set up. The style
	 * callback re-adds the blue and pink styles in the variant that matches the current look and
	 * feel.
	 */
	@Override
	protected void initEditor() {
		super.initEditor();
		applyTabSize();
		setTokenMarker(new JavaTokenMarker());
		initEditorComponents();
		initInspection();
		initTooltips();
		ComponentCustomizer.customize(this, e -> {
			SyntaxStyleSchema styles = e.getStyles();
			if (LafHelper.isDarkLaf()) {
				styles.addStyle(BLUE_MARKER_ID, DARK_BLUE_STYLE);
				styles.addStyle(PINK_MARKER_ID, DARK_PINK_STYLE);
			} else {
				styles.addStyle(BLUE_MARKER_ID, LIGHT_BLUE_STYLE);
				styles.addStyle(PINK_MARKER_ID, LIGHT_PINK_STYLE);
			}
		});
	}

	/**
	 * This can run before initEditorComponents, while popups is still null; the popups are
	 * refreshed on later look-and-feel changes.
	 */
	@Override
	public void updateUI() {
		super.updateUI();
		if (popups != null)
			for (CompletionPopup popup : popups)
				SwingUtilities.updateComponentTreeUI(popup);
	}

	private void initEditorComponents() {
		completionPopup = new CodePopup(this);
		actionPopup = new ProblemSuggestionPopup(this);
		parameterPopup = new ParameterListPanel(this);
		markerPopup = new QuickFixPopup(this);
		// Immutable list in a fixed order, used by updateUI and hideOtherPopups.
		popups = List.of(completionPopup, actionPopup, parameterPopup, markerPopup);

		SyntaxDocument d = getDocument();
		// Records the Java block and line comment delimiters as document properties.
		d.putProperty("blockCommentStart", "/*");
		d.putProperty("blockCommentEnd", "*/");
		d.putProperty("lineComment", "//");
		highlightHelper = new CompletionKeyHandler(this);
		addListener(highlightHelper);
		// Any mouse press in the text area closes the popups, so they do not stay over a moved
		// caret.
		getPainter().addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				hidePopups();
			}
		});
	}

	private void initInspection() {
		markerArea = new MarkerArea(this);
		// Colour keys 0 and 1 carry the error and warning stripe colours, with a dark variant for
		// each.
		markerArea.registerMarkerColor(0, new LightOrDarkColor(
				MarkerArea.DEFAULT_ERROR_COLOR, DARK_ERROR_COLOR));
		markerArea.registerMarkerColor(1, new LightOrDarkColor(
				MarkerArea.DEFAULT_WARNING_COLOR, DARK_WARNING_COLOR));
		markerArea.registerMarkerColor(BLUE_MARKER_ID, BLUE_HIGHLIGHT_COLOR);
		markerArea.registerMarkerColor(PINK_MARKER_ID, PINK_HIGHLIGHT_COLOR);
		// Uses the boxed gradient painter for the marker eye under a dark look and feel, and the
		// library default otherwise.
		ComponentCustomizer.customize(markerArea, ma -> ma.getMarkerEye().setPainter(
				LafHelper.isDarkLaf() ? new MarkerBoxPainter() : new DefaultMarkerEyePainter()));

		inspector = new Inspector(this);
		// Automatic inspection is off; inspections are started by the document listener below
		// instead.
		setAutoInspecting(false);
		// Inserts and removals count as changes and schedule an inspection; attribute changes only
		// count as changes.
		getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent ev) {
				markChanged();
				inspectCode();
			}

			@Override
			public void removeUpdate(DocumentEvent ev) {
				markChanged();
				inspectCode();
			}

			@Override
			public void changedUpdate(DocumentEvent ev) {
				markChanged();
			}
		});
	}

	/**
	 * Debounces inspection. One non-repeating 300 ms timer is created on the first call and
	 * restarted by each later call, so typing a key every 100 ms runs inspector.inspect only once,
	 * 300 ms after the last key.
	 */
	public void inspectCode(DocumentEvent e) {
		if (_inspectionTimer == null) {
			_inspectionTimer = new Timer(300, ev -> inspector.inspect());
			_inspectionTimer.setRepeats(false);
		}
		if (_inspectionTimer.isRunning())
			_inspectionTimer.restart();
		else
			_inspectionTimer.start();
	}

	public void startInspecting() {
		markerArea.setInspecting(true);
	}

	/**
	 * Sets the marker mode from the problem list, enables the clipboard and undo actions only when
	 * that list is non-empty, and clears quickFixApplying before the hint check.
	 */
	public void finishInspecting() {
		List<ProblemId> problems = inspector.getProblems();
		markerArea.setInspecting(false);
		markerArea.setMode(computeMarkerMode(problems));
		boolean enabled = !problems.isEmpty();
		getActions().getClipboardActions().setEnabled(enabled);
		getActions().getUndoActions().setEnabled(enabled);
		quickFixApplying = false;
		showHintAtCaret();
	}

	/**
	 * Error outranks warning: a list with one warning and one error gives 200, warnings alone give
	 * 100, and anything else gives 0. MarkerBoxPainter picks its colour from these values.
	 */
	private int computeMarkerMode(List<ProblemId> ids) {
		if (ids.stream().anyMatch(ProblemId::isError))
			return 200;

		if (ids.stream().anyMatch(ProblemId::isWarning))
			return 100;

		return 0;
	}

	/**
	 * The refresh is queued on the event thread, so it runs after the current document event has
	 * been delivered.
	 */
	private void markChanged() {
		modificationCount++;
		EventQueue.invokeLater(() -> inspector.refresh());
	}

	public long getModificationCount() {
		return modificationCount;
	}

	public void refreshInspections() {
		inspector.refresh(modificationCount);
	}

	/**
	 * Ignored during silent edits. Only events of type 1 reach the inspector, but every caret
	 * update rechecks the hint popup.
	 */
	@Override
	public void caretUpdated(CaretEvent ce) {
		if (updating)
			return;

		super.caretUpdated(ce);
		if (ce.getType() == 1)
			inspector.onCaretMoved(modificationCount);
		showHintAtCaret();
	}

	@Override
	public void select(int start, int end, boolean scrollToTop) {
		if (updating)
			return;

		super.select(start, end, scrollToTop);
	}

	/**
	 * The popup is anchored at the line of the earliest start among problems under the caret;
	 * problems starting at 40 and 52 place it at the line of offset 40. With no problems, any
	 * visible hint is dismissed.
	 */
	private void showHintAtCaret() {
		if (quickFixApplying)
			return;

		List<ProblemId> ids = inspector.getProblemsAt(getCaretPosition());
		if (!ids.isEmpty()) {
			int start = ids.stream().mapToInt(ProblemId::getStart).min().getAsInt();
			Point p = lineToScreenPoint(getLineNumber(start));
			markerPopup.showPopup(p.x, p.y);
		} else if (markerPopup.isPopupVisible())
			markerPopup.dismiss();
	}

	private Point lineToScreenPoint(int lineNumber) {
		int y = (lineNumber - getFirstLine()) * getLineHeight();
		int x = columnToX(lineNumber, 0);
		Point p = new Point(x, y);
		SwingUtilities.convertPointToScreen(p, getPainter());
		return p;
	}

	/**
	 * Shows the messages of every problem under the mouse, one per line; a null text removes the
	 * tooltip where there are none.
	 */
	private void initTooltips() {
		CodeEditorPainter painter = getPainter();
		painter.addMouseMotionListener(new MouseMotionAdapter() {
			@Override
			public void mouseMoved(MouseEvent e) {
				int x = e.getX();
				int y = e.getY();
				int position = xyToOffset(x, y);
				List<ProblemId> ids = inspector.getProblemsAt(position);
				if (!ids.isEmpty())
					painter.setToolTipText(ids.stream().map(ProblemId::getMessage)
							.collect(Collectors.joining("\n")));
				else
					painter.setToolTipText(null);
			}
		});
	}

	public void resetAnalysis() {
		analyzer.initialize();
	}

	/**
	 * An explicit request records the caret and does nothing on lines whose trimmed text starts
	 * with "//". The callback shows the items only if the caret has not moved before
	 * completionCaret and the result is non-null; auto-shown results must also be non-empty. An
	 * empty result closes a popup that is already open.
	 */
	public void showCompletion(boolean onRequest, boolean wasAutoShowing) {
		hideOtherPopups(completionPopup);
		if (onRequest) {
			completionCaret = getCaretPosition();
			int line = getLineNumber(completionCaret);
			String commentLine = getLineText(line).trim();
			if (commentLine.startsWith("//"))
				return;
		}
		analyzer.requestProblems(getText(), getCaretPosition(), wasAutoShowing, problems -> {
			if (getCaretPosition() >= completionCaret && problems != null
					&& (!wasAutoShowing || !problems.isEmpty())) {
				completionPopup.setItems(problems);

				if (!completionPopup.isPopupVisible()) {
					Point p = getPopupLocation();
					completionPopup.showPopup(p.x, p.y);
				} else if (problems.isEmpty()) {
					completionPopup.dismiss();
				}
			} else {
				completionPopup.dismiss();
			}
		});
	}

	public CodePopup getCompletionPopup() {
		return completionPopup;
	}

	/**
	 * The parameter popup is updated in place when already open, and opened one line below the
	 * caret otherwise.
	 */
	public void showParameterHints() {
		hideOtherPopups(parameterPopup);
		analyzer.requestHoverInfo(getText(), getCaretPosition(), info -> {
			parameterPopup.setInfo(info);
			if (!parameterPopup.isPopupVisible()) {
				Point p = getPopupLocation();
				parameterPopup.showPopup(p.x, p.y);
			}
		});
	}

	public ProblemSuggestionPopup getActionPopup() {
		return actionPopup;
	}

	public ParameterListPanel getParameterPopup() {
		return parameterPopup;
	}

	public void disposeAnalyzer() {
		analyzer.dispose();
	}

	public void openJavadocIndex() {
		openJavadocPage(getConfig().getJavadocRoot(), "index.html");
	}

	/**
	 * Opens Javadoc when the info marks a symbol or its references count as an external target.
	 * The true flag sends any configuration error to the inline message instead of a dialog.
	 */
	public void openJavadocAtCaret() {
		analyzer.requestSymbolInfo(getText(), getCaretPosition(), info -> {
			if (info != null && (info.getSymbol() || isExternalTarget(info.getReferences())))
				openJavadocTarget(info.getReferences(), true);
			else
				showMessage("No Javadoc is available at the current caret position.");
		});
	}

	public void openJavadoc(String target) {
		analyzer.requestSymbols(target, details -> {
			if (details != null)
				openJavadocTarget(details.getReferences(), false);
		});
	}

	/**
	 * External targets open under the configured Javadoc root. Other targets need a directory that
	 * is found and validated first, and a null from either step ends the lookup silently, since
	 * the error has already been shown.
	 */
	private void openJavadocTarget(String target, boolean recovery) {
		String resolvedTarget = resolveJavadocTarget(target);
		if (isExternalTarget(resolvedTarget)) {
			openJavadocPage(getConfig().getJavadocRoot(), resolvedTarget);
		} else {
			String docRoot = findJavadocDirectory(recovery);
			if (docRoot == null)
				return;

			docRoot = validateJavadocDirectory(docRoot, recovery);
			if (docRoot == null)
				return;

			openJavadocPage(docRoot, resolvedTarget);
		}
	}

	protected String resolveJavadocTarget(String target) {
		return target;
	}

	/**
	 * Without a JDK the default JDK location is used. With one, both a configuration and a
	 * non-empty Javadoc path are required, and a missing one shows an error and returns null.
	 */
	private String findJavadocDirectory(boolean gui) {
		if (!usesJdk())
			return JdkLocator.locate(Platform.DEFAULT_JDK);

		Model config = getJdkConfig();
		if (config == null) {
			String jdkNotFound = EditorMessages.getString("configured.jdk.not.found.alert");
			showError(JDK_PROBLEM_TITLE, jdkNotFound + getCheckSettingsSuffix(), gui);
			return null;
		}

		String javadocPath = config.getJavadocDirectory();
		if (javadocPath.isEmpty()) {
			String docsNotFound = EditorMessages.getString("no.javadoc.specified.alert");
			showError(JDK_PROBLEM_TITLE, docsNotFound + getCheckSettingsSuffix(), gui);
			return null;
		}

		return javadocPath;
	}

	/**
	 * HTTP roots are returned unchecked. A local path must exist, and its "api" subdirectory is
	 * preferred when present.
	 */
	private String validateJavadocDirectory(String javadocPath, boolean gui) {
		if (isHttpUrl(javadocPath))
			return javadocPath;

		File documentationPath = new File(javadocPath);
		if (!documentationPath.exists()) {
			String hrefDoesNotExist = EditorMessages
					.getString("javadoc.directory.does.not.exist.alert");
			hrefDoesNotExist += getCheckSettingsSuffix();
			showError(JDK_PROBLEM_TITLE, hrefDoesNotExist, gui);
			return null;
		}

		// prefer the "api" subdirectory if there is one
		File api = new File(documentationPath, "api");
		if (api.exists())
			return api.getPath();

		return javadocPath;
	}

	private String getCheckSettingsSuffix() {
		return ' ' + EditorMessages.getString("check.editor.settings.alert");
	}

	protected boolean isExternalTarget(String target) {
		return false;
	}

	/**
	 * When gui is true the message (or the title if the message is null) goes to the inline
	 * message; otherwise a warning dialog shows both.
	 */
	private void showError(String title, String message, boolean gui) {
		if (gui)
			showMessage(message != null ? message : title);
		else
			Application.get().showMessage(this, title, message, JOptionPane.WARNING_MESSAGE);
	}

	/**
	 * Splits off the anchor: "java/lang/String.html#length()" gives path "java/lang/String.html"
	 * and ref "#length()". Only the path part is checked on disk, and a missing file shows a
	 * message without stopping. In web mode the URL is shown in a dialog instead of being opened.
	 */
	private void openJavadocPage(String javadocRoot, String page) {
		int queryStart = page.indexOf('#');
		String pagePath;
		String refPart;
		if (queryStart < 0) {
			pagePath = page;
			refPart = null;
		} else {
			pagePath = page.substring(0, queryStart);
			refPart = page.substring(queryStart);
		}

		StringBuilder s = new StringBuilder();
		if (isHttpUrl(javadocRoot)) {
			// assume Javadoc on server
			s.append(javadocRoot);
			if (!javadocRoot.endsWith("/"))
				s.append("/");
			s.append(page);
		} else {
			File f = new File(javadocRoot, pagePath);
			if (!f.exists())
				showMessage(f.getPath() + " does not exist");

			try {
				URL url = f.toURI().toURL();
				s.append(url.toExternalForm());
				if (refPart != null)
					s.append(refPart);

				// On Windows Vista or later, a local URL with an anchor is wrapped in a temporary
				// page whose script sets window.location to the full URL, so the browser is handed
				// a plain file URL. An IOException keeps the direct URL.
				boolean tryTempFile = Util.isAtLeastWindowsVista() && refPart != null
						&& !Application.get().isWebMode();
				if (tryTempFile) {
					try {
						if (tempHtmlFile != null)
							tempHtmlFile.delete();

						tempHtmlFile = File.createTempFile("i4j", ".html");
						tempHtmlFile.deleteOnExit();
						PrintWriter pw = new PrintWriter(new FileWriter(tempHtmlFile));
						pw.print("<html><head></head><body><script type=\"text/javascript\">"
								+ "window.location=\"");
						pw.print(s);
						pw.println("\";</script></body></html>");
						pw.close();
						s.setLength(0);
						s.append(tempHtmlFile.toURI().toURL().toExternalForm());
					} catch (IOException ex) {
						// ignore
					}
				}
			} catch (MalformedURLException ex) {
				ex.printStackTrace();
			}
		}
		if (Application.get().isWebMode()) {
			Application.get().showMessage(BaseFrame.getActiveWindow(), s.toString(), null,
					JOptionPane.INFORMATION_MESSAGE);
		} else {
			try {
				Util.showUrl(new URI(s.toString()).toURL());
			} catch (MalformedURLException | URISyntaxException ex) {
				ex.printStackTrace();
			}
		}
	}

	public static boolean isHttpUrl(String s) {
		return s.startsWith("http://") || s.startsWith("https://");
	}

	/**
	 * The settings dialog is created once and reused. The JDK configuration is read before the
	 * dialog opens so a change of its ID afterwards clears the analyzer cache, and the tab size is
	 * applied only if the dialog was not cancelled.
	 */
	public void openSettings() {
		if (javadocViewer == null)
			javadocViewer = new JavaEditorSettingsPanel<>(getOwner(), this, getSettingsSource(),
					getSettingsKey());
		Model jdkConfig = getJdkConfig();
		javadocViewer.setVisible(true);
		if (!javadocViewer.isCanceled())
			applyTabSize();
		if (isJdkChanged(jdkConfig))
			analyzer.clearCache();
		inspector.inspect();
	}

	private void applyTabSize() {
		setTabSize(getConfig().getTabSize());
	}

	protected ModificationListener getSettingsSource() {
		return null;
	}

	/**
	 * Both null means unchanged, both present compares IDs, and exactly one null counts as a
	 * change.
	 */
	private boolean isJdkChanged(Model oldConfig) {
		Model newConfig = getJdkConfig();
		if (oldConfig == null && newConfig == null)
			return false;

		if (oldConfig != null && newConfig != null)
			return !oldConfig.getId().equals(newConfig.getId());

		return true;
	}

	public int getCaretIndent() {
		return getIndentWidth(getCaretLineText());
	}

	/**
	 * Counts leading whitespace, with each tab adding a full tab width rather than advancing to
	 * the next tab stop: "\t  x" with tab size 4 gives 6.
	 */
	public int getIndentWidth(String text) {
		int n = text.length();
		int indentWidth = 0;
		int tabSize = getTabSize();
		for (int i = 0; i < n; i++) {
			char ch = text.charAt(i);
			if (ch == '\t') {
				indentWidth += tabSize;
			} else if (Character.isWhitespace(ch)) {
				indentWidth++;
			} else {
				break;
			}
		}
		return indentWidth;
	}

	/**
	 * A null name from the dialog means no rename request is sent.
	 */
	public void applyRename(SymbolInfo symbol) {
		String newName = promptRename(symbol);
		if (newName != null)
			analyzer.requestCompletions(getText(), getCaretPosition(), newName, this::applyResult);
	}

	/**
	 * A non-null source is treated as an error message and shown instead of applying the items.
	 */
	public void applyResult(AnalysisRecord result) {
		String error = result.getSource();
		if (error != null) {
			Application.get().showMessage(this, error, null, JOptionPane.ERROR_MESSAGE);
		} else {
			applyTextChanges(result.getItems());
		}
	}

	/**
	 * The caret is computed from the original offsets before any edit. Edits are then applied in
	 * list order at their exact offsets, so each offset must already hold for the text left by the
	 * edits before it.
	 */
	public void applyTextChanges(List<SourceEdit> changes) {
		int caret = adjustCaretOffset(getCaretPosition(), changes);
		runSilently(() -> {
			for (SourceEdit f : changes) {
				try {
					getDocument().replace(f.getOffset(), f.getLength(), f.getReplacement(), null);
				} catch (BadLocationException ex) {
					ex.printStackTrace();
				}
			}
			setCaretPosition(caret);
		});
	}

	/**
	 * Only edits starting before the caret move it: caret 50 with an edit at 10 replacing 3
	 * characters by 7 ends at 54, while an edit at 60 leaves it unchanged.
	 */
	private int adjustCaretOffset(int origCaret, List<SourceEdit> changes) {
		int caret = origCaret;
		for (SourceEdit f : changes) {
			if (f.getOffset() < origCaret)
				caret += f.getReplacement().length() - f.getLength();
		}
		return caret;
	}

	/**
	 * The validator shows an error dialog and returns false for any value that is not a Java
	 * identifier.
	 */
	private String promptRename(SymbolInfo symbol) {
		return new InputDialogBuilder(BaseFrame.getActiveWindow())
				.setMessage(
						EditorMessages.getString("rename.header", symbol.getKind().getLabel(), symbol.getName()))
				.setTitle(EditorMessages.getString("rename.title")).setInitialValue(symbol.getName())
				.setValidator((value, parent) -> {
					if (!StringUtils.isJavaIdentifier(value)) {
						Application.get().showMessage(parent, EditorMessages.getString(".java.identifier.alert"),
								null, JOptionPane.ERROR_MESSAGE);
						return false;
					}
					return true;
				}).show();
	}

	public void refactorSelection() {
		runRefactoring(() -> analyzer.resolveCompletion(getText(), getSelectionRange()));
	}

	/**
	 * The supplier is evaluated between indenting and unindenting, so the edits it returns are
	 * applied to the indented text. The finally block removes the indent even if applying the
	 * edits throws.
	 */
	public void runRefactoring(Supplier<AnalysisRecord> changes) {
		runSilently(() -> {
			indentLines(true);
			try {
				applyTextChanges(changes.get().getItems());
			} finally {
				indentLines(false);
			}
		});
	}

	/**
	 * Shifts every line by getVersion() spaces, doing nothing when that is 0. Lines are walked
	 * from last to first so inserting at one line start does not move the starts still to be
	 * visited. Indenting skips blank lines, and unindenting only touches lines that begin with the
	 * full prefix. Caret and selection use their original offsets: with a width of 4 and a caret
	 * at 25 inside a line starting at 20, after non-blank lines at 0 and 10, three lines start
	 * before it and it moves to 37.
	 */
	private void indentLines(boolean indent) {
		int length = analyzer.getVersion();
		if (length == 0)
			return;

		String s = " ".repeat(length);
		int caretPos = getCaretPosition();
		int newCaret = caretPos;
		int selStart = getSelectionStart();
		int newSelStart = selStart;
		int selEnd = getSelectionEnd();
		int newSelEnd = selEnd;
		int lines = getLineCount();
		SyntaxDocument doc = getDocument();
		try {
			for (int linenum = 0; linenum < lines; ++linenum) {
				int lineStart = getLineStartOffset(lines - 1 - linenum);
				int mult = 0;
				String line = doc.getLineText(lineStart);
				if (indent) {
					if (!line.isBlank()) {
						doc.replace(lineStart, 0, s, null);
						mult++;
					}
				} else if (line.startsWith(s)) {
					mult--;
					doc.replace(lineStart, s.length(), null, null);
				}
				int delta = s.length() * mult;

				// fix selection
				if (lineStart < caretPos)
					newCaret += delta;
				if (lineStart < selStart)
					newSelStart += delta;
				if (lineStart < selEnd)
					newSelEnd += delta;
			}
			setCaretPosition(newCaret);
			if (hasSelectedText()) {
				setSelectionStart(newSelStart);
				setSelectionEnd(newSelEnd);
			}
		} catch (BadLocationException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Null signals that there is no selection.
	 */
	private Selection getSelectionRange() {
		Selection sel;
		if (hasSelectedText()) {
			int start = this.getSelectionStart();
			int end = this.getSelectionEnd();
			sel = Selection.create(start, end);
		} else {
			sel = null;
		}
		return sel;
	}

	public void expandSelection() {
		moveSelection(SelectionDirection.EXTEND);
	}

	public void shrinkSelection() {
		moveSelection(SelectionDirection.SHRINK);
	}

	/**
	 * The caret is put back after select so it does not jump to the range end; when no range is
	 * found, the selection is cleared.
	 */
	private void moveSelection(SelectionDirection direction) {
		int p = getCaretPosition();
		AnalysisResult3 ranges = analyzer.getDeclarationAt(getText(), p);
		Selection sel = findSelectionRange(ranges, direction);
		if (sel != null) {
			select(sel.getStart(), sel.getEnd());
			setCaretPosition(p);
		} else {
			getSelectionModel().clearSelection();
		}
	}

	/**
	 * Earlier ranges are treated as enclosing later ones. With ranges [0-100, 20-60, 30-40] and
	 * selection 20-60, the first contained range is 20-60: EXTEND returns 0-100 and SHRINK returns
	 * 30-40. With an empty selection at 35 nothing is contained, so 30-40, the last range, is
	 * returned. EXTEND from the first range selects the whole document, and SHRINK from the last
	 * returns null.
	 */
	private Selection findSelectionRange(AnalysisResult3 declarations, SelectionDirection direction) {
		List<Selection> ranges = declarations.getRanges();
		if (ranges.isEmpty())
			return null;

		int selStart = getSelectionStart();
		int selEnd = getSelectionEnd();
		int n = ranges.size();
		for (int i = 0; i < n; ++i) {
			Selection sel = ranges.get(i);
			int start = sel.getStart();
			int end = sel.getEnd();
			if (start >= selStart && end <= selEnd) {
				if (direction == SelectionDirection.EXTEND) {
					if (i > 0)
						return ranges.get(i - 1);

					return Selection.create(0, getDocumentLength());
				}

				if (start == selStart && end == selEnd) {
					if (i < n - 1)
						return ranges.get(i + 1);

					return null;
				}

				return sel;
			}
		}
		return ranges.getLast();
	}

	public void organizeImports() {
		analyzer.requestImports(getText(), edits -> {
			if (edits != null)
				applyImportChanges(edits);
		});
	}

	/**
	 * Keeps only imports the template does not already have and writes them as one "import x;"
	 * line each. Everything up to the header offset is replaced, and the caret is shifted by the
	 * size difference: header offset 30, 45 new characters and caret 100 give 115. An empty import
	 * list removes the old header entirely.
	 */
	private void applyImportChanges(EditList edits) {
		ScriptTemplate template = analyzer.getProjectModel();
		String importText = edits.getImports().stream().filter(i -> !template.isImported(i))
				.map(i -> "import " + i + ";").collect(Collectors.joining("\n"));
		template.setSource(getText());
		try {
			String headerText = importText + (importText.isEmpty() ? "" : "\n");
			int headerOffset = template.getHeaderOffset();
			int caret = getCaretPosition();
			getDocument().replace(0, headerOffset, headerText, null);
			setCaretPosition(caret + headerText.length() - headerOffset);
		} catch (BadLocationException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A null point places the popup below the caret.
	 */
	public void showQuickFixes(Point p) {
		List<ProblemId> problems = inspector.getProblemsAt(getCaretPosition());
		analyzer.requestEdits(getText(), problems,
				items -> showFixPopup(items, ProblemSource.QUICK_FIXES, p));
	}

	/**
	 * The items are updated in place when the popup is already open; other popups are only closed
	 * when it is being opened.
	 */
	private void showFixPopup(List<AnalysisResult2> items, ProblemSource type, Point p) {
		actionPopup.showProblems(items, type);
		if (!actionPopup.isPopupVisible()) {
			Point location = p == null ? getPopupLocation() : p;
			hideOtherPopups(actionPopup);
			actionPopup.showPopup(location.x, location.y);
		}
	}

	private void hideOtherPopups(CompletionPopup except) {
		for (CompletionPopup popup : popups) {
			if (popup.isPopupVisible() && popup != except)
				popup.dismiss();
		}
	}

	private Point getPopupLocation() {
		Point p = getCaretLocationOnScreen();
		return new Point(p.x, p.y + getLineHeight());
	}

	/**
	 * Import edits are applied before the preview edits. Any exception is printed and reported
	 * rather than thrown.
	 */
	public void applyQuickFix(AnalysisResult2 item) {
		try {
			quickFixApplying = true; // don't open popup after inspecting
			applyImportChanges(item.getEditList());
			applyResult(item.getPreview());
			inspectCode();
		} catch (Exception ex) {
			ex.printStackTrace();
			ErrorReporter.report(ex);
		}
	}

	public void showRefactorings() {
		analyzer.requestFormatEdits(getText(), getCaretPosition(), getSelectionStart(),
				getSelectionEnd(), inspector.getProblems(),
				items -> showFixPopup(items, ProblemSource.REFACTORINGS, null));
	}

	public void gotoNextIssue() {
		navigateIssue(false);
	}

	public void gotoPreviousIssue() {
		navigateIssue(true);
	}

	/**
	 * With forward true, the problem with the smallest start after the caret is chosen; with
	 * forward false, the one with the largest start whose end is before the caret. For caret 50
	 * and problems 10-20, 30-55 and 60-70, forward goes to 60 and backward to 10, since 30-55 ends
	 * after the caret.
	 */
	private void navigateIssue(boolean forward) {
		int caretPos = getCaretPosition();
		Predicate<Selection> predicate = forward ? r -> r.getStart() > caretPos
				: r -> r.getEnd() < caretPos;
		Comparator<Selection> c = forward ? Comparator.comparing(Selection::getStart)
				: Comparator.comparing(Selection::getStart).reversed();

		List<ProblemId> ids = inspector.getProblems();
		if (ids != null && !ids.isEmpty()) {
			ids.stream().sorted(c).filter(predicate).findFirst()
					.ifPresent(r -> setCaretPosition(r.getStart()));
		}
	}

	@Override
	public EditorPanelBase getEditorPanel() {
		return getActions();
	}

	@Override
	public EditorPanelBase getEditorActions() {
		return getActions();
	}

	private enum SelectionDirection {
		EXTEND, SHRINK;
	}

	/**
	 * Fills the marker eye with a gradient in the colour for the marker mode set by
	 * computeMarkerMode. It draws a focus-coloured border and restores the original colour before
	 * drawing the inspecting icon, which is centred in the eye while inspection runs.
	 */
	private static class MarkerBoxPainter extends DefaultMarkerEyePainter {
		public void paint(com.jidesoft.marker.MarkerArea markerArea, Graphics g, Rectangle rect) {
			CommonIcons.withRenderingHints(g, () -> {
				Color oldColor = g.getColor();
				switch (markerArea.getMode()) {
				case 0:
					g.setColor(DARK_INFO_COLOR);
					break;
				case 100:
					g.setColor(DARK_WARNING_COLOR);
					break;
				case 200:
					g.setColor(DARK_ERROR_COLOR);
					break;
				}
				Graphics2D g2 = (Graphics2D) g;
				g2.setPaint(new GradientPaint(rect.x, rect.y, g.getColor(), rect.width - 1,
						rect.height - 1, g.getColor().darker()));
				g.fillRect(rect.x, rect.y, rect.width, rect.height);
				g.setColor(CommonIcons.getColor("Button.default.focusedBorderColor"));
				g.drawRect(rect.x, rect.y, rect.width - 1, rect.height - 1);
				g.setColor(oldColor);
				if (markerArea.isInspecting()) {
					ImageIcon icon = IconsFactory.getImageIcon(DefaultMarkerStripePainter.class,
							"icons/inspecting.png");
					if (icon != null) {
						MarkerEye eye = markerArea.getMarkerEye();
						icon.paintIcon(eye, g, (eye.getWidth() - icon.getIconWidth()) / 2,
								(eye.getHeight() - icon.getIconHeight()) / 2);
					}
				}
			});
		}
	}
}
