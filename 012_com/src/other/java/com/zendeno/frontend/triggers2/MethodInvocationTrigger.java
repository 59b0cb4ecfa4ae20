/*
 * Trigger that holds a list of MethodSignature entries and a recursive-call flag. loadAttributes
 * and saveAttributes extend the inherited handling: they store the flag as an attribute and the
 * list as a "methods" element with one "method" child per entry. buildDescription sums up the list
 * from its first entry.
 */
package com.zendeno.frontend.triggers2;

import com.zendeno.api.platform.util.SignatureParser;
import com.zendeno.frontend.triggers.Trigger;
import com.zendeno.frontend.triggers.TriggerDescriptor;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

/**
 * Trigger that fires when one of the configured methods is invoked.
 */
public class MethodInvocationTrigger extends Trigger
{
	public final static TriggerDescriptor TYPE = new TriggerDescriptor()
	{
	    Class triggerClass;

		public String getName()
		{
			return "methodInvocation";
		}

		public Class<? extends Trigger> getTriggerClass()
		{
		    if (triggerClass == null)
		        triggerClass = new MethodInvocationTrigger[0].getClass().getComponentType();
		    return triggerClass;
		}
	};

    /**
     * Defaults to true and is written out on every save, whether or not it was changed.
     */
    private boolean ignoreRecursiveCalls = true;
    private List<MethodSignature> methods = new ArrayList<MethodSignature>();

	public MethodInvocationTrigger()
	{
		super("methodInvocation");
	}

    public boolean isIgnoreRecursiveCalls()
    {
        return ignoreRecursiveCalls;
    }

    public void setIgnoreRecursiveCalls(boolean _ignoreRecursiveCalls)
    {
		fireBooleanChange("ignoreRecursiveCalls", ignoreRecursiveCalls, _ignoreRecursiveCalls);
        ignoreRecursiveCalls = _ignoreRecursiveCalls;
    }

    public List<MethodSignature> getMethods()
    {
        // Returns the live list, so edits made through it change the trigger without any change
        // event.
        return methods;
    }

    public void setMethods(List<MethodSignature> _methods)
    {
        // Keeps the caller's own list and fires no change event, so a later loadAttributes clears
        // that same list.
        methods = _methods;
    }

    public void loadAttributes(Element root)
    {
		super.loadAttributes(root);
		ignoreRecursiveCalls = getBooleanAttribute(root, "ignoreRecursiveCalls", ignoreRecursiveCalls);
        loadMethods(root);
    }

    private void loadMethods(Element root)
    {
        // The list is cleared first so that a load replaces earlier entries; if the "methods"
        // element is missing, the list stays empty.
        methods.clear();
        Element methodsBranch = root.getChild("methods");
        if (methodsBranch == null)
            return;
        for (Object obj : methodsBranch.getChildren("method"))
        {
            // JDOM returns an untyped list, which is why each child is cast.
            Element methodElement = (Element) obj;
            MethodSignature methodSignature = new MethodSignature();
            methodSignature.readXml(methodElement);
            methods.add(methodSignature);
        }
    }

    public void saveAttributes(Element root)
    {
		super.saveAttributes(root);
		setBooleanAttribute(root, "ignoreRecursiveCalls", ignoreRecursiveCalls);
		saveMethods(root);
    }

    private void saveMethods(Element root)
    {
        // The element is written even for an empty list, giving an empty "methods" element that
        // loads back as an empty list.
        Element methodsElement = new Element("methods");
        for (MethodSignature methodSignature : methods)
        {
            Element methodElement = new Element("method");
            methodSignature.writeXml(methodElement);
            methodsElement.addContent(methodElement);
        }
		root.addContent(methodsElement);
    }

    protected String buildDescription()
    {
		StringBuffer buffer = new StringBuffer();
        if (methods.isEmpty())
            buffer.append("no methods defined");
        else
        {
            // Only the first entry is spelled out; with two or more entries, " and other methods"
            // is appended.
            MethodSignature methodSignature = methods.get(0);
            buffer.append(methodSignature.getClassName());
            buffer.append('.');
            buffer.append(methodSignature.getMethodName());
            buffer.append(SignatureParser.getVerboseArguments(methodSignature.getSignature()));
            if (methods.size() > 1)
                buffer.append(" and other methods");
        }
		return buffer.toString();
    }
}
