/*
 * Trigger that keeps a selection of method signatures and a flag for ignoring recursive calls,
 * adding both to the base XML form after the shared settings and actions. Its automatic
 * description names the first selected method and notes when more follow. During export,
 * interceptor script actions receive the common signature of all selected methods, while every
 * other action goes through the base export.
 */
package com.zendeno.trigger.standard;

import com.common.io.export.ExportException;
import com.zendeno.classpath.ConfigWriter;
import com.zendeno.action.RunInterceptorScriptAction;
import com.zendeno.api.platform.util.SignatureParser;
import com.zendeno.interception.hook.MethodSelection;
import com.zendeno.interception.hook.MethodSignature;
import com.zendeno.trigger.Action2;
import com.zendeno.trigger.Trigger;
import com.zendeno.trigger.TriggerDescriptor;

import java.io.IOException;
import java.util.List;

import org.jdom.Element;

/**
 * A trigger that fires when a method is called.
 */
public class MethodInvocationTrigger extends Trigger {
    public static final TriggerDescriptor METHOD_INVOCATION_TYPE = new TriggerDescriptor() {
        @Override
        public String getName() {
            return "methodInvocation";
        }

        @Override
        public Class<? extends Trigger> getTriggerClass() {
            return MethodInvocationTrigger.class;
        }
    };


    /**
     * Starts true and is stored as the ignoreRecursiveCalls attribute.
     */
    private boolean ignoreRecursiveCalls = true;
    private MethodSelection methodSelection = new MethodSelection();

    public MethodInvocationTrigger() {
        super("methodInvocation");
    }

    /**
     * The base constructor copies the actions first; the signature is then appended to the
     * selection.
     */
    public MethodInvocationTrigger(MethodSignature methodSignature, List<Action2> actions) {
        super("methodInvocation", actions);
        methodSelection.getMethods().add(methodSignature);
    }

    public MethodInvocationTrigger(List<MethodSignature> methodSignatures, List<Action2> actions) {
        super("methodInvocation", actions);
        methodSelection.getMethods().addAll(methodSignatures);
    }

    public boolean isIgnoreRecursiveCalls() {
        return ignoreRecursiveCalls;
    }

    public void setIgnoreRecursiveCalls(boolean value) {
        fireBooleanChange("ignoreRecursiveCalls", ignoreRecursiveCalls, value);
        ignoreRecursiveCalls = value;
    }

    public List<MethodSignature> getMethods() {
        return methodSelection.getMethods();
    }

    public void setMethods(List<MethodSignature> methods) {
        methodSelection.setMethods(methods);
    }

    @Override
    public void readXml(Element element) {
        // The base call runs first so actions and shared settings are loaded before this class's
        // own fields.
        super.readXml(element);

        ignoreRecursiveCalls = readBoolean(element, "ignoreRecursiveCalls", ignoreRecursiveCalls);
        readMethods(element);
    }

    private void readMethods(Element element) {
        Element methodsElement = element.getChild("methods");
        // With no methods child the current selection is left as it is rather than cleared.
        if (methodsElement == null) {
            return;
        }
        methodSelection.readXml(methodsElement);
    }

    @Override
    public void writeXml(Element element) {
        super.writeXml(element);
        writeBoolean(element, "ignoreRecursiveCalls", ignoreRecursiveCalls);

        // A methods child is always written, even when the selection is empty.
        Element e = new Element("methods");
        methodSelection.writeXml(e);
        element.addContent(e);
    }

    @Override
    protected String getDefaultDescription() {
        StringBuilder sb = new StringBuilder();
        List<MethodSignature> methods = methodSelection.getMethods();
        // Example: selecting Foo.run and then Bar.stop gives "Foo.run", the verbose argument text
        // of its signature, then " and other methods"; an empty selection gives "no methods
        // defined".
        if (methods.isEmpty()) {
            sb.append("no methods defined");
        } else {
            MethodSignature method = methods.get(0);
            sb.append(method.getClassName());
            sb.append('.');
            sb.append(method.getMethodName());
            sb.append(SignatureParser.getVerboseArguments(method.getSignature()));
            if (methods.size() > 1) {
                sb.append(" and other methods");
            }
        }
        return sb.toString();
    }

    @Override
    protected void exportAction(Action2 action, ConfigWriter agentWriter) throws IOException, ExportException {
        // Interceptor script actions run with the signature common to all selected methods,
        // computed at export time.
        if (action instanceof RunInterceptorScriptAction) {
            ((RunInterceptorScriptAction) action).runInterceptor(MethodSelection.commonSignature(methodSelection.getMethods()), agentWriter);
        } else {
            super.exportAction(action, agentWriter);
        }
    }
}
