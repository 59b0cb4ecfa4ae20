/*
 * Holds the shared autoflushing PrintWriter for trigger output, which defaults to standard out.
 * configure switches it to a file when logTarget is "file" or to stderr when logTarget is
 * "stderr"; any other value keeps the current writer.
 */
package com.zendeno.agent.triggers;

import com.zendeno.agent.triggers.TriggerConfig.ConfigElement;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class TriggerLog {
    public static PrintWriter writer = new PrintWriter(System.out, true);

    public static void configure(ConfigElement configElement) {
        String string = configElement.getString("logTarget");
        if ("file".equals(string)) {
            try {
                // The single-argument FileWriter truncates an existing file; if opening it fails,
                // the stack trace is printed and the old writer stays in place.
                writer = new PrintWriter(new FileWriter(configElement.getString("logFile")), true);
            }
            catch (IOException iOException) {
                iOException.printStackTrace();
            }
        } else if ("stderr".equals(string)) {
            writer = new PrintWriter(System.err, true);
        }
    }
}
