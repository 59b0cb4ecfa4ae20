/*
 * A trigger named "methodInvocation" that keeps its method signatures in a MethodList, plus a flag
 * for ignoring recursive calls that defaults to true. Its settings read and write that flag and a
 * "methods" child element whose content the MethodList handles. The description names the first
 * method with its verbose arguments and notes when there are more. When actions are written, each
 * MethodAction gets the common signature of all the listed methods, and every other action goes to
 * the superclass.
 */
package com.zendeno.trigger2;

import com.zendeno.api.platform.util.SignatureParser;
import com.zendeno.classpath.ConfigWriter;
import com.zendeno.trigger.TriggerAction;
import com.zendeno.trigger.Trigger;
import com.zendeno.trigger.TriggerDescriptor;
import com.zendeno.settings.trigger.action.MethodAction;
import com.zendeno.viewfilter.method.MethodList;
import com.zendeno.viewfilter.method.MethodSignature;
import com.app.ide.script.CompileException;

import java.io.IOException;
import java.util.List;

import org.jdom2.Element;

public class MethodInvocation extends Trigger {
    public static final TriggerDescriptor TYPE = new TriggerDescriptor() {
        @Override
        public String getName() {
            return "methodInvocation";
        }

        @Override
        public Class<? extends Trigger> getTriggerClass() {
            return MethodInvocation.class;
        }
    };

    /**
     * Both fields are set at declaration, so every constructor starts with recursion ignored and
     * with a MethodList of its own.
     */
    private boolean ignoreRecursiveCalls = true;
    private MethodList methodFilter = new MethodList();

    public MethodInvocation() {
        super("methodInvocation");
    }

    public MethodInvocation(MethodSignature signature, List<TriggerAction> actions) {
        super("methodInvocation", actions);
        // Adds the signature to the list returned by getMethods, so it lands directly in the
        // filter.
        methodFilter.getMethods().add(signature);
    }

    public MethodInvocation(List<MethodSignature> methods, List<TriggerAction> actions) {
        super("methodInvocation", actions);
        methodFilter.getMethods().addAll(methods);
    }

    public boolean getIgnoreRecursiveCalls() {
        return ignoreRecursiveCalls;
    }

    public void setIgnoreRecursiveCalls(boolean pIgnoreRecursiveCalls) {
        // Reports the old and new value before storing the new one.
        notifyChange("ignoreRecursiveCalls", ignoreRecursiveCalls, pIgnoreRecursiveCalls);
        ignoreRecursiveCalls = pIgnoreRecursiveCalls;
    }

    public List<MethodSignature> getMethods() {
        return methodFilter.getMethods();
    }

    public void setMethods(List<MethodSignature> pMethods) {
        // Hands the whole list to the MethodList and calls no notifyChange.
        methodFilter.setMethods(pMethods);
    }

    @Override
    public void readSettings(Element pElement) {
        super.readSettings(pElement);
        ignoreRecursiveCalls = readBoolean(pElement, "ignoreRecursiveCalls", ignoreRecursiveCalls);
        readMethods(pElement);
    }

    private void readMethods(Element pElement) {
        Element element = pElement.getChild("methods");
        // A missing methods element leaves the current list unchanged.
        if (element == null) {
            return;
        }
        methodFilter.readSettings(element);
    }

    @Override
    public void writeSettings(Element pElement) {
        super.writeSettings(pElement);
        writeBoolean(pElement, "ignoreRecursiveCalls", ignoreRecursiveCalls);
        // A methods element is always written, even for an empty list.
        Element methodsElement = new Element("methods");
        methodFilter.writeSettings(methodsElement);
        pElement.addContent(methodsElement);
    }

    @Override
    protected String computeDescription() {
        StringBuilder b = new StringBuilder();
        List<MethodSignature> ms = methodFilter.getMethods();
        if (ms.isEmpty()) {
            b.append("no methods defined");
        } else {
            // For example, one signature for method run in class a.B gives "a.B.run" followed by
            // the verbose arguments. With two signatures, " and other methods" is appended.
            MethodSignature sig = ms.get(0);
            b.append(sig.getClassName());
            b.append('.');
            b.append(sig.getMethodName());
            b.append(SignatureParser.getVerboseArguments(sig.getSignature()));
            if (ms.size() > 1) {
                b.append(" and other methods");
            }
        }
        return b.toString();
    }

    @Override
    protected void writeAction(TriggerAction pAction, ConfigWriter pStream) throws IOException, CompileException {
        if (pAction instanceof MethodAction) {
            MethodAction methodAction = (MethodAction) pAction;
            // The signature passed here is computed from all listed methods, not only the first.
            methodAction.writeTo(MethodList.commonSignature(methodFilter.getMethods()), pStream);
        } else {
            super.writeAction(pAction, pStream);
        }
    }
}
