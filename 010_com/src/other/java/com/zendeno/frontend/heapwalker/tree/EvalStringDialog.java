/*
 * Dialog that runs a Java script with one selected heap object as its parameter. runScript stores
 * the object and hands execute a ScriptJob whose instance parameter is typed as java.lang.Class
 * for class objects or as the object's class name otherwise. createJob builds an EvalStringJob
 * from the located agent, the editor's current code and the stored object's id. selectedObject is
 * shared between the two, so runScript must have set it before createJob is called, or reading its
 * id fails.
 */
package com.zendeno.frontend.heapwalker.tree;

import com.welneria.codeeditor.lang.EditorLanguage;
import com.welneria.framework.gui.ErrorReporter;
import com.welneria.framework.gui.ThemedSvgIcon;
import com.zendeno.agent.scripts.EvalStringScript;
import com.zendeno.config.DialogSettings;
import com.zendeno.config.Session;
import com.zendeno.config.script.Param;
import com.zendeno.config.script.ParamBuilder;
import com.zendeno.config.script.ParamKind;
import com.zendeno.config.script.ScriptJob;
import com.zendeno.core.comm.requests.heapwalker.EvalStringJob;
import com.zendeno.core.heap.HeapKind;
import com.zendeno.core.heap.HeapObject;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.Frontend;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.connection.agent.local.AgentLocator;
import com.zendeno.frontend.views.heapwalker.HeapWalkerPanel;
import com.zendeno.frontend.views.heapwalker.HeapWalkerStrings;
import com.zendeno.frontend.views.heapwalker.objects.ObjectActionDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class EvalStringDialog extends ObjectActionDialog {
    private static final ThemedSvgIcon scriptIcon = Dialogs.loadSizedIcon("script_large.svg", 48);

    private HeapWalkerPanel heapWalker;

    private HeapObject selectedObject;

    public EvalStringDialog(HeapWalkerPanel heapWalker, DialogSettings dialogSettings, Frontend frontend) {
        super(heapWalker.getController(), dialogSettings, frontend);
        this.heapWalker = heapWalker;
        setDescription(HeapWalkerStrings.get("heapwalker.eval.string.info",
                                             "Run a script with the selected instance as a parameter.<p>The returned string will be displayed in a dialog.</p>"));
    }

    public void runScript(int sessionNumber, HeapObject selectedObject) {
        // Stored before execute so createScriptJob can later read this object's id.
        this.selectedObject = selectedObject;
        execute(sessionNumber, buildEvalJob(selectedObject), null);
    }

    private ScriptJob buildEvalJob(HeapObject selectedObject) {
        Session sessionConf = heapWalker.getFrontend().getSessionConf();

        ParamBuilder paramBuilder = new ParamBuilder(sessionConf, heapWalker.getFrontend());
        // For example a class object gets the type "java.lang.Class", while any other object gets
        // the name from its class info.
        Param instanceParam = paramBuilder.withType(selectedObject.getKind() == HeapKind.CLASS ? "java.lang.Class" : selectedObject.getClassInfo().getName());
        // The list holds the parameter kind marker first and the typed parameter second.
        List params = new ArrayList();
        params.add(ParamKind.INSTANCE);
        params.add(instanceParam);
        return new ScriptJob(EditorLanguage.JAVA, params, sessionConf).withScript(EvalStringScript.class);
    }

    protected EvalStringJob createScriptJob() {
        long objectID = selectedObject.getId();
        // If locating the agent throws IOException the error is reported and null is returned, so
        // createJob can yield null.
        try {
            return new EvalStringJob(AgentLocator.locate(),
                                     "com.zendeno.agent", getEditor().getCode(), objectID);
        } catch (IOException e) {
            ErrorReporter.report(e);
            return null;
        }
    }

    @Override
    protected String getLabel() {
        return FrontendMessages.get("script.label");
    }

    @Override
    protected String getDialogKey() {
        return "EvalStringExpressionEditDialog";
    }

    @Override
    protected ThemedSvgIcon getIcon() {
        return scriptIcon;
    }

    @Override
    protected Object createJob() {
        return createScriptJob();
    }
}
