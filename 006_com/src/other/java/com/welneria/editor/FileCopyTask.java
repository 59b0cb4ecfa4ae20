/*
 * Runs EclipseBridge.start with a source and a destination file as a Callable, and returns any
 * failure instead of throwing it.
 */
package com.welneria.editor;

import com.welneria.editor.eclipse.EclipseBridge;

import java.io.File;
import java.util.concurrent.Callable;

final class FileCopyTask implements Callable
{
    final File source;
    final File destination;

    FileCopyTask(File source, File destination)
    {
        this.source = source;
        this.destination = destination;
    }

    public Exception execute()
    {
        try
        {
            EclipseBridge.start(source, destination);
            // Null means the call completed without error; call() hands this value back unchanged.
            return null;
        }
        catch (Exception e)
        {
            return e;
        }
        catch (Throwable e)
        {
            // Throwables that are not Exceptions, such as Errors, are wrapped in a
            // RuntimeException so that the result is always an Exception or null.
            return new RuntimeException(e);
        }
    }

    @Override
    public Object call() throws Exception
    {
        return execute();
    }
}
