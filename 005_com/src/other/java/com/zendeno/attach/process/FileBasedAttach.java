/*
 * Socket-based attach whose marker file, .attach_pid plus the host pid in targetDir, is created by
 * a native call, with failure reported as an IOException.
 */
package com.zendeno.attach.process;

import com.zendeno.attach.hotspot.AttachException;

import java.io.File;
import java.io.IOException;

class FileBasedAttach extends SocketAttach {

	FileBasedAttach(int pid, File alternativeTempDir) throws AttachException, IOException {
		super(pid, alternativeTempDir, false, false);
	}

	@Override
	protected File createMarkerFile(PidPair pidPair) throws IOException {
		File file = new File(targetDir, ".attach_pid" + pidPair.hostPid);
		if (!NativeAttach.createBsdAttachFile(file)) {
			throw new IOException("could not create " + file);
		}
		return file;
	}
}
