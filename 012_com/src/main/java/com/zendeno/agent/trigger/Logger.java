/*
 * Holds the shared writer for trigger output, which defaults to auto-flushing standard output.
 * configure switches it to a file or to standard error based on the logTarget attribute of the
 * session's triggers element.
 */
package com.zendeno.agent.trigger;

import com.zendeno.agent.triggers.TriggerConfig.ConfigElement;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class Logger {

    public static PrintWriter writer = new PrintWriter(System.out, true);

    public static void configure(ConfigElement config)
    {
        String logTarget = config.getString(ConfigKeys.KEY_LOG_TARGET);
        if (ConfigKeys.KEY_FILE.equals(logTarget)) {
            try {
                // If the file cannot be opened, the stack trace is printed and the previous writer
                // stays in place.
                writer = new PrintWriter(new FileWriter(config.getString(ConfigKeys.KEY_LOG_FILE)), true);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (ConfigKeys.KEY_STDERR.equals(logTarget)) {
            writer = new PrintWriter(System.err, true);
        }
    }

}
