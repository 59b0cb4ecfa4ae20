/*
 * Describes one generated script method for the base method source unit: the code comes in
 * directly, while the return type, exception types and, for methods, the parameters come from
 * ScriptSettings. It places java.util and java.io imports ahead of any configured ones, exposes
 * two API classes as context classes, uses Script as the base class and PrimitiveWrapper for
 * primitives, and declares the agent package for every class except code.Completion.
 */
package com.zendeno.script;

import com.welneria.codeeditor.compiler.MethodSourceUnit;
import com.welneria.codeeditor.compiler.TypeInfo;
import com.zendeno.agent.util.PrimitiveWrapper;
import com.zendeno.agent.util.Script;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ScriptSource extends MethodSourceUnit<MethodParameter> {
    private static final List<String> DEFAULT_IMPORTS =
        Arrays.asList("java.util", "java.io");
    private static final List<String> DEFAULT_CONTEXT_CLASSES =
        Arrays.asList("com.zendeno.api.agent.ScriptContext",
                      "com.zendeno.api.agent.HttpUtil");

    /**
     * The agent package as a relative directory ending in a separator; ScriptCompiler moves class
     * files out of this directory.
     */
    public final static String PACKAGE_PATH =
        "com.zendeno.agent".replace('.', File.separatorChar) + File.separatorChar;

    private final ScriptSettings settings;
    private final List<String> imports;

    public ScriptSource(String code, ScriptSettings settings, boolean isMethod) {

        // With no extra imports, the shared fixed-size default list is used directly; otherwise a
        // new list holds the defaults first and then the configured imports, duplicates included.
        if (settings.getImports().isEmpty()) {
            imports = DEFAULT_IMPORTS;
        } else {
            imports = new ArrayList<String>(DEFAULT_IMPORTS);
            imports.addAll(settings.getImports());
        }

        this.settings = settings;

        // When isMethod is false, null is passed instead of the configured parameters.
        init(code, settings.getReturnType(),
            settings.getExceptionTypes(), isMethod ? settings.getParameters() : null);
    }

    @Override
    public List<String> getImports() {
        return imports;
    }

    @Override
    public List<String> getContextClasses() {
        return DEFAULT_CONTEXT_CLASSES;
    }

    @Override
    protected boolean isStatic() {
        // Static when either the settings or the base class requires it.
        return settings.isStatic() || super.isStatic();
    }


    @Override
    protected String getPackageDeclaration(String packageLine) {
        if (!getClassName().equals("code.Completion")) {
            // generated script classes are placed in the agent package
            return "package com.zendeno.agent;\n";
        } else {
            return super.getPackageDeclaration(packageLine);
        }
    }

    @Override
    protected boolean isStandalone() {
        return false;
    }

    @Override
    protected Class<?> getBaseClass() {
        return Script.class;
    }

    @Override
    protected Class<?> getPrimitiveWrapperClass() {
        return PrimitiveWrapper.class;
    }

    @Override
    protected TypeInfo getParameterType(MethodParameter parameter) {
        return parameter.getType();
    }

    @Override
    protected String getParameterName(MethodParameter parameter) {
        return parameter.getName();
    }

    @Override
    protected String getModifiers() {
        return "public";
    }

    public ScriptSettings getSettings() {
        return settings;
    }

}
