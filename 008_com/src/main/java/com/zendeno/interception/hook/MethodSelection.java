/*
 * Holds an ordered list of MethodSignature entries and saves it as XML, with one "method" child
 * element per entry. readXml turns those elements back into new MethodSignature objects.
 * commonSignature reports the single signature string shared by a whole list.
 */
package com.zendeno.interception.hook;

import com.zendeno.model.ConfigNode;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

/**
 * A set of methods.
 */
public class MethodSelection extends ConfigNode
{
    private List<MethodSignature> methods;

    public MethodSelection()
    {
        methods = new ArrayList<MethodSignature>();
    }

    /**
     * The given list is stored by reference, so later changes the caller makes to it show through
     * here.
     */
    public MethodSelection(List<MethodSignature> methods)
    {
        this.methods = methods;
    }

    /**
     * Returns the first entry's signature if every later entry has an equal signature, and stops
     * with null at the first mismatch; an empty list also gives null. Example: "(I)V", "(I)V"
     * gives "(I)V", while "(I)V", "()V" gives null.
     */
    public static String commonSignature(List<MethodSignature> signatures)
    {
        String commonSignature = null;
        for (MethodSignature signature : signatures)
            if (commonSignature == null)
                commonSignature = signature.getSignature();
            else if (!commonSignature.equals(signature.getSignature()))
                return null;
        return commonSignature;
    }

    public List<MethodSignature> getMethods()
    {
        return methods;
    }

    public void setMethods(List<MethodSignature> methods)
    {
        this.methods = methods;
    }

    @Override
    public void writeXml(Element element)
    {
        super.writeXml(element);
        for (MethodSignature method : methods)
        {
            Element methodElement = new Element("method");
            method.writeXml(methodElement);
            element.addContent(methodElement);
        }
    }

    @Override
    public void readXml(Element element)
    {
        super.readXml(element);
        // Clearing first makes loading replace the current entries instead of appending to them.
        methods.clear();
        for (Element methodElement : (List<Element>)element.getChildren("method"))
        {
            MethodSignature methodSignature = new MethodSignature();
            methodSignature.readXml(methodElement);
            methods.add(methodSignature);
        }
    }

}
