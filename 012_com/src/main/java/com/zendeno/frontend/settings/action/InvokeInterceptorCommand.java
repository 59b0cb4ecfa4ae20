/*
 * Defines the "invokeInterceptor" action, which stores the name of an interceptor class.
 * getBuildInfo rejects a blank name before deferring to the base check. The name is persisted as
 * the XML attribute "className", the same key used for the change event and the validation prompt.
 */
package com.zendeno.frontend.settings.action;

import org.jdom.Element;

import com.app.core.BuildInfo;
import com.zendeno.frontend.triggers.Action2;
import com.zendeno.frontend.triggers.ActionDescriptor;

public class InvokeInterceptorCommand extends Action2 {
  public static final ActionDescriptor INTERCEPTOR_TYPE = new ActionDescriptor() {
    public String getName() {
      return "invokeInterceptor";
    }

    public Class<? extends Action2> getActionClass() {
      return InvokeInterceptorCommand.class;
    }
  };

  private String interceptorClassName = "";


  public InvokeInterceptorCommand() {
    super("invokeInterceptor");
  }

  public BuildInfo getBuildInfo() {
    // A name made only of spaces trims to length 0 and produces the prompt bound to "className".
    // The editing panel keys its focus request on that same name.
    if (interceptorClassName.trim().length() == 0)
      return new BuildInfo("Please enter an interceptor class name.", "className");

    return super.getBuildInfo();
  }

  public String getInterceptorClassName() {
    return interceptorClassName;
  }

  public void setInterceptorClassName(String className) {
    // The event fires before the field changes, so listeners see the previous name as the old
    // value.
    fireStringChange("className", interceptorClassName, className);
    this.interceptorClassName = className;
  }

  public void loadAttributes(Element parent) {
    super.loadAttributes(parent);
    // The current name is the fallback passed when reading "className".
    interceptorClassName = getStringAttribute(parent, "className", interceptorClassName);
  }

  public void saveAttributes(Element parent) {
    super.saveAttributes(parent);
    setAttribute(parent, "className", interceptorClassName);
  }
}
