/*
 * Carries per-run state while scripts compile: the compiler, target file, language level, a
 * running index counter, a stack of names, and a FilterDefinition that collects results. Class
 * path queries go to the compiler's provider, and setting entries is refused.
 * ScriptCompiler.compileScript uses the name path as the origin description and marks the context
 * finished after a successful compile.
 */
package com.zendeno.script;

import com.welneria.codeeditor.config.LanguageLevel;
import com.welneria.framework.util.StringUtils;
import com.zendeno.model.ClassPathProvider;
import com.zendeno.model.FilterDefinition;
import com.zendeno.model.SessionConfig;

import java.io.File;
import java.util.List;
import java.util.Stack;

public class ScriptCompileContext implements ClassPathProvider
{
    private ScriptCompiler compiler;
    private File file;
    private LanguageLevel languageLevel;
    private int counter;
    private boolean indexUsed;
    private boolean finished;
    private Stack<String> nameStack = new Stack<String>();
    private FilterDefinition resultHolder;

    public ScriptCompileContext(ScriptCompiler compiler, File file, LanguageLevel languageLevel, int counter, SessionConfig config)
    {
        this.compiler = compiler;
        this.file = file;
        this.languageLevel = languageLevel;
        this.counter = counter;
        resultHolder = new FilterDefinition(config);
    }


    public FilterDefinition getResultHolder()
    {
        return resultHolder;
    }

    public ScriptCompiler getCompiler()
    {
        return compiler;
    }

    public File getFile()
    {
        return file;
    }

    public LanguageLevel getLanguageLevel()
    {
        return languageLevel;
    }

    @Override
    public List<String> getClassPathEntries()
    {
        return compiler.getClassPathProvider().getClassPathEntries();
    }

    @Override
    public void setClassPathEntries(List<String> entries)
    {
        throw new UnsupportedOperationException();
    }


    /**
     * Returns the current counter and then increments it, so with a start of 3 two calls yield "3"
     * and "4", and getIndex afterwards returns 5.
     */
    public String nextIndex()
    {
        indexUsed = true;
        return String.valueOf(counter++);
    }

    public int getIndex()
    {
        return counter;
    }


    public boolean isIndexUsed()
    {
        return indexUsed;
    }

    public void markFinished()
    {
        finished = true;
    }

    public boolean isFinished()
    {
        return finished;
    }

    public void pushName(String name)
    {
        nameStack.push(name);
    }

    public void popName()
    {
        // Throws EmptyStackException when nothing has been pushed, so each pop must follow a
        // matching push.
        nameStack.pop();
    }

    public String getNamePath()
    {
        // Joins the pushed names with "->" for use as an origin description.
        return StringUtils.join(nameStack, "->");
    }


}
