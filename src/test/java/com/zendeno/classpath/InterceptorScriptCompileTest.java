package com.zendeno.classpath;

import com.welneria.codeeditor.completion.ClassWrapper;
import com.welneria.codeeditor.completion.CompletionCompiler;
import com.welneria.codeeditor.config.JavaVersion;
import com.zendeno.agent.scripts.InterceptorActionEnterScript;
import com.zendeno.settings.script.ScriptSourceWrapper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class InterceptorScriptCompileTest
{
    /** Compiles the generated scripts as the session's script collector does, with the agent's script interfaces on the class path. */
    static class ScriptCompiler extends CompletionCompiler<Object>
    {
        @Override
        protected JavaVersion javaVersion()
        {
            return JavaVersion.JAVA_21;
        }

        @Override
        protected void extendClassPath(StringBuffer sb)
        {
            try {
                sb.append(File.pathSeparatorChar).append(new File(InterceptorActionEnterScript.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        void compile(ScriptSourceWrapper source, String className, File outputDir) throws Exception
        {
            disableCompile();
            compileSource(source.getSource(), outputDir, source, className, null, null);
            compileAndCollect(null, outputDir, false);
        }
    }

    @Test
    void interceptorEnterScriptCompilesAgainstItsInterface(@TempDir Path out) throws Exception
    {
        List<ScriptArgType> args = new ArrayList<>();
        args.add(ScriptArgType.SCRIPT_CONTEXT);
        args.add(new ScriptArgType("name", new ClassWrapper(String.class)));
        MethodDescriptor2 method = new MethodDescriptor2(ClassWrapper.VOID, args, new ArrayList<>()).withInterface(InterceptorActionEnterScript.class);
        String className = "com.zendeno.agent.__ZendeNo_InterceptorEnter_1";
        ScriptSourceWrapper source = new ScriptSourceWrapper(className, method, false);
        source.setSource("System.out.println(\"enter \" + name);");

        new ScriptCompiler().compile(source, className, out.toFile());

        assertTrue(out.resolve("com/zendeno/agent/__ZendeNo_InterceptorEnter_1.class").toFile().isFile());
    }
}
