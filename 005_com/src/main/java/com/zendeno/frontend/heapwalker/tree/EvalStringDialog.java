/*
 * Lets the user write a script that receives one selected heap object and returns a string, edited
 * in this expression dialog. evaluate stores the item, builds the script's signature and opens the
 * editor with it. The signature is a String result, a script context parameter, then a parameter
 * typed after the item. When the dialog's job is fetched, createJob packages the editor's source
 * text with the item's object id into a ScriptRequest. evaluate must run before getJob, because
 * createJob reads the item that evaluate stores.
 */
package com.zendeno.frontend.heapwalker.tree;

import com.welneria.codegen.TypeRef;
import com.welneria.framework.gui.ErrorDialog;
import com.zendeno.agent.scripts.EvalStringScript;
import com.zendeno.core.base.request.params.ScriptRequest;
import com.zendeno.core.model.HeapItem;
import com.zendeno.core.model.HeapObjectType;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.scripteditor.ViewScriptManager;
import com.zendeno.frontend.heap.selection.DescriptionContext;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.views.heap.walker.ExpressionDialog;
import com.zendeno.settings.ConfigSource;
import com.zendeno.settings.SessionConfig2;
import com.zendeno.settings.SessionSettings;
import com.zendeno.classpath.ClassTypeResolver;
import com.zendeno.classpath.MethodParameter;
import com.zendeno.classpath.MutableMethodParameter;
import com.zendeno.classpath.ScriptMethod;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

public class EvalStringDialog extends ExpressionDialog {

    private static final Icon icon = DialogUtil.loadIcon("run_script_48.png");

    /**
     * Set by evaluate and read by createJob; it is null until the first evaluate call.
     */
    private HeapItem item;
    private DescriptionContext context;

    public EvalStringDialog(DescriptionContext context, SessionSettings settings, FrontendContext frontendContext) {
        super(context.getParentFrame(), settings, frontendContext);
        this.context = context;

        final String message = HeapWalkerMessages.getHtml("heapwalker.eval.string.info",
            "Run a script with the selected instance as a parameter." +
            "<p>The returned string will be displayed in a dialog.</p>");
        setInfoText(message);
    }

    @Override
    protected String getEditorLabel() {
        return FrontendMessages.getMessage("script.label");
    }

    @Override
    protected String getDialogName() {
        return "EvalStringExpressionEditDialog";
    }

    public void evaluate(int id, HeapItem item) {
        this.item = item;
        ScriptMethod method = buildRequest(item);
        showEditor(id, method);
    }

    /**
     * Builds the signature the editor offers: a String return, the script context as the first
     * parameter and the selected instance as the second. The instance type is resolved by a
     * ClassTypeResolver built from the session configuration.
     */
    private ScriptMethod buildRequest(HeapItem item) {
        FrontendContext frontendContext = (FrontendContext)context.getFrontend();
        SessionConfig2 sessionConf = frontendContext.getSessionConf();
        ClassTypeResolver resolver = new ClassTypeResolver(sessionConf, (ConfigSource)context.getFrontend());
        // class objects are passed as java.lang.Class
        String targetType = item.getObjectType() == HeapObjectType.CLASS ? "java.lang.Class" : item.getClassInfo().getClassName();
        MutableMethodParameter instanceParam = resolver.resolveClass(targetType);
        List<MethodParameter> parameters = new ArrayList<MethodParameter>();
        parameters.add(MethodParameter.SCRIPT_CONTEXT_PARAM);
        parameters.add(instanceParam);
        return new ScriptMethod(TypeRef.STRING_TYPE, parameters, sessionConf).withExpansionOf(EvalStringScript.class);
    }

    @Override
    protected Icon getIcon() {
        return icon;
    }

    /**
     * If an IOException is raised while the request is built, the error is shown and null is
     * returned, so callers of getJob must handle a null job.
     */
    public ScriptRequest createJob() {
        long instanceId = item.getObjectId();
        try {
            return new ScriptRequest(ViewScriptManager.getClassesDir(), "com.zendeno.agent", getScriptEditor().getSourceText(), instanceId);
        } catch (IOException e) {
            ErrorDialog.showError(e);
            return null;
        }
    }

    @Override
    public Object getJob() {
        return createJob();
    }
}
