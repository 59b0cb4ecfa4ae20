/*
 * Runs the owner dialog's compileScript for one path as a Callable and hands any failure back as a
 * returned Exception instead of throwing it.
 */
package com.welneria.editor;

import java.util.concurrent.Callable;

class DocumentTask implements Callable
{
    final String path;
    final AbstractScriptDialog owner;

    DocumentTask(AbstractScriptDialog owner, String path)
    {
        this.owner = owner;
        this.path = path;
    }

    /**
     * Returns null when compileScript finishes and the caught Exception when it fails; call()
     * passes this same value on as its result.
     */
    public Exception execute()
    {
        try
        {
            owner.compileScript(path);
            return null;
        }
        catch (Exception e)
        {
            return e;
        }
    }

    @Override
    public Object call() throws Exception
    {
        return execute();
    }
}
