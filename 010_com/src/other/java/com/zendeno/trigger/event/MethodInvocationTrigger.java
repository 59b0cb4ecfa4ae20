/*
 * Defines the trigger that fires on calls to one or more configured methods, stored in a
 * MethodList together with a flag for ignoring recursive calls, which defaults to true. XML
 * handling writes the flag as an attribute and the methods under a methods child, and reading
 * restores both. Its description names the first method and notes if there are more, and
 * executeAction hands each RunInterceptorScriptAction the formatted method list instead of running
 * it through the default path.
 */
package com.zendeno.trigger.event;

import com.welneria.codeeditor.compile.CompileException;
import com.zendeno.api.platform.util.SignatureParser;
import com.zendeno.backend.MessageBundle;
import com.zendeno.config.methods.MethodDefinition;
import com.zendeno.config.methods.MethodList;
import com.zendeno.config.script.OutputWriter;
import com.zendeno.trigger.Trigger;
import com.zendeno.trigger.TriggerAction;
import com.zendeno.trigger.TriggerDescriptor;
import com.zendeno.trigger.action.RunInterceptorScriptAction;

import java.io.IOException;
import java.util.List;

import org.jdom2.Element;

public class MethodInvocationTrigger extends Trigger {
    public static final TriggerDescriptor TYPE = new TriggerDescriptor() {
        @Override
        public String getName() {
            return "methodInvocation";
        }

        @Override
        public Class<? extends Trigger> getTriggerClass() {
            return MethodInvocationTrigger.class;
        }
    };

    private boolean ignoreRecursiveCalls = true;
    private MethodList methods = new MethodList();

    public MethodInvocationTrigger() {
        super("methodInvocation");
    }

    public MethodInvocationTrigger(MethodDefinition method, List<TriggerAction> actions) {
        super("methodInvocation", actions);
        // Adds to the list held by the MethodList, so the list returned by its getMethods must be
        // modifiable.
        methods.getMethods().add(method);
    }

    public MethodInvocationTrigger(List<MethodDefinition> methodList, List<TriggerAction> actions) {
        super("methodInvocation", actions);
        methods.getMethods().addAll(methodList);
    }

    public boolean isIgnoreRecursiveCalls() {
        return ignoreRecursiveCalls;
    }

    public void setIgnoreRecursiveCalls(boolean ignoreRecursiveCalls) {
        firePropertyChange("ignoreRecursiveCalls", this.ignoreRecursiveCalls, ignoreRecursiveCalls);
        this.ignoreRecursiveCalls = ignoreRecursiveCalls;
    }

    public List<MethodDefinition> getMethods() {
        return methods.getMethods();
    }

    public void setMethods(List<MethodDefinition> methodList) {
        methods.setMethods(methodList);
    }

    @Override
    public void read(Element element) {
        super.read(element);
        ignoreRecursiveCalls = readAttribute(element, "ignoreRecursiveCalls", ignoreRecursiveCalls);
        // Despite the name, this reads the methods child into the method list.
        readActions(element);
    }

    private void readActions(Element element) {
        Element actionElement = element.getChild("methods");
        // When the element has no methods child the current list is kept unchanged.
        if (actionElement == null)
            return;

        methods.read(actionElement);
    }

    @Override
    public void write(Element element) {
        super.write(element);
        writeAttribute(element, "ignoreRecursiveCalls", ignoreRecursiveCalls, true);
        methods.write(element, "methods");
    }

    @Override
    protected String createDescription() {
        StringBuilder sb = new StringBuilder();
        List<MethodDefinition> methodList = methods.getMethods();
        if (methodList.isEmpty())
            sb.append(MessageBundle.getMessage("trigger.no.methods.defined.label"));
        else {
            // Example: a single method bar in class pkg.Foo gives pkg.Foo.bar followed by the
            // verbose argument text from SignatureParser; a second configured method appends a
            // space and the localized note about other methods.
            MethodDefinition method = methodList.getFirst();
            sb.append(method.getClassName());
            sb.append('.');
            sb.append(method.getMethodName());
            sb.append(SignatureParser.getVerboseArguments(method.getSignature()));
            if (methodList.size() > 1)
                sb.append(" ").append(MessageBundle.getMessage("trigger.and.other.methods.label"));
        }
        return sb.toString();
    }

    @Override
    protected void executeAction(TriggerAction action, OutputWriter writer) throws IOException, CompileException {
        // Interceptor scripts get the formatted method list as their code through applyScript,
        // because RunInterceptorScriptAction.execute only throws UnsupportedOperationException;
        // all other actions take the superclass path.
        if (action instanceof RunInterceptorScriptAction)
            ((RunInterceptorScriptAction)action).applyScript(MethodList.format(methods.getMethods()), writer);
        else
            super.executeAction(action, writer);
    }
}
