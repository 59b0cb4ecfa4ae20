package com.welneria.framework.io;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * Tails a file by polling its length and modification time and reports each complete line to the
 * listener on the tailing thread.
 */
public class FileTailer implements Runnable {
	
	private final File file;

	private final long pollIntervalMillis;

	private final boolean startAtEnd;

	private final FileTailListener listener;
	
	public static FileTailer start(File file, FileTailListener listener) {
		return start(file, listener, 1000);
	}
	
	public static FileTailer start(File file, FileTailListener listener,
			long pollIntervalMillis) {
		return start(file, listener, pollIntervalMillis, false);
	}
	
	/**
	 * Starts monitoring a file using a new thread
	 *
	 * @param file
	 *            the file to monitor
	 * @param listener
	 *            a callback receiver for file events
	 * @param pollIntervalMillis
	 *            the amount of time to wait between checking for changes
	 * @param startAtEnd
	 *            if true, tailing will start at the end of the file, rather
	 *            than the beginning
	 */
	public static FileTailer start(File file, FileTailListener listener,
			long pollIntervalMillis, boolean startAtEnd) {
		// The thread is a daemon so it does not keep the JVM alive. The listener's onStart has
		// already run in the constructor, before the thread starts.
		FileTailer tailer = new FileTailer(file, listener, pollIntervalMillis,
			startAtEnd);
		Thread thread = new Thread(tailer);
		thread.setDaemon(true);
		thread.start();
		return tailer;
	}

	/**
	 * Is the tailer currently running
	 */
	private volatile boolean running = true;

	/**
	 * Creates a file tailer for the named file.
	 *
	 * @param file
	 *            the file object
	 * @param listener
	 *            the listener to notify of events when tailing
	 */
	public FileTailer(File file, FileTailListener listener) {
		this(file, listener, 1000);
	}

	/**
	 * Creates a file tailer for the named file.
	 *
	 * @param file
	 *            the file object
	 * @param listener
	 *            the listener to notify of events when tailing
	 * @param pollIntervalMillis
	 *            the amount of time to wait (in milliseconds) for the file to
	 *            be updated
	 */
	public FileTailer(File file, FileTailListener listener,
			long pollIntervalMillis) {
		this(file, listener, pollIntervalMillis, false);
	}

	/**
	 * Creates a file tailer for the named file.
	 *
	 * @param file
	 *            the file object
	 * @param listener
	 *            the listener to notify of events when tailing
	 * @param pollIntervalMillis
	 *            the amount of time to wait (in milliseconds) before checking
	 *            for changes
	 * @param startAtEnd
	 *            whether to initially tail from the end of the file
	 */
	public FileTailer(File file, FileTailListener listener,
			long pollIntervalMillis, boolean startAtEnd) {
		this.file = file;
		this.pollIntervalMillis = pollIntervalMillis;
		this.startAtEnd = startAtEnd;
		this.listener = listener;
		// This is called during construction, before any tailing thread exists.
		listener.onStart(this);
	}

	/**
	 * Return the file
	 *
	 * @return the file
	 */
	public File getFile() {
		return file;
	}

	/**
	 * Return the poll interval
	 *
	 * @return the poll interval
	 */
	public long getPollIntervalMillis() {
		return pollIntervalMillis;
	}

	@Override
	public void run() {
		RandomAccessFile raf = null;
		try {
			long position;
			// readExistingLines returns the offset after the last complete line, so a partial last
			// line is read again below.
			if (startAtEnd) {
				position = file.length();
			} else {
				position = readExistingLines();
			}
			raf = new RandomAccessFile(file, "r");
			long last = System.currentTimeMillis();
			raf.seek(position);
			while (this.running) {
				long length = file.length();
				// The new file starts at offset 0, so no seek is needed after reopening.
				if (length < position) {
					// File was truncated or replaced; reopen it from the start
					listener.onReset();
					try {
						RandomAccessFile oldRaf = raf;
						raf = new RandomAccessFile(file, "r");
						position = 0;
						closeQuietly(oldRaf);
						continue;
					} catch (FileNotFoundException e) {
						listener.onError(e);
						continue;
					}
				}
				if (length > position) {
					last = System.currentTimeMillis();
					position = readNewLines(raf);
				} else if (isModifiedSince(file, last)) {
					raf.seek(0);
					last = System.currentTimeMillis();
					position = readNewLines(raf);
				}
				listener.onPoll();
				try {
					// Interrupts are ignored, and only stop() ends this loop. Any other exception
					// ends the tailer after onError.
					Thread.sleep(pollIntervalMillis);
				} catch (InterruptedException e) {
				}
			}
		} catch (Exception e) {
			listener.onError(e);
		} finally {
			closeQuietly(raf);
		}
	}

	/**
	 * Reads the lines already present in the file.
	 *
	 * @return The position after the last complete line
	 * @throws java.io.IOException
	 *             if an I/O error occurs.
	 */
	private long readExistingLines() throws IOException {
		// pos only advances after a complete line, so trailing text without '\n' is not counted.
		long pos = 0;

		CountingInputStream input = null;
		try {
			input = new CountingInputStream(new BufferedInputStream(
					new FileInputStream(file)));
			String line = null;
			while ((line = readLine(input)) != null) {
				pos = input.getCount();
				listener.onLine(line);
			}
			listener.onPoll();
			return pos;
		} finally {
			closeQuietly(input);
		}
	}

	private void closeQuietly(Closeable closeable) {
		try {
			if (closeable != null) {
				closeable.close();
			}
		} catch (IOException ioe) {
			// ignore
		}
	}
	
  /**
   * Check if the file has been modified since the <code>lastMonitorTime</code>.
   *
   * @param file
   *            File object to be monitored
   * @param lastMonitorTime
   *            Time to compare
   * @return true if <code>file</code> has been modified since
   *         <code>lastMonitorTime</code>
   */
  public boolean isModifiedSince(File file, long lastMonitorTime) {
      if (file == null) {
          throw new IllegalArgumentException("No specified file");
      }
      if (!file.exists()) {
         return false;
      }
      return file.lastModified() > lastMonitorTime;
  }


	/**
	 * Allows the tailer to complete its current loop and return.
	 */
	public void stop() {
		this.running = false;
	}

	/**
	 * Read new lines.
	 *
	 * @param reader
	 *            The file to read
	 * @return The new position after the lines have been read
	 * @throws java.io.IOException
	 *             if an I/O error occurs.
	 */
	private long readNewLines(RandomAccessFile reader)
			throws IOException {
		long pos;

		pos = reader.getFilePointer();
		String line = readLine(reader);
		while (line != null) {
			pos = reader.getFilePointer();
			listener.onLine(line);
			line = readLine(reader);
		}
		reader.seek(pos); // an incomplete trailing line is read again next time
		return pos;
	}

	/**
	 * Lines end only at '\n'. A '\r' directly before '\n' is dropped, and a '\r' elsewhere is
	 * kept. Each byte becomes one char from 0 to 255, so multi-byte encodings are not decoded.
	 * Text after the last '\n' yields null.
	 */
	private String readLine(RandomAccessFile reader)
			throws IOException {
		StringBuilder sb = new StringBuilder();
		int ch;
		boolean seenCR = false;
		while ((ch = reader.read()) != -1) {
			switch (ch) {
			case '\n':
				return sb.toString();
			case '\r':
				seenCR = true;
				break;
			default:
				if (seenCR) {
					sb.append('\r');
					seenCR = false;
				}
				sb.append((char) ch); // add character, not its ascii value
			}
		}
		return null; // no new data
	}
	
	private String readLine(InputStream input)
			throws IOException {
		StringBuilder sb = new StringBuilder();
		int ch;
		boolean seenCR = false;
		while ((ch = input.read()) != -1) {
			switch (ch) {
			case '\n':
				return sb.toString();
			case '\r':
				seenCR = true;
				break;
			default:
				if (seenCR) {
					sb.append('\r');
					seenCR = false;
				}
				sb.append((char) ch); // add character, not its ascii value
			}
		}
		return null; // no new data
	}
	

}
