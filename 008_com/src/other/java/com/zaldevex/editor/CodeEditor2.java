/*
 * A Java source editor built on a script editor pane. It installs Java comment delimiters and
 * token marking, a completion popup and key handler, problem markers with hover tooltips, Javadoc
 * opening and a settings dialog, and it sends all analysis to the CodeAssistService given at
 * construction. Every insert or remove in the document, and every setText, runs inspectCode, which
 * feeds the CodeProblemInspector; that inspector's problem list then backs the tooltips.
 * Subclasses supply the JDK registry, the current JDK info, the configuration check, the settings
 * panel and the dialog title. configureEditor must run before setText or any mouse event, because
 * it creates the inspector and the popup they use.
 */
package com.zaldevex.editor;

import com.app.common.AppContext;
import com.app.common.config.SettingsModel;
import com.A.B.C.completion.CompletionItem;
import com.A.B.C.completion.CompletionPopup;
import com.A.B.C.completion.MemberInfo;
import com.app.editor.code.model.DelegateView;
import com.app.editor.code.model.JdkInfo;
import com.app.editor.code.model.JdkRegistry;
import com.A.B.C.jdk.JdkSelectorPanel;
import com.beldarex.ui.ScriptEditorPane;
import com.example.editor.keymap.KeymapProvider;
import com.install4j.api.Util;
import com.jidesoft.editor.CodeEditorPainter;
import com.jidesoft.editor.SyntaxDocument;
import com.jidesoft.editor.marker.MarkerArea;
import com.jidesoft.editor.tokenmarker.JavaTokenMarker;

import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public abstract class CodeEditor2<Actions extends JavaEditorActions, Info extends JdkInfo>
        extends ScriptEditorPane<Actions> {

    /**
     * Created in setupInspector; setText and the tooltip listener read it.
     */
    private CodeProblemInspector problemInspector;
    private CodeCompletionKeyHandler caretHandler;
    private CodeAssistService codeService;
    private CompletionPopup completionPopup;

    private EditorSettingsDialog settingsDialog;

    private List<String> extraKeywords;
    /**
     * Caret offset recorded when completion starts with retrieveOffset true; moving the caret
     * before it closes the popup.
     */
    private int lastCaretOffset;

    protected CodeEditor2(CodeAssistService service,
                          Window parent, KeymapProvider keymapProvider, String helpString) {
        super(parent, keymapProvider, helpString);

        this.codeService = service;
    }

    public DelegateView<Info> getDelegateView() {
        return getDelegate().getDelegateView();
    }

    protected abstract JdkRegistry<Info> getDelegate();

    public abstract Info getJdkInfo();

    protected abstract boolean isJdkConfigured();

    public abstract JdkSelectorPanel createSettingsDialog(Window window);

    protected abstract String getDialogTitle();

    public CodeAssistService getCodeService() {
        return codeService;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Actions getActions() {
        return (Actions)super.getActions();
    }

    public List<String> getExtraKeywords() {
        return extraKeywords;
    }

    /** Changes the set of extra keywords */
    public void setExtraKeywords(List<String> extraKeywords) {
        this.extraKeywords = extraKeywords;
        JavaKeywordTokenMarker tokenMarker = new JavaKeywordTokenMarker(extraKeywords);
        setTokenMarker(tokenMarker);
    }

    @Override
    public void setText(String text) {
        // remove all markers upon setting new text
        getMarkerModel().clearMarkers();

        super.setText(text);
        // Resetting before inspectCode makes the inspector query again even when the new text
        // equals the last inspected text, which matters because the markers were just cleared.
        problemInspector.reset();
        inspectCode();
    }

    @Override
    protected void configureEditor() {
        super.configureEditor();
        // Plain Java marking applies until setExtraKeywords installs a JavaKeywordTokenMarker.
        setTokenMarker(new JavaTokenMarker());
        configureEditor2();
        setupInspector();
        setupTooltips();
    }

    private void configureEditor2() {
        completionPopup = new CompletionPopup(this);

        SyntaxDocument doc = getDocument();
        doc.putProperty("blockCommentStart", "/*");
        doc.putProperty("blockCommentEnd", "*/");
        doc.putProperty("lineComment", "//");

        caretHandler = new CodeCompletionKeyHandler(this);
        addKeyHandler(caretHandler);

        // Any mouse press in the text area closes an open completion popup.
        getPainter().addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                completionPopup.dismiss();
            }
        });
    }

    private void setupInspector() {
        new MarkerArea(this);


        problemInspector = new CodeProblemInspector();
        addCodeInspector(problemInspector);

        // Automatic inspection is off. The document listener below calls inspectCode on every
        // insert and removal instead, and attribute-only changes arriving through changedUpdate
        // trigger nothing.
        setAutoInspecting(false);

        getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent documentEvent) {
                inspectCode();
            }

            @Override
            public void removeUpdate(DocumentEvent documentEvent) {
                inspectCode();
            }

            @Override
            public void changedUpdate(DocumentEvent documentEvent) {
            }
        });
    }

    private void setupTooltips() {
        final CodeEditorPainter painter = getPainter();
        painter.addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                int x = e.getX();
                int y = e.getY();
                // The mouse position is mapped to a text offset and the covering problem's message
                // becomes the tooltip, otherwise the tooltip is cleared. This uses the problem
                // list from the latest inspection.
                int offset = xyToOffset(x, y);
                MemberInfo mi = problemInspector.getProblemAt(offset);
                if (mi != null) {
                    painter.setToolTipText(mi.getMessage());
                }
                else {
                    painter.setToolTipText(null);
                }
            }
        });
    }


    /////////////////////////////
    // Code Completion
    /////////////////////////////

    public void completeCode() {
        // Only delegates to the service; this class shows the popup solely in showCompletionPopup.
        codeService.triggerCompletion();
    }

    /** Displays the autocomplete popup */
    public void showCompletionPopup(boolean retrieveOffset) {
        if (retrieveOffset) {
            lastCaretOffset = getCaretPosition();
            int line = getLineNumber(lastCaretOffset);
            String s = getLineText(line).trim();
            if (s.startsWith("//")) return;
        }
        List<CompletionItem> completions = codeService.getCompletionItems(getText(), getCaretPosition());
        // The popup closes when the caret has moved before the recorded offset (for example from
        // 120 back to 119) or when the service returns null.
        if (getCaretPosition() < lastCaretOffset || completions == null) {
            completionPopup.dismiss();
        }
        else {
            completionPopup.setItems(completions);
            // A hidden popup is shown just below the caret's line even when the list is empty; an
            // empty list only closes a popup that is already visible.
            if (!completionPopup.isPopupVisible()) {
                Point p = getCaretLocationOnScreen();
                completionPopup.showPopup(p.x, p.y + getLineHeight());
            }
            else if (completions.size() == 0) {
                completionPopup.dismiss();
            }
        }
    }

    public CompletionPopup getCompletionPopup() {
        return completionPopup;
    }

    /////////////////////////////////
    // Code Inspection and Compilation
    /////////////////////////////////

    public void testCompile() {
        codeService.compile();
    }

    //////////////////////////
    // JavaDoc display
    //////////////////////////

    public void showJavadocOverview() {
        // Opens index.html under the delegate view's base URL and skips the JDK checks in
        // openJavadoc.
        String baseDir = getDelegateView().getBaseUrl();
        openJavadocPage(baseDir, "index.html");
    }

    public void showJavadoc() {
        String javadocLink = codeService.getJavadocLink(getText(), getCaretPosition());
        if (javadocLink == null) {
            showMessage("No Javadoc is available at the current caret position.");
        }
        else {
            openJavadoc(javadocLink, true);
        }
    }

    /**
     * Unlike showJavadoc, errors here go through AppContext instead of showMessage.
     */
    public void showJavadocUrl(String javadocUrl) {
        openJavadoc(javadocUrl, false);
    }

    private void openJavadoc(String url, boolean dialogDisplay) {
        // Local links open against the delegate view's base URL. Other links need a configured,
        // present JDK with a non-empty Javadoc path, and each failed check shows its own error and
        // stops.
        if (isLocalJavadoc(url)) {
            String baseDir = getDelegateView().getBaseUrl();
            openJavadocPage(baseDir, url);
        }
        else {
            String suffix = " Please check the \"Java editor settings\".";
            if (!isJdkConfigured()) {
                showError("No JDK was configured." + suffix, dialogDisplay);
                return;
            }
            Info jdkInfo = getJdkInfo();
            if (jdkInfo == null) {
                showError("The configured JDK cannot be found." + suffix, dialogDisplay);
                return;
            }
            String javadocPath = jdkInfo.getJavadocPath();
            if (javadocPath.length() == 0) {
                showError("No Javadoc directory or URL was specified." + suffix, dialogDisplay);
                return;
            }
            boolean exists;
            if (javadocPath.startsWith("http://")) {
                exists = true;
            }
            else {
                File f = new File(javadocPath);
                exists = f.exists();
                // An api subdirectory is preferred when it exists, so /docs with /docs/api present
                // resolves pages under /docs/api.
                File apiPath = new File(f, "api");
                if (apiPath.exists()) {
                    javadocPath = apiPath.getPath();
                }
            }
            if (!exists) {
                showError("The configured Javadoc directory does not exist." + suffix, dialogDisplay);
                return;
            }
            openJavadocPage(javadocPath, url);
        }
    }

    /**
     * Returns false here, so every link takes the JDK Javadoc path unless a subclass overrides
     * this.
     */
    protected boolean isLocalJavadoc(String url) {
        return false;
    }

    private void showError(String message, boolean dialogDisplay) {
        if (dialogDisplay) {
            showMessage(message);
        }
        else {
            AppContext.get().showMessage(this, message, 2);
        }
    }

    /**
     * Holds the last redirect file. Each new one deletes the previous file, and deleteOnExit
     * removes the last one.
     */
    private File tempFile = null;

    private void openJavadocPage(String baseDir, String url) {
        String fragment;
        String path;

        int i = url.indexOf('#');
        if (i < 0) {
            path = url;
            fragment = null;
        }
        else {
            path = url.substring(0, i);
            fragment = url.substring(i);
        }

        StringBuilder sb = new StringBuilder();

        // A remote base gets the whole url, fragment included, appended after a single slash. A
        // local base resolves only the path as a file and then re-appends the fragment to its file
        // URL.
        if (baseDir.startsWith("http://")) {
            sb.append(baseDir);
            if (!baseDir.endsWith("/")) sb.append("/");
            sb.append(url);
        }
        else {
            File f = new File(baseDir, path);
            // A missing file is reported, but the URL is still built and opened.
            if (!f.exists()) {
                showMessage(f.getPath() + " does not exist");
            }
            try {
                URL u = f.toURI().toURL();
                sb.append(u.toExternalForm());
                if (fragment != null) sb.append(fragment);
                // If creating or opening the temporary file throws, sb has not been reset yet, so
                // the direct file URL with its fragment is opened instead.
                if (Util.isAtLeastWindowsVista() && fragment != null) {
                    // Write a small temporary HTML file that redirects
                    // to the final URL including the fragment
                    try {
                        if (tempFile != null) tempFile.delete();
                        tempFile = File.createTempFile("i4j", ".html");
                        tempFile.deleteOnExit();
                        PrintWriter w = new PrintWriter(new FileWriter(tempFile));
                        w.print("<html><head></head><body><script type=\"text/javascript\">");
                        w.print("window.location=\"");
                        w.print(sb.toString());
                        w.println("\";</script></body></html>");
                        w.close();
                        sb.setLength(0);
                        u = tempFile.toURI().toURL();
                        sb.append(u.toExternalForm());
                    }
                    catch (IOException e) {
                        // ignore it
                    }
                }
            }
            catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
        // If building the local URL failed, sb is empty and new URL("") throws here; the exception
        // is printed and nothing opens.
        try {
            Util.showUrl(new URL(sb.toString()));
        }
        catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    //////////////////////////
    // Editor Settings
    //////////////////////////

    public void showSettings() {
        // The dialog is created on first use and reused afterwards.
        if (settingsDialog == null) {
            settingsDialog = EditorSettingsDialog.create(getWindow(), this, getSettingsModel(), getDialogTitle());
        }

        // The JDK is read before setVisible and compared after it returns. Then the completion
        // delay is refreshed, the service is told about a JDK change, and the code is inspected
        // again.
        Info i = getJdkInfo();
        settingsDialog.setVisible(true);
        caretHandler.updateTimerDelay();
        if (isJdkChanged(i)) {
            codeService.onJdkChanged();
        }

        inspectCode();
    }

    protected SettingsModel getSettingsModel() {
        return null;
    }

    /**
     * Both null counts as unchanged and exactly one null as changed; otherwise the JDK paths are
     * compared as strings.
     */
    private boolean isJdkChanged(Info oldJdkInfo) {
        Info jdkInfo = getJdkInfo();
        if (oldJdkInfo == null && jdkInfo == null) return false;
        if (oldJdkInfo == null || jdkInfo == null) return true;
        return !oldJdkInfo.getJdkPath().equals(jdkInfo.getJdkPath());
    }

}
