package com.app.ide.script;

/**
 * Thrown when a script fails to compile; the message carries the compiler output.
 */
public class CompileException
extends Exception
{
    public CompileException( String msg )
    {
        super( msg );
    }
}
