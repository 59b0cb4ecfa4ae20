/*
 * Holds one session's state (name, revision, flags, threads, feeds, series, event records, graphs
 * and markers) and reads and writes it in a versioned binary layout. read takes only a header of
 * id, name and revision when the stream marks the session loaded, and otherwise the full field
 * set, gating each section on the version it appeared in. write always emits every section with
 * the loaded flag false. reset rebuilds the feed slots and clears threads and markers before any
 * read, activation or listener-driven save, and the listener is told after loading and before
 * saving.
 */
package com.zendeno.core.session;

import com.zendeno.core.data.util.longs.ReadContext;
import com.zendeno.core.session.feed.Feed;
import com.zendeno.core.session.feed.FeedType;
import com.zendeno.core.session.feed.SeriesItem;
import com.zendeno.core.model.EventRecord;
import com.zendeno.core.model.GraphRecord;
import com.zendeno.core.model.Marker;
import com.zendeno.core.comm.response.RecordFactory;
import com.zendeno.core.storage.IdResolver;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class SessionData
{
	private SessionListener listener;
	/**
	 * Passed to every feed created in reset and to each SeriesItem read; attachStore sets it only
	 * while it is still null.
	 */
	private Filter store;
	
	private boolean loaded = false;
	private int sessionId;
	private String name;
	private int revision;

	private List<Marker> markers;
	private List<ThreadData> threads;
	/**
	 * One slot per FeedType, indexed by ordinal; all slots stay null until reset first fills them.
	 */
	private Feed[] feeds;
	private List<SeriesItem> series;
	private EventRecord[] records;
	private ArrayList<GraphRecord> graphs = new ArrayList<GraphRecord>();
	
	private boolean recording;
	private boolean paused;
	private boolean verbose;
	/**
	 * limit and elapsed hold the stream values divided by 10000; elapsed is -1 until set.
	 */
	private int limit = Integer.MAX_VALUE;
	private int elapsed = -1;

	public SessionData(SessionListener listener, Filter store)
	{
		this.listener = listener;
		this.store = store;
		
		markers = new LinkedList<Marker>();
		threads = new LinkedList<ThreadData>();
		feeds = new Feed[FeedType.all().length];
	}
	
	public boolean isLoaded()
	{
		return loaded;
	}

	public int getSessionId()
	{
		return sessionId;
	}

	public void setSessionId(int sessionId)
	{
		this.sessionId = sessionId;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public int getRevision()
	{
		return revision;
	}

	public void setRevision(int revision)
	{
		this.revision = revision;
	}
	
	public boolean isRecording()
	{
		return recording;
	}
	
	public void setRecording(boolean recording)
	{
		this.recording = recording;
	}
	
	public boolean isPaused()
	{
		return paused;
	}
	
	public void setPaused(boolean paused)
	{
		this.paused = paused;
	}
	
	public boolean isVerbose()
	{
		return verbose;
	}
	
	public void setVerbose(boolean verbose)
	{
		this.verbose = verbose;
	}

	public int getLimit()
	{
		return limit;
	}
	
	public void setLimit(int limit)
	{
		this.limit = limit;
	}
	
	public int getElapsed()
	{
		return elapsed;
	}

	public void setElapsed(int elapsed)
	{
		this.elapsed = elapsed;
	}

	public List<ThreadData> getThreads()
	{
		return threads;
	}
	
	public ThreadData findThread(Long threadId)
	{
		for (ThreadData thread : threads)
		{
			if (thread.getThreadInfo().getThreadId().equals(threadId))
			{
				return thread;
			}
		}
		
		return null;
	}
	
	public Feed[] getFeeds()
	{
		return feeds;
	}
	
	public List<SeriesItem> getSeries()
	{
		return series;
	}
	
	public void setSeries(List<SeriesItem> series)
	{
		this.series = series;
	}
	
	public EventRecord[] getRecords()
	{
		return records;
	}
	
	public void setRecords(EventRecord[] records)
	{
		this.records = records;
	}
	
	public ArrayList<GraphRecord> getGraphs()
	{
		return graphs;
	}

	/**
	 * Clears and refills the same list, so references from getGraphs see the new contents; passing
	 * that list itself leaves it empty.
	 */
	public void replaceGraphs(ArrayList<GraphRecord> newGraphs)
	{
		graphs.clear();
		graphs.addAll(newGraphs);
	}
	
	public List<Marker> getMarkers()
	{
		return markers;
	}
	
	public void activate() throws IOException
	{
		reset();

		loaded = true;
		
		if (listener != null)
		{
			listener.onLoad(this);
		}
	}
	
	public void read(DataInput in, int version, IdResolver resolver) throws IOException
	{
		reset();

		// Streams of version 2 or lower carry no loaded flag, so loaded keeps its current value.
		if (version > 2)
		{
			loaded = in.readBoolean();
		}
		
		// A loaded session stores only its header; otherwise every section follows.
		if (loaded)
		{
			readHeader(in, version);
		}
		else
		{
			readFields(in, version, resolver);
		}

		if (listener != null)
		{
			listener.onLoad(this);
		}
	}

	private void readFields(DataInput in, int version, IdResolver resolver) throws IOException
	{
		name = in.readUTF();

		revision = in.readInt();
		
		// Section order must match write: records, graphs, series, flags, threads, feeds, markers,
		// each skipped for versions older than the one that added it.
		if (version > 15)
		{
			readRecords(in, resolver, version);
			readGraphs(in, resolver, version);
		}

		if (version > 12)
		{
			readSeries(in, version);
		}
		
		readFlags(in, version);

		readThreads(in, version, resolver);

		readFeeds(in, version);
		
		if (version > 8)
		{
			int count = in.readInt();
			
			for (int i = 0; i < count; i++)
			{
				Marker marker = new Marker();
				marker.read(in, version);
				markers.add(marker);
			}
		}
	}

	private void readHeader(DataInput in, int version) throws IOException
	{
		sessionId = in.readInt();

		// Since version 5 the name is a length-prefixed UTF-8 byte array, not bound by readUTF's
		// 65535 encoded-byte limit.
		if (version > 4)
		{
			int size = in.readInt();

			byte[] data = new byte[size];
			in.readFully(data);
			name = new String(data, "UTF-8");
		}
		else
		{
			name = in.readUTF();
		}

		// Anything before an embedded <?xml is dropped, so abc<?xml... becomes <?xml...; a name
		// starting with it, or without it, is kept.
		int index = name.indexOf("<?xml");
		if (index > 0)
		{
			name = name.substring(index);
		}
		
		revision = in.readInt();
	}

	private void readRecords(DataInput in, IdResolver resolver, int version) throws IOException
	{
		int count = in.readInt();

		// With a count of zero or less, records keeps whatever it held before.
		if (count > 0)
		{
			records = new EventRecord[count];
			RecordFactory.RecordBuilder factory = RecordFactory.newBuilder();
			
			for (int i = 0; i < count; i++)
			{
				EventRecord record = factory.create();
				record.read(in, resolver, version);
				records[i] = record;
			}
		}
	}
	
	private void readGraphs(DataInput in, IdResolver resolver, int version) throws IOException
	{
		int count = in.readInt();
		graphs.ensureCapacity(count);
		
		// One ReadContext and map are shared by all graphs read in this call.
		ReadContext context = new ReadContext();
		
		HashMap recordedMap = new HashMap<>();
		
		for (int i = 0; i < count; i++)
		{
			GraphRecord graph = new GraphRecord();
			graph.read(in, resolver, context, recordedMap, version);
			graphs.add(graph);
		}
	}

	private void readSeries(DataInput in, int version) throws IOException
	{
		boolean showSeries = in.readBoolean();
		
		if (showSeries)
		{
			series = new ArrayList<SeriesItem>();
			
			int count = in.readInt();
			
			for (int i = 0; i < count; i++)
			{
				SeriesItem item = new SeriesItem(store);
				item.read(in, version);
				series.add(item);
			}
		}
	}

	private void readFlags(DataInput in, int version) throws IOException
	{
		recording = in.readBoolean();
		
		if (version >= 6)
		{
			paused = in.readBoolean();
			verbose = in.readBoolean();
		}
		else
		{
			paused = false;
			verbose = false;
		}
	}

	private void readThreads(DataInput in, int version, IdResolver resolver) throws IOException
	{
		// The stream stores these scaled by 10000: 50000 reads as 5, and the integer division
		// drops any remainder.
		limit = (int) (Long.valueOf(in.readLong()) / 10000);
		elapsed = (int) (Long.valueOf(in.readLong()) / 10000);

		int threadCount = Long.valueOf(in.readInt()).intValue();
		
		for (int i = 0; i < threadCount; i++)
		{
			// Each thread entry begins with its id, which ThreadData.writeState writes first and
			// the resolver maps before the rest of the state is read.
			long threadId = resolver.resolve(in.readLong());
			ThreadData data = new ThreadData(threadId);

			data.readState(in, version);
		
			threads.add(data);
		}
	}

	private void readFeeds(DataInput in, int version) throws IOException
	{
		for (Feed feed : feeds)
		{
			// Feeds whose type does not support this version consume no bytes.
			if (feed.getType().supports(version))
			{
				feed.read(in, version);
			}
		}
	}
	
	public void write(DataOutput out) throws IOException
	{
		// With a listener, threads, markers and feeds are rebuilt empty and onSave runs before
		// anything is written; without one, feeds must already be filled by an earlier activate or
		// read.
		if (listener != null)
		{
			reset();
			listener.onSave(this);
		}
		
		writeHeader(out);
		writeRecords(out);
		writeGraphs(out);

		writeSeries(out);
		writeFlags(out);
		writeThreads(out);
		writeFeeds(out);
		writeMarkers(out);
	}

	private void writeHeader(DataOutput out) throws IOException
	{
		// The loaded flag is always written false, so reading this back takes the full-field path.
		out.writeBoolean(false);
		out.writeUTF(name);
		out.writeInt(revision);
	}
	
	private void writeRecords(DataOutput out) throws IOException
	{
		int count = records == null ? 0 : records.length;
		out.writeInt(count);
		
		if (count > 0)
		{
			for (EventRecord record : records)
			{
				record.write(out);
			}
		}
	}

	private void writeGraphs(DataOutput out) throws IOException
	{
		int count = graphs == null ? 0 : graphs.size();
		out.writeInt(count);
		
		if (count > 0)
		{
			for (GraphRecord graph : graphs)
			{
				graph.write(out);
			}
		}
	}
	
	private void writeSeries(DataOutput out) throws IOException
	{
		if (series == null)
		{
			out.writeBoolean(false);
		}
		else
		{
			out.writeBoolean(true);
			out.writeInt(series.size());
			
			for (SeriesItem item : series)
			{
				item.write(out);
			}
		}
	}

	private void writeFlags(DataOutput out) throws IOException
	{
		out.writeBoolean(recording);
		out.writeBoolean(paused);
		out.writeBoolean(verbose);
	}

	private void writeThreads(DataOutput out) throws IOException
	{
		// Multiplying by 10000L in long arithmetic keeps large values from overflowing int;
		// readThreads divides by the same factor.
		out.writeLong(limit * 10000L);
		out.writeLong(elapsed * 10000L);
		out.writeInt(threads.size());
		
		for (ThreadData thread : threads)
		{
			thread.writeState(out);
		}
	}
	
	private void writeMarkers(DataOutput out) throws IOException
	{
		out.writeInt(markers.size());
		
		for (Marker marker : markers)
		{
			marker.write(out);
		}
	}

	private void writeFeeds(DataOutput out) throws IOException
	{
		for (Feed feed : feeds)
		{
			feed.write(out);
		}
	}
	
	private void reset()
	{
		threads.clear();
		
		registerFeed(FeedType.HEAP_STATISTICS.create(store));
		registerFeed(FeedType.OBJECT_STATISTICS.create(store));
		registerFeed(FeedType.RECORDED_THROUGHPUT.create(store));
		registerFeed(FeedType.CLASS_STATISTICS.create(store));
		registerFeed(FeedType.THREAD_STATISTICS.create(store));
		registerFeed(FeedType.GC_STATISTICS.create(store));
		registerFeed(FeedType.CPU_LOAD.create(store));

		// Every FeedType must be registered above; a slot left null raises AssertionError.
		for (Feed feed : feeds)
		{
			if (feed == null)
			{
				throw new AssertionError("feed cannot be null");
			}
		}
		
		markers.clear();
	}

	private void registerFeed(Feed feed)
	{
		feeds[feed.getType().ordinal()] = feed;
	}
	
	public void attachStore(Filter store)
	{
		// An existing store is kept, and feeds and series items already created keep the store
		// they received.
		if (this.store == null)
		{
			this.store = store;
		}
	}
}
