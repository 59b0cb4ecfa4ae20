/*
 * Core probe payload: a descriptor, an occurrence count and a seven-slot long array holding call
 * tree id, thread manager id, four time buckets and a timestamp. Time-type codes select one bucket
 * or, for code 4, the sum of all four. Payloads combine by adding, subtracting or differencing the
 * buckets. Equality and hashing use descriptor text, both ids and type, so instances can serve as
 * map keys for merging. write and save serialize the fields in a fixed order.
 */
package com.zendeno.agent.probe.payload;

import com.zendeno.agent.probe.AnnotationHandler;
import com.zendeno.agent.probe.Descriptor;
import com.zendeno.api.agent.probe.PayloadInfo;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public class BasePayloadInfo implements PayloadInfo, Cloneable {
    /**
     * Static scratch space reused by every save call to hold the encoded thread manager id bytes.
     */
    private static byte[] saveBuffer = new byte[8];

    private static final int ANNOTATION_DATA_LENGTH = 7;   // Number of entries in data

	final static int
        ANNOTATION_DATA_CALL_TREE_ID = 0,
        ANNOTATION_DATA_THREAD_MANAGER_ID = 1,
        ANNOTATION_DATA_RUNNABLE = 2,
        ANNOTATION_DATA_WAITING = 3,
        ANNOTATION_DATA_BLOCKED = 4,
        ANNOTATION_DATA_NETIO = 5,
        ANNOTATION_DATA_TIMESTAMP = 6;

	/**
	 * Indexed by the constants above; getData returns this array itself, so a caller's writes
	 * change the payload.
	 */
	long[] data = new long[ANNOTATION_DATA_LENGTH];

	/**
	 * Starts at 1, so a new payload counts itself once.
	 */
	protected int count = 1;
	protected Descriptor descriptor;

    public BasePayloadInfo() {
    }

    /**
     * A null descriptor is replaced by the one AnnotationHandler returns for null.
     */
    public BasePayloadInfo(Descriptor d) {
        if (d == null)
            this.descriptor = AnnotationHandler.getDescriptor(null);
        else
            this.descriptor = d;
    }

	public BasePayloadInfo(String d) {
        setDescription(d);
	}

    /**
     * Example: timeType 4 stores the whole time in the runnable slot, and getTime(4) then returns
     * it as the sum of the four buckets. An unknown timeType throws.
     */
    protected BasePayloadInfo(Descriptor d, long time, int timeType, int count) {
        this(d);
        data = new long[ANNOTATION_DATA_LENGTH];
        data[getTimeTypeWriteIndex(timeType)] = time;
        this.count = count;
    }

    public final void setCallTreeId(long callTreeId) {
		data[ ANNOTATION_DATA_CALL_TREE_ID ] = callTreeId;
	}

    protected final void setThreadManagerId(long threadManagerId) {
		data[ ANNOTATION_DATA_THREAD_MANAGER_ID ] = threadManagerId;
	}

	public final long getCallTreeId() {
		return data[ ANNOTATION_DATA_CALL_TREE_ID ];
	}

	public final long getThreadManagerId() {
		return data [ ANNOTATION_DATA_THREAD_MANAGER_ID ];
	}

    public final long getRunnableMicro() {
        return data[ ANNOTATION_DATA_RUNNABLE ];
    }

    public final long getWaitingMicro() {
        return data[ ANNOTATION_DATA_WAITING ];
    }

    public final long getBlockedMicro() {
        return data[ ANNOTATION_DATA_BLOCKED ];
    }

    public final long getNetioMicro() {
        return data[ ANNOTATION_DATA_NETIO ];
    }

    public final long getTimeStampMicro() {
        return data[ ANNOTATION_DATA_TIMESTAMP ];
    }

    /**
     * Unknown codes give 0 here, while getTimeTypeWriteIndex throws for them.
     */
    public final long getTime(int timeType) {
        switch (timeType) {
            case 1 : return getRunnableMicro();
            case 2: return getWaitingMicro();
            case 3 : return getBlockedMicro();
            case 4 : return getRunnableMicro() + getWaitingMicro() +
                getBlockedMicro() + getNetioMicro();
            case 5 : return getNetioMicro();
            default: return 0;
        }
    }

    private int getTimeTypeWriteIndex(int timeType) {
        switch (timeType) {
            case 1 : return ANNOTATION_DATA_RUNNABLE;
            case 2: return ANNOTATION_DATA_WAITING;
            case 3 : return ANNOTATION_DATA_BLOCKED;
            case 4 : return ANNOTATION_DATA_RUNNABLE;
            case 5 : return ANNOTATION_DATA_NETIO;
            default: throw new IllegalArgumentException(String.valueOf(timeType));
        }
    }

    public String toString() {
		return "type: " + getType() + ", descr: " +
            getDescription() + ", count: " + getCount() +
            ", ct: " + getCallTreeId() + ", tm: " +
            getThreadManagerId() + ", r: " + getRunnableMicro() +
            ", w: " + getWaitingMicro() + ", b: " +
            getBlockedMicro() + ", n: " + getNetioMicro() +
            ", ts: " + getTimeStampMicro();
	}

	/**
	 * Only the four time buckets change; ids, timestamp and count stay.
	 */
	public void substractTime(BasePayloadInfo payload) {
		data[ ANNOTATION_DATA_RUNNABLE ] -= payload.data[ ANNOTATION_DATA_RUNNABLE ];
		data[ ANNOTATION_DATA_WAITING ] -= payload.data [ ANNOTATION_DATA_WAITING ];
		data[ ANNOTATION_DATA_BLOCKED ] -= payload.data [ ANNOTATION_DATA_BLOCKED ];
        data[ ANNOTATION_DATA_NETIO ] -= payload.data [ ANNOTATION_DATA_NETIO ];
	}

    /**
     * Compound assignment narrows the double sum back to long by truncation: 10 plus 7 times 0.5
     * is 13.5 and stores 13.
     */
    public void addTime(BasePayloadInfo payload, double scalingFactor) {
        data[ ANNOTATION_DATA_RUNNABLE ] += payload.data[ ANNOTATION_DATA_RUNNABLE ] * scalingFactor;
		data[ ANNOTATION_DATA_WAITING ] += payload.data [ ANNOTATION_DATA_WAITING ] * scalingFactor;
		data[ ANNOTATION_DATA_BLOCKED ] += payload.data [ ANNOTATION_DATA_BLOCKED ] * scalingFactor;
        data[ ANNOTATION_DATA_NETIO ] += payload.data [ ANNOTATION_DATA_NETIO ] * scalingFactor;
    }

	/**
	 * Copies the four buckets and the timestamp but not the ids or count.
	 */
	public final void initTime(BasePayloadInfo relativeTo) {
		data[ ANNOTATION_DATA_RUNNABLE ] = relativeTo.data[ ANNOTATION_DATA_RUNNABLE ];
		data[ ANNOTATION_DATA_WAITING ] = relativeTo.data [ ANNOTATION_DATA_WAITING ];
		data[ ANNOTATION_DATA_BLOCKED ] = relativeTo.data [ ANNOTATION_DATA_BLOCKED ];
		data[ ANNOTATION_DATA_NETIO ] = relativeTo.data [ ANNOTATION_DATA_NETIO ];
		data[ ANNOTATION_DATA_TIMESTAMP ] = relativeTo.data [ ANNOTATION_DATA_TIMESTAMP ];
	}

	/**
	 * The result is always later minus earlier by timestamp. Example: this has runnable 100 at ts
	 * 10 and relativeTo has 150 at ts 20, so runnable becomes 50. On equal timestamps this minus
	 * relativeTo is used, and the timestamp itself is kept.
	 */
	public final void calcDifference(BasePayloadInfo relativeTo) {
		if (relativeTo.getTimeStampMicro() > getTimeStampMicro() ) {
			data[ ANNOTATION_DATA_RUNNABLE ] = relativeTo.data [ ANNOTATION_DATA_RUNNABLE] - data[ ANNOTATION_DATA_RUNNABLE ];
			data[ ANNOTATION_DATA_WAITING ] = relativeTo.data [ ANNOTATION_DATA_WAITING ] - data[ ANNOTATION_DATA_WAITING ];
			data[ ANNOTATION_DATA_BLOCKED ] = relativeTo.data [ ANNOTATION_DATA_BLOCKED ] - data[ ANNOTATION_DATA_BLOCKED ];
			data[ ANNOTATION_DATA_NETIO ] = relativeTo.data [ ANNOTATION_DATA_NETIO ] - data[ ANNOTATION_DATA_NETIO ];
		} else {
			data[ ANNOTATION_DATA_RUNNABLE ] -= relativeTo.data[ ANNOTATION_DATA_RUNNABLE ];
			data[ ANNOTATION_DATA_WAITING ] -= relativeTo.data [ ANNOTATION_DATA_WAITING ];
			data[ ANNOTATION_DATA_BLOCKED ] -= relativeTo.data [ ANNOTATION_DATA_BLOCKED ];
			data[ ANNOTATION_DATA_NETIO ] -= relativeTo.data [ ANNOTATION_DATA_NETIO ];
		}
	}

    public Collection getSecondaryPayloads() {
        return null;
    }

    public int getType() {
        return 0;
    }

	public final int getCount() {
		return count;
	}

    public final long[] getData() {
        return data;
    }

	/**
	 * Layout: short type, int descriptor id or 0, int count, then the seven longs in index order;
	 * writeShort keeps only the low 16 bits of the type.
	 */
	public void write(DataOutput output) throws IOException {
        output.writeShort(getType());
        output.writeInt(descriptor == null ? 0 : descriptor.getId());
        output.writeInt(count);

        for (int i = 0; i < data.length; i++)
            output.writeLong(data[i]);
	}

	/**
	 * Time buckets and counts add up, the timestamp takes the merged payload's value, and the ids
	 * are left alone.
	 */
	public void merge(BasePayloadInfo payloadinfo)
    {
        data[ ANNOTATION_DATA_RUNNABLE ] += payloadinfo.data[ ANNOTATION_DATA_RUNNABLE ];
		data[ ANNOTATION_DATA_WAITING ] += payloadinfo.data [ ANNOTATION_DATA_WAITING ];
		data[ ANNOTATION_DATA_BLOCKED ] += payloadinfo.data [ ANNOTATION_DATA_BLOCKED ];
        data[ ANNOTATION_DATA_NETIO ] += payloadinfo.data [ ANNOTATION_DATA_NETIO ];
		data[ ANNOTATION_DATA_TIMESTAMP ] = payloadinfo.data [ ANNOTATION_DATA_TIMESTAMP ];

		count += payloadinfo.count;
	}

	/**
	 * Two payloads match on descriptor text, call tree id, thread manager id and type. Times and
	 * count are ignored, so changing totals never moves an entry within a map.
	 */
	public boolean equals(Object o) {
        if (this == o)
            return true;            // Optimization
        if (!(o instanceof BasePayloadInfo))
            return false;
        BasePayloadInfo p = (BasePayloadInfo)o;
        if (!isDescriptionEqual(p))
            return false;
        if (data[ ANNOTATION_DATA_CALL_TREE_ID ] != p.data [ ANNOTATION_DATA_CALL_TREE_ID ] ||
            data[ ANNOTATION_DATA_THREAD_MANAGER_ID ] != p.data [ ANNOTATION_DATA_THREAD_MANAGER_ID ])
            return false;
        return getType() == p.getType();
	}

    /**
     * Compares by text rather than identity; two null descriptors, or two descriptors with null
     * text, count as equal.
     */
    protected boolean isDescriptionEqual(BasePayloadInfo p) {
        if (descriptor == null)
            return p.descriptor == null;
        if (descriptor.getText() == null)
            return p.descriptor != null && p.descriptor.getText() == null;
        return p.descriptor != null && descriptor.getText().equals(p.descriptor.getText());
    }

    /**
     * Hashes exactly the fields equals compares, folding each long id into an int by xoring its
     * high and low words.
     */
    public int hashCode() {
		int hashcode = descriptor == null || descriptor.getText() == null ? 0 : descriptor.getText().hashCode();
        hashcode = 29 * hashcode + (int)(data [ ANNOTATION_DATA_CALL_TREE_ID ] ^ (data [ ANNOTATION_DATA_CALL_TREE_ID ] >>> 32));
        hashcode = 29 * hashcode + (int)(data [ ANNOTATION_DATA_THREAD_MANAGER_ID ] ^ (data [ ANNOTATION_DATA_THREAD_MANAGER_ID ] >>> 32));
        hashcode = 29 * hashcode + getType();
		return hashcode;
	}

    /**
     * Empty string for a missing descriptor; a descriptor with null text still yields null.
     */
    public final String getDescription() {
        return descriptor == null ? "" : descriptor.getText();
    }

    public final void setDescription(String description) {
        descriptor = AnnotationHandler.getDescriptor(description);
    }

    public Object getMemento() {
        return null;
    }

    public void setMemento(Object o) {
    }

    public PayloadInfo calculateTime() {
        AnnotationHandler.calculateTime(this);
        return this;
    }

    public PayloadInfo discardTime() {
        data[ ANNOTATION_DATA_RUNNABLE ] = 0;
		data[ ANNOTATION_DATA_WAITING ] = 0;
		data[ ANNOTATION_DATA_BLOCKED ] = 0;
        data[ ANNOTATION_DATA_NETIO ] = 0;
        return this;
    }

    public Descriptor getDescriptor() {
        return descriptor;
    }

    /**
     * After write, a length byte and that many bytes of the encoded thread manager id follow. With
     * saveSecondaries, a true flag precedes each secondary, and a false flag ends the list even
     * when there are none.
     */
    public final void save(DataOutput dataoutput, boolean saveSecondaries) throws IOException {
        write(dataoutput);

        int compressedLength = AnnotationHandler.getSnapshotId(saveBuffer, data[ANNOTATION_DATA_THREAD_MANAGER_ID]);
        dataoutput.write(compressedLength);
        dataoutput.write(saveBuffer, 0, compressedLength);

        if (saveSecondaries) {
            Collection c = getSecondaryPayloads();
            if (c != null) {
                for (Iterator it = c.iterator(); it.hasNext();) {
                    BasePayloadInfo secondary = (BasePayloadInfo) it.next();
                    dataoutput.writeBoolean(true);
                    secondary.write(dataoutput);
                }
            }
            dataoutput.writeBoolean(false);
        }
    }

    /**
     * Turns an absolute timestamp into one relative to VM start, clamped to 0 when it predates the
     * start.
     */
    public void substractVmStartTime(long vmStartTimestamp) {
        data [ ANNOTATION_DATA_TIMESTAMP ] -= vmStartTimestamp;
        if (data[ ANNOTATION_DATA_TIMESTAMP ] < 0)
            data[ ANNOTATION_DATA_TIMESTAMP ] = 0;
    }

    protected void clearData(boolean timestamp, boolean callTreeId, boolean threadId) {
        if (timestamp)
            data[ ANNOTATION_DATA_TIMESTAMP ] = 0;
        if (callTreeId) {
            data[ ANNOTATION_DATA_CALL_TREE_ID ] = 0;
        }
        if (threadId)
            data [ ANNOTATION_DATA_THREAD_MANAGER_ID ] = 0;
    }

    /**
     * Only a positive id is negated, so zero stays unmarked and a second call does nothing.
     */
    public void setDeferred() {
        if (getCallTreeId() > 0)
            setCallTreeId(-getCallTreeId());
    }

    /**
     * Ids and timestamp are kept; only the times and the count become 0.
     */
    public void clear() {
        discardTime();
        count = 0;
    }

    /**
     * The data array is cloned so time updates on either object do not reach the other; the
     * descriptor is shared.
     */
    public Object clone() {
        try {
            BasePayloadInfo n = (BasePayloadInfo)super.clone();
            n.data = (long[])n.data.clone();
            return n;
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void setCount(int count) {
        this.count = count;
    }

    /**
     * Keyed by descriptor text: a later payload with the same text replaces the stored descriptor,
     * and payloads without text are skipped.
     */
    public void addAllDescriptors(Map descriptors) {
        if (descriptor == null || descriptor.getText() == null)
            return;
        descriptors.put(descriptor.getText(), descriptor);
    }
}
