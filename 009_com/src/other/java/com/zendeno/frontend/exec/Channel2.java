/*
 * Base class for one channel in a multiplexed stream. pump() frames the chunks read from a stream
 * and hands them to the host. close() calls onEof() and then sends one CLOSE control message
 * carrying exitCode().
 */
package com.zendeno.frontend.exec;

import java.io.IOException;
import java.io.InputStream;

public abstract class Channel2
{
	protected final ChannelHost host;
	protected final short channelId;
	private boolean isClosed;

	public Channel2(ChannelHost host, short channelId) {
		this.host = host;
		this.channelId = channelId;
	}

	// Frame header: type byte, channel id at offset 1, payload length at offset 3; -1 marks end of stream
	protected void pump(InputStream is, byte pfx) {
		byte[] buf = new byte[16384];
		buf[0] = pfx;
		ChannelHost.writeShort(buf, 1, channelId);
		try {
			int len;
			// The payload is read straight into offset 7, after the 7-byte header, so each frame
			// carries at most 16377 bytes. Only the length field changes from one frame to the
			// next.
			while ((len = is.read(buf, 7, buf.length-7)) != -1) {
				if (len > 0) {
					ChannelHost.writeInt(buf, 3, len);
					host.send(buf, 0, len+7);
				}
			}
		} catch (IOException e) {
			close();
		} finally {
			// Runs after a normal end and after a read error alike, so a -1 end marker follows the
			// data in both cases.
			ChannelHost.writeInt(buf, 3, -1);
			host.send(buf, 0, 7);
		}
	}

	public void destroy() {}
	public void receive(byte[] data) {}
	public void onEof() {}

	protected int exitCode() {
		return 0;
	}

	public synchronized void close() {
		// The flag is checked under the lock, so CLOSE goes out at most once even when several
		// threads call close().
		if (!isClosed) {
			onEof();
			isClosed = true;
			int exitCode = exitCode();
			host.sendControl(channelId, ChannelHost.CLOSE, exitCode);
		}
	}
}
