/*
 * Script panel that lets the user write a script taking the selected heap instance as a parameter.
 * evaluate stores the node and sets up a method descriptor typed to the instance's class, or to
 * java.lang.Class for class objects. Later, getResult packages the edited script text together
 * with that node's object id into an OffsetBundleRequest. evaluate must therefore run before
 * getResult, because the request reads the stored node.
 */
package com.zendeno.frontend.j.c.e.f.g.objects;

import com.welneria.editor.source.ClassReference;
import com.welneria.framework.gui.ErrorDialogs;
import com.zendeno.agent.scripts.EvalStringScript;
import com.zendeno.core.messages.OffsetBundleRequest;
import com.zendeno.core.model.HeapObjectType;
import com.zendeno.core.calltree.BaseTreeModel;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.script.dialog.ScriptCompiler;
import com.zendeno.frontend.heapwalker.HeapWalkerView;
import com.zendeno.frontend.views4.AbstractResultPanel;
import com.zendeno.settings.SessionConfigHolder;
import com.zendeno.settings.SessionProvider;
import com.zendeno.classpath.MethodDescriptor2;
import com.zendeno.classpath.ScriptArgType;
import com.zendeno.classpath.TypeDescriptorResolver;
import com.zendeno.classpath.TypeHandle;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

public class EvalScriptExpression extends AbstractResultPanel
{
	/**
	 * Icon loaded once per class and returned by getIcon2.
	 */
	private static final Icon ICON = IconLoader.load("run_script_48.png");

	private HeapWalkerView owner;
	/**
	 * Node from the last evaluate call. Its object id goes into the request built in
	 * createSummaryPanel.
	 */
	private BaseTreeModel objectNode;

	public EvalScriptExpression(HeapWalkerView owner, SessionProvider sessionProvider, SessionFrame sessionSource)
	{
		super(owner.getFrame(), sessionProvider, sessionSource);
		this.owner = owner;
		stripGenerics("Run a script with the selected instance as a parameter.<br><br>The returned string will be displayed in a dialog.");
	}

	/**
	 * The node is stored before setSelection so any later result call sees this node.
	 */
	public void evaluate(int x, BaseTreeModel node)
	{
		this.objectNode = node;
		setSelection(x, createEvaluator(node));
	}

	// The script receives the instance typed as its class, or as java.lang.Class for class objects
	private MethodDescriptor2 createEvaluator(BaseTreeModel node)
	{
		// Class-path entries come from the session configuration and are used both to resolve the
		// parameter type and in the descriptor itself.
		List entries = ((SessionFrame)owner.getSessionSource()).getSessionConf().getClassPathEntries();
		TypeDescriptorResolver resolver = new TypeDescriptorResolver(entries, (SessionConfigHolder) owner.getSessionSource());
		// Class objects are typed as java.lang.Class, and other instances by their own class name.
		String className = node.getKind() == HeapObjectType.CLASS ? "java.lang.Class" : node.getClassData().getClassName();
		TypeHandle evalTarget = resolver.parseType(className);

		// Argument list in order: the INSTANCE marker, then the resolved parameter type.
		List arguments = new ArrayList<>();
		arguments.add(ScriptArgType.INSTANCE);
		arguments.add(evalTarget);
		return new MethodDescriptor2(ClassReference.EVAL_TARGET, arguments, entries)
				.withScript(EvalStringScript.class);
	}

	public OffsetBundleRequest createSummaryPanel()
	{
		// Reads the node stored by evaluate. Calling this before evaluate dereferences a null
		// node.
		long objectId = objectNode.getObjectId();
		try {
			// The request bundles the script directory, the fixed package name, the script text
			// from the details panel and the object id.
			return new OffsetBundleRequest(ScriptCompiler.getScriptDir(), "com.zendeno.agent", getDetailsPanel().getScriptText(), objectId);
		} catch(IOException e) {
			// An IOException from building the request is shown in an error dialog, and null is
			// returned as the result.
			ErrorDialogs.show(e);
			return null;
		}
	}

	@Override
	protected String getLabelText()
	{
		return "Script:";
	}

	@Override
	protected String getPreferenceKey()
	{
		return "EvalStringExpressionEditDialog";
	}

	@Override
	protected Icon getIcon2()
	{
		return ICON;
	}

	@Override
	public Object getResult()
	{
		return createSummaryPanel();
	}
}
