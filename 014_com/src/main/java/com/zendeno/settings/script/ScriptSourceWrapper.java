package com.zendeno.settings.script;

import com.welneria.codeeditor.completion.ClassWrapper;
import com.welneria.codeeditor.completion.EvalGenerator;
import com.zendeno.agent.util.PrimitiveWrapper;
import com.zendeno.agent.util.Script;
import com.zendeno.classpath.MethodDescriptor2;
import com.zendeno.classpath.ScriptArgType;

import java.util.Arrays;
import java.util.List;

/**
 * Wraps the text of a script into the source of a script class whose eval method has the
 * signature of the selected method. The editor's completion class "code.Completion" keeps its
 * own package; every other script class goes into com.zendeno.agent.
 */
public class ScriptSourceWrapper extends EvalGenerator<ScriptArgType> {
    private static final List<String> IMPORTED_PACKAGES = Arrays.asList("java.util", "java.io");

    private static final List<String> IMPORTED_CLASSES = Arrays.asList(
            "com.zendeno.api.agent.ScriptContext",
            "com.zendeno.api.agent.HttpUtil"
            );

    public ScriptSourceWrapper(String className, MethodDescriptor2 method, boolean expandParameters) {
        // The parameters are taken as they are: this signature has no parameter expansion.
        generate(className, method.getReturnValue().getType(), method.getParameters(), method.getGenerator());
    }

    @Override
    public List<String> knownPackages() {
        return IMPORTED_PACKAGES;
    }

    @Override
    public List<String> knownTypes() {
        return IMPORTED_CLASSES;
    }

    @Override
    protected String packageDeclaration(String setClassName) {
        if (setClassName.equals("code.Completion")) {
            return super.packageDeclaration(setClassName);
        } else {
            return "package com.zendeno.agent;\n";
        }
    }

    /**
     * Script declares evaluate(Object[]) abstract, so the generated class implements it by
     * passing the array on to eval.
     */
    @Override
    protected boolean needsEvaluate() {
        return true;
    }

    @Override
    protected Class<?> getBaseClass() {
        return Script.class;
    }

    @Override
    protected Class<?> getReturnClass() {
        return PrimitiveWrapper.class;
    }

    @Override
    protected ClassWrapper getParamType(ScriptArgType param) {
        return param.getType();
    }

    @Override
    protected String getParamName(ScriptArgType param) {
        return param.getName();
    }

    @Override
    protected String getAccessModifier() {
        return "public";
    }
}
