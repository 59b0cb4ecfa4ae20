/*
 * Holds a recording template's name, text and modification time, and can write that text to a
 * temporary file where an attached process can read it.
 */
package com.zendeno.attach.jfr;

import com.zendeno.agent.a.EncodingUtil;
import com.zendeno.attach.elevated.TempFiles;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.Writer;

public class JfrTemplateFile implements Serializable {

    private final String name;
    private final String content;
    private final long modified;

    public JfrTemplateFile(String content, String name, long modified) {
        this.content = content;
        this.name = name;
        this.modified = modified;
    }

    public String getName() {
        return name;
    }

    /**
     * Both null and empty content count as having no content.
     */
    public boolean hasContent() {
        return content != null && !content.isEmpty();
    }

    public String getContent() {
        return content;
    }

    public long getModified() {
        return modified;
    }

    /**
     * Returns null without writing when there is no content. The directory is tempDir if given;
     * otherwise, when EncodingUtil.isWindows() is false, it is /tmp under
     * TempFiles.procRootPath(pid) if elevated, else plain /tmp. Any other case uses the platform
     * default temp directory. The file is written as UTF-8, closed even if writing fails, and left
     * in place for the caller.
     */
    public File writeToTempFile(String tempDir, int pid, boolean elevated) throws IOException {
        if (!hasContent()) {
            return null;
        }

        File parentDir = null;
        if (tempDir != null) {
            parentDir = new File(tempDir);
        } else if (!EncodingUtil.isWindows()) {
            if (elevated) {
                parentDir = new File(TempFiles.procRootPath(pid) + "/tmp");
            } else {
                parentDir = new File("/tmp");
            }
        }
        File jfcFile = File.createTempFile("jpr", JfrCommands.FILE_EXTENSION, parentDir);
        Writer writer = new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(jfcFile)), "UTF-8");
        try {
            writer.write(content);
        } finally {
            writer.close();
        }
        return jfcFile;
    }
}
