/*
 * Generates the Java source for one script class, a subclass of Script whose public method takes
 * its return type and parameters from a ScriptMethod, importing java.util, java.io and two API
 * classes. Generation runs in the constructor, and parameter expansion is applied only when
 * requested.
 */
package com.zendeno.classpath;

import com.welneria.codegen.SnippetBuilder;
import com.welneria.codegen.TypeRef;
import com.zendeno.agent.util.PrimitiveWrapper;
import com.zendeno.agent.util.Script;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class ScriptClassGenerator extends SnippetBuilder<MethodParameter> {
    private static final List<String> IMPORTED_PACKAGES = Arrays.asList("java.util", "java.io");

    private static final List<String> IMPORTED_CLASSES = Arrays.asList(
            "com.zendeno.api.agent.ScriptContext",
            "com.zendeno.api.agent.HttpUtil"
            );

    /**
     * Ends with a separator, for example "com/zendeno/agent/" on Unix.
     */
    public static final String AGENT_PACKAGE_PATH = "com.zendeno.agent".replace('.', File.separatorChar) + File.separatorChar;

    private String className;
    private ScriptMethod method;

    public ScriptClassGenerator(String className, ScriptMethod method, boolean expandParameters) {
        // Both fields are set before generateWithInterfaces runs, because overridden hooks such as
        // getPackageDeclaration and needsRawTypesSuppression read them.
        this.className = className;
        this.method = method;

        // When expandParameters is false, the method's expansion is replaced by null.
        generateWithInterfaces(className, method.getReturnType(), method.getMethodParameters(),
                expandParameters ? method.getExpansion() : null);
    }

    @Override
    public List<String> getImportedPackages(String packageName) {
        return IMPORTED_PACKAGES;
    }

    @Override
    public List<String> getImportedClasses() {
        return IMPORTED_CLASSES;
    }

    @Override
    protected boolean needsRawTypesSuppression() {
        // An expanded method, which ScriptMethod defines as one whose expansion is varargs, always
        // gets raw-types suppression.
        return method.isExpanded() || super.needsRawTypesSuppression();
    }

    @Override
    protected String getPackageDeclaration() {
        // Only the class named "code.Completion" keeps the default package declaration; every
        // other class goes into com.zendeno.agent, which moveGeneratedClasses depends on.
        if (className.equals("code.Completion")) {
            return super.getPackageDeclaration();
        } else {
            return "package com.zendeno.agent;\n";
        }
    }

    @Override
    protected boolean hasEvaluate() {
        return false;
    }

    @Override
    protected Class<?> getBaseClass() {
        return Script.class;
    }

    @Override
    protected Class<?> getWrapperClass() {
        return PrimitiveWrapper.class;
    }

    @Override
    protected TypeRef getParamType(MethodParameter param) {
        // Parameters contribute their current type and name, so resolving or renaming them has to
        // happen before this generator is constructed.
        return param.getType();
    }

    @Override
    protected String getParamName(MethodParameter param) {
        return param.getName();
    }

    @Override
    protected String getEvaluateModifiers() {
        return "public";
    }

    public String getClassName() {
        return className;
    }

    public ScriptMethod getMethod() {
        return method;
    }
}
