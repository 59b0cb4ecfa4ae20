/*
 * Describes one method by class name, method name and signature string, stores them as attributes
 * of a settings element, and compares entries by those three values. toString builds a display
 * form once and caches it. Each setter reports the old and new value through notifyStringChange
 * and then clears that cache.
 */
package com.zendeno.b.a.signature;

import com.zendeno.api.platform.util.SignatureParser;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.settings.AbstractPathSettings;

import java.util.Objects;

import org.jdom2.Element;

public class MethodSpec extends AbstractPathSettings
{
  private String className = "";
  private String methodName = "";
  private String signature = "";
  /**
   * Cached toString result; null means it must be rebuilt, which each setter forces.
   */
  private String cachedString;

  public MethodSpec()
  {
  }

  public MethodSpec(String className, String methodName, String signature)
  {
    this.className = className;
    this.methodName = methodName;
    this.signature = signature;
  }

  public MethodSpec(MethodDescriptor2 methodDescriptor)
  {
    ClassInfo classInfo = methodDescriptor.getClassRef();
    // A descriptor without a class reference yields an empty class name rather than null, matching
    // the field default.
    this.className = classInfo == null ? "" : classInfo.getClassName();
    this.methodName = methodDescriptor.getMethodName();
    this.signature = methodDescriptor.getMethodSignature();
  }

  public String getClassName()
  {
    return className;
  }

  public void setClassName(String className)
  {
    notifyStringChange("className", this.className, className);
    this.className = className;
    cachedString = null;
  }

  public String getMethodName()
  {
    return methodName;
  }

  public void setMethodName(String methodName)
  {
    notifyStringChange("methodName", this.methodName, methodName);
    this.methodName = methodName;
    cachedString = null;
  }

  public String getSignature()
  {
    return signature;
  }

  public void setSignature(String signature)
  {
    notifyStringChange("signature", this.signature, signature);
    this.signature = signature;
    cachedString = null;
  }

  @Override
  public void writeSettings(Element parentElement)
  {
    super.writeSettings(parentElement);
    writeAttribute(parentElement, "className", className);
    writeAttribute(parentElement, "methodName", methodName);
    writeAttribute(parentElement, "signature", signature);
  }

  @Override
  public void readSettings(Element parentElement)
  {
    super.readSettings(parentElement);
    // Each attribute falls back to the current value when absent, so a missing attribute keeps the
    // default or an earlier value.
    className = readString(parentElement, "className", className);
    methodName = readString(parentElement, "methodName", methodName);
    signature = readString(parentElement, "signature", signature);
  }

  @Override
  public String toString()
  {
    if (cachedString == null)
    {
      StringBuilder sb = new StringBuilder(className);
      sb.append('.');
      sb.append(methodName);
      // A method name of "*" is printed without an argument list, e.g. class "a.B" with name "*"
      // gives "a.B.*"; any other name gets the verbose arguments of the signature appended.
      if (!methodName.equals("*"))
      {
        sb.append(SignatureParser.getVerboseArguments(signature));
      }
      cachedString = sb.toString();
    }
    return cachedString;
  }

  @Override
  public final boolean equals(Object obj)
  {
    if (!(obj instanceof MethodSpec))
    {
      return false;
    }
    return sameMethod(this, (MethodSpec) obj);
  }

  /**
   * Null-tolerant comparison of all three fields; specs of different subclasses still match when
   * the fields agree, because equals only checks instanceof MethodSpec.
   */
  public static boolean sameMethod(MethodSpec i1, MethodSpec i2)
  {
    return Objects.equals(i1.className, i2.className) &&
        Objects.equals(i1.methodName, i2.methodName) &&
        Objects.equals(i1.signature, i2.signature);
  }
}
