/*
 * Script editor dialog for scripts that run as the body of a chosen method. It builds a parameter
 * and return-type header from the method signature and supplies the API jar plus the method's
 * class path for completion. It compiles through ClassFileCollector against the JDK resolved from
 * the override mode holder and the JDK store, and records accepted scripts in the history.
 * setMethodSelection must be called before items are loaded or a script is compiled, because both
 * read methodSelection. ok rejects empty text when allowEmpty is false; otherwise it records the
 * script and closes through the superclass.
 */
package com.zendeno.frontend.script.dialog;

import com.app.ide.script.CompileException;
import com.welneria.codeeditor.completion.ScriptTemplate;
import com.welneria.codeeditor.config.EditorSettingsSource;
import com.welneria.codeeditor.completion2.ScriptEditorPanel;
import com.welneria.codeeditor.completion2.LibraryEntry;
import com.welneria.codeeditor.config.ConfigStore;
import com.welneria.codeeditor.config.JavaVersion;
import com.welneria.codeeditor.config.ModeHolder;
import com.welneria.codeeditor.view.ScriptPane;
import com.welneria.framework.gui.toolbar.ToolBarBuilder;
import com.zendeno.attach.AttachPaths;
import com.welneria.framework.AppContext;
import com.zendeno.frontend.scripts.history.ScriptHistoryEntry;
import com.zendeno.frontend.scripts.history.ScriptHistoryRegistry;
import com.zendeno.settings.ClassPathProvider;
import com.zendeno.settings.ProfilerConfig;
import com.zendeno.export.JdkInstallation;
import com.zendeno.launch.JdkOverrideMode;
import com.zendeno.classpath.ClassFileCollector;
import com.zendeno.classpath.MethodDescriptor2;
import com.zendeno.classpath.ScriptArgType;
import com.zendeno.settings.script.ScriptSourceWrapper;

import java.awt.Dimension;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JOptionPane;

public class ScriptEditDialog
    extends ScriptEditorPanel
{
    private static final String SCRIPT_SOURCES_JAR = "script-sources.jar"; // NOI18N
    private static final String SCRIPT_JAR = "script.jar"; // NOI18N
    /**
     * Used as the editor host name for ScriptTextEditor and as the editor title returned by
     * ShowHistoryInputHandler.
     */
    public static final String SCRIPT_KEYMAP_NAME = "zendeno.scripts"; // NOI18N

    private boolean allowEmpty = true;
    private String emptyMessageName = null;
    private ConfigStore<JdkInstallation> scriptEditor;
    private ModeHolder<JdkOverrideMode> editorProvider;
    private ClassPathProvider config;
    private MethodDescriptor2 methodSelection;

    public ScriptEditDialog(Window owner, ConfigStore<JdkInstallation> scriptEditor, ModeHolder<JdkOverrideMode> editorProvider, ClassPathProvider config) {
        super(owner);
        configure(owner, scriptEditor, editorProvider, config);
    }

    public void setAllowEmpty(boolean allowEmpty) {
        this.allowEmpty = allowEmpty;
    }

    public void setEmptyMessageName(String name) {
        this.emptyMessageName = name;
    }

    public void setMethodSelection(MethodDescriptor2 methodSelection)
    {
        this.methodSelection = methodSelection;

        // The raw list and the builder are filled by appendEntry for each parameter, with a <br>
        // added after parameters that ask for a new line. The return type is then appended, and
        // both are handed to setContext together with a wrapper built from the signature.
        List argumentList = new ArrayList();
        StringBuilder constantPoolSyntax = new StringBuilder();
        // methodSelection must not be null, because getParameters and getReturnValue are called
        // unconditionally. AbstractScriptPanel.onEditClicked refuses to open the dialog when the
        // selection is null.
        List<ScriptArgType> resolvedParams = methodSelection.getParameters();

        if (resolvedParams.size() > 0)
        {
            for (ScriptArgType t : resolvedParams) {
                appendEntry(constantPoolSyntax, t.getTypeName(), t.getName(), argumentList);
                if (t.isNewLine())
                    constantPoolSyntax.append("<br>"); // NOI18N
            }
        }

        String expectedResultType = methodSelection.getReturnValue().getTypeName();
        appendReturnType(constantPoolSyntax, expectedResultType);
        // The editor receives the same selection last. A signature that differs from its previous
        // one clears its text there.
        setContext(new ScriptSourceWrapper("code.Completion", methodSelection, false), argumentList, constantPoolSyntax.toString());
        ((ScriptTextEditor)getEditor()).setMethodSelection(methodSelection);
    }

    private void configure(Window owner, ConfigStore<JdkInstallation> scriptEditor, ModeHolder<JdkOverrideMode> editorProvider, ClassPathProvider config)
    {
        this.scriptEditor = scriptEditor;
        this.editorProvider = editorProvider;
        this.config = config;

        // configure runs inside the constructor, so an override of createInstructionsPanel runs
        // before a subclass's own fields are assigned. When that hook returns true, addNotify is
        // called directly.
        initializeEclipse(owner, ProfilerConfig.getInstance().getUserDir(), AttachPaths.getDistDir());

        if (createInstructionsPanel())
            addNotify();
    }

    protected boolean createInstructionsPanel() {
        return true;
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        setStatusMessage(getMessageParent());
    }

    protected String getMessageParent() {
        return "Script:"; // NOI18N
    }

    @Override
    protected List<LibraryEntry> loadItems() throws IOException
    {
        // The API jar, paired with its sources jar, always comes first, and class path files
        // follow in resolution order. The set skips a file already seen, and the contains check
        // skips an entry equal to one already listed, so a class path that names the same jar
        // twice adds it once.
        List<LibraryEntry> classpathEntries = new ArrayList<LibraryEntry>();
        File apiDir = AttachPaths.getApiDir();
        classpathEntries.add(new LibraryEntry(new File(apiDir, SCRIPT_JAR), new File(apiDir, SCRIPT_SOURCES_JAR)));
        Set<File> map = new HashSet<File>();

        for (File file : ClassPathProvider.getResolvedClassPath(methodSelection.getClassPath())) {
            if (map.add(file)) {
                LibraryEntry entry = new LibraryEntry(file, null);
                if (!classpathEntries.contains(entry))
                    classpathEntries.add(entry);
            }
        }

        return classpathEntries;
    }

    @Override
    protected boolean isLinkable(String typeName) {
        // A type can be linked only if the superclass allows it and its dotted name starts with
        // java., javax. or com.zendeno.api.agent. For example, java.util.List passes and
        // com.zendeno.frontend.SessionFrame does not.
        return super.isLinkable(typeName) && (typeName.startsWith("java.") || typeName.startsWith("javax.") || typeName.startsWith("com.zendeno.api.agent")); // NOI18N
    }

    public ScriptSourceWrapper getScriptData() {
        return (ScriptSourceWrapper)super.getProjectModel();
    }

    @Override
    protected void compileScript(String sourceText) throws CompileException, IOException {
        ScriptSourceWrapper data = getScriptData();
        // Output goes to getSourceFile. The version comes from getSettings, where null means no
        // specific JDK version was requested.
        ClassFileCollector classFileCollector = new ClassFileCollector(config, null);
        classFileCollector.setOutputFile(getSourceFile());
        classFileCollector.compile(sourceText, data, getSettings());
    }

    /**
     * The version of the JDK the script is compiled against; null (nothing requested) when the
     * profiler's own JRE is used.
     */
    @Override
    protected JavaVersion getSettings() {
        // The JDK is resolved on each call from the override mode holder and the JDK store, so a
        // change of either applies to the next compile.
        JdkInstallation jdk = ClassFileCollector.resolveInstallation(editorProvider, scriptEditor);
        return jdk != null ? JavaVersion.parse(jdk.getVersion()) : null;
    }

    @Override
    protected JavaVersion getDefaultSettings() {
        return ClassFileCollector.DEFAULT_SOURCE_LIST;
    }

    @Override
    public void initialize() {
    }

    @Override
    protected ScriptPane createEditor() {
        return new ScriptTextEditor(this, scriptEditor, editorProvider, this, ScriptEditDialog.SCRIPT_KEYMAP_NAME);
    }

    @Override
    protected EditorSettingsSource createEditorContext() {
        return ScriptEditorSupport.getInstance();
    }

    @Override
    protected String getHelpId() {
        return "zendeno.scripts"; // NOI18N
    }

    @Override
    protected String getPanelName() {
        return "ScriptEditDialog"; // NOI18N
    }

    @Override
    protected void fillToolBar(ToolBarBuilder toolBarButtons) {
        super.fillToolBar(toolBarButtons);
        // Both casts depend on createEditor returning a ScriptTextEditor whose createActions
        // yields a ShowHistoryInputHandler. setMethodSelection depends on the same
        // ScriptTextEditor cast.
        toolBarButtons.addAction(((ShowHistoryInputHandler) ((ScriptTextEditor) getEditor()).getActions()).getShowHistoryAction(), ToolBarBuilder.PRIORITY_NORMAL);
    }

    @Override
    protected void ok()
    {
        // Only the exact empty string is rejected, so text made only of spaces passes. The alert
        // uses emptyMessageName when it is set; for example, with the name Filter the message
        // reads "Filter cannot be empty."
        if (!allowEmpty && getEditorText().isEmpty()) {
            AppContext.getInstance().showAlert(this, (emptyMessageName != null ? emptyMessageName : "The script") + " cannot be empty.", null, JOptionPane.WARNING_MESSAGE); // NOI18N
            return;
        }

        // Only text that passed the empty check is recorded, paired with the signature it was
        // written for, before the superclass closes the dialog.
        ScriptHistoryRegistry.record(new ScriptHistoryEntry(methodSelection, getEditorText()));
        super.ok();
    }
    
    @Override
    protected Dimension getEditorSize() {
        // When the system property zendeno.screencast is true, the editor size is fixed at 900 by
        // 400; otherwise the superclass decides.
        if (Boolean.getBoolean("zendeno.screencast"))
            return new Dimension(900, 400);
        else return super.getEditorSize();
    }

    @Override
    public ScriptTemplate getProjectModel() {
        return getScriptData();
    }
}
