/*
 * Extends DeferrablePayloadInfo with four extra long times that getTime and setTime reach at
 * indices 10 to 13, and passes every other index to the superclass. Each arithmetic operation
 * first runs the superclass version and then applies the same step to the four slots. It reads the
 * other payload through getTime(10..13), so the other payload's class decides what those indices
 * return. write and readFields put the four longs after the superclass fields in order A to D, so
 * the two must change together. Marker 4 maps back to this class through
 * DeferrablePayloadInfo.create.
 */
package com.zendeno.agent.probe.payload;

import com.zendeno.agent.probe.NodeRegistry;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class QuadSlotPayload extends DeferrablePayloadInfo
{
    //~ Instance fields --------------------------------------------------------

    private long timeA;
    private long timeB;
    private long timeC;
    private long timeD;

    //~ Constructors -----------------------------------------------------------

    public QuadSlotPayload()
    {
    }

    private QuadSlotPayload(int type, Object descriptor)
    {
        // Used by copy. The arguments are time 0, count 1 and raw byte size 0, so a copy keeps
        // only the type and descriptor, and its four slots start at zero.
        super(type, descriptor, 0, 1, 0);
    }

    //~ Methods ----------------------------------------------------------------

    public DeferrablePayloadInfo copy()
    {
        return new QuadSlotPayload(type, getDescriptor());
    }

    public int getClassMarker()
    {
        return 4;
    }

    public void setAdditional(int index, long a, int b)
    {
        // The int argument is ignored, so setAdditional(12, t, n) does the same as setTime(12, t).
        setTime(index, a);
    }

    public long getTime(int index)
    {
        switch (index)
        {
        case 10:
            return timeA;
        case 11:
            return timeB;
        case 12:
            return timeC;
        case 13:
            return timeD;
        default:
            // Indices outside 10 to 13 go to the superclass.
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
        case 12:
            timeC = time;
            break;
        case 13:
            timeD = time;
            break;
        default:
            super.setTime(index, time);
            break;
        }
    }

    public void subtractTime(BasePayloadInfo probePayloadInfo)
    {
        super.subtractTime(probePayloadInfo);

        // Subtracts slot by slot. If the other payload returns 0 for an index, that slot is
        // unchanged.
        timeA -= probePayloadInfo.getTime(10);
        timeB -= probePayloadInfo.getTime(11);
        timeC -= probePayloadInfo.getTime(12);
        timeD -= probePayloadInfo.getTime(13);
    }

    public void addTime(BasePayloadInfo probePayloadInfo, double v)
    {
        super.addTime(probePayloadInfo, v);

        // Each scaled product is truncated toward zero. Example: 7 with v = 0.5 gives 3.5, which
        // becomes 3.
        timeA += (long)(probePayloadInfo.getTime(10) * v);
        timeB += (long)(probePayloadInfo.getTime(11) * v);
        timeC += (long)(probePayloadInfo.getTime(12) * v);
        timeD += (long)(probePayloadInfo.getTime(13) * v);
    }

    public void write(DataOutput outputStream, boolean compress)
        throws IOException
    {
        // Layout is the superclass fields, then timeA, timeB, timeC and timeD as longs. readFields
        // reads them in the same order.
        super.write(outputStream, compress);
        outputStream.writeLong(timeA);
        outputStream.writeLong(timeB);
        outputStream.writeLong(timeC);
        outputStream.writeLong(timeD);
    }

    public void multiplyTime(double factor)
    {
        super.multiplyTime(factor);

        // The compound assignment multiplies in double and narrows back to long. Example: 5 with
        // factor 0.5 becomes 2.
        timeA *= factor;
        timeB *= factor;
        timeC *= factor;
        timeD *= factor;
    }

    public void merge(BasePayloadInfo probePayloadInfo)
    {
        super.merge(probePayloadInfo);

        timeA += probePayloadInfo.getTime(10);
        timeB += probePayloadInfo.getTime(11);
        timeC += probePayloadInfo.getTime(12);
        timeD += probePayloadInfo.getTime(13);
    }

    /**
     * Synchronized on the instance, while merge is not, so the lock only orders mergeAsync calls
     * with each other.
     */
    public synchronized void mergeAsync(BasePayloadInfo probePayloadInfo)
    {
        super.mergeAsync(probePayloadInfo);

        timeA += probePayloadInfo.getTime(10);
        timeB += probePayloadInfo.getTime(11);
        timeC += probePayloadInfo.getTime(12);
        timeD += probePayloadInfo.getTime(13);
    }

    public BasePayloadInfo discardTime()
    {
        // The slots are zeroed before the superclass result is returned.
        this.timeA = 0;
        this.timeB = 0;
        this.timeC = 0;
        this.timeD = 0;

        return super.discardTime();
    }

    public void readFields(
            DataInput payloadReader, NodeRegistry descriptionPool, int version,
            boolean compress)
        throws
        IOException
    {
        super.readFields(payloadReader, descriptionPool, version, compress);
        // The four longs are read whatever the version or compress value.
        timeA = payloadReader.readLong();
        timeB = payloadReader.readLong();
        timeC = payloadReader.readLong();
        timeD = payloadReader.readLong();
    }
}
