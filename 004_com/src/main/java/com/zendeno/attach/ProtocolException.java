package com.zendeno.attach;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Thrown when a target VM answers an attach command with a reply that does not follow the protocol.
 */
public class ProtocolException extends Exception {
    private final List<File> files = new ArrayList<>();

    public ProtocolException(String message) {
        super(message);
    }

    /**
     * Records a file or directory the failed attach tried to use, so the message names it.
     */
    public void addFile(File file) {
        if (file != null) {
            files.add(file);
        }
    }

    @Override
    public String getMessage() {
        return files.isEmpty() ? super.getMessage() : super.getMessage() + " (tried " + files + ")";
    }
}
