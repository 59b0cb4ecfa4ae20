/*
 * Checked exception type with no fields or message of its own.
 */
package com.zendeno.script;

public class ScriptConfigException extends Exception
{
}
