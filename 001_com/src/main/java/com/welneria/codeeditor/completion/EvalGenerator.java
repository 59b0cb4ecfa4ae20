/*
 * Builds the source of a Java class around an eval body, split into the four pieces that the
 * ScriptTemplate wrapper methods return. These are a prefix from packageDeclaration, an opening
 * with the imports and class declaration that starts eval, a terminator that is "return " for
 * non-void results, and a closing that ends eval and adds any further members. Subclasses supply
 * the base class, parameter types and names, and whether an evaluate(Object[]) bridge is wanted.
 * An optional MethodGenerator adds interfaces and extra methods. generate must run before the
 * wrapper methods are read, because it fills every field they return.
 */
package com.welneria.codeeditor.completion;

import java.util.ArrayList;
import java.util.List;

public abstract class EvalGenerator<P> extends ScriptTemplate {

    private static final String EVAL_NAME = "eval";

    private String className;
    private String source2;
    private String body;
    private String prefix;
    private boolean usesGenerics;
    private String evalName;

    protected void generate(String evalName, ClassWrapper returnType, List<P> params) {
        generate(evalName, returnType, params, null);
    }

    protected void generate(String evalName, ClassWrapper returnType, List<P> params, MethodGenerator generator) {
        this.evalName = evalName;
        // buildEvalSignature sets usesGenerics during buildHeader, and buildFooter reads it, so
        // the header has to be built first.
        this.usesGenerics = false; // assume no generics
        if (params == null) {
            // A null list is treated as having no parameters.
            params = new ArrayList<P>();
        }

        if (!returnType.equals(ClassWrapper.VOID)) {
            prefix = "return ";
        } else {
            prefix = "";
        }

        className = packageDeclaration(evalName);
        this.source2 = buildHeader(returnType, params, generator);
        body = buildFooter(returnType, params, generator);
    }

    protected abstract Class<?> getBaseClass();

    protected abstract Class<?> getReturnClass();

    protected abstract ClassWrapper getParamType(P param);

    protected abstract String getParamName(P param);

    protected abstract String getAccessModifier();

    protected abstract boolean needsEvaluate();

    @Override
    protected String wrapperPrefix() {
        return className;
    }

    @Override
    protected String wrapperOpen() {
        return source2;
    }

    @Override
    protected String wrapperTerminator() {
        return prefix;
    }

    @Override
    protected String wrapperClose() {
        return body;
    }

    protected String getEvalName() {
        return evalName;
    }

    protected boolean suppressRawTypes() {
        return false;
    }

    private String buildHeader(ClassWrapper returnType, List<P> params, MethodGenerator generator) {
        StringBuilder source2 = new StringBuilder();
        String shortEvalName = simpleName(evalName);

        source2.append("\n");

        for (String pkg : knownPackages()) {
            source2.append("import ");
            source2.append(pkg);
            source2.append(".*;\n");
        }

        for (String type : knownTypes()) {
            source2.append("import ");
            source2.append(type);
            source2.append(";\n");
        }

        if (suppressRawTypes()) {
            source2.append("@SuppressWarnings(\"rawtypes\")\n");
        }
        // The class takes the simple form of evalName, and the base class is written with its
        // binary name.
        source2.append("public class ").append(shortEvalName).append(" extends ").append(getBaseClass().getName());
        if (generator != null && generator.getInterfaces() != null && generator.getInterfaces().length > 0) {
            source2.append(" implements ");
            for (int i = 0; i < generator.getInterfaces().length; i++) {
                source2.append(generator.getInterfaces()[i].getName());
                if (i < generator.getInterfaces().length - 1) {
                    source2.append(", ");
                }
            }
        }
        source2.append(" {\n");
        source2.append("private static final long serialVersionUID = 1L;\n");
        // eval is private, declares throws Exception and ends with its opening brace, so the body
        // text follows straight after the opening.
        source2.append("private ").append(buildEvalSignature(params, returnType)).append(" throws Exception {\n");

        return source2.toString();
    }

    private String buildFooter(ClassWrapper returnType, List<P> params, MethodGenerator generator) {
        StringBuilder body = new StringBuilder();

        // Closes the eval method; the class itself is closed by the final brace below.
        body.append("\n  }\n");
        body.append("\n");

        // Write evaluate if the subclass want it
        if (needsEvaluate()) {
            if (usesGenerics) {
                body.append("@SuppressWarnings(\"unchecked\")\n");
            }

            body.append(getAccessModifier());
            // Add Object[] parameter that wraps the typed parameters to the call
            // of the user's eval() method
            body.append(" Object evaluate(Object[] parameters) throws Exception {\n");
            if (returnType.equals(ClassWrapper.VOID)) {
                // void
                body.append("    ").append(buildEvalCall(params)).append(";\n");
                body.append("    return null;\n");
            } else {
                // Non-void results go through the static wrap method of getReturnClass, while void
                // calls return null.
                body.append("    return ").append(getReturnClass().getName()).append(".wrap(");
                body.append(buildEvalCall(params));
                body.append(");\n");
            }
            body.append("}\n");
            body.append("\n");
        }

        if (generator != null) {
            // Generated methods are appended inside the class, before its final brace.
            generator.appendMethod(body, evalName, returnType, toWrappers(params));
        }

        body.append("}\n");

        return body.toString();
    }

    private List<ClassWrapper> toWrappers(List<P> params) {
        List<ClassWrapper> wrappers = new ArrayList<>(params.size());
        for (P param : params) {
            wrappers.add(getParamType(param));
        }

        return wrappers;
    }

    private String buildEvalCall(List<P> params) {
        StringBuilder evalCall = new StringBuilder();

        evalCall.append(EVAL_NAME);
        evalCall.append("(");
        // The argument expressions are written by ParameterUtil from the parameter types alone.
        ParameterUtil.appendParameters(evalCall, toWrappers(params));
        evalCall.append(")");

        return evalCall.toString();
    }

    private String buildEvalSignature(List<P> params, ClassWrapper returnType) {
        StringBuilder evalSignature = new StringBuilder();

        evalSignature.append(typeNameOf(returnType));
        evalSignature.append(" ");
        evalSignature.append(EVAL_NAME);
        evalSignature.append("(");

        for (int i = 0; i < params.size(); i++) {
            P param = params.get(i);
            evalSignature.append("final ");
            final String typeName = typeNameOf(getParamType(param));
            // Any parameter type whose source name contains '<', e.g.
            // java.util.List<java.lang.String>, marks the class as using generics.
            if (!usesGenerics && typeName.contains("<")) {
                usesGenerics = true;
            }
            evalSignature.append(typeName);
            evalSignature.append(" ");
            evalSignature.append(getParamName(param));
            if (i < params.size() - 1) {
                evalSignature.append(", ");
            }
        }

        evalSignature.append(")");

        return evalSignature.toString();
    }

    private static String typeNameOf(ClassWrapper c) {
        // Unresolved types are declared as Object.
        if (c.isResolved()) {
            return c.getSourceName();
        }
        return Object.class.getSimpleName();
    }

}
