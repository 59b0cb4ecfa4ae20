/*
 * Opens a heap snapshot file, reads its header and feeds its records to a sink. open and create
 * choose between a compressed and a standard subclass, and create supplies an identity offset
 * mapper when none is given. readHeader reads a header whose flags depend on the format version.
 * readRecords starts at the offset computeDataOffset derives from those same version checks, so
 * the two methods must change together. On cleanup the temporary file is deleted when
 * deleteOnClose is set, except for remote loads.
 */
package com.zendeno.core.e.heap;

import com.zendeno.core.cache.ObjectCache;
import com.zendeno.core.connection.ProtocolSizes;
import com.zendeno.core.connection.command.LibraryConnection;
import com.zendeno.core.connection.command.RemoteLoad;
import com.zendeno.core.dump.FieldKind;
import com.zendeno.core.io.compressed.CompressedHeapFileReader;
import com.zendeno.core.io.dumps.StandardHeapFileReader;
import com.zendeno.core.io.DumpEvent;
import com.zendeno.core.io.DumpRecord;
import com.zendeno.core.io.DumpWriter;
import com.zendeno.core.io.OffsetMapper;
import com.zendeno.core.io.Serializer;
import com.zendeno.core.io.SnapshotHeader;

import java.io.File;
import java.io.IOException;

public abstract class HeapFileReader extends DumpWriter
{
	private static final int formatVersion = 2;
	private final boolean deleteOnClose;

	public static DumpWriter open(File sourceFile, LibraryConnection libraryConnection) throws IOException
	{
		// Covers the whole file from offset 0, deletes it on close, takes the version from the
		// connection and verifies space.
		return create(sourceFile, 0L, sourceFile.length(), true, libraryConnection, null, libraryConnection.getVersion(), false, null, null, true);
	}

	public static DumpWriter create(File file, long start, long length, boolean deleteOnClose, LibraryConnection libraryConnection, OffsetMapper lengthMapper, int version, boolean uncompressed, SnapshotHeader existingSnapshotHeader, File destinationFile, boolean verifySpace) throws IOException
	{
		if (file == null)
			return null;
		else
		{
			// Identity mapping in both directions, e.g. 1024 maps to 1024.
			if (lengthMapper == null)
				lengthMapper = new OffsetMapper() {
					@Override
					public long toOffset(long value)
					{
						return value;
					}

					@Override
					public long fromOffset(long offset)
					{
						return offset;
					}
				};

			// The compressed reader is used only when the version is 60 or more and the protocol
			// is extended.
			if (version >= 60 && libraryConnection.getProtocol().isExtended())
				return new CompressedHeapFileReader(file, start, length, deleteOnClose, libraryConnection, lengthMapper, version, uncompressed, existingSnapshotHeader, destinationFile, verifySpace);
			else
				return new StandardHeapFileReader(file, start, length, deleteOnClose, libraryConnection, lengthMapper, version, uncompressed, existingSnapshotHeader, destinationFile, verifySpace);
		}
	}

	protected HeapFileReader(File file, long start, long length, boolean deleteOnClose, LibraryConnection libraryConnection, OffsetMapper lengthMapper, int version, DumpEvent event, boolean uncompressed, SnapshotHeader existingSnapshotHeader, File destinationFile, boolean verifySpace) throws IOException
	{
		super(file, start, length, libraryConnection, lengthMapper, version, event, verifySpace, new ObjectCache());
		this.deleteOnClose = deleteOnClose;
		initialize(existingSnapshotHeader, destinationFile, uncompressed);
	}

	@Override
	protected boolean hasIndex(int version)
	{
		return false;
	}

	@Override
	protected boolean readHeader() throws IOException
	{
		readPreamble();

		// The header is read from the very start of the input, after readPreamble.
		input.seek(0L);

		if (input.length() > 0L)
		{
			int format = input.readInt();
			// newer formats always use 8 byte ids
			setSizes(format, getVersion() >= 56 ? 8 : format);
			useCompressed = input.readBoolean();
			if (getVersion() >= 41)
				hasTimestamps = input.readBoolean();

			header.read(input, getVersion());

			hasCrc = input.readBoolean();
			hasStackTrace = input.readBoolean();

			if (getVersion() >= 43)
			{
				hasThreads = input.readBoolean();
				hasLocks = input.readBoolean();
				hasHeapDump = input.readBoolean();
				if (getVersion() >= 48)
					hasExtendedIds = input.readBoolean();
			}
			hasCheckpoint = input.readBoolean();
			hasSymbols = input.readBoolean();

			// The index table id is resolved before loadIndex, which comes right after it.
			indexTable = resolveObject(input.readId());

			loadIndex();

			// Readable only when the input is not compressed.
			setReadable(!isCompressed(), true);

			return true;
		}
		else
			return false;
	}

	@Override
	public void readRecords(Visitor visitor, Sink sink, Serializer serializer) throws IOException
	{
		input.seek(computeDataOffset());

		// A zero tag byte ends the records.
		for (byte tag = input.readByte(); tag != 0; tag = input.readByte())
		{
			int type = input.readUnsignedByte();
			long position = input.getPosition() - 1L;
			// Steps back over the type byte so the record or item reader starts on it; the tag
			// byte stays consumed.
			input.seek(position);
			// Codes at or above UNKNOWN's are records dispatched to this reader; lower codes are
			// items, with tag 2 passed as the flag to readItem.
			if (type >= FieldKind.UNKNOWN.getCode())
			{
				DumpRecord record = getRecord();
				record.dispatch(this);
				sink.accept(record);
			}
			else
			{
				// The sink gets the item's start position before the item itself.
				sink.accept(position);
				sink.accept(this.readItem(visitor, tag == 2, serializer));
			}
		}
	}

	private int computeDataOffset()
	{
		int size = getFixedSize() + 9;
		// The +1, +3 and +1 steps match the timestamps flag (version 41), the threads, locks and
		// heap-dump flags (43) and the extended-ids flag (48) in readHeader; e.g. version 50 adds
		// 5 to getFixedSize() + 9.
		if (getVersion() >= 41)
			size++;
		if (getVersion() >= 43)
			size += 3;
		if (getVersion() >= 48)
			size++;

		return size + ProtocolSizes.sizeFor(getVersion());
	}

	@Override
	protected void cleanup()
	{
		super.cleanup();
		if (deleteOnClose)
		{
			// Remote sources that are a RemoteLoad keep their file.
			if (!remote || !(getSource() instanceof RemoteLoad))
				deleteTempFile();
		}
	}

	protected void deleteTempFile()
	{
		deleteQuietly(getTempFile());
	}

	protected static void deleteQuietly(File file)
	{
		// If deleting fails and the file still exists, deletion is scheduled for JVM exit, and any
		// error from that is ignored.
		if (!file.delete() && file.isFile())
		{
			try
			{ file.deleteOnExit(); }
			catch (Exception e)
			{
			}
		}
	}
}
