/*
 * Attaches to a target VM through a door file named .java_pid<pid> in the shared temp dir and
 * sends commands over it. When the door cannot be opened, an attach file is created, the target is
 * sent the quit signal, and the door is polled until it opens or attachTimeout is used up. Each
 * command is packed into one NUL-separated string and enqueued on the door. The descriptor that
 * comes back is parsed by UnixSocketAttach.readResponse. doorFd is shared between detach and
 * execute under the object lock, and -1 marks the detached state.
 */
package com.zendeno.attach.hotspot;

import com.zendeno.agent.a.EncodingUtil;
import com.zendeno.attach.ProtocolException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

class DoorAttach extends JcmdConnection {

	private int doorFd;

	public DoorAttach(int pid) throws IOException, com.zendeno.attach.AttachFailedException {
		super(pid);

		doorFd = openDoor(pid);
		// A negative descriptor means the target has no door yet, so the attach handshake has to
		// be triggered.
		if (doorFd < 0) {
			File attachFile = UnixSocketAttach.createAttachFileInDir(new UnixSocketAttach.PidPair(pid, pid), UnixSocketAttach.TEMP_DIR);
			try {
				NativeAttach.sendQuit(pid);
				long sleepTime = 0L;
				long totalTime = 0L;
				// Sleeps grow by 100 each round (100, 200, 300...), so after n rounds the total is
				// 100*n*(n+1)/2; after four rounds it is 1000. Once the total passes half of
				// attachTimeout, the signal is sent again on every round that still has no door.
				do {
					sleepTime += 100L;
					try {
						Thread.sleep(sleepTime);
					} catch (InterruptedException e) {
					}
					doorFd = openDoor(pid);
					totalTime += sleepTime;
					if (totalTime > attachTimeout / 2L && doorFd == -1) {
						NativeAttach.sendQuit(pid);
					}
				} while (totalTime <= attachTimeout && doorFd == -1);
				if (doorFd < 0) {
					throw new com.zendeno.attach.AttachFailedException("unable to open door for " + attachFile);
				}
			} finally {
				// The attach file is removed whether the door opened or the timeout was hit.
				attachFile.delete();
			}
		}
	}

	/**
	 * Returns a negative value when the door is absent. When it is open, its path must pass the
	 * permission check, and a failing check closes the descriptor before rethrowing.
	 */
	private static int openDoor(int pid) throws IOException {
		String doorPath = new File(UnixSocketAttach.TEMP_DIR, ".java_pid" + pid).getAbsolutePath();
		int doorFd = NativeAttach.openDoor(doorPath);
		if (doorFd >= 0) {
			try {
				NativeAttach.checkPermissions(doorPath);
			} catch (IOException e) {
				NativeAttach.posixClose(doorFd);
				throw e;
			}
		}
		return doorFd;
	}

	@Override
	public synchronized void detach() throws IOException {
		if (doorFd != -1) {
			NativeAttach.posixClose(doorFd);
			doorFd = -1;
		}
	}

	@Override
	protected InputStream execute(String... cmdArgs) throws ProtocolException, IOException {
		int fd;
		// Only the descriptor read is locked; the enqueue runs outside the lock on the copied
		// value.
		synchronized (this) {
			if (doorFd == -1) {
				throw new IOException("Detached from target VM");
			}
			fd = doorFd;
		}

		return UnixSocketAttach.readResponse(enqueueCommand(fd, cmdArgs), null, cmdArgs);
	}

	/**
	 * Builds "1", a NUL, then each argument followed by a NUL, so {"properties"} becomes
	 * "1\0properties\0". A negative native result is turned into an IOException; otherwise the
	 * value is returned as the response descriptor.
	 */
	private int enqueueCommand(int doorFd, String... cmdArgs) throws IOException {
		StringBuilder command = new StringBuilder();
		command.append("1");
		command.append((char) 0);

		for (String cmdArg : cmdArgs) {
			command.append(cmdArg);
			command.append((char) 0);
		}

		byte[] ba = EncodingUtil.toBytes(command.toString());

		int r = NativeAttach.solarisEnqueue0(doorFd, ba);
		if (r < 0) {
			throw new IOException("could not enqueue command " + r);
		}
		return r;
	}

}
