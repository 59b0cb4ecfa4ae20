/*
 * The script editor dialog for one instruction kind. setScript turns the kind's parameters and
 * return type into the completion context. getClasspathEntries gives completion and compiling the
 * API jar and its source jar, followed by existing library files. compileScript checks the text
 * with a SignatureCompiler against the JDK from the registry. onAccept adds the accepted code to
 * the script history before closing.
 */
package com.zendeno.frontend.scripteditor;

import com.common.util.swing.menu.ToolbarLayout;
import com.welneria.framework.gui.BaseDialog;
import com.welneria.framework.gui.BaseFrame;
import com.app.ide.script.CompileException;
import com.common.editor.script.model.ChoiceSource;
import com.common.editor.script.model.JdkRegistry;
import com.A.B.C.completion.ParamInfo;
import com.beldarex.ui.ScriptEditorPane;
import com.example.editor.keymap.KeymapProvider;
import com.zaldevex.editor.ScriptEditorDialog;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.script.history.HistoryRecord;
import com.zendeno.frontend.script.history.ScriptHistoryRegistry;
import com.zendeno.config.ConfigManager;
import com.zendeno.launch.JdkChoice;
import com.zendeno.model.NameListSource;
import com.zendeno.script.signature.Instruction;
import com.zendeno.script.signature.InstructionKind;
import com.zendeno.model.script.ScriptContext;
import com.zendeno.model.script.SignatureCompiler;
import com.zendeno.settings.ProbeInfo;

import java.awt.Dimension;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ScriptEditDialog extends ScriptEditorDialog {
	private JdkRegistry<ProbeInfo> model;
	private ChoiceSource<JdkChoice> presenter;
	private NameListSource config;
	
	private InstructionKind script;

	private static final String API_SOURCE_JAR_NAME = "apisrc.jar";
	private static final String API_JAR_NAME = "api.jar";

	/**
	 * The same root name is used by ScriptHistoryPanel, so both trees share one root label.
	 */
	public static final String SCRIPTS_NODE = "zendeno.scripts";
	
	/**
	 * The owner must be a BaseFrame or a BaseDialog; any other Window fails the cast with
	 * ClassCastException.
	 */
	public static ScriptEditDialog create(Window owner, JdkRegistry<ProbeInfo> model, ChoiceSource<JdkChoice> presenter, NameListSource config) {
		if (owner instanceof BaseFrame) {
			return new ScriptEditDialog((BaseFrame)owner, model, presenter, config);
		}
		else {
			return new ScriptEditDialog((BaseDialog)owner, model, presenter, config);
		}		
	}
	
	protected ScriptEditDialog(BaseFrame owner, JdkRegistry<ProbeInfo> model, ChoiceSource<JdkChoice> presenter, NameListSource config) {
		super(owner);
		initialize(owner, model, presenter, config);
	}

	protected ScriptEditDialog(BaseDialog owner, JdkRegistry<ProbeInfo> model, ChoiceSource<JdkChoice> presenter, NameListSource config) {
		super(owner);
		initialize(owner, model, presenter, config);
	}

	public void setScript(InstructionKind script) {
		this.script = script;
		
		// For each parameter, appendParameterInfo is given the builder and this list; then the
		// return type descriptor is appended, and both are passed to setContext.
		List params = new ArrayList<>();
		StringBuilder sb = new StringBuilder();

		List<Instruction> methodParameters = script.getMethodParameters();
		if (methodParameters.size() > 0) {
			for (Instruction instruction : methodParameters) {
				appendParameterInfo(sb, instruction.getType(), instruction.getName(), params);
			}
		}
		appendReturnTypeName(sb, script.getReturnType().getDescriptor());
		setContext(new ScriptContext("Completion", script), params, sb.toString());
		((ScriptEditor)getEditorPanel()).setSelectedMethods(script);
	}
	
	private void initialize(Window owner, JdkRegistry<ProbeInfo> model, ChoiceSource<JdkChoice> presenter, NameListSource config) {
		this.model = model;
		this.presenter = presenter;
		this.config = config;
		
		initEngine(owner, ConfigManager.getInstance().getLibraryDir(), ConfigManager.getInstance().getConfigDir());
		// A subclass that returns false skips the no-argument initialize.
		if (isCompletionEnabled()) {
			initialize();
		}
	}

	protected boolean isCompletionEnabled() {
		return true;
	}

	@Override
	protected void setupLabels() {
		super.setupLabels();
		addLabel(getLabelText());
	}

	protected String getLabelText() {
		return "Script:";
	}
	
	@Override
	protected List<ParamInfo> getClasspathEntries() throws IOException {
		List<ParamInfo> result = new ArrayList<>();

		File apiDir = FrontendApplication.getInstance().getApiDir();
		File apiSrcJar = new File(apiDir, API_SOURCE_JAR_NAME);
		File apiJar = new File(apiDir, API_JAR_NAME);
		// The API jar comes first, paired with its source jar.
		result.add(new ParamInfo(apiJar, apiSrcJar));
		
		Set<File> processed = new HashSet<>();
		for (String libraryPath: script.getExceptionNames()) {
			File libraryFile = new File(libraryPath);
			// exists is checked before add, so missing paths never enter the set. Duplicates are
			// skipped: ["a.jar","a.jar"] adds a.jar once.
			if (libraryFile.exists() && processed.add(libraryFile)) {
				result.add(new ParamInfo(libraryFile, null));
			}
		}
		return result;
	}
	
	@Override
	protected boolean isLinkableType(String typeName) {
		// A type can be linked only if the superclass allows it and it lies under java., javax. or
		// the agent API package.
		return super.isLinkableType(typeName) &&
				(typeName.startsWith("java.") ||
				 typeName.startsWith("javax.") ||
				 typeName.startsWith("com.zendeno.agent.api."));
	}

	@Override
	protected ScriptContext getContext() {
		return (ScriptContext) super.getContext();
	}

	@Override
	protected void compileScript(String script) throws CompileException, IOException {
		ScriptContext scriptContext = getContext();
		
		// A new compiler is built for each compile, using the current classpath file and the
		// registry's JDK home.
		SignatureCompiler sigCompiler = new SignatureCompiler(config, null);
		sigCompiler.setClasspath(getClasspathFile());
		sigCompiler.compile(script, scriptContext, model.getJdkInfo().getJdkHome());
	}

	@Override
	public void initExtraPanels() {
		
	}
	
	@Override
	protected ScriptEditorPane createEditorPane() {
		return new ScriptEditor(this, model, presenter, this, SCRIPTS_NODE);
	}

	@Override
	protected KeymapProvider getKeymapProvider() {
		return KeymapStore.getInstance();
	}

	@Override
	protected String getRootNodeName() {
		return SCRIPTS_NODE;
	}

	@Override
	protected String getDialogName() {
		return "ScriptEditDialog";
	}

	@Override
	protected void populateEditMenu(ToolbarLayout menu) {
		super.populateEditMenu(menu);
		// Puts the show-history action into the edit menu at the shortcut slot.
		menu.addAction(((ScriptEditor)getEditorPanel()).getKeyMapHandler().getAction(), ToolbarLayout.SHORTCUT_SLOT);
	}
	
	@Override
	protected void onAccept() {
		// setScript must have been called first, because the HistoryRecord constructor reads the
		// kind's signature.
		ScriptHistoryRegistry.addRecord(new HistoryRecord(script, getEditorText()));
		super.onAccept();
	}

	@Override
	protected Dimension getEditorSize() {
		// Development runs use a fixed 900x400 editor.
		if (FrontendApplication.isDevelopment()) {
			return new Dimension(900, 400);
		}
		return super.getEditorSize();
	}
	
}
