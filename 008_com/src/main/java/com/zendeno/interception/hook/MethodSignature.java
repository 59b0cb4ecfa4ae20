/*
 * Identifies a method by its class name, method name and signature string, and exposes the three
 * as bound properties stored as XML child values. toString builds a display string and caches it
 * until a setter changes one of the parts. equals compares all three parts.
 */
package com.zendeno.interception.hook;

import com.zendeno.api.platform.util.SignatureParser;
import com.zendeno.core.data.MethodInfo;
import com.zendeno.model.ConfigNode;

import org.jdom.Element;

/**
 * A signature for a method.
 */
public class MethodSignature extends ConfigNode
{
    /**
     * The parts start as empty strings, so a default-constructed instance can be passed to
     * toString and equals without a null part.
     */
    private String className = "";
    private String methodName = "";
    private String signature = "";
    /**
     * Holds the memoized toString result, where null means rebuild on the next call; each setter
     * resets it to null.
     */
    private String cachedString;

    public MethodSignature()
    {
    }

    public MethodSignature(String className, String methodName, String signature)
    {
        this.className = className;
        this.methodName = methodName;
        this.signature = signature;
    }

    /**
     * Copies the three parts from a MethodInfo, taking the class name from its class info.
     */
    public MethodSignature(MethodInfo classInfo)
    {
        className = classInfo.getClassInfo().getName();
        methodName = classInfo.getMethodName();
        signature = classInfo.getMethodSignature();
    }

    public String getClassName()
    {
        return className;
    }

    public void setClassName(String className)
    {
        // The field is passed as the old value before it is overwritten, so this call has to come
        // before the assignment; the same order holds in the other two setters.
        firePropertyChange("className", this.className, className);
        this.className = className;
        // Resetting the cache makes the next toString include the new class name.
        cachedString = null;
    }

    public String getMethodName()
    {
        return methodName;
    }

    public void setMethodName(String methodName)
    {
        firePropertyChange("methodName", this.methodName, methodName);
        this.methodName = methodName;
        cachedString = null;
    }

    public String getSignature()
    {
        return signature;
    }

    public void setSignature(String signature)
    {
        firePropertyChange("signature", this.signature, signature);
        this.signature = signature;
        cachedString = null;
    }

    @Override
    public void writeXml(Element element)
    {
        super.writeXml(element);
        writeString(element, "className", className);
        writeString(element, "methodName", methodName);
        writeString(element, "signature", signature);
    }

    @Override
    public void readXml(Element element)
    {
        super.readXml(element);
        // readXml assigns fields directly without clearing cachedString, so a toString computed
        // before loading stays stale.
        className = readString(element, "className", className);
        methodName = readString(element, "methodName", methodName);
        signature = readString(element, "signature", signature);
    }

    @Override
    public String toString()
    {
        if (cachedString == null)
        {
            // Example: class "a.B" and method "run" give "a.B.run" followed by whatever
            // SignatureParser.getVerboseArguments returns for the signature; method "*" gives just
            // "a.B.*".
            StringBuilder buffer = new StringBuilder(className);
            buffer.append('.');
            buffer.append(methodName);
            if (!methodName.equals("*"))        // the * wildcard gets no argument list
                buffer.append(SignatureParser.getVerboseArguments(signature));
            cachedString = buffer.toString();
        }
        return cachedString;
    }

    @Override
    public boolean equals(Object otherObj)
    {
        if (!(otherObj instanceof MethodSignature))
            return false;
        MethodSignature other = (MethodSignature)otherObj;
        // All three parts must match by equals; any object that is not a MethodSignature, null
        // included, gives false.
        return className.equals(other.className) &&
            methodName.equals(other.methodName) &&
            signature.equals(other.signature);
    }

}
