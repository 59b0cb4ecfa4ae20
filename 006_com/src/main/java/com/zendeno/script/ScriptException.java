package com.zendeno.script;

/**
 * Thrown when a method signature cannot be parsed.
 */
public class ScriptException extends java.lang.Exception {
}
