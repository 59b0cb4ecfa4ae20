/*
 * A typed, named parameter of a generated script method, with shared constants for the fixed
 * parameters that scripts receive. When no name is given, assignName derives one from the type.
 * Equality and hashing use both the name and the type, so renaming a parameter changes its hash.
 */
package com.zendeno.script;

import com.welneria.scripting.ClassWrapper;
import com.welneria.framework.platform.StringUtils;
import com.zendeno.api.agent.probe.InterceptorContext;
import com.zendeno.api.agent.probe.ProbeContext;

import java.util.ArrayList;
import java.util.List;

public class MethodParameter {
  public static final MethodParameter CURRENT_OBJECT = new MethodParameter("currentObject", ClassWrapper.OBJECT);
  public static final MethodParameter T_PARAM = new MethodParameter("t", ClassWrapper.THROWABLE);
  public static final MethodParameter C_PARAM = new MethodParameter("c", ClassWrapper.CLASS);
  public static final MethodParameter CLASS_LOADER = new MethodParameter("classLoader", ClassWrapper.CLASS_LOADER);
  public static final MethodParameter INTERCEPTOR_CONTEXT = new MethodParameter("interceptorContext", new ClassWrapper(InterceptorContext.class));
  public static final MethodParameter PROBE_CONTEXT = new MethodParameter("probeContext", new ClassWrapper(ProbeContext.class));

  private String name;
  private ClassWrapper type;
  /**
   * Reserved words that a derived name must not equal; only non-array names are checked, because
   * array names always end in "Array".
   */
  private static final List KEYWORDS = new ArrayList();
  static {
    KEYWORDS.add("package");
    KEYWORDS.add("import");

    KEYWORDS.add("byte");
    KEYWORDS.add("char");
    KEYWORDS.add("short");
    KEYWORDS.add("int");
    KEYWORDS.add("long");
    KEYWORDS.add("float");
    KEYWORDS.add("double");
    KEYWORDS.add("boolean");

    KEYWORDS.add("void");
    KEYWORDS.add("class");
    KEYWORDS.add("interface");

    KEYWORDS.add("abstract");
    KEYWORDS.add("final");
    KEYWORDS.add("private");
    KEYWORDS.add("protected");
    KEYWORDS.add("public");
    KEYWORDS.add("static");
    KEYWORDS.add("synchronized");
    KEYWORDS.add("native");
    KEYWORDS.add("volatile");
    KEYWORDS.add("transient");

    KEYWORDS.add("break");
    KEYWORDS.add("case");
    KEYWORDS.add("continue");
    KEYWORDS.add("default");
    KEYWORDS.add("do");
    KEYWORDS.add("else");
    KEYWORDS.add("for");
    KEYWORDS.add("if");
    KEYWORDS.add("instanceof");
    KEYWORDS.add("new");
    KEYWORDS.add("return");
    KEYWORDS.add("switch");
    KEYWORDS.add("while");

    KEYWORDS.add("throw");
    KEYWORDS.add("try");
    KEYWORDS.add("catch");
    KEYWORDS.add("extends");
    KEYWORDS.add("finally");
    KEYWORDS.add("implements");
    KEYWORDS.add("throws");

    KEYWORDS.add("this");
    KEYWORDS.add("null");
    KEYWORDS.add("super");

    KEYWORDS.add("true");
    KEYWORDS.add("false");

    KEYWORDS.add("strictfp");
    KEYWORDS.add("assert");
    KEYWORDS.add("enum");
  }

  public MethodParameter(ClassWrapper type) {
    this(null, type);
  }

  /**
   * A null name triggers assignName at once, so a parameter built without a name gets one from its
   * type right away.
   */
  public MethodParameter(String name, ClassWrapper type) {
    this.name = name;
    this.type = type;
    if (name == null) {
      assignName();
    }
  }

  public String getName() {
    return name;
  }

  public void setName(String n) {
    name = n;
  }

  public ClassWrapper getType() {
    return type;
  }

  @Override
  public String toString() {
    return "MethodParameter{'" + name + "': " + type + '}';
  }

  /**
   * Primitive non-array types take the first letter of the type name, so int gives "i". Other
   * types start from the simple name, or from the component's simple name for arrays, with leading
   * capitals lowered. Example: Class lowers to "class", which is a keyword, so the name becomes
   * "c"; int[] becomes "intArray" with no keyword check.
   */
  public void assignName() {
    boolean array = type.isArray();
    if (type.isPrimitive() && !array) {
      name = type.getName().substring(0, 1);
    }
    else {
      if (array) {
        name = type.getBaseSimpleName();
      }
      else {
        name = type.getSimpleName();
      }
      // Keeps only the part after the first '$', so a nested name such as "Outer$Inner" becomes
      // "Inner".
      int index = name.indexOf("$");
      if (index > -1) name = name.substring(index + 1);
      name = StringUtils.lowerLeadingCaps(name);
      // protect against primitive names and keywords
      if (!array && (isPrimitiveName(name) || isKeyword(name))) {
        name = name.substring(0, 1);
      }
      else if (array) name += "Array";
    }
  }

  private boolean isKeyword(String name) {
    return KEYWORDS.contains(name);
  }

  /**
   * Lists the primitive names except short and void; both of those are in KEYWORDS, so isKeyword
   * catches them.
   */
  private boolean isPrimitiveName(String name) {
    return name.equals("boolean")
        || name.equals("char")
        || name.equals("byte")
        || name.equals("float")
        || name.equals("int")
        || name.equals("long")
        || name.equals("double");
  }

  /**
   * Parameters are equal if both type and name match.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    final MethodParameter parameter = (MethodParameter)o;

    if (!type.equals(parameter.type)) return false;
    if (!name.equals(parameter.name)) return false;

    return true;
  }

  @Override
  public int hashCode() {
    // Combines name and then type with the usual 31 multiplier, over the same two fields that
    // equals compares.
    int result;
    result = name.hashCode();
    result = 31 * result + type.hashCode();
    return result;
  }
}
