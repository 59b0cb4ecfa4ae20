/*
 * Collection of method scripts that generates one script class per method. generate resolves each
 * method's signature, together with its declaring class, into a script method descriptor through
 * buildScriptClass, then has that method's script entry write it. The descriptor's arguments are
 * the script context, the class, the target object typed as the declaring class, then the method's
 * parameters; ScriptTemplate emits the source of two enter overloads that pass those on to eval.
 */
package com.zendeno.viewfilter.method;

import com.welneria.codeeditor.completion.ClassWrapper;
import com.app.ide.script.CompileException;
import com.welneria.codeeditor.completion.MethodGenerator;
import com.welneria.codeeditor.completion.ParameterUtil;
import com.welneria.codeeditor.config.ModeHolder;
import com.welneria.codeeditor.config.ConfigStore;
import com.zendeno.classpath.ConfigWriter;
import com.zendeno.classpath.MethodDescriptor2;
import com.zendeno.classpath.ResolveException;
import com.zendeno.classpath.ScriptArgType;
import com.zendeno.classpath.TypeDescriptorResolver;
import com.zendeno.classpath.TypeHandle;
import com.zendeno.export.JdkInstallation;
import com.zendeno.launch.JdkOverrideMode;
import com.zendeno.settings.SessionProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class ScriptedMethodCollection<T extends MethodScript> extends MethodCollection<T> {

    /**
     * Interface the generated script class implements, handed to a new ScriptTemplate for each
     * method.
     */
    protected abstract Class<?> getScriptClass();

    protected abstract ClassWrapper getScriptTemplate();

    public void generate(final ConfigWriter cw) throws IOException, CompileException {
        SessionProvider sessionProvider = cw.getSessionProvider();

        for (MethodScript ms : getMethods()) {
            MethodDescriptor2 methodDescriptor = buildScriptClass(ms, cw.getClassPathEntries(),
                    sessionProvider, sessionProvider, getScriptTemplate(), new ScriptTemplate(getScriptClass()));

            ms.getScript().writeScript(methodDescriptor, cw);
        }
    }

    public static MethodDescriptor2 buildScriptClass(MethodScript ms, List<String> classPath,
                                                     ModeHolder<JdkOverrideMode> jdkOverrides,
                                                     ConfigStore<JdkInstallation> environmentProvider,
                                                     ClassWrapper template, MethodGenerator scriptTemplate) {
        if (ms == null || ms.getSignature() == null) {
            return null;
        }
        TypeDescriptorResolver resolver = new TypeDescriptorResolver(classPath, jdkOverrides, environmentProvider);
        try {
            MethodDescriptor2 method = resolver.parseMethod(ms.getSignature());
            List<ScriptArgType> argTypes = new ArrayList<>();
            argTypes.add(ScriptArgType.SCRIPT_CONTEXT.copy());
            argTypes.add(ScriptArgType.CLASS);
            // The declaring class is resolved as a type, renamed to the object argument's name and
            // marked non-null, so the target object arrives typed as its own class.
            TypeHandle t = resolver.parseType(ms.getClassName());
            t.setName(ScriptArgType.OBJECT.getName());
            t.setNonNull(true);
            argTypes.add(t.toArgType());
            argTypes.addAll(method.getParameters());
            MethodDescriptor2 scriptMethod = new MethodDescriptor2(template, argTypes, classPath);
            return scriptMethod.withTemplate(scriptTemplate).build();
        } catch (ResolveException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * True when no script is enabled, including when the collection is empty.
     */
    public boolean isAllDisabled() {
        for (MethodScript ms : getMethods()) {
            if (ms.getScript().isEnabled()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Method generator producing the two enter overloads of the script class; it reads types as
     * the fixed context, class and object arguments followed by the method's parameters.
     */
    public static class ScriptTemplate implements MethodGenerator {

        /**
         * The three fixed leading arguments, and that count plus the five p0 to p4 slots of the
         * fixed-arity overload.
         */
        private static final int MIN_PARAMS = 3;
        private static final int MAX_PARAMS = 8;

        private final Class<?> scriptClass;

        public ScriptTemplate(Class<?> scriptClass) {
            this.scriptClass = scriptClass;
        }

        @Override
        public void appendMethod(StringBuilder sb, String className, ClassWrapper fullTypeName,
                                  List<ClassWrapper> types) {
            sb.append("  public ").append(fullTypeName.getSourceName());
            sb.append(" enter(ScriptContext scriptContext, Class clazz, Object object, Object[] parameters) throws Exception {\n");
            appendEval(sb, types);
            // The array overload adds a comma only when types has more than three entries, that is
            // when the method has at least one parameter.
            if (types.size() - MIN_PARAMS > 0) {
                sb.append(", ");
            }
            ParameterUtil.appendParameters(sb, types.subList(MIN_PARAMS, types.size()));
            sb.append(");\n");
            sb.append("  }\n");
            sb.append("\n");
            sb.append("  public ").append(fullTypeName.getSourceName());
            sb.append(" enter(ScriptContext scriptContext, Class clazz, Object object, Object p0, Object p1, Object p2, Object p3, Object p4) throws Exception {\n");
            // With more than five method parameters the fixed-arity overload only throws; e.g.
            // nine types leave six parameters, over the limit, while eight types map onto p0
            // through p4.
            if (types.size() > MAX_PARAMS) {
                sb.append("    throw new UnsupportedOperationException();\n");
            } else {
                appendEval(sb, types);
                for (int i = MIN_PARAMS; i < types.size(); i++) {
                    sb.append(", ");
                    // Each pN is bound to the parameter type at index N + 3 of types.
                    ParameterUtil.appendParameter(sb, types.get(i), "p" + (i - MIN_PARAMS));
                }
                sb.append(");\n");
            }
            sb.append("  }\n");
        }

        private void appendEval(StringBuilder sb, List<ClassWrapper> types) {
            // Opens the eval call with context, class and the object argument; callers append the
            // rest and close the parenthesis.
            sb.append("    return eval(scriptContext, clazz, ");
            ParameterUtil.appendParameter(sb, types.get(2), "object");
        }

        @Override
        public Class[] getInterfaces() {
            return new Class[]{scriptClass};
        }

        @Override
        public boolean supportsVarargs() {
            return true;
        }

    }

}
