/*
 * Stores code editor preferences and a list of JDK configurations, and serves them through several
 * interfaces it implements itself, returning this from getEditorSettings and getTextProvider. Each
 * interface getter and setter maps onto one field; for instance getTimeout maps to the popup delay
 * and getMaxErrors to the lookup height. writeTo nests every value in one javaEditorSettings
 * child, with the JDK list in a jdks child below it. readFrom reads the same layout back, using
 * the current field values as defaults for absent attributes. The default JDK is kept as a name
 * and id pair, not as a reference to a list entry.
 */
package com.zendeno.settings;

import com.welneria.editor.settings.EditorSettings;
import com.welneria.editor.settings.EnumSetting;
import com.welneria.editor.settings.JavaOptions;
import com.welneria.editor.settings.JreType;
import com.welneria.editor.settings.ProblemLevel;
import com.welneria.editor.settings.SettingsHolder;
import com.welneria.editor.settings.TextProvider;
import com.welneria.framework.listener.IconSize;
import com.welneria.framework.platform.Labeled;
import com.zendeno.session.ConfigStore;
import com.zendeno.session.SessionConfigBase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom2.Element;

public class JavaEditorSettings extends SessionConfigBase implements TextProvider, EnumSetting, EditorSettings, SettingsHolder {

    /**
     * Returned by getJrePath only while useApiUrl is true.
     */
    private static final String helpUrl = "http://docs.example/help/api/";

    private static final String ROOT_ELEMENT = "javaEditorSettings";

    private static final String CODE_COMPLETION_AUTO_POPUP = "codeCompletionAutoPopup";
    private static final String CODE_COMPLETION_POPUP_DELAY = "codeCompletionAutoPopupDelay";

    private static final String CODE_COMPLETION_LOOKUP_HEIGHT = "codeCompletionLookupHeight";
    private static final String PROBLEMS_LEVEL = "problemsLevel";

    private static final String EDITOR_ICON_MODE = "editorIconMode";
    private static final String DEFAULT_JDK_MODE = "defaultJdkMode";
    private static final String DEFAULT_JDK_NAME = "defaultJdkName";
    private static final String DEFAULT_JDK_ID = "defaultJdkId";
    private static final String JDKS_ELEMENT = "jdks";
    private static final String JDK_ELEMENT = "jdk";

    /**
     * Static, so one value set through setApiUrl is shared by every instance. It stays null until
     * that call, and getJrePath returns it while useApiUrl is false.
     */
    private static String apiUrl = null;

    /**
     * These initial values act as defaults: readFrom keeps them when an attribute or the whole
     * child element is missing.
     */
    private boolean codeCompletionAutoPopup = true;
    private int codeCompletionPopupDelay = 1000;
    private int codeCompletionLookupHeight = 10;
    private ProblemLevel problemsLevel = ProblemLevel.ALL;
    private boolean useApiUrl = false;

    private IconSize editorIconMode = IconSize.LARGE_WITH_TEXT;
    private List jdks = new ArrayList();
    private JreType defaultJdkMode = JreType.RUNTIME_JRE;
    private String defaultJdkName = "";
    private String defaultJdkId = "";

    public static void setApiUrl(String apiUrl) {
        JavaEditorSettings.apiUrl = apiUrl;
    }

    @Override
    public EditorSettings getEditorSettings() {
        return this;
    }

    @Override
    public TextProvider getTextProvider() {
        return this;
    }

    @Override
    public boolean isEnabled() {
        return codeCompletionAutoPopup;
    }

    @Override
    public void setEnabled(boolean codeCompletionAutoPopup) {
        this.codeCompletionAutoPopup = codeCompletionAutoPopup;
    }

    @Override
    public int getTimeout() {
        return codeCompletionPopupDelay;
    }

    @Override
    public void setTimeout(int codeCompletionPopupDelay) {
        this.codeCompletionPopupDelay = codeCompletionPopupDelay;
    }

    @Override
    public int getMaxErrors() {
        return codeCompletionLookupHeight;
    }

    @Override
    public void setMaxErrors(int codeCompletionLookupHeight) {
        this.codeCompletionLookupHeight = codeCompletionLookupHeight;
    }

    @Override
    public ProblemLevel getLevel() {
        return problemsLevel;
    }

    @Override
    public void setLevel(ProblemLevel problemsLevel) {
        this.problemsLevel = problemsLevel;
    }

    @Override
    public boolean isStrict() {
        return useApiUrl;
    }

    @Override
    public void setStrict(boolean useApiUrl) {
        this.useApiUrl = useApiUrl;
    }

    /**
     * Searches the whole list for an id match before trying any name match, so an id match wins
     * even when another entry has the requested name. For example, with entries (id a, name X) and
     * (id b, name Y), findJdk("c", "Y") returns the second entry and findJdk("a", "Y") the first.
     * Returns null when neither matches.
     */
    public JdkConfig findJdk(String id, String name) {
        Iterator iterator = jdks.iterator();

        while (iterator.hasNext()) {
            JdkConfig jdk = (JdkConfig) iterator.next();
            if (jdk.getId().equals(id)) {
                return jdk;
            }
        }

        for (iterator = jdks.iterator(); iterator.hasNext(); ) {
            JdkConfig jdk = (JdkConfig) iterator.next();
            if (jdk.getName().equals(name)) {
                return jdk;
            }
        }

        return null;
    }

    @Override
    public List getClasspathEntries() {
        return jdks;
    }

    /**
     * Keeps the given list itself, so a later readFrom clears and refills that same list.
     */
    @Override
    public void setClasspathEntries(List jdks) {
        this.jdks = jdks;
    }

    public IconSize getEditorIconMode() {
        return editorIconMode;
    }

    public void setEditorIconMode(IconSize editorIconMode) {
        this.editorIconMode = editorIconMode;
    }

    @Override
    public void reset() {
        // Delegates to the shared ConfigStore instance and changes no field of this object.
        ConfigStore.getInstance().saveDefault();
    }

    @Override
    public JavaOptions getOptions() {
        // Each call builds a fresh JdkConfig that is not added to jdks.
        return newJdk();
    }

    public JdkConfig newJdk() {
        return new JdkConfig();
    }

    @Override
    public String getJrePath() {
        // Picks the fixed help address when useApiUrl is set, and otherwise the static apiUrl,
        // which may still be null.
        return useApiUrl ? helpUrl : apiUrl;
    }

    public JreType getDefaultJdkMode() {
        return defaultJdkMode;
    }

    public void setDefaultJdkMode(JreType defaultJdkMode) {
        this.defaultJdkMode = defaultJdkMode;
    }

    @Override
    public String getName() {
        return defaultJdkName;
    }

    @Override
    public String getTitle() {
        return defaultJdkId;
    }

    @Override
    public String getDescription() {
        // Not supported; calling getDescription on this class always throws
        // UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    /**
     * Copies the name and id out of the given JDK, so later edits to that object do not change the
     * stored default; a null argument throws.
     */
    public void setDefaultJdk(JdkConfig jdk) {
        defaultJdkName = jdk.getName();
        defaultJdkId = jdk.getId();
    }

    @Override
    public void writeTo(Element element) {
        // All values go into a child element of the given one, and readFrom looks for that same
        // child.
        Element el = new Element(ROOT_ELEMENT);
        writeAttribute(el, CODE_COMPLETION_AUTO_POPUP, codeCompletionAutoPopup);
        writeAttribute(el, CODE_COMPLETION_POPUP_DELAY, codeCompletionPopupDelay);
        writeAttribute(el, CODE_COMPLETION_LOOKUP_HEIGHT, codeCompletionLookupHeight);
        // Enums are written through their Labeled form and read back as Enum, so each cast in
        // readFrom must match the field's type.
        writeAttribute(el, PROBLEMS_LEVEL, (Labeled) problemsLevel);
        writeAttribute(el, EDITOR_ICON_MODE, editorIconMode.getKey());
        writeAttribute(el, DEFAULT_JDK_MODE, (Labeled) defaultJdkMode);
        writeAttribute(el, DEFAULT_JDK_NAME, defaultJdkName);
        writeAttribute(el, DEFAULT_JDK_ID, defaultJdkId);
        writeJdks(el);

        element.addContent(el);
    }

    @Override
    public void readFrom(Element element) {
        // When the child is absent nothing changes, the JDK list included, since readJdks is
        // called only inside the branch.
        Element el = element.getChild(ROOT_ELEMENT);

        if (el != null) {
            codeCompletionAutoPopup = readAttribute(el, CODE_COMPLETION_AUTO_POPUP, codeCompletionAutoPopup);
            codeCompletionPopupDelay = readAttribute(el, CODE_COMPLETION_POPUP_DELAY, codeCompletionPopupDelay);
            codeCompletionLookupHeight = readAttribute(el, CODE_COMPLETION_LOOKUP_HEIGHT, codeCompletionLookupHeight);
            problemsLevel = (ProblemLevel) readAttribute(el, PROBLEMS_LEVEL, (Enum) problemsLevel);
            editorIconMode = (IconSize) readAttribute(el, EDITOR_ICON_MODE, (Enum) editorIconMode);
            defaultJdkMode = (JreType) readAttribute(el, DEFAULT_JDK_MODE, (Enum) defaultJdkMode);
            defaultJdkName = readAttribute(el, DEFAULT_JDK_NAME, defaultJdkName);
            defaultJdkId = readAttribute(el, DEFAULT_JDK_ID, defaultJdkId);
            readJdks(el);
        }
    }

    /**
     * Always adds a jdks element, empty when the list is empty, and gives each JDK its own jdk
     * child so each JdkConfig writes into a separate element.
     */
    private void writeJdks(Element element) {
        Element el = new Element(JDKS_ELEMENT);
        Iterator iterator = jdks.iterator();

        while (iterator.hasNext()) {
            JdkConfig e = (JdkConfig) iterator.next();
            Element el2 = new Element(JDK_ELEMENT);
            e.writeTo(el2);
            el.addContent(el2);
        }

        element.addContent(el);
    }

    private void readJdks(Element element) {
        // Clears the list before checking for the jdks child, so a settings child without one ends
        // with no JDKs.
        jdks.clear();
        Element el = element.getChild(JDKS_ELEMENT);

        if (el == null)
            return;

        Iterator iterator = el.getChildren(JDK_ELEMENT).iterator();
        while (iterator.hasNext()) {
            Element e = (Element) iterator.next();
            JdkConfig jdk = new JdkConfig();
            jdk.readFrom(e);
            jdks.add(jdk);
        }

    }

    @Override
    public void apply(JavaOptions options) {
        // The cast requires a JdkConfig; any other JavaOptions implementation throws
        // ClassCastException.
        setDefaultJdk((JdkConfig) options);
    }

    @Override
    public void setValue(Enum mode) {
        // Likewise casts, so only JreType values are accepted.
        setDefaultJdkMode((JreType) mode);
    }

    @Override
    public Enum getValue() {
        return getDefaultJdkMode();
    }

}
