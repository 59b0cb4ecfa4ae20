package com.welneria.editor;

import com.welneria.editor.completion.CompletionPopup;
import com.welneria.jdk.settings.AbstractJdkPanel;
import com.welneria.editor.settings.EditorSettings;
import com.welneria.editor.settings.SettingsHolder;
import com.welneria.editor.settings.JavaOptions;
import com.welneria.editor.keymap.EditorActionSet;
import com.welneria.editor.keymap.KeyMapEditor;
import com.welneria.keymap.ShortcutHost;
import com.welneria.framework.AppFramework;
import com.welneria.framework.platform.HelpPanel;
import com.install4j.api.Util;
import com.jidesoft.editor.CodeEditorPainter;
import com.jidesoft.editor.SyntaxDocument;
import com.jidesoft.editor.marker.MarkerArea;
import com.jidesoft.editor.tokenmarker.JavaTokenMarker;

import java.awt.Point;
import java.awt.Window;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import javax.swing.JOptionPane;

/**
 * A text editor that provides hooks for initiating code completions, notifying
 * users of inline errors and warnings, and showing Javadoc.
 */
public abstract class JavadocEditor extends KeyMapEditor {
	/**
	 * Supplies completions, inspection results and Javadoc locations.
	 */
	private JavadocProvider javadocProvider;

	// ------------------------------------------------------------------------
	// GUI
	// ------------------------------------------------------------------------

	/**
	 * Popup for auto completions.
	 */
	CompletionPopup completionPopup;

	/**
	 * Location at which completion currently started.
	 */
	private int caretAnchor;

	/**
	 * Valid completions.
	 */
	private List completions;

	// ------------------------------------------------------------------------
	// Code Checking
	// ------------------------------------------------------------------------

	/**
	 * Inspector for errors and warnings.
	 */
	CodeInspector2 codeInspector;

	private JavaEditorSettingsDialog javadocDialog;

	private CodeCompletionHandler helpPanel;

	private File tempHelpFile = null;

	// ------------------------------------------------------------------------
	// Lifecycle
	// ------------------------------------------------------------------------

	/**
	 * Creates a new JavadocEditor instance.
	 *
	 * @param helper
	 *            the JavadocProvider
	 * @param owner
	 *            the parent window
	 * @param shortcutHost
	 *            the shortcut host
	 * @param helpTopic
	 *            the help topic for this editor
	 */
	protected JavadocEditor(JavadocProvider helper, Window owner,
			ShortcutHost shortcutHost, String helpTopic) {
		// The provider is stored only after the superclass constructor, so code that runs during
		// that constructor sees it as null.
		super(owner, shortcutHost, helpTopic);
		this.javadocProvider = helper;
	}

	public abstract AbstractJdkPanel createJdkPanel(Window owner);

	public abstract JavaOptions getJavaOptions();

	protected abstract boolean hasJdk();

	protected abstract SettingsHolder getScope();

	protected abstract String getSettingsKey();

	// ------------------------------------------------------------------------
	// Getter and Setter
	// ------------------------------------------------------------------------

	public EditorSettings getDocumentSettings() {
		return getScope().getEditorSettings();
	}

	public JavadocProvider getJavadocProvider() {
		return javadocProvider;
	}

	public AbstractJavaEditor getHostEditor() {
		return (AbstractJavaEditor) super.getActions();
	}

	public List getCompletionList() {
		return completions;
	}

	public void setCompletions(List completions) {
		this.completions = completions;
		// A new token marker is built from the completions so they are highlighted as keywords.
		setTokenMarker(new CompletionKeywords(completions));
	}

	// ------------------------------------------------------------------------
	// Rendering
	// ------------------------------------------------------------------------

	@Override
	public void setText(String text) {
		// Markers are cleared first and the inspector is reset, so the new text is always
		// inspected even if it matches the last check.
		getMarkerModel().clearMarkers();
		super.setText(text);
		codeInspector.reset();
		inspectCode();
	}

	// ------------------------------------------------------------------------
	// Initialization
	// ------------------------------------------------------------------------

	/**
	 * Overridden to set the necessary additional initial data.
	 */
	@Override
	protected void configureEditor() {
		super.configureEditor();
		// The Java marker is set here. setCompletions later replaces it with a keyword marker.
		setTokenMarker(new JavaTokenMarker());
		initTokenMarkers();
		initInspection();
		initMouseHandlers();
	}

	/**
	 * Initializes the completion popup, the comment markers of the document
	 * and the key and mouse handlers.
	 */
	private void initTokenMarkers() {
		completionPopup = new CompletionPopup(this);

		SyntaxDocument document = getDocument();
		document.putProperty("blockCommentStart", "/*");
		document.putProperty("blockCommentEnd", "*/");
		document.putProperty("lineComment", "//");

		helpPanel = new CodeCompletionHandler(this);
		addKeyHandler(helpPanel);

		CodeEditorPainter painter = getPainter();
		painter.addMouseListener(new EditorPressListener(this));
	}

	private void initInspection() {
		new MarkerArea(this);
		codeInspector = new CodeInspector2();
		addCodeInspector(codeInspector);
		// Automatic inspection is off. The document listener below drives inspection on inserts
		// and removals.
		setAutoInspecting(false);
		getDocument().addDocumentListener(new EditorDocumentListener(this));
	}

	private void initMouseHandlers() {
		CodeEditorPainter painter = getPainter();
		painter.addMouseMotionListener(new MouseTooltipListener(this, painter));
	}

	// ------------------------------------------------------------------------
	// Gui Control Access
	// ------------------------------------------------------------------------

	public void onEditAction() {
		javadocProvider.onEdit();
	}

	/**
	 * Either update the completion popup with improved results or show a
	 * new one.
	 *
	 * @param newCaretPositionSet
	 *            indicates if the caret position has changed
	 */
	public void showCompletions(boolean newCaretPositionSet) {
		// The anchor only moves when a new completion starts. Later updates keep the original
		// anchor.
		if (newCaretPositionSet) {
			caretAnchor = getCaretPosition();

			// if the current line begins with '//' we don't show a completion
			String line = getLineText(getLineNumber(caretAnchor));
			// On a line whose text starts with // no completion popup is shown.
			if (line.trim().startsWith("//")) {
				return;
			}
		}
		List matches = javadocProvider.getCompletions(getText(), getCaretPosition());
		// The popup closes when the caret moves before the anchor or the provider returns null.
		if (getCaretPosition() >= caretAnchor && matches != null) {
			// propagate new results to the popup
			completionPopup.updateItems(matches);

			// if the popup isn't visible then make it so
			if (!completionPopup.isPopupVisible()) {
				Point caretLocation = getCaretLocationOnScreen();
				completionPopup.showPopup(caretLocation.x,
						caretLocation.y + getLineHeight());
			} else {
				// An empty match list closes a visible popup, but a popup that is not yet visible
				// is still shown empty.
				if (matches.size() == 0) {
					completionPopup.dismiss();
				}
			}
		} else {
			completionPopup.dismiss();
		}
	}

	public CompletionPopup getCompletionPopup() {
		return completionPopup;
	}

	public void onHelpAction() {
		javadocProvider.onHelp();
	}

	public void showIndex() {
		openUrl(getDocumentSettings().getJrePath(), "index.html");
	}

	public void showJavadoc() {
		String url = javadocProvider.getJavadocUrlAt(getText(), getCaretPosition());
		if (url == null) {
			showMessage("No Javadoc is available at the current caret position.");
		} else {
			openJavadocFor(url, true);
		}
	}

	public void openJavadoc(String url) {
		openJavadocFor(url, false);
	}

	/**
	 * inline sends errors to the editor's message area. Otherwise they appear in a warning dialog.
	 */
	private void openJavadocFor(String url, boolean inline) {
		if (hasJavadoc(url)) {
			openUrl(getDocumentSettings().getJrePath(), url);
		} else {
			String msg = " Please check the \"Java editor settings\".";
			if (!hasJdk()) {
				showError("No JDK was configured." + msg, inline);
				return;
			}
			JavaOptions jdk = getJavaOptions();
			if (jdk == null) {
				showError("The configured JDK cannot be found." + msg, inline);
				return;
			}
			String docPath = jdk.getJavadocDirectory();
			if (docPath.length() == 0) {
				showError("No Javadoc directory or URL was specified." + msg, inline);
				return;
			}
			// Only http URLs skip the file checks. A local directory with an api subfolder is used
			// through that subfolder.
			if (!docPath.startsWith("http://")) {
				File jrePathFile = new File(docPath);
				if (!jrePathFile.exists()) {
					showError("The configured Javadoc directory does not exist." + msg, inline);
					return;
				}
				File apidocsFile = new File(jrePathFile, "api");
				if (apidocsFile.exists()) {
					docPath = apidocsFile.getPath();
				}
			}
			openUrl(docPath, url);
		}
	}

	/**
	 * Can be overridden by a subclass to open the given page from the
	 * documentation path of the editor settings instead of the JDK's Javadoc.
	 *
	 * @param url
	 *            the Javadoc url
	 * @return true if this page should be available
	 */
	protected boolean hasJavadoc(String url) {
		return false;
	}

	private void showError(String message, boolean inline) {
		if (inline) {
			showMessage(message);
		} else {
			AppFramework.getInstance().showMessage(this, message,
					JOptionPane.WARNING_MESSAGE);
		}
	}

	/**
	 * The hash is split off so that only the file part is checked for existence and the anchor is
	 * appended afterwards.
	 */
	private void openUrl(String jrePath, String url) {
		// split url and hash tag
		int hashIndex = url.indexOf('#');
		String resource;
		String hashTag;
		if (hashIndex < 0) {
			resource = url;
			hashTag = null;
		} else {
			resource = url.substring(0, hashIndex);
			hashTag = url.substring(hashIndex);
		}

		StringBuilder sb = new StringBuilder();
		// For http paths the whole url, hash included, is appended after a single separating
		// slash.
		if (jrePath.startsWith("http://")) {
			sb.append(jrePath);
			if (!jrePath.endsWith("/")) {
				sb.append("/");
			}
			sb.append(url);
		} else {
			File jrePathFile = new File(jrePath, resource);
			// A missing file is reported, but the URL is still opened.
			if (!jrePathFile.exists()) {
				showMessage(jrePathFile.getPath() + " does not exist");
			}
			try {
				sb.append(jrePathFile.toURI().toURL().toExternalForm());
				if (hashTag != null)
					sb.append(hashTag);
				// On Windows Vista and later, a URL with an anchor is opened through a temporary
				// HTML page that redirects with script. Only one temporary page is kept at a time.
				if (Util.isAtLeastWindowsVista() && hashTag != null) {
					try {
						if (tempHelpFile != null)
							tempHelpFile.delete();
						tempHelpFile = File.createTempFile("i4j", ".html");
						tempHelpFile.deleteOnExit();
						PrintWriter pw = new PrintWriter(new FileWriter(
								tempHelpFile));
						pw
								.print("<html><head></head><body><script type=\"text/javascript\">window.location=\"");
						pw.print(sb.toString());
						pw.println("\";</script></body></html>");
						pw.close();
						sb.setLength(0);
						sb.append(tempHelpFile.toURI().toURL()
								.toExternalForm());
					} catch (IOException ex) {
						// ignore
					}
				}
			} catch (MalformedURLException ex) {
				ex.printStackTrace();
			}
		}
		try {
			Util.showUrl(new URL(sb.toString()));
		} catch (MalformedURLException ex) {
			ex.printStackTrace();
		}
	}

	public void showJavadocDialog() {
		if (javadocDialog == null) {
			javadocDialog = JavaEditorSettingsDialog.create(
					getOwner(), this, getHelpSettings(), getSettingsKey());
		}

		// The old options are captured before the dialog is shown so that a change of JDK can be
		// detected after it closes.
		JavaOptions oldJavaOptions = getJavaOptions();
		javadocDialog.setVisible(true);
		helpPanel.updateTimerDelay();
		if (isJdkChanged(oldJavaOptions)) {
			javadocProvider.onConfigChanged();
		}
		inspectCode();
	}

	/**
	 * Returns an optional panel for the Java editor settings dialog. It is
	 * only called when the dialog is created.
	 */
	protected HelpPanel getHelpSettings() {
		return null;
	}

	private boolean isJdkChanged(JavaOptions oldJavaOptions) {
		JavaOptions newJavaOptions = getJavaOptions();
		// Both absent means unchanged. Exactly one absent counts as a change. Otherwise the IDs
		// are compared.
		if (oldJavaOptions == null && newJavaOptions == null) {
			return false;
		} else if (oldJavaOptions == null || newJavaOptions == null) {
			return true;
		} else {
			return !oldJavaOptions.getId().equals(newJavaOptions.getId());
		}
	}

	@Override
	public EditorActionSet getActions() {
		return getHostEditor();
	}
}
