package com.zendeno.cli.console;

/**
 * Base of the checked exceptions a command-line tool raises while it talks to the user; the
 * application's execute method lets them through to its launcher.
 */
public class CliException extends Exception {
}
