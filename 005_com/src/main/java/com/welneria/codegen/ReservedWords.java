/*
 * Holds a list of Java keywords and literal words, plus two lookups. The list is filled once in
 * the static initializer; isReservedWord checks membership in it, while isPrimitiveName compares
 * against its own hard-coded names. TypeRef.toVariableName uses both to replace a candidate
 * variable name with its first letter when the name matches one of them.
 */
package com.welneria.codegen;

import java.util.ArrayList;
import java.util.List;

public class ReservedWords {

    /**
     * Public and mutable; lookups scan it linearly and compare case-sensitively, so "Int" is not
     * reserved.
     */
    public static final List<String> RESERVED_WORDS = new ArrayList<String>();

    static {
        // Groups below: package declarations, primitive types and void, type declarations,
        // modifiers, control flow, exception handling, declaration clauses, object references,
        // boolean literals, then strictfp, assert and enum.
        RESERVED_WORDS.add("package");
        RESERVED_WORDS.add("import");

        RESERVED_WORDS.add("byte");
        RESERVED_WORDS.add("char");
        RESERVED_WORDS.add("short");
        RESERVED_WORDS.add("int");
        RESERVED_WORDS.add("long");
        RESERVED_WORDS.add("float");
        RESERVED_WORDS.add("double");
        RESERVED_WORDS.add("boolean");
        RESERVED_WORDS.add("void");

        RESERVED_WORDS.add("class");
        RESERVED_WORDS.add("interface");
        RESERVED_WORDS.add("abstract");

        RESERVED_WORDS.add("final");
        RESERVED_WORDS.add("private");
        RESERVED_WORDS.add("protected");
        RESERVED_WORDS.add("public");
        RESERVED_WORDS.add("static");
        RESERVED_WORDS.add("synchronized");
        RESERVED_WORDS.add("native");
        RESERVED_WORDS.add("volatile");
        RESERVED_WORDS.add("transient");

        RESERVED_WORDS.add("break");
        RESERVED_WORDS.add("case");
        RESERVED_WORDS.add("continue");
        RESERVED_WORDS.add("default");
        RESERVED_WORDS.add("do");
        RESERVED_WORDS.add("else");
        RESERVED_WORDS.add("for");
        RESERVED_WORDS.add("if");
        RESERVED_WORDS.add("instanceof");
        RESERVED_WORDS.add("new");
        RESERVED_WORDS.add("return");
        RESERVED_WORDS.add("switch");
        RESERVED_WORDS.add("while");

        RESERVED_WORDS.add("throw");
        RESERVED_WORDS.add("try");
        RESERVED_WORDS.add("catch");

        RESERVED_WORDS.add("extends");
        RESERVED_WORDS.add("finally");
        RESERVED_WORDS.add("implements");
        RESERVED_WORDS.add("throws");

        // The literals null, true and false are listed too, so isReservedWord treats them like
        // keywords.
        RESERVED_WORDS.add("this");
        RESERVED_WORDS.add("null");
        RESERVED_WORDS.add("super");

        RESERVED_WORDS.add("true");
        RESERVED_WORDS.add("false");

        RESERVED_WORDS.add("strictfp");
        RESERVED_WORDS.add("assert");
		RESERVED_WORDS.add("enum");
    }

    /**
     * Exact, case-sensitive match against RESERVED_WORDS; a null argument gives false because the
     * list holds no null.
     */
    public static boolean isReservedWord(String w) {
        return RESERVED_WORDS.contains(w);
    }

    /**
     * Accepts boolean, char, byte, float, int, long and double only, so "short" and "void" give
     * false here although both are in RESERVED_WORDS; a null argument throws NullPointerException.
     */
    public static boolean isPrimitiveName(String w) {
        return w.equals("boolean") || w.equals("char") || w.equals("byte") || w.equals("float") || w.equals("int") || w
                              .equals("long") || w.equals("double");
    }
}
