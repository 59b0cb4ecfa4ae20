/*
 * Stores the records of one ObjectKind in outgoing.dat plus its ordinal, with the codec state in
 * outgoing.orig. open either reopens an existing data file for reading or creates a writer. After
 * writing, finish closes the writer, which opens the reader and returns the length used to find
 * the last record's end. Records here have a fixed size, so an index maps to an offset by
 * arithmetic; subclasses override offsetFor, extraSize and readBody for variable-length records.
 * All reads go through one shared ObjectRecord.
 */
package com.zendeno.core.outgoing;

import com.zendeno.agent.AgentEnvironment;
import com.zendeno.core.heap.ObjectKind;
import com.zendeno.core.storage.HeapSnapshot;
import com.zendeno.core.storage.buffer.ClassesBuffer;
import com.zendeno.core.storage.outgoing.codec.OutgoingCodec;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class OutgoingFile
{
	/**
	 * Pairs a file offset with a flag, as returned by the codec's getRef.
	 */
	public static class OffsetRef
	{
		private long	offset;
		private boolean	flag;

		public OffsetRef(long l, boolean flag1)
		{
			offset = l;
			flag = flag1;
		}

		public long getOffset()
		{
			return offset;
		}

		public boolean isFlagged()
		{
			return flag;
		}

	}

	protected final ObjectKind		type;
	protected final File			dir;
	protected int					entrySize;
	protected final HeapSnapshot	dataset;
	protected int					firstIndex;
	protected File					dataFile;
	protected ClassesBuffer			reader;
	protected File					idFile;
	protected RandomAccessFile		offsetFile;
	protected OutgoingWriter		writer;
	private final ObjectRecord		entry;
	final OutgoingCodec				codec;
	protected final long			recordSize;
	private long					length;
	private int						count;

	public OutgoingFile(ObjectKind t, File dir, HeapSnapshot ds)
	{
		type = t;
		this.dir = dir;
		entrySize = ds.getIdSize();
		dataset = ds;
		codec = ds.getOutgoingCodec();
		entry = new ObjectRecord(t);
		// recordSize is the fixed header from ObjectRecord plus the codec's per-record header.
		recordSize = ObjectRecord.sizeOf(ds, t) + codec.getHeaderSize();
	}

	protected long endOf(int i)
	{
		// The last index of the block ends at the file length: with firstIndex 100 and count 5,
		// index 104 gives 5 >= 5.
		if(i - firstIndex + 1 >= count)
			return length;
		else
			return offsetFor(i + 1);
	}

	public void open(int indexToStart, int count) throws IOException
	{
		this.count = count;
		firstIndex = indexToStart;
		if(dataset.writesIdFile())
			idFile = File.createTempFile("jpo", ".id" + type.ordinal(), AgentEnvironment.getTempDir());
		dataFile = dataFileName();
		if(dataFile.isFile())
		{
			length = dataFile.length();
			reader = ClassesBuffer.open(dataFile, dataset);
			reader.configure(dataset.getFormat(), dataset.getIdSize());
			// Restores the codec state written by save, if there is any.
			if(origFileName().isFile())
			{
				DataInputStream datainputstream = new DataInputStream(new BufferedInputStream(new FileInputStream(origFileName())));
				codec.read(datainputstream);
				datainputstream.close();
			}
		}
		else
			createWriter();
	}

	private File dataFileName()
	{
		return new File(dir, "outgoing.dat" + type.ordinal());
	}

	private File origFileName()
	{
		return new File(dir, "outgoing.orig" + type.ordinal());
	}

	protected void createWriter() throws IOException
	{
		writer = new OutgoingWriter(this);
	}

	public OutgoingWriter getWriter()
	{
		return writer;
	}

	public void save() throws IOException
	{
		if(codec.isModified())
		{
			DataOutputStream dataoutputstream = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(origFileName())));
			codec.write(dataoutputstream);
			dataoutputstream.close();
		}
	}

	public void close()
	{
		if(writer != null)
			try
			{
				writer.close2();
			}
			catch(IOException ex)
			{
			}
		if(offsetFile != null)
			try
			{
				offsetFile.close();
			}
			catch(IOException ex)
			{
			}
		// The id file is temporary, so it is removed here or else on exit.
		if(idFile != null && idFile.isFile() && !idFile.delete())
			idFile.deleteOnExit();
		if(reader != null)
			reader.close();
	}

	public void visit(int index, RecordVisitor recordvisitor) throws IOException
	{
		// The caller's read position is restored in finally, so visit can be called while another
		// read is in progress.
		long m = reader.getFilePointer();
		if(index == -1)
			return;
		try
		{
			long offset = offsetFor(index);
			ObjectRecord t = readEntry(index, offset);
			if(recordvisitor.visitRecord(t))
			{
				if(readBody(recordvisitor, t, extraSize(index, offset)))
					recordvisitor.endRecord();
			}
		}
		finally
		{
			reader.seek(m);
		}
	}

	protected int extraSize(int i, long l)
	{
		return 0;
	}

	protected boolean readBody(RecordVisitor recordvisitor, ObjectRecord objectrecord, int i) throws IOException
	{
		return true;
	}

	public int countAt(int i)
	{
		return 0;
	}

	/**
	 * Returns the shared entry, which the next read overwrites; flag true restores the reader's
	 * position afterwards.
	 */
	public ObjectRecord getEntry(int index, boolean flag) throws IOException
	{
		if(index == -1)
			return null;
		long l = reader.getFilePointer();
		readEntry(index, offsetFor(index));
		if(flag)
			reader.seek(l);
		return entry;
	}

	private ObjectRecord readEntry(int index, long offset) throws IOException
	{
		boolean nested = false;
		// Without record headers the header bytes are skipped and nested stays false.
		if(dataset.hasRecordHeaders())
		{
			reader.seek(offset);
			nested = codec.readHeader(reader);
		}
		else
			reader.seek(offset + codec.getHeaderSize());
		try
		{
			entry.read(dataset, reader, index, nested);
		}
		catch(Throwable ex)
		{
			// A failed parse is printed and the entry keeps whatever fields it had before.
			ex.printStackTrace();
		}
		return entry;
	}


	protected long offsetFor(int index)
	{
		// The data file begins with an 8-byte long, so with recordSize 12 and firstIndex 100,
		// index 103 starts at 8 + 36 = 44.
		return 8L + recordSize * (index - firstIndex);
	}

	public OffsetRef getRef(int index)
	{
		return codec.getRef(reader, index, offsetFor(index));
	}

	public void finish() throws IOException
	{
		length = writer.finish();
	}

	public long readOffset(int i) throws IOException
	{
		if(offsetFile != null)
		{
			// The id file holds one entrySize-wide value per index from firstIndex onward; with no
			// id file this returns 0.
			offsetFile.seek((i - firstIndex) * entrySize);
			if(entrySize == 4)
				return offsetFile.readInt();
			else
				return offsetFile.readLong();
		}
		else
			return 0L;
	}
}
