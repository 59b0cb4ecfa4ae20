/*
 * Writes one OutgoingFile's records. The data file opens with a zero long, and each record is the
 * codec header followed by ObjectRecord's fields. When the owner has an id file, each entry's
 * index goes there through a DumpWriter. writeRef and flush do nothing here and serve as hooks for
 * subclasses. finish must come last, since it closes the streams and hands the owner a reader over
 * the finished files.
 */
package com.zendeno.core.outgoing;

import com.zendeno.agent.io.DumpWriter;
import com.zendeno.core.heap.HeapEntry;
import com.zendeno.core.storage.buffer.ClassesBuffer;
import com.zendeno.core.storage.io.BufferedDataWriter;
import com.zendeno.core.storage.outgoing.codec.OutgoingCodec;
import com.zendeno.core.util.stream.CountingOutputStream;

import java.io.BufferedOutputStream;
import java.io.DataOutput;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class OutgoingWriter
{
	private final OutgoingCodec	cache;
	protected OutgoingFile		owner;
	protected DataOutput		output;
	protected CountingOutputStream	stream;
	protected DumpWriter		dumpStream;
	protected CountingOutputStream	idStream;

	public OutgoingWriter(OutgoingFile outgoingfile) throws IOException
	{
		owner = outgoingfile;
		cache = outgoingfile.codec;
		stream = new CountingOutputStream(new BufferedOutputStream(new FileOutputStream(outgoingfile.dataFile)));
		output = BufferedDataWriter.create(stream);
		// This 8-byte placeholder is why OutgoingFile offsets start at 8.
		output.writeLong(0L);
		if(outgoingfile.idFile != null)
		{
			idStream = new CountingOutputStream(new BufferedOutputStream(new FileOutputStream(outgoingfile.idFile)));
			dumpStream = new DumpWriter(idStream, outgoingfile.dataset.getIdSize());
		}
	}

	/**
	 * Closes the data output through a cast that requires BufferedDataWriter.create to have
	 * returned an OutputStream, then closes the id writer if there is one.
	 */
	void close2() throws IOException
	{
		((OutputStream)output).close();
		if(dumpStream != null)
			dumpStream.close();
	}

	public void writeRecord(int i, HeapEntry heapentry, int j, long l) throws IOException
	{
		cache.writeHeader(output, i, l, heapentry.isNested());
		ObjectRecord.write(heapentry, output, owner.dataset);
		if(dumpStream != null)
			writeDump(i, heapentry);
	}

	protected void writeDump(int i, HeapEntry heapentry) throws IOException
	{
		dumpStream.writeId(heapentry.getIndex());
	}

	public void writeRef(int i, int j, boolean flag) throws IOException
	{
	}

	public void flush() throws IOException
	{
	}

	public long finish() throws IOException
	{
		close2();
		// Opening the reader and id file here lets the owner serve reads right after writing.
		owner.reader = ClassesBuffer.open(owner.dataFile, owner.dataset);
		owner.reader.configure(owner.dataset.getFormat(), owner.dataset.getIdSize());
		if(owner.idFile != null)
			owner.offsetFile = new RandomAccessFile(owner.idFile, "r");
		// The byte count, placeholder included, becomes the owner's length, which marks where the
		// last record ends.
		return stream.getCount();
	}
}
