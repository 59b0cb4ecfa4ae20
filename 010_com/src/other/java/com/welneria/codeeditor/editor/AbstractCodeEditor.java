/*
 * Java source editor that adds background inspection, issue markers, completion, parameter,
 * quick-fix and issue popups, Javadoc lookup, formatting, renaming and import organizing to the
 * base editor; language work is delegated to EditorServices, whose callbacks feed the popups or
 * return edits. Text changes made by code run inside changeTextProgrammatically, which raises a
 * shared flag so caret and selection events from those changes are ignored. A document version
 * counter is bumped on typed keys and on setText and is compared with the inspector's inspected
 * version to tell whether issues are current. initialize must finish before setText, caret events
 * or inspection callbacks arrive, because it creates the popups, the marker area and the inspector
 * they use.
 */
package com.welneria.codeeditor.editor;

import com.welneria.codeeditor.EditorMessages;
import com.welneria.codeeditor.analysis.AnalysisResult;
import com.welneria.codeeditor.analysis.ImportsResult;
import com.welneria.codeeditor.analysis.Inspection;
import com.welneria.codeeditor.analysis.InspectionFix;
import com.welneria.codeeditor.analysis.RefactoringResult;
import com.welneria.codeeditor.analysis.Refactorings.RenameRequest;
import com.welneria.codeeditor.analysis.SourceRange;
import com.welneria.codeeditor.analysis.TextEdit;
import com.welneria.codeeditor.config.EditorConfig;
import com.welneria.codeeditor.config.JdkConfiguration;
import com.welneria.codeeditor.config.EditorConfigMessages;
import com.welneria.codeeditor.config.SettingsProvider;
import com.welneria.codeeditor.config.SettingsStore;
import com.welneria.codeeditor.core.CodeEditor2;
import com.welneria.codeeditor.core.EditorModel;
import com.welneria.codeeditor.core.EditorSettings;
import com.welneria.codeeditor.javadoc.EditorPanel;
import com.welneria.codeeditor.editor.popup.CompletionPopup;
import com.welneria.codeeditor.editor.popup.ParameterPopup;
import com.welneria.codeeditor.editor.popup.QuickFixPopup;
import com.welneria.codeeditor.source.OffsetMapper;
import com.welneria.framework.AppServices;
import com.welneria.framework.gui.BaseFrame;
import com.welneria.framework.gui.ComponentConfigurer;
import com.welneria.framework.gui.DialogOption;
import com.welneria.framework.gui.ErrorReporter;
import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.InputDialog;
import com.welneria.framework.gui.TranslucentSyntaxStyle;
import com.welneria.framework.gui.laf.ThemeManager;
import com.welneria.framework.util.Identifiers;
import com.welneria.framework.util.JavaVersions;
import com.welneria.framework.util.JavadocPanel;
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
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.KeyEvent;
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

@SuppressWarnings("serial")
public abstract class AbstractCodeEditor<Options extends EditorOptions, Jdk extends JdkConfiguration> extends CodeEditor2 {

	/**
	 * Used both as a marker color key in the marker area and as a style id in the syntax style
	 * schema, so both registrations must keep the same number.
	 */
	public static final int INFO_MARKER_ID = 129;
	public static final int SUGGESTION_MARKER_ID = 130;

	private static final String JDK_CONFIG_ERROR = "JDK configuration problem";
	private static final Color ERROR_COLOR = new Color(0xCC4343);
	private static final Color WARNING_COLOR = new Color(0xE6B265);
	private static final Color INFO_COLOR = new Color(0x70CC89);
	/**
	 * Marker stripe colors are LightOrDarkColor pairs, while the matching INFO and SUGGESTION
	 * styles are swapped by applyMarkerStyles whenever the look and feel changes.
	 */
	private static final Color INFO_MARKER_COLOR = new LightOrDarkColor(new Color(102,204,255), new Color(64,115,150));
	public static final SyntaxStyle INFO_STYLE = new SyntaxStyle(new Color(230,242,255), Color.BLACK, Color.BLACK);
	public static final SyntaxStyle INFO_STYLE_DARK = new TranslucentSyntaxStyle(new Color(0x1B323F), INFO_MARKER_COLOR);
	private static final Color SUGGESTION_MARKER_COLOR = new LightOrDarkColor(new Color(255,153,255), new Color(129,77,129));
	public static final SyntaxStyle SUGGESTION_STYLE = new SyntaxStyle(new Color(255,230,255), Color.BLACK, Color.BLACK);
	public static final SyntaxStyle SUGGESTION_STYLE_DARK = new TranslucentSyntaxStyle(new Color(0x422742), SUGGESTION_MARKER_COLOR);
	private static final int MARKER_EYE_SIZE = 10;
	
	private EditorServices services;
	private CompletionPopup completionPopup;
	private QuickFixPopup quickFixPopup;
	private ParameterPopup parameterPopup;
	private IssuePopup issuePopup;
	/**
	 * Caret offset at the last explicit completion request; a completion result that arrives after
	 * the caret has moved before this offset closes the popup.
	 */
	private int completionStartOffset;
	private List<String> keywords;
	private Inspector inspector;
	private JavadocWindow javadocWindow;
	private CaretListener caretListener;
	/**
	 * At most one redirect page is kept per editor: openUrl deletes the previous file before
	 * creating the next, and each is also marked for deletion on exit.
	 */
	private File tempHtmlFile = null;
	/**
	 * Incremented for every typed key and every setText; isInspectionCurrent compares it with the
	 * inspector's inspected version.
	 */
	private long documentVersion;
	private MarkerArea markerArea;
	/**
	 * True while a programmatic change runs; caretUpdated and select do nothing while it is set.
	 */
	private boolean programmaticChange;
	/**
	 * Null until createPopups runs, which updateUI checks before refreshing the popups.
	 */
	private List<EditorPopup> popups;
	/**
	 * Set by applyInspectionFix and cleared by finishInspection, so the issue popup stays closed
	 * until the fixed text has been inspected again.
	 */
	private boolean suppressCaretPopup;

	protected AbstractCodeEditor(EditorServices services, Window parent, EditorConfig cfg, String initialText) {
		super(parent,cfg,initialText);
		this.services = services;
	}
	
	public abstract EditorPanel createEditorPanel(Window parent);
	public abstract Jdk getJdk();
	protected abstract boolean hasJavadocSupport();
	protected abstract SettingsStore<Jdk> getSettingsStore();
	
	protected String getDefaultJavadocPath() {
		return null;
	}
	
	public SettingsProvider<Jdk> getSettingsProvider() {
		return getSettingsStore().getProvider();
	}
	
	public EditorServices getServices() {
		return services;
	}
	
	public Options getOptions() {
		// Works because the base class stores the model under its own getEditorModel; calling
		// super avoids looping through the override below, which itself calls this method.
		return (Options)super.getEditorModel();
	}
	
	/**
	 * Only the completion, quick-fix and parameter popups are hidden here; the issue popup is
	 * driven by caret position in updatePopupAtCaret.
	 */
	public void hidePopups() {
		completionPopup.hidePopup();
		quickFixPopup.hidePopup();
		parameterPopup.hidePopup();
	}

	public List<String> getKeywords() {
		return keywords;
	}

	public void setKeywords(List<String> keywords) {
		this.keywords = keywords;
		// Replaces the Java token marker installed by initialize, so highlighting then follows the
		// given keyword list.
		setTokenMarker(new KeywordTokenMarker(keywords));
	}

	@Override
	public void setText(String text) {
		// Markers are cleared before the new text goes in and the inspector is cleared after it,
		// so no issue from the old text stays attached to offsets in the new one.
		getMarkerModel().clearMarkers();
		changeTextProgrammatically(() -> super.setText(text));
		inspector.clear();
		getOptions().getRevertAction().setEnabled(false);
		bumpVersion();
		inspectCode();
	}
	
	@Override
	public void changeTextProgrammatically(Runnable run) {
		// The previous flag value is saved and restored rather than reset to false, so nested
		// calls such as applyEdit calling applyEdits keep the flag raised until the outermost call
		// ends.
		boolean prev = programmaticChange;
		programmaticChange = true;
		try {
			run.run();
		} finally {
			programmaticChange = prev;
			scrollToCaret();
			inspectCode();
		}
	}

	@Override
	protected void initialize() {
		// Order matters: popups need the document, the marker area and inspector must exist before
		// document listeners fire, and the look-and-feel listener needs the marker area from
		// setupMarkers.
		super.initialize();
		applyTabSize();
		setTokenMarker(new JavaTokenMarker());
		createPopups();
		setupMarkers();
		installTooltips();
		ComponentConfigurer.addLookAndFeelListener(this, AbstractCodeEditor::applyMarkerStyles);
	}
	
	@Override
	public void updateUI() {
		super.updateUI();
		// updateUI can run before createPopups has filled the popup list, in which case there is
		// nothing to refresh.
		if (popups!=null) {
			for (EditorPopup popup : popups) {
				SwingUtilities.updateComponentTreeUI(popup);
			}
		}
	}

	private void createPopups() {
		completionPopup = new CompletionPopup(this);
		quickFixPopup = new QuickFixPopup(this);
		parameterPopup = new ParameterPopup(this);
		issuePopup = new IssuePopup(this);
		popups = List.of(completionPopup, quickFixPopup, parameterPopup, issuePopup);
		SyntaxDocument document = getDocument();
		// These document properties give the comment delimiters used for Java text.
		document.putProperty("blockCommentStart", "/*");
		document.putProperty("blockCommentEnd", "*/");
		document.putProperty("lineComment", "//");
		caretListener = new CaretListener(this);
		addCaretListener(caretListener);
		getPainter().addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				hidePopups();
			}
		});
	}

	private void setupMarkers() {
		markerArea = new MarkerArea(this);
		// Ids 0 and 1 get the error and warning colors, the two registered ids above 1 get the
		// info and suggestion colors.
		markerArea.registerMarkerColor(0, new LightOrDarkColor(MarkerArea.DEFAULT_ERROR_COLOR, ERROR_COLOR));
		markerArea.registerMarkerColor(1, new LightOrDarkColor(MarkerArea.DEFAULT_WARNING_COLOR, WARNING_COLOR));
		markerArea.registerMarkerColor(INFO_MARKER_ID, INFO_MARKER_COLOR);
		markerArea.registerMarkerColor(SUGGESTION_MARKER_ID, SUGGESTION_MARKER_COLOR);
		inspector = new Inspector(this);
		// Automatic inspection in the base editor is switched off; inspection is started from the
		// document listener below instead, on inserts and removals only, since attribute changes
		// do not alter the text.
		setAutoInspecting(false);
		getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				inspectCode();
			}
			@Override
			public void removeUpdate(DocumentEvent e) {
				inspectCode();
			}
			@Override
			public void changedUpdate(DocumentEvent e) {}
		});
	}
	
	public boolean isInspectionCurrent() {
		return documentVersion == inspector.getInspectedVersion();
	}
	
	@Override
	public void processKeyEvent(KeyEvent e) {
		// Only KEY_TYPED events change the version, and it is bumped before the base editor
		// handles the key.
		if (e.getID() == KeyEvent.KEY_TYPED) {
			bumpVersion();
		}
		super.processKeyEvent(e);
	}

	private void applyMarkerStyles() {
		MarkerEye markerEye = markerArea.getMarkerEye();
		markerEye.setPreferredSize(GuiUtils.scaleDimension(new Dimension(MARKER_EYE_SIZE, MARKER_EYE_SIZE)));
		// The custom eye painter and the translucent styles are used only in a dark theme;
		// otherwise the library defaults and the light styles are installed.
		markerEye.setPainter(ThemeManager.isDark2() ? new MarkerEyeRenderer() : new DefaultMarkerEyePainter());
		SyntaxStyleSchema styles = getStyles();
		if (ThemeManager.isDark2()) {
			styles.addStyle(INFO_MARKER_ID, INFO_STYLE_DARK);
			styles.addStyle(SUGGESTION_MARKER_ID, SUGGESTION_STYLE_DARK);
		} else {
			styles.addStyle(INFO_MARKER_ID, INFO_STYLE);
			styles.addStyle(SUGGESTION_MARKER_ID, SUGGESTION_STYLE);
		}
	}

	@Override
	public void unindentSelection() {
		// Each of these base editing commands is wrapped so that its text change counts as
		// programmatic: caret events are ignored while it runs and inspection is requested after
		// it.
		changeTextProgrammatically(super::unindentSelection);
	}
	
	@Override
	public void toggleCase() {
		changeTextProgrammatically(super::toggleCase);
	}
	
	@Override
	public void replace() {
		changeTextProgrammatically(super::replace);
	}
	
	@Override
	public void clipboardPaste() {
		changeTextProgrammatically(super::clipboardPaste);
	}
	
	@Override
	public void pasteWithDialog() {
		changeTextProgrammatically(super::pasteWithDialog);
	}
	
	@Override
	public void joinLines() {
		changeTextProgrammatically(super::joinLines);
	}
	
	@Override
	public void indentSelection() {
		changeTextProgrammatically(super::indentSelection);
	}
	
	@Override
	public void duplicateSelection() {
		changeTextProgrammatically(super::duplicateSelection);
	}
	
	@Override
	public void deleteWord() {
		changeTextProgrammatically(super::deleteWord);
	}
	
	@Override
	public void deleteLine() {
		changeTextProgrammatically(super::deleteLine);
	}
	
	@Override
	public void deleteChar() {
		changeTextProgrammatically(super::deleteChar);
	}
	
	@Override
	public void clipboardCut() {
		changeTextProgrammatically(super::clipboardCut);
	}

	public void inspectCode(DocumentEvent e) {
		// Debounced inspection: the single-shot timer is created on first use, and each call
		// restarts it, so inspectNow runs 300 ms after the last call; for example calls at 0, 100
		// and 250 ms lead to one inspection at about 550 ms.
		if (_inspectionTimer == null) {
			_inspectionTimer = new Timer(300, evt -> inspector.inspectNow());
			_inspectionTimer.setRepeats(false);
		}
		if (_inspectionTimer.isRunning()) {
			_inspectionTimer.restart();
		} else {
			_inspectionTimer.start();
		}
	}
	
	public void beginInspection() {
		markerArea.setInspecting(true);
	}

	public void finishInspection() {
		// The issues are read before the marker area leaves inspecting mode so that the stripe
		// mode and the next and previous issue actions are set from the same list.
		List<Inspection> results = inspector.getIssues();
		markerArea.setInspecting(false);
		markerArea.setMode(modeFor(results));
		boolean issuesExist = !results.isEmpty();
		getOptions().getNextIssueAction().setEnabled(issuesExist);
		getOptions().getPreviousIssueAction().setEnabled(issuesExist);
		suppressCaretPopup = false;
		updatePopupAtCaret();
	}
	
	private int modeFor(List<Inspection> results) {
		// Mode 200 wins over 100 and 100 over 0; MarkerEyeRenderer picks the error, warning or
		// info color from the same three values.
		if (results.stream().anyMatch(Inspection::isError)) {
			return 200;
		}
		if (results.stream().anyMatch(Inspection::isWarning)) {
			return 100;
		}
		return 0;
	}

	void bumpVersion() {
		documentVersion++;
		// The inspector is told later on the event queue, after the current event, such as the key
		// being processed, has been handled.
		EventQueue.invokeLater(() -> inspector.onDocumentChanged());
	}
	
	public long getVersion() {
		return documentVersion;
	}

	public void refreshInspection() {
		inspector.requestInspection(documentVersion);
	}

	@Override
	public void caretUpdated(CaretEvent evt) {
		// Caret events caused by programmatic changes are dropped entirely, including the popup
		// update; the inspector hears only caret events whose type is 1.
		if (!programmaticChange) {
			super.caretUpdated(evt);
			if (evt.getType()==1) {
				inspector.onCaretMoved(documentVersion);
			}
			updatePopupAtCaret();
		}
	}
	
	@Override
	public void select(int newStart, int newEnd, boolean z) {
		// Selection requests made while a programmatic change runs are ignored.
		if (!programmaticChange) {
			super.select(newStart, newEnd, z);
		}
	}

	private void updatePopupAtCaret() {
		if (suppressCaretPopup) {
			return;
		}
		List<Inspection> issues = inspector.getIssuesAt(getCaretPosition());
		if (!issues.isEmpty()) {
			// When several issues cover the caret, the popup is anchored at the start of the line
			// holding the earliest issue start.
			Point p = lineToScreenPoint(getLineNumber(issues.stream().mapToInt(SourceRange::getStartOffset).min().getAsInt()));
			issuePopup.showPopup(p.x, p.y);
		} else {
			if (issuePopup.isPopupVisible()) {
				issuePopup.hidePopup();
			}
		}
	}
	
	private Point lineToScreenPoint(int line) {
		int py = (line - getFirstLine()) * getLineHeight();
		int px = columnToX(line, 0);
		Point p = new Point(px, py);
		SwingUtilities.convertPointToScreen(p, getPainter());
		return p;
	}

	private void installTooltips() {
		CodeEditorPainter painter = getPainter();
		painter.addMouseMotionListener(new MouseMotionAdapter() {
			@Override
			public void mouseMoved(MouseEvent e) {
				int x = e.getX();
				int y = e.getY();
				// The tooltip lists every issue at the offset under the mouse, one message per
				// line, and is removed when there is none.
				int offset = xyToOffset(x, y);
				List<Inspection> issues = inspector.getIssuesAt(offset);
				if (!issues.isEmpty()) {
					painter.setToolTipText(issues.stream().map(Inspection::getMessage).collect(Collectors.joining("\n")));
				} else {
					painter.setToolTipText(null);
				}
			}
		});
	}

	public void formatDocument() {
		services.formatDocument();
	}
	
	public void requestCompletion(boolean explicit, boolean onDemand) {
		hideOtherPopups(completionPopup);
		// Only explicit requests record the start offset and skip lines whose trimmed text begins
		// with a line comment; other requests keep the earlier start offset.
		if (explicit) {
			completionStartOffset = getCaretPosition();
			if (getLineText(getLineNumber(completionStartOffset)).trim().startsWith("//")) {
				return;
			}
		}
		services.requestCompletions(getText(), getCaretPosition(), onDemand, list -> {
			// The result is dropped if the caret moved before the start offset or the list is
			// null; an empty list closes the popup when on demand, or when the popup is already
			// open.
			if (getCaretPosition()<completionStartOffset || list==null || (onDemand && list.isEmpty())) {
				completionPopup.hidePopup();
			} else {
				completionPopup.setCompletions(list);
				if (!completionPopup.isPopupVisible()) {
					Point p = getPopupLocation();
					completionPopup.showPopup(p.x, p.y);
				} else {
					if (list.isEmpty()) {
						completionPopup.hidePopup();
					}
				}
			}
		});
	}

	public CompletionPopup getCompletionPopup() {
		return completionPopup;
	}
	
	public void showParameterInfo() {
		hideOtherPopups(parameterPopup);
		services.requestParameterInfo(getText(), getCaretPosition(), signatures -> {
			// The parameter popup is positioned only when it first opens; later results just
			// replace its contents.
			parameterPopup.setParameterInfo(signatures);
			if (!parameterPopup.isPopupVisible()) {
				Point p = getPopupLocation();
				parameterPopup.showPopup(p.x, p.y);
			}
		});
	}

	public QuickFixPopup getQuickFixPopup() {
		return quickFixPopup;
	}

	public ParameterPopup getParameterPopup() {
		return parameterPopup;
	}

	public void refreshServices() {
		services.refresh();
	}

	public void showJavadocIndex() {
		openUrl(getSettingsProvider().getDocumentationUrl(), "index.html");
	}
	
	public void showJavadocAtCaret() {
		services.requestJavadoc(getText(), getCaretPosition(), result -> {
			// An unresolved result is still shown when its path is accepted as a documentation
			// link; a null result or any other case gives the message instead.
			if (result != null && (result.isResolved() || isDocumentationLink(result.getPath()))) {
				showJavadocFor(result.getPath(), true);
			} else {
				showMessage("No Javadoc is available at the current caret position.");
			}
		});
	}
	
	public void showJavadoc(String fqn) {
		services.resolveJavadoc(fqn, result -> {
			if (result!=null) {
				showJavadocFor(result.getPath(), false);
			}
		});
	}
	
	private void showJavadocFor(String docPath, boolean showMessages) {
		docPath = resolveDocPath(docPath);
		// Documentation links open against the configured documentation URL; other paths need a
		// Javadoc root from the JDK settings, and either step returning null stops without opening
		// anything.
		if (isDocumentationLink(docPath)) {
			openUrl(getSettingsProvider().getDocumentationUrl(), docPath);
		} else {
			String javadocRoot = getJavadocRoot(showMessages);
			if (javadocRoot==null) {
				return;
			}
			javadocRoot = resolveJavadocDirectory(javadocRoot, showMessages);
			if (javadocRoot==null) {
				return;
			}
			openUrl(javadocRoot, docPath);
		}
	}
	
	protected String resolveDocPath(String docPath) {
		return docPath;
	}
	
	private String getJavadocRoot(boolean showMessages) {
		if (!hasJavadocSupport()) {
			// Without Javadoc support the root is a message-bundle value looked up with
			// JavaVersions.LATEST, and the JDK settings are not consulted.
			return EditorConfigMessages.getString(JavaVersions.LATEST);
		}
		Jdk jdk = getJdk();
		if (jdk==null) {
			showAlert(JDK_CONFIG_ERROR, EditorMessages.getString("configured.jdk.not.found.alert") + getSettingsHint(), showMessages);
			return null;
		}
		String javadocRoot = jdk.getJavadocPath();
		// An empty path counts as unset and stops lookup with an alert.
		if (javadocRoot.isEmpty()) {
			showAlert(JDK_CONFIG_ERROR, EditorMessages.getString("no.javadoc.specified.alert") + getSettingsHint(), showMessages);
			return null;
		}
		return javadocRoot;
	}
	
	private String resolveJavadocDirectory(String javadocRoot, boolean showMessages) {
		// URL roots pass through unchanged; a local root must exist, and its api subdirectory is
		// preferred when present.
		if (!isUrl(javadocRoot)) {
			File path = new File(javadocRoot);

			if (!path.exists()) {
				showAlert(JDK_CONFIG_ERROR, EditorMessages.getString("javadoc.directory.does.not.exist.alert") + getSettingsHint(), showMessages);
				return null;
			}

			File apidoc = new File(path, "api");

			if (apidoc.exists()) {
				javadocRoot = apidoc.getPath();
			}
		}
		return javadocRoot;
	}

	private String getSettingsHint() {
		return " " + EditorMessages.getString("check.editor.settings.alert");
	}
	
	protected boolean isDocumentationLink(String docPath) {
		return false;
	}

	private void showAlert(String title, String message, boolean showMessages) {
		// With showMessages true the text goes to the editor's message display, using the title
		// when the message is null; otherwise it becomes a warning alert from the application
		// services.
		if (showMessages) {
			showMessage(message != null ? message : title);
		} else {
			AppServices.getInstance().showAlert(this, title, message, JOptionPane.WARNING_MESSAGE);
		}
	}

	private void openUrl(String baseUrl, String link) {
		// separate page and fragment
		int fragmentIndex = link.indexOf('#');
		String page, fragment;
		if (fragmentIndex < 0) {
			page = link;
			fragment = null;
		} else {
			page = link.substring(0, fragmentIndex);
			fragment = link.substring(fragmentIndex);
		}

		// append them to baseURL
		StringBuilder sb = new StringBuilder();

		// For a URL base the whole link, fragment included, is appended after one slash; for a
		// file base only the page part goes into the file path and the fragment is added to the
		// file URL.
		if (isUrl(baseUrl)) {
			sb.append(baseUrl);
			if (!baseUrl.endsWith("/")) {
				sb.append("/");
			}
			sb.append(link);
		} else {
			File file = new File(baseUrl, page);
			// A missing file only shows a message; the URL is still built and opened.
			if (!file.exists()) {
				showMessage(file.getPath() + " does not exist");
			}

			try {
				sb.append(file.toURI().toURL().toExternalForm());
				if (fragment != null) {
					sb.append(fragment);
				}

				// on Windows, open the page with fragment through a local html file that redirects to it
				if (Util.isAtLeastWindowsVista() && fragment != null && !AppServices.getInstance().isTrialMode()) {
					try {
						// The previous redirect file is deleted before a new one is made, and the
						// redirect page's URL then replaces the built one.
						if (tempHtmlFile != null) {
							tempHtmlFile.delete();
						}
						tempHtmlFile = File.createTempFile("i4j", ".html");
						tempHtmlFile.deleteOnExit();
						PrintWriter out = new PrintWriter(new FileWriter(tempHtmlFile));
						out.print("<html><head></head><body><script type=\"text/javascript\">window.location=\"");
						out.print(sb);
						out.println("\";</script></body></html>");
						out.close();

						sb.setLength(0);
						sb.append(tempHtmlFile.toURI().toURL().toExternalForm());
					} catch (IOException e) {
						// ignore
					}
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}

		// In trial mode the URL is shown as text in an alert rather than opened.
		if (AppServices.getInstance().isTrialMode()) {
			AppServices.getInstance().showAlert(BaseFrame.getCurrentWindow(), sb.toString(), null, JOptionPane.INFORMATION_MESSAGE);
		} else {
			try {
				URL url = new URI(sb.toString()).toURL();
				Util.showUrl(url);
			} catch (MalformedURLException | URISyntaxException ex) {
				ex.printStackTrace();
			}
		}
	}

	public static boolean isUrl(String path) {
		// Only http and https prefixes count, and the check is case-sensitive; any other string is
		// treated as a file path.
		return path.startsWith("http://") || path.startsWith("https://");
	}

	public void showJavadocWindow() {
		// The window is created once and reused; its header and default path are fixed at
		// creation.
		if (javadocWindow == null) {
			javadocWindow = new JavadocWindow<>(getOwnerWindow(), this, createJavadocHeader(), getDefaultJavadocPath());
		}
		// The JDK is captured before the window is shown so that hasJdkChanged can compare it with
		// the one configured after the window returns.
		Jdk prevJdk = getJdk();
		javadocWindow.setVisible(true);
		// Tab size is reapplied only when the window was not canceled, while the JDK comparison
		// and the fresh inspection run in every case.
		if (!javadocWindow.isCanceled()) {
			applyTabSize();
		}
		if (hasJdkChanged(prevJdk)) {
			services.onJdkChanged();
		}
		inspector.inspectNow();
	}

	private void applyTabSize() {
		setTabSize(getSettingsProvider().getTabSize());
	}
	
	protected JavadocPanel createJavadocHeader() {
		return null;
	}

	private boolean hasJdkChanged(Jdk prevJdk) {
		Jdk newJdk = getJdk();
		// Two nulls count as unchanged, exactly one null as changed, and otherwise the ids are
		// compared with equals.
		if (prevJdk == null && newJdk == null) {
			return false;
		}
		if (prevJdk == null || newJdk == null) {
			return true;
		}
		return !prevJdk.getId().equals(newJdk.getId());
	}
	
	public int getCurrentLineIndent() {
		return measureIndent(getCurrentLineText());
	}
	
	/**
	 * Each tab adds a whole tab size rather than moving to the next tab stop, so with tab size 4
	 * the line "\t  x" measures 6; an all-whitespace line returns its full width.
	 */
	public int measureIndent(String line) {
		int len = line.length();
		int indent = 0;
		int tabSize = getTabSize();
		for (int i = 0; i < len; i++) {
			char c = line.charAt(i);
			if (c=='\t') {
				indent += tabSize;
			} else if (Character.isWhitespace(c)) {
				indent++;
			} else {
				return indent;
			}
		}
		return indent;
	}
	
	public void renameSymbol(RenameRequest rr) {
		String newName = promptRename(rr);
		// A null name means the dialog produced no value and nothing is renamed.
		if (newName != null) {
			services.rename(getText(), getCaretPosition(), newName, this::applyRefactoring);
		}
	}
	 
	public void applyRefactoring(RefactoringResult result) {
		String failureMessage = result.getErrorMessage();
		if (failureMessage != null) {
			AppServices.getInstance().showAlert(this, failureMessage, null, JOptionPane.ERROR_MESSAGE);
		} else {
			applyEdits(result.getEdits());
		}
	}

	public void applyEdits(List<TextEdit> edits) {
		selectNone();
		// The caret target is computed from the caret position before any edit is applied.
		int newCaret = computeCaretAfterEdits(getCaretPosition(), edits);
		changeTextProgrammatically(() -> {
			for (TextEdit edit : edits) {
				try {
					// Edits are applied one at a time in list order at their given offsets; an
					// edit with a bad location is printed and skipped and the rest still run.
					getDocument().replace(edit.getOffset(), edit.getLength(), edit.getReplacement(), null);
				} catch (BadLocationException e) {
					e.printStackTrace();
				}
			}
			setCaretPosition(newCaret);
			updateBracketHighlight(newCaret);
		});
	}

	private int computeCaretAfterEdits(int origCaretPos, List<TextEdit> edits) {
		int newPos = origCaretPos;
		for (TextEdit edit : edits) {
			// Only edits starting before the caret move it: with the caret at 50, an edit at 10
			// that replaces 3 characters with 5 gives 52, while an edit at 60 leaves it alone.
			if (edit.getOffset() < origCaretPos) {
				newPos += edit.getReplacement().length() - edit.getLength();
			}
		}
		// The result is clamped between 0 and the document length minus one.
		return Math.min(Math.max(0, newPos), getDocument().getLength()-1);
	}
	
	private String promptRename(RenameRequest rr) {
		return new InputDialog(BaseFrame.getCurrentWindow())
			  .header(EditorMessages.getString("rename.header", rr.getSymbolKind().getDisplayName(), rr.getName()))
			  .title(EditorMessages.getString("rename.title"))
			  .initialValue(rr.getName())
			  .validator((value,sender) -> {
				  // Non-identifiers are rejected with an error alert and the validator returns
				  // false.
				  if (!Identifiers.isJavaIdentifier(value)) {
					  AppServices.getInstance().showAlert(sender, EditorMessages.getString(".java.identifier.alert"), null, JOptionPane.ERROR_MESSAGE);
					  return false;
				  }
				  return true;
			  })
			  .showDialog();
	}
	
	public void formatSelection() {
		// The supplier calls getText and getSelectionScope only when applyEdit runs it, so they
		// see the text and selection after indentLines has shifted them.
		applyEdit(() -> services.formatRange(getText(), getSelectionScope()));
	}

	public void applyEdit(Supplier<RefactoringResult> run) {
		changeTextProgrammatically(() -> {
			// Every non-blank line is indented before the supplier runs and unindented in finally
			// afterwards, even if the supplier or the edits throw.
			indentLines(true);
			try {
				applyEdits(run.get().getEdits());
			} finally {
				indentLines(false);
			}
		});
	}

	private void indentLines(boolean indent) {
		int tabSize = services.getIndentWidth();
		// An indent width of 0 makes this a no-op, so the supplier then runs on the text
		// unchanged.
		if (tabSize==0) {
			return;
		}
		String tab = " ".repeat(tabSize);
		int caretPosition = getCaretPosition();
		int caretPos = caretPosition;
		int selectionStart = getSelectionStart();
		int selStart = selectionStart;
		int selectionEnd = getSelectionEnd();
		int selEnd = selectionEnd;
		int totalLines = getLineCount();
		SyntaxDocument document = getDocument();
		try {
			// iterate backwards so that changes don't shift the start offsets of lines not yet processed
			for (int i=0; i<totalLines; i++) {
				int line = totalLines - 1 - i;
				int off = getLineStartOffset(line);
				int direction = 0;
				String text = document.getLineText(off);
				if (indent) {
					// Indenting skips blank lines; unindenting changes only lines that start with
					// the full run of spaces, so a line with fewer leading spaces stays as it is.
					if (!text.isBlank()) {
						document.replace(off, 0, tab, null);
						direction = 1;
					}
				} else {
					if (text.startsWith(tab)) {
						direction = -1;
						document.replace(off, tab.length(), null, null);
					}
				}
				int delta = direction * tab.length();
				// Offsets are compared with the caret and selection taken before any change: with
				// width 4 and non-blank lines starting at 0, 10 and 25, a caret at 20 moves to 28.
				if (off < caretPosition) {
					caretPos += delta;
				}
				if (off < selectionStart) {
					selStart += delta;
				}
				if (off < selectionEnd) {
					selEnd += delta;
				}
			}
			setCaretPosition(caretPos);
			// Selection bounds are written back only when a selection exists; the caret is always
			// restored.
			if (hasSelection()) {
				setSelectionStart(selStart);
				setSelectionEnd(selEnd);
			}
		} catch (BadLocationException e) {
			e.printStackTrace();
		}
	}

	private enum SelectionDirection {
		EXTEND, SHRINK
	}
	
	private SourceRange getSelectionScope() {
		if (hasSelection()) {
			return SourceRange.create(getSelectionStart(), getSelectionEnd());
		}
		// Null is passed on when nothing is selected.
		return null;
	}

	public void expandSelection() {
		changeSelection(SelectionDirection.EXTEND);
	}

	public void shrinkSelection() {
		changeSelection(SelectionDirection.SHRINK);
	}
	
	private void changeSelection(SelectionDirection dir) {
		int origCaretPos = getCaretPosition();
		AnalysisResult result = services.getSelectionRanges(getText(), origCaretPos);
		SourceRange range = findSelectionRange(result, dir);
		if (range!=null) {
			select(range.getStartOffset(), range.getEndOffset());
			// The caret is put back at its original offset after the range is selected; when no
			// range is found the selection is cleared.
			setCaretPosition(origCaretPos);
		} else {
			getSelectionModel().clearSelection();
		}
	}

	private SourceRange findSelectionRange(AnalysisResult result, SelectionDirection dir) {
		// The code reads the list as ordered from widest at index 0 to narrowest at the end; it
		// looks for the first range lying inside the current selection.
		List<SourceRange> ranges = result.getRanges();
		if (ranges.isEmpty()) {
			return null;
		}
		int selectionStart = getSelectionStart();
		int selectionEnd = getSelectionEnd();
		int count = ranges.size();
		for (int i=0; i<count; i++) {
			SourceRange range = ranges.get(i);
			int start = range.getStartOffset();
			int end = range.getEndOffset();
			// With ranges [0,100], [20,60], [30,40] and selection [30,40], EXTEND returns [20,60];
			// SHRINK from [20,60] returns [30,40], and from [30,40] returns null.
			if (start >= selectionStart && end <= selectionEnd) {
				if (dir==SelectionDirection.EXTEND) {
					if (i > 0) {
						return ranges.get(i-1);
					} else {
						// Extending from the widest range selects the whole document.
						return SourceRange.create(0, getDocumentLength());
					}
				} else {
					if (start==selectionStart && end==selectionEnd) {
						if (i < count - 1) {
							return ranges.get(i+1);
						}
						return null;
					}
					return range;
				}
			}
		}
		// When no range fits inside the selection, as with an empty selection at the caret, the
		// narrowest range is chosen for either direction.
		return ranges.getLast();
	}
	
	public void organizeImports() {
		services.requestImports(getText(), result -> {
			if (result!=null) {
				applyImports(result);
			}
		});
	}

	private void applyImports(ImportsResult result) {
		OffsetMapper decodedHelper = services.getOffsetMapper();
		// Imports the mapper reports as already imported are dropped, and this filter runs before
		// parse is called on the current text below.
		String newImportBlock = result.getImports().stream()
				.filter(imp -> !decodedHelper.isImported(imp))
				.map(s -> "import " + s + ";")
				.collect(Collectors.joining("\n"));
		decodedHelper.parse(getText());
		// A trailing newline is added only when at least one import remains.
		String importText = newImportBlock + (newImportBlock.isEmpty() ? "" : "\n");
		int importsLen = decodedHelper.getImportsEnd();
		int origPos = getCaretPosition();
		changeTextProgrammatically(() -> {
			try {
				// The text from 0 to the imports end is replaced, and the caret moves by the
				// length change: with the imports ending at 40, a new block of 26 characters and
				// the caret at 100, the caret goes to 86.
				getDocument().replace(0, importsLen, importText, null);
				setCaretPosition(origPos + importText.length() - importsLen);
			} catch (BadLocationException e) {
				throw new RuntimeException(e);
			}
		});
	}

	public void showQuickFixes(Point pos) {
		// True means the user declined to expand the fragment, so no quick fixes are requested.
		if (confirmRefactoring()) {
			return;
		}
		List<Inspection> issues = inspector.getIssuesAt(getCaretPosition());
		// Only issues at the caret go to the quick-fix request, and the popup opens at the given
		// point.
		services.requestQuickFixes(getText(), issues, results -> showPopupResults(results, QuickFixPopup.ResultKind.QUICK_FIXES, pos));
	}

	public boolean confirmRefactoring() {
		OffsetMapper mapper = services.getOffsetMapper();
		// For a fragment the user may proceed: the whole document is replaced by the full text in
		// one compound edit, and selection and caret are shifted by the fragment offset, so a
		// caret at 15 with offset 120 moves to 135.
		if (mapper.isFragment()) {
			if (AppServices.getInstance().askChoice(this, 
					EditorMessages.getString("refactoring.not.supported.alert"), 
					EditorMessages.getString("refactoring.not.supported.message"),
					DialogOption.PROCEED, DialogOption.CANCEL, JOptionPane.QUESTION_MESSAGE).isAccepted()) {
				int origOffset = mapper.getFragmentOffset();
				String origText = mapper.getFullText();
				int origStart = getSelectionStart();
				int origEnd = getSelectionEnd();
				int pos = getCaretPosition();
				selectNone();
				SyntaxDocument doc = getDocument();
				doc.beginCompoundEdit();
				try {
					doc.remove(0, doc.getLength());
					doc.insertString(0, origText, null);
				} catch (BadLocationException e) {
					throw new RuntimeException(e);
				} finally {
					doc.endCompoundEdit();
				}
				select(origStart + origOffset, origEnd + origOffset, true);
				setCaretPosition(pos + origOffset);
				return false;
			}
			// True tells the caller to stop; false means go on, whether the text was expanded or
			// was no fragment.
			return true;
		}
		return false;
	}

	private void showPopupResults(List<InspectionFix> results, QuickFixPopup.ResultKind kind, Point pos) {
		quickFixPopup.setResults(results, kind);
		// When the popup is already visible only its results change; position and hiding the other
		// popups apply only on first display, and a null point means below the caret.
		if (!quickFixPopup.isPopupVisible()) {
			Point popupLoc = pos==null ? getPopupLocation() : pos;
			hideOtherPopups(quickFixPopup);
			quickFixPopup.showPopup(popupLoc.x, popupLoc.y);
		}
	}
	
	private void hideOtherPopups(EditorPopup excluded) {
		for (EditorPopup popup : popups) {
			if (popup.isPopupVisible() && popup != excluded) {
				popup.hidePopup();
			}
		}
	}

	private Point getPopupLocation() {
		Point caretLoc = getCaretLocationOnScreen();
		// One line height below the caret, so the popup does not cover the caret's line.
		return new Point(caretLoc.x, caretLoc.y + getLineHeight());
	}

	public void applyInspectionFix(InspectionFix fix) {
		try {
			// Set before the edits so the issue popup stays closed until finishInspection clears
			// the flag.
			suppressCaretPopup = true;
			applyEdit(fix.getFix());
			// The follow-up supplier runs only after the first fix's edits are in the document.
			applyEdit(fix.getFollowUpFix());
			inspectCode();
		} catch (Exception e) {
			e.printStackTrace();
			ErrorReporter.report(e);
		}
	}

	public void refactorSymbol() {
		if (confirmRefactoring()) {
			return;
		}
		// The refactoring request gets the caret, the selection bounds and every current issue;
		// results open at the default popup location.
		services.requestRefactorings(getText(), getCaretPosition(), getSelectionStart(), getSelectionEnd(), inspector.getIssues(), results -> showPopupResults(results, QuickFixPopup.ResultKind.REFACTORINGS, null));
	}

	public void gotoPreviousIssue() {
		moveToIssue(false);
	}
	
	public void gotoNextIssue() {
		moveToIssue(true);
	}

	private void moveToIssue(boolean forward) {
		int caretPosition = getCaretPosition();
		// Forward looks for issues starting after the caret, backward for issues ending before it,
		// so an issue covering the caret is skipped both ways; with issues at 5-8, 20-25 and 40-44
		// and the caret at 22, forward goes to 40 and backward to 5.
		Predicate<SourceRange> pred = forward ? (issue -> issue.getStartOffset() > caretPosition) : (issue -> issue.getEndOffset()<caretPosition);
		Comparator<SourceRange> sorter = forward ? Comparator.comparing(SourceRange::getStartOffset) : Comparator.comparing(SourceRange::getStartOffset).reversed();
		List<Inspection> issues = inspector.getIssues();
		if (issues!=null && !issues.isEmpty()) {
			issues.stream().sorted(sorter).filter(pred).findFirst().ifPresent(issue -> setCaretPosition(issue.getStartOffset()));
		}
	}
	
	@Override
	public EditorModel getEditorModel() {
		return getOptions();
	}
	
	@Override
	public EditorSettings getEditorSettings() {
		return getOptions();
	}
	
	/**
	 * Dark-theme painter for the marker eye: fills it with a gradient in the color for the marker
	 * area's mode, draws a border in the UI's focused default-button border color, restores the
	 * previous color, and while inspection runs centers the inspecting icon on it.
	 */
	private static class MarkerEyeRenderer extends DefaultMarkerEyePainter {
		public void paint(com.jidesoft.marker.MarkerArea markerArea, Graphics g, Rectangle r) {
			GuiUtils.runAntialiased(g, () -> {
				Color oldColor = g.getColor();

				int mode = markerArea.getMode();
				// A mode other than 0, 100 or 200 leaves the current graphics color as the fill
				// color.
				switch(mode) {
					case 0 :
						g.setColor(INFO_COLOR);
						break;

					// Warning mode
					case 100 :
						g.setColor(WARNING_COLOR);
						break;

					// Error mode
					case 200 :
						g.setColor(ERROR_COLOR);
						break;
				}

				// Draw eye
				((Graphics2D) g).setPaint(new GradientPaint(r.x, r.y, g.getColor(), r.width - 1, r.height - 1, g.getColor().darker()));
				g.fillRect(r.x, r.y, r.width, r.height);
				g.setColor(GuiUtils.getUiColor("Button.default.focusedBorderColor"));
				g.drawRect(r.x, r.y, r.width - 1, r.height - 1);

				g.setColor(oldColor);

				if (markerArea.isInspecting()) {
					ImageIcon icon = IconsFactory.getImageIcon(DefaultMarkerStripePainter.class, "icons/inspecting.png");
					// The icon is drawn only when it loads; otherwise the eye stays plain.
					if (icon != null) {
						MarkerEye markerEye = markerArea.getMarkerEye();
						icon.paintIcon(markerEye, g, (markerEye.getWidth() - icon.getIconWidth()) / 2, (markerEye.getHeight() - icon.getIconHeight()) / 2);
					}
				}
			});
		}
	}

}
