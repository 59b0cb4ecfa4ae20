package com.zendeno.classpath;

import com.welneria.codeeditor.completion.ClassWrapper;
import com.welneria.codeeditor.completion.EvalDelegateGenerator;
import com.welneria.codeeditor.completion.MethodGenerator;

import java.util.Collections;
import java.util.List;

/**
 * The method a script is the body of: its return type, its parameters and the class path entries
 * the script may use.
 */
public class MethodDescriptor2 {
    private final ScriptArgType returnValue;
    private final List<ScriptArgType> parameters;
    private final List<String> classPath;
    private String signature;
    private MethodGenerator generator;
    private String defaultScript;

    public MethodDescriptor2(ClassWrapper returnType, List<ScriptArgType> parameters, List<String> classPath) {
        this.returnValue = new ScriptArgType("", returnType);
        this.parameters = Collections.unmodifiableList(parameters);
        this.classPath = classPath;
    }

    /**
     * Adds the generator's methods to the generated script class.
     */
    public MethodDescriptor2 withTemplate(MethodGenerator generator) {
        this.generator = generator;
        return this;
    }

    /**
     * The script class implements the one-method interface by calling eval; when the interface
     * method ends with an Object[] parameter, that array holds the remaining eval arguments.
     */
    public MethodDescriptor2 withInterface(Class<?> iface) {
        Class<?>[] types = iface.getMethods()[0].getParameterTypes();
        return withTemplate(new EvalDelegateGenerator(iface, types.length > 0 && types[types.length - 1] == Object[].class));
    }

    public MethodDescriptor2 setDefaultScript(String defaultScript) {
        this.defaultScript = defaultScript;
        return this;
    }

    public MethodDescriptor2 build() {
        return this;
    }

    public MethodGenerator getGenerator() {
        return generator;
    }

    public ScriptArgType getReturnValue() {
        return returnValue;
    }

    public List<ScriptArgType> getParameters() {
        return parameters;
    }

    public List<String> getClassPath() {
        return classPath;
    }

    /**
     * The return type and the parameter types, for example "boolean <method>(java.lang.Object)";
     * the script history files its entries under this key.
     */
    public String getSignature() {
        if (signature == null) {
            StringBuilder buf = new StringBuilder();
            buf.append(returnValue.getTypeName()).append(' ').append("<method>").append('(');
            for (int i = 0; i < parameters.size(); i++) {
                if (i > 0) {
                    buf.append(',');
                }
                buf.append(parameters.get(i).getTypeName());
            }
            buf.append(')');
            signature = buf.toString();
        }
        return signature;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MethodDescriptor2 that = (MethodDescriptor2) o;
        return returnValue.equals(that.returnValue) && parameters.equals(that.parameters) && classPath.equals(that.classPath);
    }

    @Override
    public int hashCode() {
        int result = returnValue.hashCode();
        result = 31 * result + parameters.hashCode();
        result = 31 * result + classPath.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return getSignature();
    }
}
