/*
 * HP-UX attach that uses the Unix socket flow and creates the trigger file with plain Java file
 * creation.
 */
package com.zendeno.attach.hotspot;

import com.zendeno.attach.AttachFailedException;

import java.io.File;
import java.io.IOException;

class HpuxAttachConnection extends UnixSocketAttach {

    HpuxAttachConnection(int pid) throws AttachFailedException, IOException {
        super(pid);
    }

    @Override
    protected File prepareAttachFile(PidPair pids) throws IOException {
        File file = new File(workDir, ".attach_pid" + pids.nsPid);
        // createNewFile returns false without throwing when the file already exists, so an
        // existing trigger file is accepted as is.
        file.createNewFile();

        return file;
    }
}
