/*
 * Holds one measurement: an invocation count, per-state times in microseconds (runnable, waiting,
 * blocked, net I/O), a timestamp, call tree and thread ids, and a descriptor that identifies the
 * probe. Times are filled from snapshot arrays laid out by the DATA_ indices, either copied as
 * they are or turned into the difference between two snapshots. Payloads with equal descriptor
 * text, call tree, thread and type are merged by summing. Subclasses add metrics by overriding the
 * index-based getTime, setTime and getCount hooks and by appending to write, which emits a fixed
 * binary record, while writeData emits a shorter per-hotspot form that lists secondaries.
 */
package com.zendeno.agent.probe.payload;

import com.zendeno.agent.probe.AnnotationHandler;
import com.zendeno.agent.probe.AsyncSite;
import com.zendeno.agent.probe.ProbeDescriptor;
import com.zendeno.agent.probe.recording.ProbeContext;
import com.zendeno.agent.probe.recording.ProbeStore;
import com.zendeno.agent.probe.structures.MetricInfo;
import com.zendeno.api.agent.probe.PayloadInfo;

import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Collection;
import java.util.Map;

/**
 * <p>This class contains base implementation for measurement payloads.
 * It includes number of measured method invocations and <em>response time</em>
 * for these invocations.</p>
 */
public class BasePayloadInfo implements PayloadInfo, Serializable, Cloneable
{
    /**
     * Class markers let DeferredPayloadInfo.create choose a matching wrapper; each subclass
     * returns its own marker from getClassMarker.
     */
    public static final int CLASS_MARKER_PLAIN = 1;
    public static final int CLASS_MARKER_WITH_SECONDARY = 2;
    public static final int CLASS_MARKER_ADDITIONAL_2 = 3;
    public static final int CLASS_MARKER_ADDITIONAL_4 = 4;

    /**
     * deferredPayloadTree adds this to a negative type, moving it below this value to mark a
     * deferred tree.
     */
    protected static final int OFFSET_DEFERRED = -10000;

    public static final int EXTERNAL_CALL_TREE_ID = Integer.MAX_VALUE;
    /**
     * <p>Invalidated call tree Id.</p>
     */
    public static final int INVALID_CALL_TREE_ID = Integer.MAX_VALUE - 1;

    /**
     * <p>Identifies the call tree Id in a data array.</p>
     */
    public static final int DATA_CALL_TREE_ID = 0;

    /**
     * <p>Identifies the thread Id in a data array.</p>
     */
    public static final int DATA_THREAD_ID = 1;

    /**
     * <p>Identifies the value of Runnable state in a data array.</p>
     */
    public static final int DATA_RUNNABLE = 2;

    /**
     * <p>Identifies the value of Waiting state in a data array.</p>
     */
    public static final int DATA_WAITING = 3;

    /**
     * <p>Identifies the value of Blocked state in a data array.</p>
     */
    public static final int DATA_BLOCKED = 4;

    /**
     * <p>Identifies the value of Netio state in a data array.</p>
     */
    public static final int DATA_NETIO = 5;

    /**
     * <p>Identifies the time stamp in a data array.</p>
     */
    public static final int DATA_TIMESTAMP = 6;

    /**
     * <p>Minimum size of a data array.</p>
     */
    public static final int DATA_LENGTH = 7;

    protected int callTreeId;
    protected long threadId;
    protected long runnableMicro;
    protected long waitingMicro;
    protected long blockedMicro;
    protected long netioMicro;
    protected long timeStampMicro;
    /**
     * Starts at 1, so a fresh payload stands for one invocation before any merge.
     */
    protected int count = 1;
    /**
     * Either a ProbeDescriptor or another object. Equality, hashing and getDescription use only
     * its toString, while write and writeData need a ProbeDescriptor for its id.
     */
    protected Object descriptor;

    protected BasePayloadInfo()
    {
    }

    protected BasePayloadInfo(Object descriptor)
    {
        this.descriptor = descriptor;
    }

    protected BasePayloadInfo(ProbeContext context, String description)
    {
        setDescription(context, description);
    }

    /**
     * tw is passed as the metric index of setTime, so tw 2 stores the time as waiting time.
     */
    protected BasePayloadInfo(Object descriptor, long milis, int tw, int count)
    {
        this(descriptor);
        setTime(tw, milis);
        this.count = count;
    }

    public static BasePayloadInfo createEmptyPayload()
    {
        return new BasePayloadInfo();
    }

    public int getClassMarker()
    {
        return CLASS_MARKER_PLAIN;
    }

    public void setCallTreeId(int callTreeId)
    {
        this.callTreeId = callTreeId;
    }

    public void setThreadId(long threadId)
    {
        this.threadId = threadId;
    }

    public void setRunnableMicro(long runnableMicro)
    {
        this.runnableMicro = runnableMicro;
    }

    public void setWaitingMicro(long waitingMicro)
    {
        this.waitingMicro = waitingMicro;
    }

    public void setBlockedMicro(long blockedMicro)
    {
        this.blockedMicro = blockedMicro;
    }

    public void setNetioMicro(long netioMicro)
    {
        this.netioMicro = netioMicro;
    }

    public void setTimeStampMicro(long timeStampMicro)
    {
        this.timeStampMicro = timeStampMicro;
    }

    public int getCallTreeId()
    {
        return callTreeId;
    }

    public long getThreadId()
    {
        return threadId;
    }

    public long getRunnableMicro()
    {
        return runnableMicro;
    }

    public long getWaitingMicro()
    {
        return waitingMicro;
    }

    public long getBlockedMicro()
    {
        return blockedMicro;
    }

    public long getNetioMicro()
    {
        return netioMicro;
    }

    public long getTimeStampMicro()
    {
        return timeStampMicro;
    }

    public final int getPrimaryCount()
    {
        return count;
    }

    /**
     * Resolves the metric to its index and defers to the overridable index form, so subclasses
     * only need to override getCount(int).
     */
    public final int getCount(MetricInfo info)
    {
        return getCount(info.getIndex());
    }

    /**
     * Ignores the index: a plain payload has a single count, which is returned for every metric.
     */
    public int getCount(int typeWrapper)
    {
        return getPrimaryCount();
    }

    /**
     * Hook that lets subclasses insert extra counts into writeData between the count and the time.
     */
    protected void writeTimedCount(DataOutputStream ds) throws IOException
    {
        // do nothing
    }

    public final long getTime(MetricInfo info)
    {
        return getTime(info.getIndex());
    }

    public long getTime(int metricIndex)
    {
        // metric indices: 1 runnable, 2 waiting, 3 blocked, 4 total, 5 net I/O
        switch (metricIndex)
        {
            case 1:
                return getRunnableMicro();

            case 2:
                return getWaitingMicro();

            case 3:
                return getBlockedMicro();

            case 5:
                return getNetioMicro();

            // Total is the sum of the four states, so 10, 20, 30 and 40 give 100.
            case 4:
                return getRunnableMicro() + getWaitingMicro() + getBlockedMicro() + getNetioMicro();

            default:
                return getWaitingMicro();
        }
    }

    public void setTime(int metricIndex, long time)
    {
        switch (metricIndex)
        {
            case 1:
                runnableMicro = time;
                break;

            case 2:
                waitingMicro = time;
                break;

            case 3:
                blockedMicro = time;
                break;

            case 5:
                netioMicro = time;
                break;

            case 4:
                runnableMicro = time;
                break;

            default:
                waitingMicro = time;
        }
    }

    public void setAdditional(int metricIndex, long time, int count)
    {
    }

    public String toString()
    {
        return "type: " + getType() + ", descr: " + getDescription() + ", count: " + getPrimaryCount() +
                ", ct: " + getCallTreeId() + ", tm: " + getThreadId() + ", r: " + getRunnableMicro() +
                ", w: " + getWaitingMicro() + ", b: " + getBlockedMicro() + ", n: " + getNetioMicro() + ", ts: " + getTimeStampMicro();
    }

    /**
     * Only the four state times change; count, ids and timestamp stay as they are.
     */
    public void subtractTime(BasePayloadInfo payload)
    {
        runnableMicro -= payload.runnableMicro;
        waitingMicro -= payload.waitingMicro;
        blockedMicro -= payload.blockedMicro;
        netioMicro -= payload.netioMicro;
    }

    /**
     * Each product is cast to long, truncating toward zero, so 7 times 0.5 adds 3.
     */
    public void addTime(BasePayloadInfo payload, double multiplier)
    {
        runnableMicro += (long)(payload.runnableMicro * multiplier);
        waitingMicro += (long)(payload.waitingMicro * multiplier);
        blockedMicro += (long)(payload.blockedMicro * multiplier);
        netioMicro += (long)(payload.netioMicro * multiplier);
    }

    public void subtractCount(BasePayloadInfo b)
    {
        count -= b.count;
    }

    public void addCount(BasePayloadInfo b)
    {
        count += b.count;
    }

    @SuppressWarnings({"SuspiciousNameCombination"})
    public final void calcDifference(long timing[], boolean copyIds)
    {
        if (timing[DATA_TIMESTAMP] > getTimeStampMicro())
        {
            runnableMicro = timing[DATA_RUNNABLE] - runnableMicro;
            waitingMicro = timing[DATA_WAITING] - waitingMicro;
            blockedMicro = timing[DATA_BLOCKED] - blockedMicro;
            netioMicro = timing[DATA_NETIO] - netioMicro;
        } else
        {
            runnableMicro -= timing[DATA_RUNNABLE];
            waitingMicro -= timing[DATA_WAITING];
            blockedMicro -= timing[DATA_BLOCKED];
            netioMicro -= timing[DATA_NETIO];
        }
        if (copyIds)
        {
            // The call tree id is narrowed from long to int by the cast.
            callTreeId = (int) timing[DATA_CALL_TREE_ID];
            threadId = timing[DATA_THREAD_ID];
        }
    }

    public Collection<? extends BasePayloadInfo> getSecondaryPayloads()
    {
        return null;
    }

    /**
     * <p>Should be overridden in subclasses in order to return the
     * payload type.</p>
     *
     * @return assigned type
     */
    public int getType()
    {
        return 0;
    }

    /**
     * <p>Returns original ZendeNo probe descriptor.</p>
     *
     * @return {@link ProbeDescriptor} instance, or null if the descriptor is not one
     */
    public ProbeDescriptor getZendeNoDescriptor()
    {
        return descriptor instanceof ProbeDescriptor ? (ProbeDescriptor) descriptor : null;
    }

    /**
     * Field order is the wire format that readers expect; subclasses append their fields after
     * these. A descriptor that is not a ProbeDescriptor makes getZendeNoDescriptor return null,
     * and then getId throws.
     */
    public void write(DataOutput out, boolean writeSecondaries) throws IOException
    {
        // Record layout is a short type, an int descriptor id, an int count, then seven longs with
        // the call tree id widened to long among them, for 66 bytes in all.
        out.writeShort(getType());
        out.writeInt(descriptor == null
                ? 0
                : getZendeNoDescriptor().getId());
        out.writeInt(count);
        out.writeLong(callTreeId);
        out.writeLong(threadId);
        out.writeLong(runnableMicro);
        out.writeLong(waitingMicro);
        out.writeLong(blockedMicro);
        out.writeLong(netioMicro);
        out.writeLong(timeStampMicro);
    }

    public void multiplyTime(double multiplier)
    {
        runnableMicro *= multiplier;
        waitingMicro *= multiplier;
        blockedMicro *= multiplier;
        netioMicro *= multiplier;
    }

    /**
     * Times and count are summed, but the timestamp is replaced by b's, so the last merged payload
     * decides it.
     */
    public void merge(BasePayloadInfo b)
    {
        runnableMicro += b.runnableMicro;
        waitingMicro += b.waitingMicro;
        blockedMicro += b.blockedMicro;
        netioMicro += b.netioMicro;
        timeStampMicro = b.timeStampMicro;

        count += b.count;
    }

    /**
     * Same as merge, but holds this payload's monitor so that concurrent mergeAsync calls on one
     * payload do not interleave; plain merge takes no lock.
     */
    public synchronized void mergeAsync(BasePayloadInfo b)
    {
        runnableMicro += b.runnableMicro;
        waitingMicro += b.waitingMicro;
        blockedMicro += b.blockedMicro;
        netioMicro += b.netioMicro;
        timeStampMicro = b.timeStampMicro;

        count += b.count;
    }

    /**
     * Defines identity for merging and for map keys: descriptor text, call tree id, thread id and
     * type, with times and count ignored. These fields are mutable, so a payload used as a hash
     * key must keep them fixed while it is stored.
     */
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (!(o instanceof BasePayloadInfo))
            return false;

        final BasePayloadInfo b = (BasePayloadInfo) o;

        if (!isDescriptionEqual(b))
            return false;
        if (callTreeId != b.callTreeId)
            return false;
        if (threadId != b.threadId)
            return false;
        return (getType() == b.getType());
    }

    protected boolean isDescriptionEqual(BasePayloadInfo b)
    {
        if (descriptor == null)
            return b.descriptor == null;
        // A descriptor whose toString is null equals only another non-null descriptor whose
        // toString is also null.
        if (descriptor.toString() == null)
            return !(b.descriptor == null || b.descriptor.toString() != null);

        return b.descriptor != null && descriptor.toString().equals(b.descriptor.toString());
    }

    public int hashCode()
    {
        // Uses the same fields as equals, with a null descriptor or null text hashing as 0, so
        // equal payloads share a hash.
        int result = descriptor != null && descriptor.toString() != null ? descriptor.toString().hashCode() : 0;
        result = 29 * result + callTreeId;
        result = 29 * result + (int) (threadId ^ (threadId >>> 32));
        result = 29 * result + getType();
        return result;
    }

    public final String getDescription()
    {
        return descriptor == null ? "" : descriptor.toString();
    }

    /**
     * Looks the descriptor up through the context's recorder; the overload below uses
     * AnnotationHandler instead.
     */
    public final void setDescription(ProbeContext pc, String value)
    {
        descriptor = pc.getRecorder().getDescriptor(value);
    }

    public final void setDescription(String description)
    {
        descriptor = AnnotationHandler.getDescriptor(description);
    }

    public Object getMemento()
    {
        return null;
    }

    public void setMemento(Object memento)
    {
    }

    /**
     * Both calculateTime forms hand this payload to another component to fill its times, then
     * return this for chaining.
     */
    public PayloadInfo calculateTime()
    {
        AnnotationHandler.calculateTime(this);
        return this;
    }

    public BasePayloadInfo calculateTime(ProbeContext pc)
    {
        pc.getRecorder().calculateTiming2(this);
        return this;
    }

    public BasePayloadInfo discardTime()
    {
        runnableMicro = 0;
        waitingMicro = 0;
        blockedMicro = 0;
        netioMicro = 0;

        return this;
    }

    public Object getDescriptor()
    {
        return descriptor;
    }

    /**
     * Rebases the timestamp to VM start and clamps it at zero, so 500 minus 800 gives 0 rather
     * than -300.
     */
    public void substractVmStartTime(long vmStartMicro)
    {
        timeStampMicro -= vmStartMicro;
        if (timeStampMicro < 0)
            timeStampMicro = 0;
    }

    public void setDeferred()
    {
        // Marks deferral by negating a positive call tree id, so 42 becomes -42, which the
        // deferred classes report through isDeferred. Zero and negative ids stay as they are, so
        // repeated calls change nothing further.
        if (getCallTreeId() > 0)
        {
            setCallTreeId(-getCallTreeId());
        }
    }

    /**
     * Zeroes the times and count through discardTime, which subclasses extend to cover their extra
     * times; ids, timestamp and descriptor stay.
     */
    public void clear()
    {
        discardTime();
        count = 0;
    }

    /**
     * This is a shallow Object.clone: the copy shares the descriptor and any other referenced
     * objects. The catch branch is not reached, because the class implements Cloneable.
     */
    public Object clone()
    {
        try
        {
            return super.clone();
        } catch (CloneNotSupportedException e)
        {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * The requested call tree methods are supported only by the deferred payload classes, which
     * override them; on a plain payload they throw.
     */
    public long getRequestedCallTreeId()
    {
        throw new UnsupportedOperationException("getRequestedCallTreeId not supported");
    }

    public void setRequestedCallTreeId(long requestedTreeId)
    {
        throw new UnsupportedOperationException("setRequestedCallTreeId not supported");
    }

    public void deferredPayloadTree(boolean deferred)
    {
        throw new UnsupportedOperationException("deferredPayloadTree not supported");
    }

    public void setCount(int count)
    {
        this.count = count;
    }

    /**
     * Adds the descriptor under its text when it is a ProbeDescriptor; an existing entry with the
     * same text is replaced.
     */
    public void addAllDescriptors(Map<String, ProbeDescriptor> aggregated)
    {
        if (descriptor instanceof ProbeDescriptor && descriptor.toString() != null)
        {
            aggregated.put(descriptor.toString(), (ProbeDescriptor) descriptor);
        }
    }

    public boolean isInvalid()
    {
        return callTreeId == INVALID_CALL_TREE_ID;
    }

    /**
     * Copies the ids, four times and timestamp from a snapshot array that must hold at least
     * DATA_LENGTH entries; the call tree id is cast down to int.
     */
    public void copyData(long data[])
    {
        callTreeId = (int) data[DATA_CALL_TREE_ID];
        threadId = data[DATA_THREAD_ID];
        runnableMicro = data[DATA_RUNNABLE];
        waitingMicro = data[DATA_WAITING];
        blockedMicro = data[DATA_BLOCKED];
        netioMicro = data[DATA_NETIO];
        timeStampMicro = data[DATA_TIMESTAMP];
    }

    /**
     * Takes only the ids and timestamp from the async site; times and count are left unchanged.
     */
    public void copyData(AsyncSite source)
    {
        callTreeId = source.getCallTreeId();
        threadId = source.getThreadId();
        timeStampMicro = source.getTimeStampMicro();
    }

    /**
     * Scales the times down by integer division, so 1000 at rate 3 gives 333, and a rate of zero
     * throws ArithmeticException. Ids and timestamp are copied as they are.
     */
    public void copyData(BasePayloadInfo source, int samplingRate)
    {
        runnableMicro = source.runnableMicro / samplingRate;
        waitingMicro = source.waitingMicro / samplingRate;
        blockedMicro = source.blockedMicro / samplingRate;
        netioMicro = source.netioMicro / samplingRate;

        callTreeId = source.callTreeId;
        threadId = source.threadId;
        timeStampMicro = source.timeStampMicro;
    }

    /**
     * Like copyData(long[]), but leaves the ids untouched.
     */
    public void copyTiming(long[] data)
    {
        runnableMicro = data[DATA_RUNNABLE];
        waitingMicro = data[DATA_WAITING];
        blockedMicro = data[DATA_BLOCKED];
        netioMicro = data[DATA_NETIO];
        timeStampMicro = data[DATA_TIMESTAMP];
    }

    public void setTimestamp(long timestamp)
    {
        timeStampMicro = timestamp;
    }

    public boolean isDeferred()
    {
        return false;
    }

    /**
     * Applies the same difference rule as calcDifference(long[], boolean), but fills the call tree
     * id only while it is still 0 and never touches the thread id.
     */
    public void calcDifference(long[] data)
    {
        if (callTreeId == 0) callTreeId = (int) data[DATA_CALL_TREE_ID];
        if (data[DATA_TIMESTAMP] > getTimeStampMicro())
        {
            runnableMicro = data[DATA_RUNNABLE] - runnableMicro;
            waitingMicro = data[DATA_WAITING] - waitingMicro;
            blockedMicro = data[DATA_BLOCKED] - blockedMicro;
            netioMicro = data[DATA_NETIO] - netioMicro;
        } else
        {
            runnableMicro -= data[DATA_RUNNABLE];
            waitingMicro -= data[DATA_WAITING];
            blockedMicro -= data[DATA_BLOCKED];
            netioMicro -= data[DATA_NETIO];
        }
    }

    /**
     * Emits the descriptor id, the count for the hotspot index, whatever writeTimedCount adds, and
     * the time. Then each secondary follows as a true flag with its type, id, count and time, and
     * a closing false flag ends the list. Each descriptor is also passed to the probe store.
     */
    public void writeData(DataOutputStream os, int hotspotIndex, ProbeStore probeStore) throws IOException
    {
        ProbeDescriptor descriptor = getZendeNoDescriptor();
        probeStore.write(descriptor);
        os.writeInt(descriptor.getId());
        os.writeInt(getCount(hotspotIndex));
        writeTimedCount(os);
        os.writeLong(getTime(hotspotIndex));
        Collection<? extends BasePayloadInfo> secondaries = getSecondaryPayloads();
        if (secondaries != null)
            for (BasePayloadInfo secondary : secondaries)
            {
                os.writeBoolean(true);
                os.writeInt(secondary.getType());
                descriptor = secondary.getZendeNoDescriptor();
                os.writeInt(descriptor.getId());
                os.writeInt(secondary.getCount(hotspotIndex));
                os.writeLong(secondary.getTime(hotspotIndex));
                probeStore.write(descriptor);
            }
        os.writeBoolean(false);
    }
}
