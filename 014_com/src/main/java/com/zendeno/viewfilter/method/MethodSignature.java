/*
 * Identifies a method by class name, method name and signature string, persists the three as XML
 * attributes and renders them as display text. Setters fire change notifications through the base
 * class and drop the cached text so toString rebuilds it. Equality compares all three strings.
 */
package com.zendeno.viewfilter.method;

import com.zendeno.api.platform.util.SignatureParser;
import com.zendeno.core.data.MethodInfo;
import com.zendeno.settings.PathListSupport;

import org.jdom2.Element;

public class MethodSignature extends PathListSupport {

    private String className = "";
    private String methodName = "";
    private String signature = "";

    /**
     * Lazily built display text; null means toString must recompute it.
     */
    private String cachedText;

    public MethodSignature() {
    }

    public MethodSignature(String className, String methodName, String signature) {
        this.className = className;
        this.methodName = methodName;
        this.signature = signature;
    }

    public MethodSignature(MethodInfo methodInfo) {
        this.className = methodInfo.getClassInfo().getName();
        this.methodName = methodInfo.getMethodName();
        this.signature = methodInfo.getMethodSignature();
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        // The notification carries the old value, so it fires before the field is replaced.
        notifyStringChange("className", this.className, className);
        this.className = className;
        cachedText = null;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        notifyStringChange("methodName", this.methodName, methodName);
        this.methodName = methodName;
        cachedText = null;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        notifyStringChange("signature", this.signature, signature);
        this.signature = signature;
        cachedText = null;
    }

    @Override
    public void writeSettings(Element element) {
        super.writeSettings(element);
        writeAttribute(element, "className", className);
        writeAttribute(element, "methodName", methodName);
        writeAttribute(element, "signature", signature);
    }

    @Override
    public void readSettings(Element element) {
        super.readSettings(element);
        // Missing attributes fall back to the current value, so a default-constructed instance
        // keeps its empty strings.
        className = readStringAttribute(element, "className", className);
        methodName = readStringAttribute(element, "methodName", methodName);
        signature = readStringAttribute(element, "signature", signature);
    }

    @Override
    public String toString() {
        // For a method name of * the argument list is left out, e.g. class a.B with method * shows
        // as a.B.*; otherwise the verbose arguments of the signature are appended.
        if (cachedText == null) {
            StringBuilder sb = new StringBuilder(className);
            sb.append('.');
            sb.append(methodName);
            if (!methodName.equals("*")) {
                sb.append(SignatureParser.getVerboseArguments(signature));
            }
            cachedText = sb.toString();
        }
        return cachedText;
    }

    /**
     * Final, so every subclass compares by these three strings alone; the fields must be non-null
     * because equals is called on them directly.
     */
    @Override
    public final boolean equals(Object o) {
        if (!(o instanceof MethodSignature)) {
            return false;
        }
        MethodSignature other = (MethodSignature) o;
        return className.equals(other.className)
                && methodName.equals(other.methodName)
                && signature.equals(other.signature);
    }

}
