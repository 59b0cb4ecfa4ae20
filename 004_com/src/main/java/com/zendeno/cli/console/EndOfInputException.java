package com.zendeno.cli.console;

/**
 * Thrown when the console input ends (or the user gives no answer) while the tool is still asking.
 */
public class EndOfInputException extends CliException {
}
