package com.zendeno.frontend.script.dialog;

import com.welneria.editor.source.ScriptCompileException;
import com.welneria.editor.source.SourceWrapper;
import com.welneria.editor.shortcuts.EditorHost;
import com.welneria.javaeditor.ScriptEditorDialog;
import com.welneria.a.b.completion.ClasspathEntry;
import com.welneria.editor.java.env.EnvironmentProvider;
import com.welneria.editor.java.env.SourceList;
import com.welneria.editor.java.env.TypeProvider;
import com.welneria.editor.TextEditor;
import com.welneria.framework.gui.menu.ButtonList;
import com.zendeno.attach.AttachPaths;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.scripts.history.ScriptHistoryEntry;
import com.zendeno.frontend.scripts.history.ScriptHistoryRegistry;
import com.zendeno.settings.ClassPathProvider;
import com.zendeno.settings.ProfilerConfig;
import com.zendeno.export.JdkInstallation;
import com.zendeno.launch.JdkOverrideMode;
import com.zendeno.classpath.ClassFileCollector;
import com.zendeno.settings.script.MethodSignature;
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

/**
 * Script editor dialog whose completion and compilation are set up from the selected method
 * signature.
 */
public class ScriptEditDialog
    extends ScriptEditorDialog
{
    private static final String SCRIPT_SOURCES_JAR = "script-sources.jar"; // NOI18N
    private static final String SCRIPT_JAR = "script.jar"; // NOI18N
    public static final String SCRIPT_KEYMAP_NAME = "zendeno.scripts"; // NOI18N

    private boolean allowEmpty = true;
    private String emptyMessageName = null;
    private EnvironmentProvider<JdkInstallation> scriptEditor;
    private TypeProvider<JdkOverrideMode> editorProvider;
    private ClassPathProvider config;
    private MethodSignature methodSelection;

    public ScriptEditDialog(Window owner, EnvironmentProvider<JdkInstallation> scriptEditor, TypeProvider<JdkOverrideMode> editorProvider, ClassPathProvider config) {
        super(owner);
        configure(owner, scriptEditor, editorProvider, config);
    }

    public void setAllowEmpty(boolean allowEmpty) {
        this.allowEmpty = allowEmpty;
    }

    public void setEmptyMessageName(String name) {
        this.emptyMessageName = name;
    }

    /**
     * The method selection must not be null here. Parameters build both the argument list and an
     * HTML description, with a break after parameters flagged isNewLine.
     */
    public void setMethodSelection(MethodSignature methodSelection)
    {
        this.methodSelection = methodSelection;

        List argumentList = new ArrayList();
        StringBuilder constantPoolSyntax = new StringBuilder();
        List<ScriptArgType> resolvedParams = methodSelection.getParameters();

        if (resolvedParams.size() > 0)
        {
            for (ScriptArgType t : resolvedParams) {
                appendParameterLine(constantPoolSyntax, t.getTypeName(), t.getName(), argumentList);
                if (t.isNewLine())
                    constantPoolSyntax.append("<br>"); // NOI18N
            }
        }

        String expectedResultType = methodSelection.getReturnValue().getTypeName();
        appendExpectedTypeName(constantPoolSyntax, expectedResultType);
        // The editor is told the signature last, so it can clear its text if the signature
        // changed.
        setCompletionWrapper(new ScriptSourceWrapper("code.Completion", methodSelection, false), argumentList, constantPoolSyntax.toString());
        ((ScriptTextEditor)getEditor()).setMethodSelection(methodSelection);
    }

    /**
     * Fields must be assigned before initializeEngine, because createEditor and loadClassInfos may
     * use them.
     */
    private void configure(Window owner, EnvironmentProvider<JdkInstallation> scriptEditor, TypeProvider<JdkOverrideMode> editorProvider, ClassPathProvider config)
    {
        this.scriptEditor = scriptEditor;
        this.editorProvider = editorProvider;
        this.config = config;

        initializeEngine(owner, ProfilerConfig.getInstance().getUserDir(), ProfilerConfig.getInstance().getConfigDir());

        if (createInstructionsPanel())
            initDialog();
    }

    protected boolean createInstructionsPanel() {
        return true;
    }

    @Override
    protected void initPanels() {
        super.initPanels();
        addLabel(getMessageParent());
    }

    protected String getMessageParent() {
        return "Script:"; // NOI18N
    }

    /**
     * The script API jar and its sources come first. Classpath entries are then added with
     * duplicates removed both by file and by entry equality.
     */
    @Override
    protected List<ClasspathEntry> loadClassInfos() throws IOException
    {
        List<ClasspathEntry> classpathEntries = new ArrayList<ClasspathEntry>();
        File apiDir = AttachPaths.getApiDir();
        classpathEntries.add(new ClasspathEntry(new File(apiDir, SCRIPT_JAR), new File(apiDir, SCRIPT_SOURCES_JAR)));
        Set<File> map = new HashSet<File>();

        for (File file : ClassPathProvider.getResolvedClassPath(methodSelection.getClassPath())) {
            if (map.add(file)) {
                ClasspathEntry entry = new ClasspathEntry(file, null);
                if (!classpathEntries.contains(entry))
                    classpathEntries.add(entry);
            }
        }

        return classpathEntries;
    }

    @Override
    protected boolean isLinkableType(String typeName) {
        // Only JDK types and the agent API are linked, on top of the base check.
        return super.isLinkableType(typeName) && (typeName.startsWith("java.") || typeName.startsWith("javax.") || typeName.startsWith("com.zendeno.api.agent")); // NOI18N
    }

    public ScriptSourceWrapper getScriptData() {
        return (ScriptSourceWrapper)super.getSourceWrapper();
    }

    @Override
    protected void compileScript(String sourceText) throws ScriptCompileException, IOException {
        ScriptSourceWrapper data = getScriptData();
        ClassFileCollector classFileCollector = new ClassFileCollector(config, null);
        classFileCollector.setOutputFile(getScriptFile());
        classFileCollector.compile(sourceText, data, scriptEditor.getEnvironment().getSourceList());
    }

    @Override
    protected SourceList getSourceList() {
        return scriptEditor.getEnvironment().getSourceList();
    }

    @Override
    protected SourceList getDefaultSourceList() {
        return ClassFileCollector.DEFAULT_SOURCE_LIST;
    }

    /**
     * Intentionally a no-op, so no test compile happens from the dialog.
     */
    @Override
    public void testCompile() {
    }

    @Override
    protected TextEditor createEditor() {
        return new ScriptTextEditor(this, scriptEditor, editorProvider, this, ScriptEditDialog.SCRIPT_KEYMAP_NAME);
    }

    @Override
    protected EditorHost getEditorHost() {
        return ScriptEditorSupport.getInstance();
    }

    @Override
    protected String getHelpKey() {
        return "zendeno.scripts"; // NOI18N
    }

    @Override
    protected String getPreferenceKey() {
        return "ScriptEditDialog"; // NOI18N
    }

    @Override
    protected void populateToolBarButtons(ButtonList toolBarButtons) {
        super.populateToolBarButtons(toolBarButtons);
        toolBarButtons.addButton(((ShowHistoryInputHandler) ((ScriptTextEditor) getEditor()).getActions()).getShowHistoryAction(), ButtonList.DEFAULT_POSITION);
    }

    /**
     * Empty text is rejected only when empty is not allowed. A confirmed script is recorded in the
     * history before the dialog closes.
     */
    @Override
    protected void onOk()
    {
        if (!allowEmpty && getText().isEmpty()) {
            IconLoader.showMessage(this, (emptyMessageName != null ? emptyMessageName : "The script") + " cannot be empty.", null, JOptionPane.WARNING_MESSAGE); // NOI18N
            return;
        }

        ScriptHistoryRegistry.record(new ScriptHistoryEntry(methodSelection, getText()));
        super.onOk();
    }
    
    @Override
    protected Dimension getInitialSize() {
        // Screencast mode uses a fixed size of 900 by 400.
        if (FrontendApplication.isScreencast())
            return new Dimension(900, 400);
        else return super.getInitialSize();
    }

    @Override
    public SourceWrapper getSourceWrapper() {
        return getScriptData();
    }
}
