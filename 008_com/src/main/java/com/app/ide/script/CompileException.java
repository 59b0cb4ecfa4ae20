/*
 * Script exception raised when generated script source fails to compile.
 */
package com.app.ide.script;

public class CompileException
extends com.welneria.scripting.ScriptException
{
    public CompileException( String msg )
    {
        super( msg );
    }
}
