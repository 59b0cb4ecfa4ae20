package com.welneria.codeeditor.analysis.eclipse;

import com.welneria.codeeditor.analysis.SourceAnalyzer;
import com.welneria.codeeditor.completion.ScriptTemplate;
import com.welneria.framework.io.StreamUtil;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class EclipseRuntimeTest
{
    @Test
    void runtimeStartedFromTheBuiltLayoutCompletesAJdkClass() throws Exception
    {
        // The build lays out the editor bundle and the bundles it runs on in target/lib/eclipse.
        File cacheDir = Files.createTempDirectory("editor-cache").toFile();
        EclipseRuntime.start(cacheDir, new File("target"), List.of(), List.of());
        try {
            SourceAnalyzer assistant = EclipseRuntime.getAssistant();
            assistant.exportEdits(List.of(), new File(System.getProperty("java.home")), "21");
            ScriptTemplate script = new ScriptTemplate() {
                public List<String> knownPackages() { return List.of(); }
                protected String wrapperPrefix() { return "package code;\n"; }
                protected String wrapperOpen() { return "public class Completion {\n  Object eval() {\n"; }
                protected String wrapperTerminator() { return "return "; }
                protected String wrapperClose() { return "\n  }\n}\n"; }
            };
            String source = "String s = \"\";\nreturn s.";
            script.setSource(source);
            List<String> names = assistant.findReferences(script, source.length(), false).stream()
                    .map(item -> new String(item.getName())).toList();
            assertTrue(names.contains("length"), "proposals: " + names);
        } finally {
            EclipseRuntime.stop();
            EclipseRuntime.deleteWorkDir();
            StreamUtil.deleteRecursively(cacheDir);
        }
        assertFalse(EclipseRuntime.isStarted());
    }
}
