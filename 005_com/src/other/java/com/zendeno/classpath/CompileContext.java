/*
 * Carries the state of one compile run: the compiler, the output directory, the source version, a
 * counter for new script ids and a stack of scope names used to label compiler errors. Scripts
 * take ids from nextUniqueName and push and pop scope names around their compilation, and the
 * compiler marks the run finished after compileScript. Class path entries are read through the
 * compiler's provider and cannot be replaced here.
 */
package com.zendeno.classpath;

import com.welneria.b.b.settings.JavaVersion;
import com.welneria.framework.listener.ListUtil;
import com.zendeno.settings.ClassPathSource;
import com.zendeno.settings.SessionConfig;
import com.zendeno.settings.SessionSettings;

import java.io.File;
import java.util.List;
import java.util.Stack;

public class CompileContext implements ClassPathSource {
    private ScriptClassCompiler compiler;
    private File outputDir;
    private JavaVersion sourceVersion;
    private boolean uniqueNameUsed;
    private boolean finished;
    private SessionSettings sourceHelper;
    /**
     * The next id to hand out; it starts at the constructor value and only grows.
     */
    private int counter;
    private Stack<String> nameStack = new Stack<>();

    public CompileContext(ScriptClassCompiler compiler, File outputDir, JavaVersion sourceVersion, int counter, SessionConfig sessionConfig) {
        this.compiler = compiler;
        this.outputDir = outputDir;
        this.sourceVersion = sourceVersion;
        this.counter = counter;
        this.sourceHelper = new SessionSettings(sessionConfig);
    }

    public SessionSettings getSourceHelper() {
        return sourceHelper;
    }

    public ScriptClassCompiler getCompiler() {
        return compiler;
    }

    public File getOutputDir() {
        return outputDir;
    }

    public JavaVersion getSourceVersion() {
        return sourceVersion;
    }

    @Override
    public List<String> getClassPathEntries() {
        return compiler.getClassPathProvider().getClassPathEntries();
    }

    @Override
    public void setClassPathEntries(List<String> classPathEntries) {
        throw new UnsupportedOperationException();
    }

    public String nextUniqueName() {
        // Returns the current value and then advances it, so a counter of 5 yields "5" and leaves
        // 6; the flag records that at least one id was issued.
        uniqueNameUsed = true;
        return String.valueOf(counter++);
    }

    public int getCounter() {
        return counter;
    }

    public boolean isUniqueNameUsed() {
        return uniqueNameUsed;
    }

    public void markFinished() {
        finished = true;
    }

    public boolean isFinished() {
        return finished;
    }

    public void pushName(String name) {
        nameStack.push(name);
    }

    public void popName() {
        nameStack.pop();
    }

    public String getNamePath() {
        // Pushing "a" and then "b" gives "a->b", which ScriptClassCompiler attaches to class
        // descriptors.
        return ListUtil.join(nameStack, "->");
    }
}
