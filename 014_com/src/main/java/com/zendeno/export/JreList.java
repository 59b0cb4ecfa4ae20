package com.zendeno.export;

import com.welneria.codeeditor.config.ConfigStore;
import com.welneria.codeeditor.config.EditorConfigurable;
import com.welneria.codeeditor.config.EditorContext2;
import com.welneria.codeeditor.config.EditorHost;
import com.welneria.codeeditor.config.EditorSettingsIo;
import com.welneria.codeeditor.config.JdkMode;
import com.welneria.codeeditor.config.ModeHolder;
import com.welneria.codeeditor.config.ProblemsLevel;
import com.welneria.framework.listener.IconSize;
import com.welneria.framework.settings.Settings;
import com.welneria.framework.util.IconSettings;
import com.welneria.framework.util.XmlSettings;
import com.zendeno.settings.ProfilerConfig;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

import org.jdom2.Element;

/**
 * The code editor's settings in the profiler configuration: the JDKs the script editor may compile
 * against, which of them is used, the JDK mode, the editor options and the size of the editor's
 * tool bar icons. The list is its own editor context, so the editor panels read and write it
 * directly, and the selected JDK is its own configurable; changes are stored with the profiler
 * configuration.
 */
public class JreList implements ConfigStore<JdkInstallation>, EditorHost<JdkInstallation>, EditorContext2<JdkInstallation>,
        EditorConfigurable<JdkInstallation>, ModeHolder<JdkMode> {
    private static final String CODE_EDITOR = "codeEditor";
    private static final String JDKS = "jdks";
    private static final String JDK = "jdk";
    private static final String KEY_JDK_MODE = "jdkMode";
    private static final String KEY_SELECTED_JDK = "selectedJdk";
    private static final String KEY_TOOL_BAR_ICONS = "toolBarIcons";

    private static final JdkMode DEFAULT_JDK_MODE = JdkMode.RUNTIME_JRE;
    private static final IconSize DEFAULT_TOOL_BAR_ICONS = IconSize.SMALL;

    private List<JdkInstallation> jdks = new ArrayList<>();
    private String selectedJdk = "";
    private JdkMode mode = DEFAULT_JDK_MODE;
    private IconSize toolBarIcons = DEFAULT_TOOL_BAR_ICONS;

    private boolean autoImport;
    private boolean insertStubs;
    private boolean autoPopup;
    private int lookupHeight;
    private boolean useEclipseProfile;
    private String eclipseProfile;
    private boolean formatBlockOnClosingBrace;
    private int tabSize;
    private ProblemsLevel problemsLevel;

    public JreList() {
        reset();
    }

    @Override
    public EditorContext2<JdkInstallation> getContext() {
        return this;
    }

    @Override
    public EditorConfigurable<JdkInstallation> getConfigurable() {
        return this;
    }

    /**
     * The name of the selected JDK, empty when none is selected.
     */
    @Override
    public String getTitle() {
        return selectedJdk;
    }

    /**
     * The home directory of the selected JDK, empty when none is selected.
     */
    @Override
    public String getKey() {
        JdkInstallation jdk = getModel();
        return jdk != null ? jdk.getHomePath() : "";
    }

    /**
     * The JDK selection is shown by the JDK panels; the list has no panel of its own.
     */
    @Override
    public JComponent getComponent() {
        return null;
    }

    /**
     * Selects the given JDK; null clears the selection.
     */
    @Override
    public void applyTo(JdkInstallation jdk) {
        selectedJdk = jdk != null ? jdk.getName() : "";
    }

    /**
     * Puts the editor options back to their defaults; the JDKs and the selection stay.
     */
    @Override
    public void reset() {
        autoImport = EditorSettingsIo.DEFAULT_CODE_COMPLETION_AUTO_IMPORT;
        insertStubs = EditorSettingsIo.DEFAULT_CODE_COMPLETION_INSERT_STUBS;
        autoPopup = EditorSettingsIo.DEFAULT_CODE_COMPLETION_AUTO_POPUP;
        lookupHeight = EditorSettingsIo.DEFAULT_CODE_COMPLETION_LOOKUP_HEIGHT;
        useEclipseProfile = EditorSettingsIo.DEFAULT_USE_ECLIPSE_PROFILE;
        eclipseProfile = EditorSettingsIo.DEFAULT_ECLIPSE_PROFILE;
        formatBlockOnClosingBrace = EditorSettingsIo.DEFAULT_FORMAT_BLOCK_ON_CLOSING_BRACE;
        tabSize = EditorSettingsIo.DEFAULT_TAB_SIZE;
        problemsLevel = EditorSettingsIo.DEFAULT_PROBLEMS_LEVEL;
    }

    @Override
    public void save() {
        ProfilerConfig.getInstance().saveAsync();
    }

    /**
     * The selected JDK, found by its name; null when none is selected or it was removed.
     */
    @Override
    public JdkInstallation getModel() {
        for (JdkInstallation jdk : jdks) {
            if (jdk.getName().equals(selectedJdk)) {
                return jdk;
            }
        }
        return null;
    }

    /**
     * The Javadoc directory of the selected JDK, empty when no JDK is selected.
     */
    @Override
    public String getJavadocRoot() {
        JdkInstallation jdk = getModel();
        return jdk != null ? jdk.getJavadocDirectory() : "";
    }

    @Override
    public String getName() {
        return CODE_EDITOR;
    }

    @Override
    public List<JdkInstallation> getModels() {
        return jdks;
    }

    @Override
    public void setModels(List<JdkInstallation> models) {
        jdks = new ArrayList<>(models);
    }

    /**
     * The JDK dialog writes its list back through setModels, so this list is already current.
     */
    @Override
    public void refreshJdks() {
    }

    @Override
    public JdkMode getMode() {
        return mode;
    }

    @Override
    public void setMode(JdkMode mode) {
        this.mode = mode;
    }

    /**
     * The size of the code editor's tool bar icons.
     */
    public Settings getSettings() {
        return new IconSettings(toolBarIcons);
    }

    public void setSettings(Settings settings) {
        toolBarIcons = ((IconSettings) settings).getIconSize();
    }

    @Override
    public boolean isAutoImport() {
        return autoImport;
    }

    @Override
    public void setAutoImport(boolean autoImport) {
        this.autoImport = autoImport;
    }

    @Override
    public boolean isInsertStubs() {
        return insertStubs;
    }

    @Override
    public void setInsertStubs(boolean insertStubs) {
        this.insertStubs = insertStubs;
    }

    @Override
    public boolean isAutoPopup() {
        return autoPopup;
    }

    @Override
    public void setAutoPopup(boolean autoPopup) {
        this.autoPopup = autoPopup;
    }

    @Override
    public int getLookupHeight() {
        return lookupHeight;
    }

    @Override
    public void setLookupHeight(int lookupHeight) {
        this.lookupHeight = lookupHeight;
    }

    @Override
    public boolean isUseEclipseProfile() {
        return useEclipseProfile;
    }

    @Override
    public void setUseEclipseProfile(boolean useEclipseProfile) {
        this.useEclipseProfile = useEclipseProfile;
    }

    @Override
    public String getEclipseProfile() {
        return eclipseProfile;
    }

    @Override
    public void setEclipseProfile(String eclipseProfile) {
        this.eclipseProfile = eclipseProfile;
    }

    @Override
    public boolean isFormatBlockOnClosingBrace() {
        return formatBlockOnClosingBrace;
    }

    @Override
    public void setFormatBlockOnClosingBrace(boolean formatBlockOnClosingBrace) {
        this.formatBlockOnClosingBrace = formatBlockOnClosingBrace;
    }

    @Override
    public int getTabSize() {
        return tabSize;
    }

    @Override
    public void setTabSize(int tabSize) {
        this.tabSize = tabSize;
    }

    @Override
    public ProblemsLevel getProblemsLevel() {
        return problemsLevel;
    }

    @Override
    public void setProblemsLevel(ProblemsLevel problemsLevel) {
        this.problemsLevel = problemsLevel;
    }

    /**
     * Writes a codeEditor element into the given element: the editor options, the mode, the
     * selection, the icon size and one jdk element per JDK.
     */
    public void write(Element parent) {
        Element editorElement = new Element(CODE_EDITOR);
        EditorSettingsIo.write(editorElement, this);
        XmlSettings.put(editorElement, KEY_JDK_MODE, mode, DEFAULT_JDK_MODE);
        XmlSettings.put(editorElement, KEY_SELECTED_JDK, selectedJdk, "", value -> true);
        XmlSettings.put(editorElement, KEY_TOOL_BAR_ICONS, toolBarIcons, DEFAULT_TOOL_BAR_ICONS);
        Element jdksElement = new Element(JDKS);
        for (JdkInstallation jdk : jdks) {
            Element jdkElement = new Element(JDK);
            jdk.writeSettings(jdkElement);
            jdksElement.addContent(jdkElement);
        }
        editorElement.addContent(jdksElement);
        parent.addContent(editorElement);
    }

    /**
     * Reads what write stored; without a codeEditor element the defaults and an empty list stay.
     */
    public void read(Element parent) {
        reset();
        jdks = new ArrayList<>();
        Element editorElement = parent.getChild(CODE_EDITOR);
        if (editorElement == null) {
            return;
        }
        EditorSettingsIo.read(editorElement, this);
        mode = XmlSettings.getEnum(editorElement, KEY_JDK_MODE, mode);
        selectedJdk = XmlSettings.get(editorElement, KEY_SELECTED_JDK, selectedJdk, value -> true);
        toolBarIcons = XmlSettings.getEnum(editorElement, KEY_TOOL_BAR_ICONS, toolBarIcons);
        Element jdksElement = editorElement.getChild(JDKS);
        if (jdksElement != null) {
            for (Element jdkElement : jdksElement.getChildren(JDK)) {
                JdkInstallation jdk = new JdkInstallation();
                jdk.readSettings(jdkElement);
                jdks.add(jdk);
            }
        }
    }
}
