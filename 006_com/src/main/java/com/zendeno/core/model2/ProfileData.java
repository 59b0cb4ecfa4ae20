/*
 * Holds one profiling session (label, index, flags, heap chunks, class trackers, thread histories,
 * per-class ProbeData, feeds and bookmarks) and moves it to and from a stream. readFrom first
 * resets the feeds, thread stats and bookmarks, then reads a completeness flag. It then reads
 * either only a header or the full content, with each section gated on the stream version. writeTo
 * always writes the full layout, with the flag set to false. A SessionListener is told about loads
 * and saves, and the SessionOwner is passed to every statistic and ClassTracker this class
 * creates.
 */
package com.zendeno.core.model2;

import com.zendeno.agent.probe.Probe3;
import it.unimi.dsi.fastutil.longs.Long2LongMap;
import com.zendeno.core.engine.ReadContext;
import com.zendeno.core.comm.internal.AbstractConnection;
import com.zendeno.core.comm.response.ChunkFactory;
import com.zendeno.core.comm.response.ChunkedResponse;
import com.zendeno.core.comm.response.MonitorInfo;
import com.zendeno.core.model.Bookmark;
import com.zendeno.core.model.HeapLink;
import com.zendeno.core.model.HeapSnapshot;
import com.zendeno.core.model.ThreadInfo2;
import com.zendeno.core.stats.AbstractStatistic;
import com.zendeno.core.stats.ClassTracker;
import com.zendeno.core.stats.StatisticType;
import com.zendeno.core.util.VersionedDataInput;
import com.zendeno.core.util.VersionedDataOutput;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ProfileData {

	private SessionListener listener;

	/**
	 * Set by finishLoad and finishSave, or read from the stream, where true means only the header
	 * follows.
	 */
	private boolean complete = false;
	private int revision;
	private String label;
	private int index;
	private List entries;
	private boolean enabled, paused, sealed;
	private List threadStats;
	/**
	 * One statistic per StatisticType, indexed by ordinal; every slot stays null until the first
	 * refreshFeeds.
	 */
	private AbstractStatistic[] feeds;
	private Map probeData;
	/**
	 * Filled from the connection's data store for version 38 and later; written as empty when
	 * null.
	 */
	private HeapSnapshot extraInfo;

	private List records;
	private HeapLink[] chunks;
	private SessionOwner owner;
	/**
	 * Never replaced: setSettings and readContent fill this same instance.
	 */
	private MonitorInfo settings = new MonitorInfo();
	/**
	 * The connection that loads this data from a snapshot file; a read handed no connection of its
	 * own uses it.
	 */
	private AbstractConnection loadConnection;

	/**
	 * feeds is only sized here; refreshFeeds fills it, called from readFrom, finishLoad,
	 * finishSave and a listener-driven writeTo.
	 */
	public ProfileData(SessionListener listener, SessionOwner owner) {
		this.listener = listener;
		this.owner = owner;
		entries = new LinkedList();
		threadStats = new LinkedList();
		probeData = new HashMap();
		feeds = new AbstractStatistic[StatisticType.all().length];
	}

	public boolean isComplete() {
		return complete;
	}

	public int getRevision() {
		return revision;
	}

	public void setRevision(int revision) {
		this.revision = revision;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isPaused() {
		return paused;
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	public boolean isSealed() {
		return sealed;
	}

	public void setSealed(boolean sealed) {
		this.sealed = sealed;
	}

	public List getThreadStats() {
		return threadStats;
	}

	/**
	 * Creates and stores a ProbeData only when a probe is given; with a null probe, an unknown
	 * class yields null.
	 */
	public ProbeData getProbeData(String className, Probe3 probe) {
		ProbeData pd = (ProbeData) probeData.get(className);
		if (pd == null && probe != null) {
			pd = new ProbeData(probe);
			probeData.put(className, pd);
		}
		return pd;
	}

	/**
	 * Linear scan that compares each entry's thread id boxed as a Long, so a null threadId finds
	 * nothing.
	 */
	public ThreadHistoryEntry findThreadStats(Long threadId) {
		for (Iterator it = threadStats.iterator(); it.hasNext();) {
			ThreadHistoryEntry entry = (ThreadHistoryEntry) it.next();
			if (Long.valueOf(entry.getThreadInfo().getThreadId()).equals(threadId)) {
				return entry;
			}
		}
		return null;
	}

	public AbstractStatistic[] getFeeds() {
		return feeds;
	}

	public List getRecords() {
		return records;
	}

	public void setRecords(List records) {
		this.records = records;
	}

	public HeapLink[] getChunks() {
		return chunks;
	}

	public void setChunks(HeapLink[] chunks) {
		this.chunks = chunks;
	}

	public MonitorInfo getSettings() {
		return settings;
	}

	/**
	 * Copies into the held MonitorInfo, so earlier getSettings results are still the instance in
	 * use.
	 */
	public void setSettings(MonitorInfo settings) {
		this.settings.copyFrom(settings);
	}

	public List getEntries() {
		return entries;
	}

	/**
	 * Feeds are rebuilt before complete is set, so the listener sees fresh feeds.
	 */
	public void finishLoad() throws IOException {
		refreshFeeds();
		complete = true;
		if (listener != null) {
			listener.onLoaded(this);
		}
	}

	/**
	 * Registers the connection that loads this data from a snapshot file.
	 */
	public void register(AbstractConnection connection) {
		loadConnection = connection;
	}

	/**
	 * The snapshot was written by a newer version whose data cannot be read: the data stays empty
	 * but counts as loaded, so that listeners waiting for it go on.
	 */
	public void handleUnsupportedVersion() throws IOException {
		finishLoad();
	}

	public void finishSave() throws IOException {
		refreshFeeds();
		complete = true;
		if (listener != null) {
			listener.onLoaded(this);
		}
	}

	/**
	 * A null connection falls back to loadConnection. Streams of version 2 or less carry no flag,
	 * so complete keeps its current value.
	 */
	public void readFrom(DataInput in, int version, Long2LongMap dataContext, AbstractConnection connection)
			throws IOException {
		if (connection == null) {
			connection = loadConnection;
		}
		refreshFeeds();
		if (version > 2) {
			complete = in.readBoolean();
		}
		if (complete) {
			readHeader(in, version);
		} else {
			readContent(in, version, dataContext, connection);
		}
		if (listener != null) {
			listener.onLoaded(this);
		}
	}

	/**
	 * The label is length-prefixed UTF-8 after version 38, otherwise readUTF. Chunks and settings
	 * need version above 15, records above 12, probe data above 29 and bookmarks above 8. A
	 * skipped section keeps its value, and bookmarks stay empty because refreshFeeds just cleared
	 * them.
	 */
	private void readContent(DataInput in, int version, Long2LongMap dataContext, AbstractConnection connection)
			throws IOException {
		if (version > 38) {
			byte[] data = new byte[in.readInt()];
			in.readFully(data);
			label = new String(data, "UTF-8");
		} else {
			label = in.readUTF();
		}
		index = in.readInt();
		if (version > 15) {
			readChunks(in, dataContext, version);
			settings.readFrom(in, dataContext, version);
		}
		if (version > 12) {
			readRecords(in, version);
		}
		readFlags(in, version);
		readThreadStats(in, version, dataContext);
		if (version > 29) {
			readProbeData(in, version, dataContext, connection);
		}
		readFeeds(in, version);
		if (version > 8) {
			int entryCount = in.readInt();
			for (int i = 0; i < entryCount; ++i) {
				Bookmark bookmark = new Bookmark();
				bookmark.readFrom(in, version);
				entries.add(bookmark);
			}
		}
	}

	/**
	 * Here the label switches to length-prefixed UTF-8 after version 4, not 38 as in readContent.
	 */
	private void readHeader(DataInput in, int version) throws IOException {
		revision = in.readInt();
		if (version > 4) {
			byte[] data = new byte[in.readInt()];
			in.readFully(data);
			label = new String(data, "UTF-8");
		} else {
			label = in.readUTF();
		}
		// Drops any text before an XML declaration, so "ab<?xml ..." becomes "<?xml ..."; a
		// declaration at position 0, or none at all, leaves the label unchanged.
		int xpos = label.indexOf("<?xml");
		if (xpos > 0) {
			label = label.substring(xpos);
		}
		index = in.readInt();
	}

	/**
	 * A count of 0 or less leaves chunks unchanged; each link comes from the shared ChunkFactory
	 * and reads itself through the chosen context.
	 */
	private void readChunks(DataInput in, Long2LongMap dataContext, int version) throws IOException {
		int chunkCount = in.readInt();
		if (chunkCount > 0) {
			chunks = new HeapLink[chunkCount];
			ChunkFactory factory = ChunkedResponse.getChunkFactory();
			// Chunk ids go through the remap table; ids it does not hold stay as they are.
			ReadContext context = dataContext == null ? ReadContext.DEFAULT : new ReadContext() {
				@Override
				public long map(long value) {
					return dataContext.containsKey(value) ? dataContext.get(value) : value;
				}
			};
			for (int i = 0; i < chunks.length; ++i) {
				HeapLink link = factory.create();
				link.readFrom(in, context, version);
				chunks[i] = link;
			}
		}
	}

	/**
	 * When the flag is false, records stays as it was; each ClassTracker is built with the current
	 * owner before it loads.
	 */
	private void readRecords(DataInput in, int version) throws IOException {
		boolean hasRecords = in.readBoolean();
		if (hasRecords) {
			records = new ArrayList();
			int size = in.readInt();
			for (int i = 0; i < size; ++i) {
				ClassTracker tracker = new ClassTracker(owner);
				tracker.load(in, version);
				records.add(tracker);
			}
		}
	}

	/**
	 * Streams before version 6 have no paused or sealed values, so both become false.
	 */
	private void readFlags(DataInput in, int version) throws IOException {
		enabled = in.readBoolean();
		if (version >= 6) {
			paused = in.readBoolean();
			sealed = in.readBoolean();
		} else {
			paused = false;
			sealed = false;
		}
	}

	/**
	 * dataContext must be non-null here. Each stored record id, as written by writeThreadStats, is
	 * mapped through it to a thread id, and an unmapped id gets the map's default return value.
	 */
	private void readThreadStats(DataInput in, int version, Long2LongMap dataContext) throws IOException {
		if (version < 30) {
			// older versions wrote two longs here that are skipped
			in.readLong();
			in.readLong();
		}
		int count = in.readInt();
		for (int i = 0; i < count; ++i) {
			Long threadId = Long.valueOf(dataContext.get(in.readLong()));
			ThreadHistoryEntry entry = new ThreadHistoryEntry(threadId);
			entry.readFrom(in, version);
			threadStats.add(entry);
		}
	}

	/**
	 * For version 38 and later, connection must be non-null: its data store becomes extraInfo and
	 * is read through a VersionedDataInput built with the same 8 that writeProbeData uses. A
	 * repeated class name overwrites the earlier ProbeData.
	 */
	private void readProbeData(DataInput in, int version, Long2LongMap dataContext, AbstractConnection connection)
			throws IOException {
		if (version >= 38) {
			extraInfo = connection.getDataStore();
			VersionedDataInput vdi = new VersionedDataInput(in, 8);
			extraInfo.read(vdi, version, dataContext);
		}
		int size = in.readInt();
		for (int i = 0; i < size; ++i) {
			String clazz = in.readUTF();
			ProbeData pd = new ProbeData();
			pd.readFrom(in, version, dataContext, connection);
			probeData.put(clazz, pd);
		}
	}

	/**
	 * A feed whose type does not support this version has nothing in the stream and keeps its
	 * fresh state; the rest load in ordinal order, as writeFeeds writes them.
	 */
	private void readFeeds(DataInput in, int version) throws IOException {
		for (int i = 0; i < feeds.length; ++i) {
			AbstractStatistic feed = feeds[i];
			if (!feed.getType().supports(version)) {
				continue;
			}
			feed.load(in, version);
		}
	}

	/**
	 * With a listener, feeds, thread stats and bookmarks are reset first, and onBeforeSave then
	 * gets to fill them; without one, the current contents are written as they are. The layout
	 * matches readContent for the newest versions.
	 */
	public void writeTo(DataOutput out) throws IOException {
		if (listener != null) {
			refreshFeeds();
			listener.onBeforeSave(this);
		}
		writeHeader(out);
		writeChunks(out);
		settings.writeTo(out);
		writeRecords(out);
		writeFlags(out);
		writeThreadStats(out);
		writeProbeData(out);
		writeFeeds(out);
		writeEntries(out);
	}

	/**
	 * complete is written as false so a reader takes the full-content path; no revision is
	 * written, and label must be non-null.
	 */
	private void writeHeader(DataOutput out) throws IOException {
		out.writeBoolean(false);
		byte[] data = label.getBytes("UTF-8");
		out.writeInt(data.length);
		out.write(data);
		out.writeInt(index);
	}

	private void writeChunks(DataOutput out) throws IOException {
		int chunkCount = chunks == null ? 0 : chunks.length;
		out.writeInt(chunkCount);
		if (chunkCount > 0) {
			for (HeapLink chunk : chunks) {
				chunk.writeTo(out);
			}
		}
	}

	private void writeRecords(DataOutput out) throws IOException {
		if (records == null) {
			out.writeBoolean(false);
		} else {
			out.writeBoolean(true);
			out.writeInt(records.size());
			for (Iterator it = records.iterator(); it.hasNext();) {
				ClassTracker tracker = (ClassTracker) it.next();
				tracker.save(out);
			}
		}
	}

	private void writeFlags(DataOutput out) throws IOException {
		out.writeBoolean(enabled);
		out.writeBoolean(paused);
		out.writeBoolean(sealed);
	}

	/**
	 * Each entry's sample must be a ThreadInfo2; its record id comes before the entry and is
	 * mapped back through dataContext on read.
	 */
	private void writeThreadStats(DataOutput out) throws IOException {
		out.writeInt(threadStats.size());
		for (Iterator it = threadStats.iterator(); it.hasNext();) {
			ThreadHistoryEntry entry = (ThreadHistoryEntry) it.next();
			out.writeLong(((ThreadInfo2) entry.getSample()).getRecordId());
			entry.writeTo(out);
		}
	}

	/**
	 * The heap snapshot goes first. HashMap order is unspecified, which does no harm because the
	 * reader keys entries by class name.
	 */
	private void writeProbeData(DataOutput out) throws IOException {
		if (extraInfo == null) {
			HeapSnapshot.writeEmpty(out);
		} else {
			extraInfo.write(new VersionedDataOutput(out, 8));
		}
		out.writeInt(probeData.size());
		for (Iterator it = probeData.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			out.writeUTF((String) entry.getKey());
			((ProbeData) entry.getValue()).writeTo(out);
		}
	}

	private void writeEntries(DataOutput out) throws IOException {
		out.writeInt(entries.size());
		for (Iterator it = entries.iterator(); it.hasNext();) {
			Bookmark bm = (Bookmark) it.next();
			bm.writeTo(out);
		}
	}

	/**
	 * Writes every feed, including types an older reader would skip, so every slot must be
	 * non-null.
	 */
	private void writeFeeds(DataOutput out) throws IOException {
		AbstractStatistic[] allFeeds = feeds;
		for (int i = 0; i < allFeeds.length; ++i) {
			allFeeds[i].save(out);
		}
	}

	/**
	 * Replaces each feed with a new one built from the owner and also empties thread stats and
	 * bookmarks. A StatisticType with no line here leaves a null slot and fails with
	 * AssertionError.
	 */
	private void refreshFeeds() {
		threadStats.clear();
		storeFeed(StatisticType.HEAP_STATISTICS.create(owner));
		storeFeed(StatisticType.OBJECT_STATISTICS.create(owner));
		storeFeed(StatisticType.RECORDED_THROUGHPUT.create(owner));
		storeFeed(StatisticType.CLASS_STATISTICS.create(owner));
		storeFeed(StatisticType.THREAD_STATISTICS.create(owner));
		storeFeed(StatisticType.GC_STATISTICS.create(owner));
		storeFeed(StatisticType.CPU_LOAD.create(owner));
		AbstractStatistic[] allFeeds = feeds;
		for (int i = 0; i < allFeeds.length; ++i) {
			AbstractStatistic elem = allFeeds[i];
			if (elem == null) {
				throw new AssertionError("feed cannot be null");
			}
		}
		entries.clear();
	}

	/**
	 * The slot is the type's ordinal, so a second feed of the same type replaces the first.
	 */
	private void storeFeed(AbstractStatistic feed) {
		feeds[feed.getType().ordinal()] = feed;
	}

	/**
	 * An owner already present is kept; passing null while none is set leaves it null.
	 */
	public void attachOwner(SessionOwner owner) {
		if (this.owner == null) {
			this.owner = owner;
		}
	}

	public HeapSnapshot getExtraInfo() {
		return extraInfo;
	}

	public void setExtraInfo(HeapSnapshot extraInfo) {
		this.extraInfo = extraInfo;
	}

}
