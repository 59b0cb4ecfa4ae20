/*
 * Adds Java support to TextEditor: completion popups, problem markers with hover tooltips, and
 * opening Javadoc pages. The analysis itself is delegated to a CodeAssistant. configureEditor
 * wires these pieces, and after that every document edit calls inspectCode. CodeInspectorImpl
 * keeps the results for the markers and tooltips. Subclasses supply the JDK check, the class path
 * builder and the environment. Javadoc opening validates that configuration and reports problems
 * either in the editor or as an application dialog.
 */
package com.welneria.javaeditor;

import com.welneria.a.b.completion.CodeAssistItem;
import com.welneria.a.b.completion.CompletionPopup;
import com.welneria.a.b.completion.CompletionProposal;
import com.welneria.editor.javaeditor.environment.ClassPathBuilder;
import com.welneria.editor.javaeditor.environment.Environment;
import com.welneria.editor.javaeditor.environment.EnvironmentProvider;
import com.welneria.jdk.config.AbstractJdkPanel;
import com.welneria.editor.shortcuts.EditorHost;
import com.welneria.editor.EditorActions;
import com.welneria.editor.TextEditor;
import com.welneria.framework.FrameworkApplication;
import com.welneria.framework.util.ModifiedListener;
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

public abstract class JavaCodeEditor<A extends JavaEditorActions,C extends ClassPathBuilder> extends TextEditor {
    private static final String JDK_PROBLEM_TITLE = "JDK configuration problem";
    
    private CodeAssistant assistant;
    /**
     * The completion popup, created in initCompletion.
     */
    private CompletionPopup keywordMarker;
    /**
     * Holds a caret offset, not a line number, recorded when completion is auto-invoked; manual
     * calls compare against the last recorded value.
     */
    private int caretLine;
    private List<String> customKeywords;
    private CodeInspectorImpl inspector;
    private CodeCompletionSettingsPanel popup;
    private AutoCompletionKeyHandler popupHelper;
    /**
     * The last redirect page written by openJavadoc, deleted and replaced on the next such call.
     */
    private File tempHtmlFile = null;
    
    protected JavaCodeEditor(CodeAssistant a, Window parent, EditorHost h, String title) {
        super(parent, h, title);
        assistant = a;
    }
    
    public abstract AbstractJdkPanel createJdkPanel(Window parent);
    
    public abstract C getBuilder();
    
    protected abstract boolean isJdkConfigured();

    protected abstract EnvironmentProvider<C> createEnvironmentProvider();
    
    protected String getHelpTopic() {
        return null;
    }
    
    public Environment<C> getEnvironment() {
        // Builds a new provider on every call and returns its environment.
        return createEnvironmentProvider().getEnvironment();
    }

    public CodeAssistant getAssistant() {
        return assistant;
    }
    
    public A getActions() {
        // Unchecked cast: the model set up by the subclass must be an A.
        return (A) super.getModel();
    }

    public List<String> getCustomKeywords() {
        return customKeywords;
    }
    
    public void setCustomKeywords(List<String> ck) {
        customKeywords = ck;
        // Replaces the JavaTokenMarker installed by configureEditor.
        setTokenMarker(new JavaKeywords(ck));
    }

    @Override
    public void setText(String text) {
        // Old markers are cleared and the inspector is reset, so new text is inspected even if it
        // equals the last text seen. The inspector only exists once configureEditor has run.
        getMarkerModel().clearMarkers();
        super.setText(text);
        inspector.reset();
        inspectCode();
    }
    
    @Override
    protected void configureEditor() {
        // Order matters: initTooltip calls markerAt on the inspector that initInspection creates.
        super.configureEditor();
        setTokenMarker(new JavaTokenMarker());
        initCompletion();
        initInspection();
        initTooltip();
    }
    
    private void initCompletion() {
        keywordMarker = new CompletionPopup(this);
        SyntaxDocument doc = getDocument();
        // The Java comment delimiters are stored as document properties under these keys.
        doc.putProperty("blockCommentStart", "/*");
        doc.putProperty("blockCommentEnd", "*/");
        doc.putProperty("lineComment", "//");
        popupHelper = new AutoCompletionKeyHandler(this);
        addKeyHandler(popupHelper);
        // Any mouse press in the text area closes the completion popup.
        getPainter().addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                keywordMarker.dismiss();
            }
        });
    }

    private void initInspection() {
        new MarkerArea(this);
        inspector = new CodeInspectorImpl();
        addCodeInspector(inspector);
        // code is inspected on document changes instead of automatically
        setAutoInspecting(false);
        // Inserts and removals re-inspect, while attribute changes in changedUpdate are ignored.
        getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                inspectCode();
            }

            public void removeUpdate(DocumentEvent e) {
                inspectCode();
            }

            public void changedUpdate(DocumentEvent e) {
            }
        });
    }

    private void initTooltip() {
        final CodeEditorPainter painter = getPainter();
        painter.addMouseMotionListener(new MouseMotionAdapter() {
            public void mouseMoved(MouseEvent e) {
                int x = e.getX();
                int y = e.getY();
                // The hover offset is looked up in the stored inspection results; a null tooltip
                // is set when no marker covers it.
                int pos = xyToOffset(x, y);
                CodeAssistItem marker = inspector.markerAt(pos);
                if (marker != null) {
                    painter.setToolTipText(marker.getMessage());
                } else {
                    painter.setToolTipText(null);
                }
            }
        });
    }

    public void testCompile() {
        assistant.triggerCompletion();
    }
    
    /**
     * Shows the completion popup at the caret
     */
    public void showCompletion(boolean autoInvoked) {
        if (autoInvoked) {
            caretLine = getCaretPosition();
            String lineText = getLineText(getLineNumber(caretLine));
            // Auto-invoked completion does nothing on a line that starts with // after trimming.
            if (lineText.trim().startsWith("//")) return;
        }
        List<CompletionProposal> items = assistant.findCompletions(getText(), getCaretPosition());
        // The popup closes if the caret is before the recorded offset, for example when
        // auto-invoked at 120 and then backspaced to 118, or if the assistant returns null.
        if (getCaretPosition() < caretLine || items == null) {
            keywordMarker.dismiss();
            return;
        }
        keywordMarker.setItems(items);
        // A hidden popup opens one line below the caret even with an empty list, while a visible
        // popup is closed once its list is empty.
        if (!keywordMarker.isPopupVisible()) {
            Point p = getCaretLocationOnScreen();
            keywordMarker.showPopup(p.x, (int) p.y + getLineHeight());
        } else {
            if (items.size() == 0) keywordMarker.dismiss();
        }
    }

    public CompletionPopup getKeywordMarker() {
        return keywordMarker;
    }
    
    public void inspectOverview() {
        assistant.testCompile();
    }
    
    public void showJavadocOverview() {
        openJavadoc(getEnvironment().getJavadocBase(), "index.html");
    }
    
    public void showJavadoc() {
        String link = assistant.findJavadocLinkAt(getText(), getCaretPosition());
        if (link == null) {
            showMessage("No Javadoc is available at the current caret position.");
        } else {
            showJavadocLink(link, true);
        }
    }
    
    public void showJavadocFor(String suggestion) {
        // Passing false routes configuration problems to the application dialog instead of the
        // editor message.
        showJavadocLink(suggestion, false);
    }
    
    private void showJavadocLink(String link, boolean showMessage) {
        // Local links use the environment's base. Otherwise the JDK setup is checked in order: a
        // JDK is configured, its builder is found, the Javadoc path is not empty, and a directory
        // path exists.
        if (isLocalJavadoc(link)) {
            openJavadoc(getEnvironment().getJavadocBase(), link);
        } else {
            String s = " Please check the \"Java editor settings\".";
            if (!isJdkConfigured()) {
                reportProblem(JDK_PROBLEM_TITLE, "No JDK was configured." + s, showMessage);
            } else {
                ClassPathBuilder builder = getBuilder();
                if (builder == null) {
                    reportProblem(JDK_PROBLEM_TITLE, "The configured JDK cannot be found." + s, showMessage);
                    return;
                }
                String path = builder.getJavadocPath();
                if (path.length() == 0) {
                    reportProblem(JDK_PROBLEM_TITLE, "No Javadoc directory or URL was specified." + s, showMessage);
                } else {
                    if (!isUrl(path)) {
                        File dir = new File(path);
                        if (!dir.exists()) {
                            reportProblem(JDK_PROBLEM_TITLE, "The configured Javadoc directory does not exist."+ s, showMessage);
                            return;
                        }
                        // A directory with an api subfolder is used through it, so /opt/jdk/docs
                        // becomes /opt/jdk/docs/api; without one, the directory is used as given.
                        dir = new File(dir, "api");
                        if (dir.exists()) path = dir.getPath();
                    }
                    openJavadoc(path, link);
                }
            }
        }
    }

    protected boolean isLocalJavadoc(String link) {
        // By default no link counts as local; override this to open some links from the
        // environment's base.
        return false;
    }

    private void reportProblem(String title, String message, boolean showMessage) {
        if (showMessage) {
            // With showMessage set, the editor shows the message, or the title when the message is
            // null.
            showMessage(message != null ? message : title);
        } else {
            FrameworkApplication.getInstance().showMessage(this, title, message, 2);
        }
    }
    
    private void openJavadoc(String base, String className) {
        // Splits at the first #, so java/lang/String.html#length() gives the location
        // java/lang/String.html and the fragment #length().
        int i = className.indexOf('#');
        String location, fragment;
        if (i < 0) {
            location = className;
            fragment = null;
        } else {
            location = className.substring(0, i);
            fragment = className.substring(i);
        }
        StringBuilder b = new StringBuilder();
        // For an http or https base, the whole link including its fragment is appended after a
        // single slash.
        if (isUrl(base)) {
            b.append(base);
            if (!base.endsWith("/")) b.append("/");
            b.append(className);
        } else {
            File f = new File(base, location);
            // A missing file is reported, but the URL is still built and opened.
            if (!f.exists()) showMessage(f.getPath()+" does not exist");
           try {
                b.append(f.toURI().toURL().toExternalForm());
                if (fragment != null) b.append(fragment);
                if (com.install4j.api.Util.isAtLeastWindowsVista() && fragment != null) {
                    // open the page through a temporary redirect file so that the fragment is kept
                    try {
                        // Only one redirect file exists at a time, and each is also deleted on
                        // exit.
                        if (tempHtmlFile != null) tempHtmlFile.delete();
                        tempHtmlFile = File.createTempFile("i4j", ".html");
                        tempHtmlFile.deleteOnExit();
                        PrintWriter out = new PrintWriter(new FileWriter(tempHtmlFile));
                        out.print("<html><head></head><body><script type=\"text/javascript\">window.location=\"");
                        out.print(b.toString());
                        out.println("\";</script></body></html>");
                        out.close();
                        b.setLength(0);
                        b.append(tempHtmlFile.toURI().toURL().toExternalForm());
                    } catch (IOException ex) {
                        // ignore
                    }
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
        try {
            // If the built URL is malformed, the exception is printed and Util.showUrl is not
            // reached.
            Util.showUrl(new URL(b.toString()));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    public static boolean isUrl(String base) {
        // A case-sensitive prefix check, so anything else, including file: URLs, is treated as a
        // file path.
        return base.startsWith("http://") || base.startsWith("https://");
    }
    
    public void showSettings() {
        if (popup == null) {
            popup = new CodeCompletionSettingsPanel<C>(getParentWindow(), this, getSettingsProvider(), getHelpTopic());
        }
        // The builder is read before the dialog and compared after it, which relies on setVisible
        // returning only once the dialog has closed.
        ClassPathBuilder oldBuilder = getBuilder();
        popup.setVisible(true);
        popupHelper.updateInitialDelay();
        // Documentation reloads only when the JDK changed, but inspection reruns either way.
        if (hasJdkChanged(oldBuilder)) {
            assistant.reloadDocumentation();
        }
        inspectCode();
    }
    
    protected ModifiedListener getSettingsProvider() {
        // can be overriden
        return null;
    }
    
    /**
     * Compares builders by name; null against non-null counts as a change, while two nulls do not.
     */
    private boolean hasJdkChanged(ClassPathBuilder oldBuilder) {
        ClassPathBuilder newBuilder = getBuilder();
        if (oldBuilder == null && newBuilder == null) return false;
        if (oldBuilder == null || newBuilder == null) return true;
        return !oldBuilder.getName().equals(newBuilder.getName());
    }

    public int getIndentWidth() {
        return indentWidth(getCurrentLineText());
    }

    /**
     * @return # spaces or equivalent per given indent string
     */
    public int indentWidth(String text) {
        // Tabs count 4 and other whitespace 1, stopping at the first non-whitespace character; a
        // tab, two spaces and then x gives 6, and an empty string gives 0.
        int indentLevel = 0;
        int len = text.length();
        for (int i=0;i<len;i++) {
            char c = text.charAt(i);
            if (c == '\t') indentLevel += 4;
            else if (Character.isWhitespace(c)) indentLevel++;
            else break;
        }
        return indentLevel;
    }

    @Override
    public EditorActions getModel() {
        // Returns the typed actions so the base editor works with the subclass's
        // JavaEditorActions.
        return getActions();
    }
}
