/*
 * Defines the methodInvocation trigger, which holds a list of method configurations and an
 * ignoreRecursiveCalls flag that is true by default. The configurations are read from and written
 * to a methods child element, and the first one supplies the description. When actions are
 * written, a MethodsRequest receives the configured methods as method specs, and every other
 * action takes the default path in Trigger.
 */
package com.zendeno.triggers;

import com.welneria.bundle.context.ProbeContext;
import com.zendeno.api.platform.util.SignatureParser;
import com.zendeno.backend.MessageBundle;
import com.zendeno.backend.config.Config;
import com.zendeno.backend.config.ConfigList;
import com.zendeno.backend.io.OutputWriter;
import com.zendeno.backend.trigger.TrackedRequest;
import com.zendeno.trigger.Trigger;
import com.zendeno.trigger.TriggerFactory;
import com.zendeno.backend.trigger.actions.MethodsRequest;

import java.io.IOException;
import java.util.List;

import org.jdom2.Element;

public class MethodTriggerFactory extends Trigger
{
    /**
     * Trigger Factory definition
     */
    public static final TriggerFactory TYPE = new TriggerFactory() {
        @Override
        public String getName() {
            return "methodInvocation";
        }

        @Override
        public Class<? extends Trigger> getTriggerClass() {
            return MethodTriggerFactory.class;
        }
    };

    private boolean ignoreRecursiveCalls = true;
    /**
     * Holds the method configurations. The constructors add to this list, and readProperties reads
     * into it only when a methods element exists.
     */
    private ConfigList methods           = new ConfigList();

    public MethodTriggerFactory()
    {
        super("methodInvocation");
    }

    public MethodTriggerFactory(Config method, List<TrackedRequest> actions)
    {
        // The actions list goes to Trigger, and the single configuration is appended to the still
        // empty methods list.
        super("methodInvocation", actions);
        methods.getConfigs().add(method);
    }

    public MethodTriggerFactory(List<Config> methods, List<TrackedRequest> actions)
    {
        super("methodInvocation", actions);
        this.methods.getConfigs().addAll(methods);
    }

    public boolean isIgnoreRecursiveCalls() {
        return ignoreRecursiveCalls;
    }

    public void setIgnoreRecursiveCalls(boolean ignoreRecursiveCalls) {
        recordChange("ignoreRecursiveCalls", this.ignoreRecursiveCalls, ignoreRecursiveCalls);
        this.ignoreRecursiveCalls = ignoreRecursiveCalls;
    }

    public List<Config> getMethods() {
        return methods.getConfigs();
    }

    public void setMethods(List<Config> methods) {
        this.methods.setConfigs(methods);
    }

    @Override
    public void readProperties(Element root) {
        super.readProperties(root);
        // The flag is read before the methods, and a missing element keeps its current value.
        ignoreRecursiveCalls = readValue(root, "ignoreRecursiveCalls", ignoreRecursiveCalls);
        readMethods(root);
    }

    private void readMethods(Element root) {
        Element element = root.getChild("methods");
        // Without a methods element the current list is left as it is, so an object built with
        // methods keeps them after reading.
        if (element == null)
            return;

        methods.readConfigs(element);
    }

    @Override
    public void writeProperties(Element root) {
        super.writeProperties(root);
        // true matches the field initial value that the read side falls back to.
        writeValue(root, "ignoreRecursiveCalls", ignoreRecursiveCalls, true);
        methods.writeConfigs(root, "methods");
    }

    @Override
    protected String computeDescription()
    {
        StringBuilder description = new StringBuilder();
        List<Config> configs = methods.getConfigs();
        // An empty list gives the no-methods label. Example: with configs for a.B.run and
        // a.B.stop, the result is a.B.run, then the verbose argument text of run, then a space and
        // the other-methods label. Only the first entry is spelled out in full.
        if (configs.isEmpty())
            description.append(MessageBundle.getMessage("trigger.no.methods.defined.label"));
        else {
            Config first = configs.get(0);
            description.append(first.getClassName());
            description.append('.');
            description.append(first.getMethodName());
            description.append(SignatureParser.getVerboseArguments(first.getArgumentTypes()));
            if (configs.size() > 1)
                description.append(" ").append(MessageBundle.getMessage("trigger.and.other.methods.label"));
        }
        return description.toString();
    }

    @Override
    protected void writeAction(TrackedRequest action, OutputWriter writer) throws IOException, ProbeContext {
        // A MethodsRequest gets the configured methods converted to method specs, so it always
        // writes this trigger's own method list.
        if (action instanceof MethodsRequest)
            ((MethodsRequest)action).writeMethods(ConfigList.toMethodSpecs(methods.getConfigs()), writer);
        else
            super.writeAction(action, writer);
    }
}
