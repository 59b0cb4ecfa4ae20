/*
 * Identifies one method by class name, method name and signature string, persisted as three
 * attributes. Each setter fires a property change and resets the description that toString builds
 * lazily. equals compares all three strings.
 */
package com.zendeno.a.methodscript;

import com.zendeno.core.model.MethodInfo2;
import com.zendeno.api.platform.util.SignatureParser;
import com.zendeno.session.SessionConfigBase;

import org.jdom2.Element;

public class MethodRef extends SessionConfigBase {
  private String className = "";
  
  private String methodName = "";

  private String signature = "";
  
  private String cachedDescription;

  public MethodRef() {
  }
  
  public MethodRef(String className, String methodName, String signature) {
    this.className = className;
    this.methodName = methodName;
    this.signature = signature;
  }
  
  /**
   * Copies the declaring class name, method name and signature from the model object once, at
   * construction.
   */
  public MethodRef(MethodInfo2 methodInfo) {
    this.className = methodInfo.getDeclaringType().getClassName();
    this.methodName = methodInfo.getMethodName();
    this.signature = methodInfo.getMethodSignature();
  }
  
  public String getClassName() {
    return this.className;
  }
  
  public void setClassName(String className) {
    firePropertyChange("className", this.className, className);
    this.className = className;
    // The description is cleared so that the next toString rebuilds it with the new value.
    this.cachedDescription = null;
  }
  
  public String getMethodName() {
    return this.methodName;
  }
  
  public void setMethodName(String methodName) {
    firePropertyChange("methodName", this.methodName, methodName);
    this.methodName = methodName;
    this.cachedDescription = null;
  }
  
  public String getSignature() {
    return this.signature;
  }
  
  public void setSignature(String signature) {
    firePropertyChange("signature", this.signature, signature);
    this.signature = signature;
    this.cachedDescription = null;
  }
  
  @Override
  public void writeTo(Element element) {
    super.writeTo(element);
    writeString(element, "className", this.className);
    writeString(element, "methodName", this.methodName);
    writeString(element, "signature", this.signature);
  }
  
  @Override
  public void readFrom(Element element) {
    super.readFrom(element);
    this.className = readString(element, "className", this.className);
    this.methodName = readString(element, "methodName", this.methodName);
    this.signature = readString(element, "signature", this.signature);
  }
  
  @Override
  public String toString() {
    // The description is built once and reused until a setter clears it. Example: class "a.B" and
    // method "run" give "a.B.run" followed by the argument text SignatureParser makes from the
    // signature, while method "*" gives just "a.B.*".
    if (this.cachedDescription == null) {
      StringBuilder builder = new StringBuilder(this.className);
      builder.append('.');
      builder.append(this.methodName);
      // a wildcard method name stands for all overloads, so no argument list is shown
      if (!this.methodName.equals("*"))
        builder.append(SignatureParser.getVerboseArguments(this.signature)); 
      this.cachedDescription = builder.toString();
    } 
    return this.cachedDescription;
  }
  
  @Override
  public boolean equals(Object object) {
    if (!(object instanceof MethodRef))
      return false; 
    MethodRef other = (MethodRef)object;
    // All three fields must match, so overloads with the same class and method name but different
    // signatures are not equal.
    return (this.className.equals(other.className) && this.methodName.equals(other.methodName) && this.signature
      .equals(other.signature));
  }
}
