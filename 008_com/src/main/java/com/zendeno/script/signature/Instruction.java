/*
 * Pairs a parameter name with a TypeWrapper and derives the name from the type when none is given.
 * deriveName picks a short lowercase identifier. It uses isPrimitiveName and the reservedWords
 * list so that no non-array result is a Java primitive or reserved word. A few shared instances
 * with fixed names are kept as constants. equals and hashCode both use name and type, so two
 * instances are equal only when both match.
 */
package com.zendeno.script.signature;

import com.welneria.framework.util.StringUtils;
import com.app.ide.script.TypeWrapper;
import com.zendeno.api.agent.probe.InterceptorContext;
import com.zendeno.api.agent.probe.ProbeContext;

import java.util.ArrayList;
import java.util.List;

/**
 * A method parameter in a call signature.
 */
public class Instruction {

    /**
     * Shared instances with explicit names, so deriveName is not run for them. setName changes the
     * object itself, so calling it on one of these changes it for every holder of the constant.
     */
    public static final Instruction currentObject = new Instruction("currentObject", TypeWrapper.OBJECT_TYPE);
    public static final Instruction templateType = new Instruction("t", TypeWrapper.THROWABLE_TYPE);
    public static final Instruction classParameter = new Instruction("c", TypeWrapper.CLASS_TYPE);
    public static final Instruction classLoader = new Instruction("classLoader", TypeWrapper.CLASS_LOADER_TYPE);
    public static final Instruction interceptorContext = new Instruction("interceptorContext", new TypeWrapper(InterceptorContext.class));
    public static final Instruction probeContext = new Instruction("probeContext", new TypeWrapper(ProbeContext.class));

    /**
     * Used only by isReservedWord. A simple name Class decapitalizes to class, which is listed
     * here, so deriveName turns it into c.
     */
    private static final List<String> reservedWords = new ArrayList<>();

    static {
        reservedWords.add("package");
        reservedWords.add("import");
        reservedWords.add("byte");
        reservedWords.add("char");
        reservedWords.add("short");
        reservedWords.add("int");
        reservedWords.add("long");
        reservedWords.add("float");
        reservedWords.add("double");
        reservedWords.add("boolean");
        reservedWords.add("void");
        reservedWords.add("class");
        reservedWords.add("interface");
        reservedWords.add("abstract");
        reservedWords.add("final");
        reservedWords.add("private");
        reservedWords.add("protected");
        reservedWords.add("public");
        reservedWords.add("static");
        reservedWords.add("synchronized");
        reservedWords.add("native");
        reservedWords.add("volatile");
        reservedWords.add("transient");
        reservedWords.add("break");
        reservedWords.add("case");
        reservedWords.add("continue");
        reservedWords.add("default");
        reservedWords.add("do");
        reservedWords.add("else");
        reservedWords.add("for");
        reservedWords.add("if");
        reservedWords.add("instanceof");
        reservedWords.add("new");
        reservedWords.add("return");
        reservedWords.add("switch");
        reservedWords.add("while");
        reservedWords.add("throw");
        reservedWords.add("try");
        reservedWords.add("catch");
        reservedWords.add("extends");
        reservedWords.add("finally");
        reservedWords.add("implements");
        reservedWords.add("throws");
        reservedWords.add("this");
        reservedWords.add("null");
        reservedWords.add("super");
        reservedWords.add("true");
        reservedWords.add("false");
        reservedWords.add("strictfp");
        reservedWords.add("assert");
        reservedWords.add("enum");
    }

    private String name;

    private TypeWrapper type;

    public Instruction(TypeWrapper type) {
        this(null, type);
    }

    /**
     * The name may be null, in which case it is derived from type; type must then be non-null
     * because deriveName dereferences it.
     */
    public Instruction(String name, TypeWrapper type) {
        this.name = name;
        this.type = type;


        if (name == null) {
            deriveName();
        }
    }


    public String getName() {
        return name;
    }

    /**
     * There is no check here, and a null name makes equals and hashCode throw, since both
     * dereference it.
     */
    public void setName(String name) {
        this.name = name;
    }

    public TypeWrapper getType() {
        return type;
    }

    @Override
    public String toString() {
        return "MethodParameter{" +
                "'" + name + '\'' +
                ": " + type +
                '}';
    }

    /**
     * Derives a parameter name from the type. A non-array primitive gives its first letter, e.g.
     * int gives "i". An array gives its base name plus "Array". Any other type gives its simple
     * name, decapitalized by StringUtils.
     */
    public void deriveName() {
        boolean array = type.isArray();
        if (type.isPrimitive() && !array) {
            // Takes the first character of the type name, so long gives l and boolean gives b.
            name = type.getTypeName().substring(0, 1);
            return;
        } else {
            if (array) {
                name = type.getBaseName();
            } else {
                name = type.getSimpleName();
            }

            // Only the text after the first dollar sign is kept: Outer$Inner gives Inner, and
            // A$B$C gives B$C.
            int p = name.indexOf("$");

            if (p > -1) {
                name = name.substring(p + 1);
            }

            name = StringUtils.decapitalize(name);

            // Arrays skip this check because the Array suffix added below already keeps the result
            // from being a keyword; for example, a base name int gives intArray.
            if (!array && (isPrimitiveName(name) || isReservedWord(name))) {
                name = name.substring(0, 1);
                return;
            }

            if (array) {
                name += "Array";
            }
        }
    }

    private boolean isReservedWord(String name) {
        return reservedWords.contains(name);
    }

    /**
     * short is not listed here, but it is in reservedWords, so isReservedWord still catches it.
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

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Instruction that = (Instruction) o;

        // Both fields are dereferenced here, so name and type must be non-null on the receiver.
        if (!type.equals(that.type)) return false;
        if (!name.equals(that.name)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same two fields that equals compares, so equal objects get equal hash
        // codes.
        int result = name.hashCode();
        result = 31 * result + type.hashCode();
        return result;
    }
}
