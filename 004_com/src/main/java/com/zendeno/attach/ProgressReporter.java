package com.zendeno.attach;

/**
 * Receives the progress messages that attach and connect steps print, such as "Starting JMX
 * management agent"; console tools print them on their console.
 */
public interface ProgressReporter {
    void report(String message);
}
