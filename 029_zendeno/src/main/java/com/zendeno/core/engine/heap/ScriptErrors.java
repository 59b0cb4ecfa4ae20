package com.zendeno.core.engine.heap;

import com.zendeno.core.snapshot.api.ExceptionFormatter;

import java.util.function.Function;

/**
 * The error text of a user script that failed on a heap object: the name of the script on the
 * first line, then the stack trace the way Throwable prints it, cut off at the script's evaluate
 * frame so that only the script's own frames remain.
 */
public class ScriptErrors {

    public static String create(Throwable error, Object script, String scriptName) {
        return scriptName + ":\n" + ExceptionFormatter.format(error, script, Function.identity());
    }

    public static String createMessage(Throwable error, Object script, String scriptSource) {
        return create(error, script, scriptSource);
    }
}
