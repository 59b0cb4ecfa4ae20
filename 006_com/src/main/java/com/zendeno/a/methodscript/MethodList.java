/*
 * A persisted list of method references, stored as one "method" child element per entry.
 * commonSignature reports whether a group of references all share one signature.
 */
package com.zendeno.a.methodscript;

import com.zendeno.session.SessionConfigBase;

import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;

public class MethodList extends SessionConfigBase {
  private List methods;

  public MethodList() {
    this.methods = new ArrayList<MethodRef>();
  }
  
  public MethodList(List methods) {
    this.methods = methods;
  }
  
  /**
   * Returns the signature shared by all methods, or null if they differ.
   */
  public static String commonSignature(List methodList) {
    // The first signature is kept and each later one must equal it. Example: signatures a, a give
    // a; a, a, b give null. An empty list also gives null.
    String signature = null;
    for (MethodRef methodRef : (List<MethodRef>)methodList) {
      if (signature == null) {
        signature = methodRef.getSignature();
        continue;
      } 
      if (!signature.equals(methodRef.getSignature()))
        return null; 
    } 
    return signature;
  }

  public List getMethods() {
    return this.methods;
  }
  
  public void setMethods(List methodList) {
    this.methods = methodList;
  }
  
  @Override
  public void writeTo(Element element) {
    super.writeTo(element);
    for (MethodRef methodRef : (List<MethodRef>)this.methods) {
      Element child = new Element("method");
      methodRef.writeTo(child);
      element.addContent(child);
    } 
  }
  
  @Override
  public void readFrom(Element element) {
    super.readFrom(element);
    // Clearing first makes reading replace the contents; the list that is modified is the one
    // passed to the constructor or to setMethods.
    this.methods.clear();
    for (Element child : element.getChildren("method")) {
      MethodRef methodRef = new MethodRef();
      methodRef.readFrom(child);
      this.methods.add(methodRef);
    } 
  }
}
