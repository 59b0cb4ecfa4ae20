package com.zendeno.core.util.io;

import java.io.BufferedInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Adler32;

/**
 * {@link File} related utility functions.
 */
public class FileChecksums {

	private FileChecksums() {
		// only static
	}

	/**
	 * Copies one file to another.
	 *
	 * @param from the source file
	 * @param to the destination file
	 * @throws IOException if an I/O error occurs
	 */
	public static void copyFile(final File from, final File to) throws IOException {
		Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Copies a number of bytes between two streams.
	 *
	 * @param in the source stream
	 * @param out the destination stream
	 * @param len the number of bytes to copy
	 * @return the number of bytes actually copied
	 * @throws IOException if an I/O error occurs
	 */
	public static long copyStream(final DataInput in, final DataOutput out, final long len) throws IOException {
		// A len of zero or less skips the loop and returns 0. A source with fewer than len bytes
		// makes readFully throw instead of returning a short count.
		final byte buf[] = new byte[BUFFER_SIZE];
		long bytesCopied = 0;
		while (bytesCopied < len) {
			// The cast is safe because the value never exceeds BUFFER_SIZE.
			final int bytesToCopy = (int) Math.min(BUFFER_SIZE, len - bytesCopied);
			in.readFully(buf, 0, bytesToCopy);
			out.write(buf, 0, bytesToCopy);
			bytesCopied += bytesToCopy;
		}
		return bytesCopied;
	}

	/**
	 * Chunk size for copyStream. Copying 70000 bytes takes chunks of 32768, 32768 and 4464.
	 */
	public static final int BUFFER_SIZE = 32768;

	/**
	 * Computes a checksum of the specified file.
	 *
	 * @param file the file
	 * @return the checksum of the file
	 * @throws IOException if an I/O error occurs
	 */
	public static long checksum(final File file) throws IOException {
		// Covers the whole file, from offset 0 up to its current length.
		return checksumRange(file, 0, file.length());
	}

	/**
	 * Computes a checksum of a byte range of the specified file.
	 *
	 * @param file the file
	 * @param startOffset the start offset in the file
	 * @param endOffset the endOffset in the file
	 * @return the checksum of the specified file range
	 */
	public static long checksumRange(final File file, final long startOffset, final long endOffset) throws IOException {
		// Skipping happens on the raw stream before buffering is added, so the buffered stream
		// starts exactly at startOffset.
		final FileInputStream fileInput = new FileInputStream(file);
		skipFully(fileInput, startOffset);
		final DataInputStream in = new DataInputStream(new BufferedInputStream(fileInput));
		// The bytes go to a NullOutputStream and are discarded. Only the Adler32 value computed
		// over them is kept.
		final java.util.zip.CheckedOutputStream out = new java.util.zip.CheckedOutputStream(new NullOutputStream(), new Adler32());
		copyStream(in, new DataOutputStream(out), endOffset - startOffset);
		in.close();
		out.close();
		// The value is read after closing, once every byte of the range has passed through.
		return out.getChecksum().getValue();
	}

	/**
	 * Deletes a file or directory recursively including all subdirectories.
	 *
	 * @param dir the directory
	 * @return {@code true} if successful
	 */
	public static boolean deleteRecursively(final File dir, final boolean deleteOnExitIfFails) {
		// The contents go first because File.delete fails on a directory that is not empty.
		deleteContents(dir, deleteOnExitIfFails);
		final boolean result = dir.delete();
		if (!result && deleteOnExitIfFails) {
			deleteOnExit(dir);
		}
		return result;
	}

	/**
	 * The files that deleteRecursively could not delete; they are deleted again on shutdown.
	 */
	private static List<File> deleteOnExitFiles;

	/**
	 * Synchronized so that only one shutdown hook is registered and list additions don't
	 * interleave. The list and the hook are created on the first failure only.
	 */
	private static synchronized void deleteOnExit(final File dir) {
		if (deleteOnExitFiles == null) {
			deleteOnExitFiles = new ArrayList<File>();
			Runtime.getRuntime().addShutdownHook(new Thread("jp_delete") {
				@Override
				public void run() {
					// Entries are deleted in the order they were added. deleteContents adds
					// children before their parent directory, so children are removed first.
					for (final File file : deleteOnExitFiles) {
						file.delete();
					}
				}
			});
		}
		deleteOnExitFiles.add(dir);
	}

	/**
	 * Deletes all contents of the given directory recursively.
	 *
	 * @param dir the directory
	 */
	public static void deleteContents(final File dir, final boolean deleteOnExitIfFails) {
		// listFiles returns null if dir is not a directory or cannot be read. In that case there
		// is nothing to delete.
		final File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (final File file : files) {
			if (file.isDirectory()) {
				// Subdirectories go through deleteRecursively so that their own contents are
				// removed first.
				deleteRecursively(file, deleteOnExitIfFails);
			} else if (!file.delete() && deleteOnExitIfFails) {
				deleteOnExit(file);
			}
		}
	}

	/**
	 * Copies all files from a directory to another directory recursively, and calculates the total size of the
	 * files.
	 *
	 * @param fromDir the directory to copy
	 * @param toDir the directory in which the files should be placed, or {@code null} if the files should not be
	 *            copied
	 * @return the total size of the files
	 *
	 * @throws IOException if an error occurs
	 */

	public static long copyDirectory(final File fromDir, final File toDir) throws IOException {
		final File[] files = fromDir.listFiles();
		if (files == null) {
			return 0;
		}
		long size = 0;
		for (final File file : files) {
			// For a symbolic link, the canonical file is the link target. The copy is then named
			// after the target and holds the target's contents.
			final File fromFile = new File(fromDir, file.getName()).getCanonicalFile();
			// If toDir is null, nothing is copied; only the sizes are summed.
			File toFile = null;
			if (toDir != null) {
				toFile = new File(toDir, fromFile.getName());
			}
			if (fromFile.isDirectory()) {
				if (toFile != null) {
					// An existing target directory is reused, and files in it are overwritten by
					// copyFile.
					if (!toFile.exists() && !toFile.mkdirs()) {
						throw new IOException("Cannot create " + toFile.getPath());
					}
				}
				// A directory adds only the size of its contents, never its own entry size.
				size += copyDirectory(fromFile, toFile);
			} else {
				if (toFile != null) {
					copyFile(fromFile, toFile);
				}
				size += fromFile.length();
			}
		}
		return size;
	}

	/**
	 * The same as {@link InputStream#skip(long)} but keeps skipping until the specified number of bytes has been
	 * skipped or no more bytes can be skipped.
	 *
	 * @param in the input stream
	 * @param n the number of bytes to skip
	 * @return the number of bytes actually skipped
	 * @throws IOException if an I/O error occurs
	 */
	public static long skipFully(final InputStream in, final long n) throws IOException {
		long m = 0;
		// InputStream.skip may skip fewer bytes than asked. A result of zero or less stops the
		// loop, so end of stream cannot cause an endless loop.
		while (m < n) {
			final long k = in.skip(n - m);
			if (k <= 0) {
				break;
			}
			m += k;
		}
		return m;
	}

	/**
	 * Checks whether the given file is a gzip file.
	 *
	 * @param file the file
	 * @return {@code true} if the file is a gzip file, otherwise {@code false}
	 */
	public static boolean isGzipFile(final File file) {
		// Any file that is not a regular file gives false.
		if (file.isFile() && file.length() > 2) {
			final byte[] header = new byte[2];
			RandomAccessFile raf = null;
			try {
				raf = new RandomAccessFile(file, "r");
				raf.readFully(header);
				// These are the two gzip magic bytes at the start of the file.
				return header[0] == (byte) 0x1F && header[1] == (byte) 0x8B;
			} catch (final IOException e) {
				// An I/O error is printed and treated as "not gzip".
				e.printStackTrace();
			} finally {
				if (raf != null) {
					try {
						raf.close();
					} catch (final IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return false;
	}
}
