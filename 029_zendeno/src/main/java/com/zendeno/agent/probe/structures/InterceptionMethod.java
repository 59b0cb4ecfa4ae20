package com.zendeno.agent.probe.structures;

/**
 * Describes a method to intercept by its class name, method name and method signature.
 */
public class InterceptionMethod {
  private String className;
  private String methodName;
  protected String methodSignature;

  /**
   * Creates a new InterceptionMethod
   *
   * @param className       the fully qualified class name. Can be either delimited by dots or slashes
   * @param methodName      the name of the method
   * @param methodSignature the method signature
   */
  public InterceptionMethod(String className, String methodName, String methodSignature) {
    // Dots become slashes so that both delimiter styles give the same stored name, and therefore
    // compare equal.
    if (className != null) {
      className = className.replace('.','/');
    }
    this.className = className;
    this.methodName = methodName;
    this.methodSignature = methodSignature;
  }

  /**
   * Creates a new InterceptionMethod that is only interested in a method signature. The class name
   * does not matter.
   * @param methodName      method name
   * @param methodSignature method signature
   */
  public InterceptionMethod(String methodName, String methodSignature) {
    // A null class name means the method is matched by name and signature only.
    this(null, methodName, methodSignature);
  }

  public String getClassName() {
    return className;
  }

  public String getMethodName() {
    return methodName;
  }

  public String getMethodSignature() {
    return methodSignature;
  }

  /**
   * Unlike the constructor, this setter stores className as given, without replacing dots, so
   * equal names in different delimiter styles no longer compare equal.
   */
  public InterceptionMethod set(String className, String methodName, String methodSignature) {
    this.className = className;
    this.methodName = methodName;
    this.methodSignature = methodSignature;
    return this;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // The check uses instanceof, so a subclass instance can equal a base instance with the same
    // fields.
    if (!(o instanceof InterceptionMethod)) {
      return false;
    }

    InterceptionMethod that = (InterceptionMethod)o;

    if (className != null ? !className.equals(that.className) : that.className != null) {
      return false;
    }
    if (methodName != null ? !methodName.equals(that.methodName) : that.methodName != null) {
      return false;
    }
    if (methodSignature != null ? !methodSignature.equals(that.methodSignature)
        : that.methodSignature != null) {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    int result;
    result = (className != null ? className.hashCode() : 0);
    result = 31 * result + (methodName != null ? methodName.hashCode() : 0);
    result = 31 * result + (methodSignature != null ? methodSignature.hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    return "InterceptionMethod{" +
        "className='" + className + '\'' +
        ", methodName='" + methodName + '\'' +
        ", methodSignature='" + methodSignature + '\'' +
        '}';
  }
}
