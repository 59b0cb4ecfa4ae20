package com.zendeno.classpath;

import com.app.ide.script.CompileException;
import com.welneria.codeeditor.completion.ScriptTemplate;
import com.welneria.framework.listener.ListUtil;
import com.zendeno.settings.SessionConfig;
import com.zendeno.settings.SessionProvider;
import com.zendeno.settings.script.ScriptSourceWrapper;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * Collects the script classes of one session: hands out script ids, keeps the generated source of
 * every script whose class is missing or older than its code, and names the sections being
 * written for error messages. The collector compiles the collected sources into the classes
 * directory.
 */
public class ConfigWriter {
    public static final String CLASS_PREFIX = "__ZendeNo_";
    private static final String SCRIPT_PACKAGE = "com.zendeno.agent.";

    private final File classesDir;
    private final SessionConfig sessionConfig;
    private int nextScriptId;
    private boolean configChanged;
    private final Map<String, ScriptTemplate> sources = new LinkedHashMap<>();
    private final Stack<String> sections = new Stack<>();

    public ConfigWriter(ClassFileCollector collector, File classesDir, com.welneria.codeeditor.config.JavaVersion sourceVersion,
                        int nextScriptId, SessionConfig sessionConfig) {
        this.classesDir = classesDir;
        collector.setSourceVersion(sourceVersion);
        this.nextScriptId = nextScriptId;
        this.sessionConfig = sessionConfig;
    }

    /**
     * For a subclass that compiles its scripts itself and resolves the session's class path on its
     * own (it overrides getClassPathEntries); it has no collector and no session config.
     */
    protected ConfigWriter(File classesDir, int nextScriptId) {
        this.classesDir = classesDir;
        this.nextScriptId = nextScriptId;
        this.sessionConfig = null;
    }

    public SessionProvider getSessionProvider() {
        return new SessionProvider(sessionConfig);
    }

    public List<String> getClassPathEntries() {
        return sessionConfig.getClassPathEntries();
    }

    /**
     * Returns the next free id and advances the counter; a handed out id is stored in the script,
     * so the config has changed.
     */
    public String nextScriptId() {
        configChanged = true;
        return String.valueOf(nextScriptId++);
    }

    public int getNextScriptId() {
        return nextScriptId;
    }

    public boolean isConfigChanged() {
        return configChanged;
    }

    public void beginSection(String name) {
        sections.push(name);
    }

    public void endSection() {
        sections.pop();
    }

    /**
     * The open sections outermost first, for example "Probe "JDBC"->Enter".
     */
    public String getSectionPath() {
        return ListUtil.join(sections, "->");
    }

    /**
     * Adds the source of the script class unless its class file is newer than the code.
     */
    public void addScript(String simpleName, String code, MethodDescriptor2 method, long lastModified) throws CompileException {
        if (method == null) {
            throw new CompileException("Cannot resolve the method of script " + simpleName + " in " + getSectionPath());
        }
        File classFile = new File(classesDir, simpleName + ".class");
        if (classFile.exists() && classFile.lastModified() >= lastModified) {
            return;
        }
        ScriptSourceWrapper source = new ScriptSourceWrapper(SCRIPT_PACKAGE + simpleName, method, false);
        source.setSource(code);
        sources.put(SCRIPT_PACKAGE + simpleName, source);
    }

    public boolean needsCompilation() {
        return !sources.isEmpty();
    }

    /**
     * The generated script classes by qualified class name.
     */
    public Map<String, ScriptTemplate> getSources() {
        return sources;
    }
}
