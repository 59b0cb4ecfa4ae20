/*
 * Trigger bound to invocations of a list of methods, with a flag for ignoring recursive calls.
 * FACTORY pairs the key methodInvocation with this class. readFromXml loads base state, then the
 * flag, then the methods child, and writeToXml writes them back. computeDescription names the
 * first method and notes any others. For interceptor-script actions, the formatted method list is
 * the key used to load the script.
 */
package com.zendeno.b.j.triggers;

import com.welneria.codegen.CodegenException;
import com.zendeno.api.platform.util.SignatureParser;
import com.zendeno.backend.MessageBundle;
import com.zendeno.classpath.CompileContext;
import com.zendeno.b.a.signature.MethodSignature;
import com.zendeno.b.a.signature.MethodSpec;
import com.zendeno.settings.trigger.Action;
import com.zendeno.trigger.Trigger;
import com.zendeno.settings.trigger.TriggerType;
import com.zendeno.probe.action.RunInterceptorScript;

import java.io.IOException;
import java.util.List;

import org.jdom2.Element;

public class MethodInvocationTrigger extends Trigger {
    /**
     * The key returned here equals the name every constructor passes to the superclass.
     */
    public static final TriggerType FACTORY = new TriggerType() {
        @Override
        public String getKey() {
            return "methodInvocation";
        }

        @Override
        public Class<? extends Trigger> getTriggerClass() {
            return MethodInvocationTrigger.class;
        }
    };
    /**
     * Defaults to true, the same value writeToXml uses as its reference.
     */
    private boolean ignoreRecursiveCalls = true;
    private MethodSignature methodList = new MethodSignature();

    public MethodInvocationTrigger() {
        super("methodInvocation");
    }

    /**
     * Adds to the list returned by methodList.getMethods(), so the entry becomes part of that
     * list.
     */
    public MethodInvocationTrigger(MethodSpec entry, List<Action> actions) {
        super("methodInvocation", actions);
        this.methodList.getMethods().add(entry);
    }

    public MethodInvocationTrigger(List<MethodSpec> list, List<Action> actions) {
        super("methodInvocation", actions);
        this.methodList.getMethods().addAll(list);
    }

    public boolean isIgnoreRecursiveCalls() {
        return this.ignoreRecursiveCalls;
    }

    public void setIgnoreRecursiveCalls(boolean ignoreRecursiveCalls) {
        // Notifies with the old field value before assigning it; after the assignment, old and new
        // would be the same.
        this.notifyBooleanChange("ignoreRecursiveCalls", this.ignoreRecursiveCalls, ignoreRecursiveCalls);
        this.ignoreRecursiveCalls = ignoreRecursiveCalls;
    }

    public List<MethodSpec> getMethods() {
        return this.methodList.getMethods();
    }

    public void setMethods(List<MethodSpec> methods) {
        this.methodList.setMethods(methods);
    }

    @Override
    public void readFromXml(Element element) {
        super.readFromXml(element);
        // The flag is read under the same key writeToXml uses, with the current value (true by
        // default) as fallback.
        this.ignoreRecursiveCalls = this.readBoolean(element, "ignoreRecursiveCalls", this.ignoreRecursiveCalls);
        this.unwrapRoot(element);
    }

    /**
     * Without a methods child the method list is left as it was, for example still holding what a
     * constructor added.
     */
    private void unwrapRoot(Element element) {
        Element methodsElement = element.getChild("methods");
        if (methodsElement == null) {
            return;
        }

        this.methodList.readMethods(methodsElement);
    }

    @Override
    public void writeToXml(Element element) {
        super.writeToXml(element);
        this.writeBooleanIfChanged(element, "ignoreRecursiveCalls", this.ignoreRecursiveCalls, true);
        // Methods are written under the child name methods, which unwrapRoot looks for when
        // reading.
        this.methodList.writeMethods(element, "methods");
    }

    @Override
    protected String computeDescription() {
        // For an empty list, the text is the no-methods message. Otherwise it is the first
        // method's class, a dot, its name and its verbose arguments; with two or more methods, a
        // space and the "and other methods" message are appended.
        StringBuilder sb = new StringBuilder();
        List<MethodSpec> methods = this.methodList.getMethods();
        if (methods.isEmpty()) {
            sb.append(MessageBundle.getMessage("trigger.no.methods.defined.label"));
        } else {
            MethodSpec method = methods.get(0);
            sb.append(method.getClassName());
            sb.append('.');
            sb.append(method.getMethodName());
            sb.append(SignatureParser.getVerboseArguments(method.getSignature()));
            if (methods.size() > 1) {
                sb.append(" ").append(MessageBundle.getMessage("trigger.and.other.methods.label"));
            }
        }

        return sb.toString();
    }

    @Override
    protected void writeAction(Action action, CompileContext compileContext) throws IOException, CodegenException {
        // Script actions receive a key formatted from all configured methods; every other action
        // type goes to the superclass.
        if (action instanceof RunInterceptorScript) {
            String methodKey = MethodSignature.formatMethods(this.methodList.getMethods());
            ((RunInterceptorScript)action).loadScript(methodKey, compileContext);
        } else {
            super.writeAction(action, compileContext);
        }

    }
}
