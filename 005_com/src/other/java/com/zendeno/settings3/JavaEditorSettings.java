/*
 * Holds Java editor preferences (code completion, problem highlighting, icon mode) together with
 * the list of configured JDKs and the choice of default JDK. It serves as its own project, Javadoc
 * and enum-selector settings by returning itself. The generic interface accessors map onto these
 * fields, for example getLevel to the popup delay and getTimeout to the lookup height.
 * writeSettings nests everything under a javaEditorSettings element and omits it when nothing was
 * written; readSettings reads the same names back and rebuilds the JDK list from jdk children.
 * refresh requests an asynchronous save through ConfigManager.
 */
package com.zendeno.settings3;

import com.welneria.b.b.settings.EnumSelector;
import com.welneria.b.b.settings.JavaProjectSettings;
import com.welneria.b.b.settings.JavaVersion;
import com.welneria.b.b.settings.JavadocConfig;
import com.welneria.b.b.settings.JavadocSettings;
import com.welneria.b.b.settings.JdkMode;
import com.welneria.b.b.settings.ProblemLevel;
import com.welneria.b.b.settings.SettingsHolder;
import com.welneria.framework.listener.IconSize;
import com.zendeno.settings.AbstractPathSettings;
import com.zendeno.config.ConfigManager;
import com.zendeno.settings.IdProviderCallback;

import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;

public class JavaEditorSettings extends AbstractPathSettings implements JavadocSettings<JdkInfo>, EnumSelector, JavaProjectSettings, SettingsHolder<JdkInfo> {
    /**
     * These constants repeat the attribute names that writeSettings and readSettings spell out as
     * literals; only the jdks and jdk element names are taken from the constants. Renaming one of
     * the other constants therefore does not change the stored format.
     */
    private static final String EDITOR_SETTINGS_KEY = "javaEditorSettings";
    private static final String AUTO_IMPORT_KEY = "codeCompletionAutoImport";
    private static final String AUTO_POPUP_KEY = "codeCompletionAutoPopup";
    private static final String AUTO_POPUP_DELAY_KEY = "codeCompletionAutoPopupDelay";
    private static final String LOOKUP_HEIGHT_KEY = "codeCompletionLookupHeight";
    private static final String PROBLEMS_LEVEL_KEY = "problemsLevel";
    private static final String ICON_MODE_KEY = "editorIconMode";
    private static final String DEFAULT_JDK_MODE_KEY = "defaultJdkMode";
    private static final String DEFAULT_JDK_NAME_KEY = "defaultJdkName";
    private static final String DEFAULT_JDK_ID_KEY = "defaultJdkId";
    private static final String JDKS_KEY = "jdks";
    private static final String JDK_KEY = "jdk";
    private static final boolean DEFAULT_AUTO_IMPORT = true;
    private static final boolean DEFAULT_AUTO_POPUP = true;
    /**
     * Defaults appear three times: in these constants, in the field initializers and as literals
     * in writeSettings. A changed default must be updated in all three places to keep unchanged
     * values out of the XML.
     */
    private static final int DEFAULT_POPUP_DELAY = 1000;
    private static final int DEFAULT_LOOKUP_HEIGHT = 10;
    private static final ProblemLevel DEFAULT_PROBLEMS_LEVEL = ProblemLevel.ALL;
    private static final IconSize DEFAULT_ICON_MODE = IconSize.LARGE_WITH_TEXT;
    private static final JdkMode DEFAULT_JDK_MODE = JdkMode.RUNTIME_JRE;
    private static final String DEFAULT_JDK_NAME_VALUE = "";
    private static final String DEFAULT_JDK_ID_VALUE = "";
    private boolean autoImport = true;
    private boolean autoPopup = true;
    private int autoPopupDelay = 1000;
    private int lookupHeight = 10;
    private ProblemLevel problemsLevel = DEFAULT_PROBLEMS_LEVEL;
    private IconSize editorIconMode = DEFAULT_ICON_MODE;
    /**
     * A live list shared with callers of getProjects and registerIdProviders. setProjects replaces
     * it with the caller's list without copying, and readJdks clears it in place.
     */
    private List<JdkInfo> jdks = new ArrayList<JdkInfo>();
    private JdkMode defaultJdkMode = DEFAULT_JDK_MODE;
    private String defaultJdkName = "";
    private String defaultJdkId = "";
    public JavaEditorSettings() {
    }
    @Override
    public JavaProjectSettings<JdkInfo> getProjectSettings() {
        return this;
    }
    @Override
    public JavadocSettings<JdkInfo> getJavadocSettings() {
        return this;
    }
    @Override
    public void setEnabled(boolean autoImport) {
        this.autoImport = autoImport;
    }
    @Override
    public boolean isEnabled() {
        return this.autoImport;
    }
    @Override
    public boolean isAutomatic() {
        return this.autoPopup;
    }
    @Override
    public void setAutomatic(boolean autoPopup) {
        this.autoPopup = autoPopup;
    }
    @Override
    public int getLevel() {
        return this.autoPopupDelay;
    }
    @Override
    public void setLevel(int autoPopupDelay) {
        this.autoPopupDelay = autoPopupDelay;
    }
    @Override
    public int getTimeout() {
        return this.lookupHeight;
    }
    @Override
    public void setTimeout(int lookupHeight) {
        this.lookupHeight = lookupHeight;
    }
    @Override
    public ProblemLevel getProblemLevel() {
        return this.problemsLevel;
    }
    @Override
    public void setProblemLevel(ProblemLevel problemsLevel) {
        this.problemsLevel = problemsLevel;
    }
    public JdkInfo findJdk(String key, String name) {
        // A match on key wins over a match on name, even when another entry carries the requested
        // name. The name lookup is the fallback for a key that matches nothing, and null is
        // returned when neither pass matches.
        for (JdkInfo jdkInfo : this.jdks) {
            if (jdkInfo.getKey().equals(key)) {
                return jdkInfo;
            }
        }
        for (JdkInfo jdkInfo : this.jdks) {
            if (jdkInfo.getName().equals(name)) {
                return jdkInfo;
            }
        }
        return null;
    }
    @Override
    public List<JdkInfo> getProjects() {
        return this.jdks;
    }
    @Override
    public void setProjects(List list) {
        this.jdks = list;
    }
    public IconSize getEditorIconMode() {
        return this.editorIconMode;
    }
    public void setEditorIconMode(IconSize editorIconMode) {
        this.editorIconMode = editorIconMode;
    }
    @Override
    public void refresh() {
        // Requests an asynchronous save through the ConfigManager instance; this object's fields
        // are not written here directly.
        ConfigManager.getInstance().saveAsync();
    }
    public JdkInfo createJdk() {
        return new JdkInfo();
    }
    @Override
    public String getApplicationName() {
        return ConfigManager.getApplication().getName();
    }
    public JdkMode getDefaultJdkMode() {
        return this.defaultJdkMode;
    }
    public void setDefaultJdkMode(JdkMode jdkMode) {
        this.defaultJdkMode = jdkMode;
    }
    @Override
    public String getUrl() {
        return this.defaultJdkName;
    }
    @Override
    public String getDirectory() {
        return this.defaultJdkId;
    }
    @Override
    public JavaVersion getVersion() {
        throw new UnsupportedOperationException();
    }
    public void setDefaultJdk(JdkInfo jdk) {
        // Stores both the name and the key, so the pair can be resolved with findJdk, which tries
        // the key first and the name second.
        this.defaultJdkName = jdk.getName();
        this.defaultJdkId = jdk.getKey();
    }
    @Override
    public void writeSettings(Element element) {
        Element child = new Element("javaEditorSettings");
        this.writeBooleanIfChanged(child, "codeCompletionAutoImport", this.autoImport, true);
        this.writeBooleanIfChanged(child, "codeCompletionAutoPopup", this.autoPopup, true);
        this.writeIntIfChanged(child, "codeCompletionAutoPopupDelay", this.autoPopupDelay, 1000);
        this.writeIntIfChanged(child, "codeCompletionLookupHeight", this.lookupHeight, 10);
        this.writeEnumIfChanged(child, "problemsLevel", this.problemsLevel, DEFAULT_PROBLEMS_LEVEL);
        this.writeEnumIfChanged(child, "editorIconMode", this.editorIconMode, DEFAULT_ICON_MODE);
        this.writeEnumIfChanged(child, "defaultJdkMode", this.defaultJdkMode, DEFAULT_JDK_MODE);
        this.writeAttributeIfChanged(child, "defaultJdkName", this.defaultJdkName, "");
        this.writeAttributeIfChanged(child, "defaultJdkId", this.defaultJdkId, "");
        this.writeJdks(child);
        // The element is attached only if some attribute or child was written or expanded mode is
        // on. With all values at their defaults and no JDKs, nothing is added, and a later
        // readSettings keeps the current values.
        if (!child.getAttributes().isEmpty() || !child.getChildren().isEmpty() || this.isExpandedMode()) {
            element.addContent(child);
        }
    }
    @Override
    public void readSettings(Element parent) {
        Element child = parent.getChild("javaEditorSettings");
        // A missing element leaves every field, including the JDK list, as it was.
        if (child != null) {
            this.autoImport = this.readBoolean(child, "codeCompletionAutoImport", this.autoImport);
            this.autoPopup = this.readBoolean(child, "codeCompletionAutoPopup", this.autoPopup);
            this.autoPopupDelay = this.readInt(child, "codeCompletionAutoPopupDelay", this.autoPopupDelay);
            this.lookupHeight = this.readInt(child, "codeCompletionLookupHeight", this.lookupHeight);
            // readEnum's result is cast to the field's enum type, and the current value is passed
            // as the fallback.
            this.problemsLevel = (ProblemLevel)this.readEnum(child, "problemsLevel", this.problemsLevel);
            this.editorIconMode = (IconSize)this.readEnum(child, "editorIconMode", this.editorIconMode);
            this.defaultJdkMode = (JdkMode)this.readEnum(child, "defaultJdkMode", this.defaultJdkMode);
            this.defaultJdkName = this.readString(child, "defaultJdkName", this.defaultJdkName);
            this.defaultJdkId = this.readString(child, "defaultJdkId", this.defaultJdkId);
            this.readJdks(child);
        }
    }
    private void writeJdks(Element element) {
        // In expanded mode the jdks wrapper is written even when the list is empty; each JdkInfo
        // writes its attributes into its own jdk child, in list order.
        if (!this.jdks.isEmpty() || this.isExpandedMode()) {
            Element child = new Element(JDKS_KEY);
            for (JdkInfo jdkInfo : this.jdks) {
                Element child2 = new Element(JDK_KEY);
                jdkInfo.writeSettings(child2);
                child.addContent(child2);
            }
            element.addContent(child);
        }
    }
    private void readJdks(Element element) {
        // Clearing first leaves the list empty when the jdks element is absent, unlike the other
        // fields, which keep their values when their attributes are missing.
        this.jdks.clear();
        Element child = element.getChild(JDKS_KEY);
        if (child == null) {
            return;
        }
        List children = child.getChildren(JDK_KEY);
        for (Element parent : (List<Element>) children) {
            // Each entry is a fresh JdkInfo, so JdkInfo references held from before the read no
            // longer belong to the list.
            JdkInfo item = new JdkInfo();
            item.readSettings(parent);
            this.jdks.add(item);
        }
    }
    public void registerIdProviders(IdProviderCallback callback) {
        // Passes the live list, not a copy.
        callback.idProviders(this.jdks);
    }
    @Override
    public JavadocConfig getProject() {
        // Returns a new, empty JdkInfo that is not added to the JDK list; it appears in
        // getProjects only once a caller adds it.
        return this.createJdk();
    }
    @Override
    public void setSelected(Enum jdkMode) {
        // The enum selector reads and writes the default JDK mode; the cast throws
        // ClassCastException for an enum of any other type.
        this.setDefaultJdkMode((JdkMode)jdkMode);
    }
    @Override
    public Enum getSelected() {
        return this.getDefaultJdkMode();
    }
}
