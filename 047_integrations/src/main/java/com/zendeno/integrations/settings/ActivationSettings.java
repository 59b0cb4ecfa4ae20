package com.zendeno.integrations.settings;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedList;
import java.util.List;

/**
 * File helpers for writing the agent options into server configuration files.
 */
public class ActivationSettings {

    /**
     * Returns null after showing the error through the integration.
     */
    public static LinkedList<String> readLines(File file, ProfilerIntegration integration) {
        try {
            return new LinkedList<String>(Files.readAllLines(file.toPath()));
        } catch (IOException e) {
            integration.showError("An error occurred while reading\n" + file, e);
            return null;
        }
    }

    public static boolean writeLines(List<String> lines, File file, ProfilerIntegration integration) {
        try {
            Files.write(file.toPath(), lines);
            return true;
        } catch (IOException e) {
            integration.showError("An error occurred while writing\n" + file, e);
            return false;
        }
    }

    public static void copyFile(File from, File to) throws IOException {
        Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    public static boolean isWindows() {
        return System.getProperty("os.name").toLowerCase().startsWith("win");
    }

    /**
     * Adds each option of the agent options as a line of its own.
     */
    public static void addJvmOptions(List<String> lines, String agentOptions) {
        for (String option : agentOptions.trim().split("\\s+")) {
            if (option.length() > 0) {
                lines.add(option);
            }
        }
    }
}
