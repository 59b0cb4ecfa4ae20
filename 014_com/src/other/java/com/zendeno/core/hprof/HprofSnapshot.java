/*
 * Loads a binary heap dump whose header names a "JAVA PROFILE 1.0.x" version. loadRecords scans
 * the top-level records once. It keeps strings, classes, frames and stack traces in transient maps
 * and remembers the start and length of each heap dump segment. resolveStackTraces then turns the
 * traces into per-thread HeapRecords of method ids and empties those maps. visitHeapRecords
 * re-reads only the remembered segments and feeds roots and object records to a listener.
 * writeIndex and loadIndex save and restore the timestamp, classes, methods, threads, thread
 * records and segment positions in one fixed order.
 */
package com.zendeno.core.hprof;

import com.zendeno.agent.io.AgentInput;
import com.zendeno.agent.io.AgentSerializable;
import com.zendeno.core.calltree.ClassData;
import com.zendeno.core.calltree.FilterItem;
import com.zendeno.core.calltree.HeapRecord;
import com.zendeno.core.calltree.MethodInfo2;
import com.zendeno.core.calltree.ReferenceType;
import com.zendeno.core.calltree.ThreadInfo2;
import com.zendeno.core.calltree.ThreadSnapshot;
import com.zendeno.core.calltree.ThreadState2;
import com.zendeno.core.comm.AgentCommand;
import com.zendeno.core.snapshot.ProfilingData;
import com.zendeno.core.snapshot.ThreadTraceData;
import com.zendeno.core.comm.AgentCommunication;
import com.zendeno.core.analysis.FieldEntry;
import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.analysis.HeapDumpOptions2;
import com.zendeno.core.heap.HeapSnapshot;
import com.zendeno.core.analysis.IdMapper;
import com.zendeno.core.analysis.RecordVisitor;
import com.zendeno.core.heap.hprof.records.HprofClassData;
import com.zendeno.core.heap.hprof.records.HprofRoot;
import com.zendeno.core.heap.hprof.records.ThreadStateResolver;
import com.zendeno.core.heap.hprof.tags.RootTags;
import com.zendeno.core.heapfile.DataReader;
import com.zendeno.core.mapping.MappedMethod;
import com.zendeno.core.mapping.MappingReader;
import com.zendeno.core.util.collections.lists.Collector;
import com.zendeno.core.util.collections.lists.ValueCollector;
import com.zendeno.core.util.collections.maps.ClassLookup;
import com.zendeno.core.util.collections.maps.ClassMap;
import com.zendeno.core.util.collections.maps.IntKeyArrayMap;
import com.zendeno.core.util.collections.maps.IntKeyMap;
import com.zendeno.core.util.collections.BlockPool;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TreeMap;

public class HprofSnapshot extends HeapSnapshot
{
	/**
	 * Addresses and indexes are the same number here, so object ids from the dump serve directly
	 * as indexes.
	 */
	private final static IdMapper IDENTITY_MAPPER = new IdMapper()
	{
		@Override
		public long toIndex(long address)
		{
			return address;
		}

		@Override
		public long toAddress(long index)
		{
			return index;
		}
	};

	/**
	 * Keyed by string id. It is filled from UTF8 records and reset to empty by resolveStackTraces
	 * and loadIndex, after which lookupString returns "unknown" for every id.
	 */
	private transient ClassLookup<String> strings;
	/**
	 * Keyed by class serial, so that a frame's class serial can be resolved to its class.
	 */
	private transient IntKeyMap<HprofClassData> classesById;
	private transient List<StackTraceRecord> traces;
	private transient ClassLookup<FrameRecord> frames;
	/**
	 * Keyed by thread serial. Every read and write of this map happens inside synchronized
	 * (threads).
	 */
	private final IntKeyMap<HeapRecord> threads = new IntKeyArrayMap<HeapRecord>();
	/**
	 * Parallel lists: entry i of each describes the same segment, with the start being the file
	 * position of the segment body.
	 */
	private Collector segmentStarts;
	private Collector segmentLengths;

	private static final String DUMP_FILE_NAME = "hprof.dat";
	/**
	 * 2147483647 - (-2147483648) + 1 = 4294967296, the number of values an unsigned 32-bit length
	 * can take.
	 */
	private static final long UINT32_RANGE = (long)Integer.MAX_VALUE - (long)Integer.MIN_VALUE + 1;
	private long timestamp;
	private final HprofClassData unknownClass;

	public HprofSnapshot(AgentCommunication communication, boolean loadOnDemand, HeapDumpOptions2 heapDumpOptions, File f, MappingReader mappingReader, boolean logUnresolvedObjects) throws IOException
	{
		super(f, communication, IDENTITY_MAPPER, new HprofRecordReader(), logUnresolvedObjects, mappingReader);
		// Registered under Long.MAX_VALUE before open runs, so it is already in the class map
		// while records are loaded.
		unknownClass = new HprofClassData(getClasses(), "UnknownClass", Long.MAX_VALUE);
		getClasses().put(Long.MAX_VALUE, unknownClass);
		open(heapDumpOptions, f, loadOnDemand);
	}

	public HprofClassData getUnknownClass()
	{
		return unknownClass;
	}

	@Override
	protected void resolveStackTraces() throws IOException
	{
		// New method ids count up from 256, one per distinct method. Frames that cannot be
		// resolved use id 0.
		long nextId = 256L;
		// Orders methods by name, then signature, then class id, so repeated frames of the same
		// method in the same class share one MethodInfo2.
		final TreeMap<MethodInfo2,MethodInfo2> methodsBySignature = new TreeMap<MethodInfo2,MethodInfo2>(new Comparator<MethodInfo2>()
		{
			public int compare(MethodInfo2 o1, MethodInfo2 o2)
			{
				int d = o1.getMethodName().compareTo(o2.getMethodName());
				if (d != 0)
				{
					return d;
				}
				d = o1.getMethodSignature().compareTo(o2.getMethodSignature());
				if (d != 0)
				{
					return d;
				}
				return Long.compare(o1.getClassData().getId(), o2.getClassData().getId());
			}
		});

		ThreadStateResolver visitor = new ThreadStateResolver(this);
		ClassLookup<ThreadState2> threadStates = new ClassMap<ThreadState2>();
		// Only THREAD_OBJECT roots carry a thread state. A root whose trace serial is -1 is
		// skipped, and states that fail to resolve are not stored.
		for (FieldEntry entry : getRoots())
		{
			if (entry.getType() == ReferenceType.THREAD_OBJECT)
			{
				int threadSerial = (int)entry.getTraceSerial();
				if (threadSerial == -1)
				{
					continue;
				}
				ThreadState2 threadState = visitor.resolve(threadSerial, entry.getThreadSerial());
				if (threadState != null)
				{
					threadStates.put(entry.getThreadSerial(), threadState);
				}
			}
		}

		// A trace is kept only when its thread serial is also a key in getThreads().
		for (StackTraceRecord stackTraceRecord : traces)
		{
			long threadId = stackTraceRecord.threadSerial;
			if (getThreads().get(threadId) == null)
			{
				continue;
			}

			List<FilterItem> entries = new ArrayList<FilterItem>();
			for (long frameId : stackTraceRecord.frameIds)
			{
				FrameRecord frameRecord = frames.get(frameId);
				long methodId = 0;
				short lineNumber = 0;
				if (frameRecord != null)
				{
					lineNumber = (short)frameRecord.lineNumber;
					HprofClassData classData = classesById.get(frameRecord.classSerial);

					if (classData != null)
					{
						// The class, method name and signature are passed through mappingReader. A
						// result with a null name or signature is left at id 0.
						MappedMethod signature = mappingReader.mapMethod(classData.getClassName(), false, strings.get(frameRecord.methodNameId), strings.get(frameRecord.signatureId));
						MethodInfo2 methodInfo = new MethodInfo2(nextId, signature.getName(), signature.getSignature(), classData);
						if (methodInfo.getMethodName() != null && methodInfo.getMethodSignature() != null)
						{
							MethodInfo2 methodInfoInTree = methodsBySignature.get(methodInfo);
							// nextId advances only when a new method is stored, so ids stay dense.
							if (methodInfoInTree == null)
							{
								getMethods().put(methodInfo.getId(), methodInfo);
								methodsBySignature.put(methodInfo, methodInfo);
								methodInfoInTree = methodInfo;
								nextId++;
							}
							methodId = methodInfoInTree.getId();
						}
					}
				}

				entries.add(new FilterItem(methodId, lineNumber));
			}

			ThreadState2 threadState = threadStates.get(threadId);
			synchronized (threads)
			{
				// A thread with no resolved state is recorded as DEAD.
				threads.put(stackTraceRecord.threadSerial, new HeapRecord(threadId, threadState != null ? threadState : ThreadState2.DEAD, entries));
			}
		}

		// not needed any longer
		strings = new ClassMap<String>();
		// Like strings on the line above, these are swapped for empty collections rather than
		// cleared to null, so later lookups simply find nothing.
		classesById = new IntKeyArrayMap<HprofClassData>();
		traces = new ArrayList<StackTraceRecord>();
		frames = new ClassMap<FrameRecord>();
	}

	@Override
	protected long getObjectIdForFrame(FieldEntry root)
	{
		if (root.getType() != ReferenceType.JAVA_FRAME && root.getType() != ReferenceType.JNI_LOCAL)
		{
			return super.getObjectIdForFrame(root);
		}
		HeapRecord record;
		synchronized (threads)
		{
			record = threads.get((int)root.getThreadSerial());
		}
		if (record == null || record.getEntries().size() <= root.getFrameNumber() || root.getFrameNumber() < 0)
		{
			return 0L;
		}
		return record.getEntries().get((int)root.getFrameNumber()).getMethodId();
	}

	@Override
	protected int getFrameLocalIndex(FieldEntry fieldEntry)
	{
		if (fieldEntry.getType() != ReferenceType.JAVA_FRAME && fieldEntry.getType() != ReferenceType.JNI_LOCAL)
		{
			return super.getFrameLocalIndex(fieldEntry);
		}
		return (int)fieldEntry.getFrameNumber();
	}

	@Override
	protected boolean loadRecords() throws IOException
	{
		long baseOffset = readHeader();
		headerRead = true;

		dataReader.setPosition(baseOffset);

		strings = new ClassMap<String>();
		segmentStarts = (Collector)new ValueCollector();
		segmentLengths = (Collector)new ValueCollector();
		classesById = new IntKeyArrayMap<HprofClassData>();
		traces = new ArrayList<StackTraceRecord>();
		frames = new ClassMap<FrameRecord>();

		ClassLookup<ClassData> classes = getClasses();
		long end = dataReader.getLength();
		// Each top-level record is a tag byte, four bytes skipped here, a four-byte length and a
		// body. A zero tag ends the scan early.
		while (dataReader.getPosition() < end)
		{
			int tag = dataReader.readByte() & 0xff;
			if (tag == 0)
			{
				break;
			}
			dataReader.skipBytes(4);
			// Masked so that lengths above 2 GB stay positive; 0xFFFFFFFF becomes 4294967295
			// instead of -1.
			long length = ((long)dataReader.readInt()) & 0xffffffffL;
			switch (tag)
			{
				case 0x01: // UTF 8
				{
					long id = dataReader.readPointer();
					// The body is an id followed by the text. A text length that is negative, does
					// not fit an int or runs past the end of the file is rejected.
					long textLength = length - dataReader.getPointerSize();
					if (textLength < 0 || textLength > Integer.MAX_VALUE || textLength > end - dataReader.getPosition())
					{
						throw new IOException("Invalid format");
					}
					strings.put(id, readUtf8((int)textLength));
					// Parsed records use continue and so bypass the length skip at the end of the
					// loop.
					continue;
				}
				case 0x02: // load class
				{
					HprofClassData clz = new HprofClassData(this, classes);
					// Stored by id in the shared class map and by serial in classesById, for
					// resolving frames later.
					classes.put(clz.getId(), clz);
					classesById.put(clz.getClassSerial(), clz);
					continue;
				}
				case 0x04: // frame
				{
					FrameRecord frame = new FrameRecord(dataReader);
					frames.put(frame.frameId, frame);
					continue;
				}
				case 0x0c: // heap dump
				case 0x1c: // heap dump segment
				{
					if (tag == 0x0c)
					{
						// correct the length that is only correct for records < 4GB
						length = fixSegmentLength(length);
					}
						// Only the position and length are kept. break then falls through to the
						// skip, so segment bodies are not parsed during this scan.
						segmentStarts.add(dataReader.getPosition());
						segmentLengths.add(length);
					break;
				}
				case 0x05: // stack trace
				{
					StackTraceRecord frame = new StackTraceRecord(dataReader);
					traces.add(frame);
					continue;
				}
			}

			// Reached by heap dump segments and by every tag without a case.
			dataReader.skip(length);
		}

		finishRecords();

		finishClasses();

		// Uses the id size read from the header.
		for (ClassData classData : getClasses().values())
		{
			classData.initSizes(getIdSize());
		}

		analyze(false, false);

		return true;
	}

	private long fixSegmentLength(long length)
	{
		long delta = dataReader.getLength() - dataReader.getPosition() - length;
		if (delta >= UINT32_RANGE && (delta % UINT32_RANGE) == 0)
		{
			length += delta;
		}
		return length;
	}

	@Override
	protected FieldEntry createRecord()
	{
		return new HprofRoot();
	}

	private long readHeader() throws IOException
	{
		if (dataReader.getFile().length() < HprofUtil.HEADER_LENGTH)
		{
			throw new IOException("file to short");
		}

		long[] offset = new long[1];
		String s = HprofUtil.readString(dataReader, offset, HprofUtil.HEADER_LENGTH);
		if (!HprofUtil.VERSION_1_0_1.equals(s) && !HprofUtil.VERSION_1_0_2.equals(s) && !HprofUtil.VERSION_1_0_3.equals(s))
		{
			throw new IOException("Invalid format");
		}
		int sizeIdentifier = dataReader.intAt(offset[0]);
		// The single id size from the header is used for both id sizes.
		setIdSizes(sizeIdentifier, sizeIdentifier);
		offset[0] += 4;
		timestamp = dataReader.longAt(offset[0]);
		offset[0] += 8;
		return offset[0];
	}

	public long getTimestamp()
	{
		return timestamp;
	}

	private String readUtf8(int length)
	{
		byte[] utf8 = new byte[length];
		dataReader.readFully(utf8);

		try
		{
			return new String(utf8, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new RuntimeException(e);
		}
	}

	@Override
	public void visitHeapRecords(HeapAnalysis.ReadMode readMode, HeapAnalysis.HeapListener heapListener, RecordVisitor recordVisitor) throws IOException
	{
		for (int i = 0; i < segmentStarts.size(); i++)
		{
			final long start = segmentStarts.get(i);
			long length = segmentLengths.get(i);

			dataReader.setPosition(start);

			while (dataReader.getPosition() - start < length)
			{
				int tag = dataReader.readUnsignedByte();
				// The tag is peeked and the position rewound one byte, so the root and record
				// readers see the tag themselves.
				long pos = dataReader.getPosition() - 1;
				dataReader.setPosition(pos);

				if (tag == 144)
				{
					// skip tag and one identifier
					dataReader.skipBytes(1 + getIdSize());
					continue;
				}

				if (tag == 254)
				{
					// skip tag, one identifier and an int
					dataReader.skipBytes(1 + getIdSize() + 4);
					continue;
				}

				boolean isRootRecord = RootTags.isRootTag(tag);
				if (isRootRecord)
				{
					HprofRoot root = new HprofRoot();
					root.read(this);
					heapListener.addRoot(root);
					continue;
				}

				heapListener.startRecord(pos);
				heapListener.addRecord(readRecord(readMode, false, recordVisitor));
			}
		}
	}

	public String lookupString(long id)
	{
		String s = strings.get(id);
		return s != null ? s : "unknown";
	}

	@Override
	public void writeIndex() throws IOException
	{
		DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(new File(getCacheDirectory(), DUMP_FILE_NAME))));

		dos.writeLong(timestamp);

		Collection<? extends ClassData> collection = getClasses().values();
		dos.writeInt(collection.size());
		for (ClassData classData : collection)
		{
			if (classData instanceof HprofClassData)
			{
				((HprofClassData)classData).write(dos);
			}
			else
			{
				new HprofClassData(classData).write(dos);
			}
		}
		Collection<MethodInfo2> methods = getMethods().values();
		dos.writeInt(methods.size());
		for (MethodInfo2 methodInfo : methods)
		{
			methodInfo.write(dos);
		}
		Collection<ThreadInfo2> threadInfos = getThreads().values();
		dos.writeInt(threadInfos.size());
		for (ThreadInfo2 threadInfo : threadInfos)
		{
			threadInfo.write(dos);
		}
		synchronized (threads)
		{
			dos.writeInt(threads.size());
			for (HeapRecord heapRecord : threads.values())
			{
				heapRecord.write(dos, true);
			}
		}
		BlockPool.write(segmentStarts, 8, dos);
		BlockPool.write(segmentLengths, 8, dos);

		dos.close();
	}

	@Override
	protected void loadIndex() throws IOException
	{
		strings = new ClassMap<String>();
		segmentStarts = (Collector)new ValueCollector();
		segmentLengths = (Collector)new ValueCollector();

		AgentInput agentInput = new AgentInput(new BufferedInputStream(new FileInputStream(new File(getCacheDirectory(), DUMP_FILE_NAME))), 8);
		timestamp = agentInput.readLong();
		ClassLookup<ClassData> classLookup = getClasses();
		int numClasses = agentInput.readInt();
		for (int i = 0; i < numClasses; i++)
		{
			HprofClassData classData = new HprofClassData(agentInput, classLookup);
			classLookup.put(classData.getId(), classData);
		}
		int numMethods = agentInput.readInt();
		for (int i = 0; i < numMethods; i++)
		{
			MethodInfo2 methodInfo = new MethodInfo2().read(agentInput, classLookup);
			getMethods().put(methodInfo.getId(), methodInfo);
		}
		int numThreads = agentInput.readInt();
		for (int i = 0; i < numThreads; i++)
		{
			ThreadInfo2 threadInfo = new ThreadInfo2().read(agentInput);
			getThreads().put(threadInfo.getThreadId(), threadInfo);
		}
		int numTraces = agentInput.readInt();
		synchronized (threads)
		{
			for (int i = 0; i < numTraces; i++)
			{
				HeapRecord heapRecord = new HeapRecord();
				heapRecord.read(agentInput, IDENTITY_MAPPER, -1);
				// Thread records are keyed by their id cast to int, the same key the scan path
				// uses.
				threads.put((int)heapRecord.getId(), heapRecord);
			}
		}

		BlockPool.read(segmentStarts, agentInput);
		BlockPool.read(segmentLengths, agentInput);

		agentInput.close();

		super.loadIndex();
	}

	@Override
	public ProfilingData handleRequest(AgentCommand agentCommand, AgentSerializable request) throws IOException
	{
		ProfilingData profilingData = super.handleRequest(agentCommand, request);
		if (profilingData != null)
		{
			return profilingData;
		}

		switch (agentCommand)
		{
			case THREAD_DUMP:
			{
				synchronized (threads)
				{
					// The record values are copied into a new list while the lock is held, and the
					// snapshot carries the dump's header timestamp.
					return new ThreadTraceData(Collections.singletonList(new ThreadSnapshot(getTimestamp(), new ArrayList<HeapRecord>(threads.values()))));
				}
			}
			default:
				return null;
		}
	}

	@Override
	public boolean supportsLazyLoading()
	{
		return true;
	}

	public boolean hasThreads()
	{
		synchronized (threads)
		{
			return !threads.isEmpty();
		}
	}

	/**
	 * Reads the trace serial, the thread serial, a frame count and that many frame ids. The count
	 * is rejected if it is negative or its ids would run past the end of the file; for example,
	 * 1000 frames with 8-byte ids need 8000 bytes left.
	 */
	private static class StackTraceRecord
	{
		int traceSerial;
		int threadSerial;
		long[] frameIds;

		StackTraceRecord(DataReader f) throws IOException
		{
			traceSerial = f.readInt();
			threadSerial = f.readInt();
			int n = f.readInt();
			if (n < 0 || (long)n * f.getPointerSize() > f.getLength() - f.getPosition())
			{
				throw new IOException("Invalid format");
			}
			frameIds = new long[n];
			for (int i = 0; i < frameIds.length; i++)
			{
				frameIds[i] = f.readPointer();
			}
		}
	}

	/**
	 * Reads four ids, the fourth of which is unused, then the class serial and line number.
	 */
	private static class FrameRecord
	{
		long frameId;
		long methodNameId;
		long signatureId;
		int classSerial;
		int lineNumber;

		public FrameRecord(DataReader f) throws IOException
		{
			frameId = f.readPointer();
			methodNameId = f.readPointer();
			signatureId = f.readPointer();
			f.readPointer(); // skipped
			classSerial = f.readInt();
			lineNumber = f.readInt();
		}
	}
}
