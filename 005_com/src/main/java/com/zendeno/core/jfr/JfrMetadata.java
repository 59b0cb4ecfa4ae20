package com.zendeno.core.jfr;

import jdk.jfr.consumer.RecordedEvent;
import jdk.jfr.consumer.RecordingFile;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

/**
 * The system properties a JFR recording holds (its jdk.InitialSystemProperty events) and the command
 * line of the recorded VM (jdk.JVMInformation).
 */
public class JfrMetadata {
    private final Properties properties = new Properties();
    private String javaCommand;

    public static JfrMetadata read(File file) throws IOException {
        JfrMetadata metadata = new JfrMetadata();
        try (RecordingFile recording = new RecordingFile(file.toPath())) {
            while (recording.hasMoreEvents()) {
                RecordedEvent event = recording.readEvent();
                if (event.getEventType().getName().equals("jdk.InitialSystemProperty")) {
                    String key = event.getString("key");
                    String value = event.getString("value");
                    if (key != null && value != null) {
                        metadata.properties.setProperty(key, value);
                    }
                } else if (event.getEventType().getName().equals("jdk.JVMInformation") && metadata.javaCommand == null) {
                    metadata.javaCommand = event.getString("javaArguments");
                }
            }
        }
        return metadata;
    }

    public Properties getProperties() {
        return properties;
    }

    public String getJavaCommand() {
        return javaCommand;
    }
}
