/*
 * macOS and FreeBSD attach that reuses the Unix socket flow but creates the trigger file through a
 * native helper, optionally inside a given session directory.
 */
package com.zendeno.attach.hotspot;

import com.zendeno.attach.AttachFailedException;

import java.io.File;
import java.io.IOException;

/** File-based attach mechanism used on macOS and FreeBSD. */
class FileAttachConnection extends UnixSocketAttach {
    FileAttachConnection(int pid, File directory) throws AttachFailedException, IOException {
        super(pid, directory, false);
    }

    @Override
    protected File prepareAttachFile(PidPair pids) throws IOException {
        // The file name uses the namespace pid, and workDir comes from the superclass.
        File attachFile = new File(workDir, ".attach_pid" + pids.nsPid);
        // A false result from the native call becomes an IOException naming the file.
        if (!NativeAttach.createAttachFile(attachFile)) {
            throw new IOException("could not create " + attachFile);
        }

        return attachFile;
    }
}
