/*
 * Extends DeferrablePayloadInfo with two extra time/count pairs at indices 10 and 11, and passes
 * other indices to the superclass. Each operation first runs the superclass version and then
 * updates its own slots, reading the other payload through getTime and getCount at 10 and 11.
 * Times are scaled by addTime and multiplyTime and cleared by discardTime, but counts are only
 * added or subtracted. write and readFields use the layout of the superclass fields, then two
 * longs, then two ints, so they must change together. Marker 3 maps back here through
 * DeferrablePayloadInfo.create.
 */
package com.zendeno.agent.probe.payload;

import com.zendeno.agent.probe.NodeRegistry;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class TwoSlotPayload extends DeferrablePayloadInfo
{
    //~ Instance fields --------------------------------------------------------

    private long timeA;
    private long timeB;
    /**
     * Protected, so subclasses can change the counts directly.
     */
    protected int countA;
    protected int countB;

    //~ Constructors -----------------------------------------------------------

    public TwoSlotPayload()
    {
    }

    private TwoSlotPayload(int type, Object descriptor)
    {
        // Used by copy. A copy keeps type and descriptor with count 1 and empty slots.
        super(type, descriptor, 0, 1, 0);
    }

    //~ Methods ----------------------------------------------------------------

    public DeferrablePayloadInfo copy()
    {
        return new TwoSlotPayload(type, getDescriptor());
    }

    public int getClassMarker()
    {
        return 3;
    }

    public void setAdditional(int index, long a, int b)
    {
        // Sets a time and its count together. Indices other than 10 and 11 are ignored without
        // error, and nothing is passed to the superclass.
        switch (index)
        {
        case 10:
            timeA = a;
            countA = b;
            break;
        case 11:
            timeB = a;
            countB = b;
        }
    }

    public int getCount(int index)
    {
        switch (index)
        {
        case 10:
            return countA;
        case 11:
            return countB;
        default:
            // Other indices go to the superclass.
            return super.getCount(index);
        }
    }

    public long getTime(int index)
    {
        switch (index)
        {
        case 10:
            return timeA;
        case 11:
            return timeB;
        default:
            // Other indices go to the superclass.
            return super.getTime(index);
        }
    }

    public void setTime(int index, long time)
    {
        switch (index)
        {
        case 10:
            timeA = time;
            break;
        case 11:
            timeB = time;
            break;
        default:
            // Other indices go to the superclass.
            super.setTime(index, time);
            break;
        }
    }

    public void subtractTime(BasePayloadInfo probePayloadInfo)
    {
        super.subtractTime(probePayloadInfo);

        this.timeA -= probePayloadInfo.getTime(10);
        // A missing slot on the other payload reads as whatever its getTime returns for that
        // index.
        this.timeB -= probePayloadInfo.getTime(11);
    }

    public void addTime(BasePayloadInfo probePayloadInfo, double v)
    {
        super.addTime(probePayloadInfo, v);

        // Truncated toward zero. Example: 9 with v = 0.5 gives 4.
        timeA += (long)(probePayloadInfo.getTime(10) * v);
        timeB += (long)(probePayloadInfo.getTime(11) * v);
    }

    public void subtractCount(BasePayloadInfo probePayloadInfo)
    {
        super.subtractCount(probePayloadInfo);

        // Counts are subtracted slot by slot and can go negative.
        this.countA -= probePayloadInfo.getCount(10);
        this.countB -= probePayloadInfo.getCount(11);
    }

    public void addCount(BasePayloadInfo probePayloadInfo)
    {
        super.addCount(probePayloadInfo);

        countA += probePayloadInfo.getCount(10);
        countB += probePayloadInfo.getCount(11);
    }

    public void write(DataOutput outputStream, boolean compress)
        throws IOException
    {
        // Both longs come before both ints, the order that readFields expects.
        super.write(outputStream, compress);
        outputStream.writeLong(timeA);
        outputStream.writeLong(timeB);
        outputStream.writeInt(countA);
        outputStream.writeInt(countB);
    }

    public void multiplyTime(double factor)
    {
        super.multiplyTime(factor);

        // Only the times are scaled. countA and countB stay as they are.
        timeA *= factor;
        timeB *= factor;
    }

    public void merge(BasePayloadInfo probePayloadInfo)
    {
        super.merge(probePayloadInfo);

        // Unlike addTime, merge adds the times unscaled and also adds the counts.
        timeA += probePayloadInfo.getTime(10);
        timeB += probePayloadInfo.getTime(11);

        countA += probePayloadInfo.getCount(10);
        countB += probePayloadInfo.getCount(11);

    }

    /**
     * The monitor is the instance. Plain merge takes no lock.
     */
    public synchronized void mergeAsync(BasePayloadInfo probePayloadInfo)
    {
        super.mergeAsync(probePayloadInfo);

        timeA += probePayloadInfo.getTime(10);
        timeB += probePayloadInfo.getTime(11);

        countA += probePayloadInfo.getCount(10);
        countB += probePayloadInfo.getCount(11);

    }

    public BasePayloadInfo discardTime()
    {
        // Counts survive. Only the two slot times are reset.
        this.timeA = 0l;
        this.timeB = 0l;

        return super.discardTime();
    }

    public void readFields(
            DataInput payloadReader, NodeRegistry descriptionPool, int version,
            boolean compress)
        throws
        IOException
    {
        super.readFields(payloadReader, descriptionPool, version, compress);
        // The extra fields are read whatever the version.
        timeA = payloadReader.readLong();
        timeB = payloadReader.readLong();
        countA = payloadReader.readInt();
        countB = payloadReader.readInt();
    }
}
