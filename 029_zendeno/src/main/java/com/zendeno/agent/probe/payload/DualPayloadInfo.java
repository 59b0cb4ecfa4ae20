/*
 * Extends the base payload with two extra time and count pairs, addressed as metric indices 10 and
 * 11, while other indices pass to the base. Every arithmetic and merge operation first runs the
 * base version, then applies the same step to the extra pairs. It reads the other payload through
 * getTime and getCount, so that payload's own index mapping decides the values. The wire form is
 * the base fields followed by both times and both counts.
 */
package com.zendeno.agent.probe.payload;

import java.io.DataOutput;
import java.io.IOException;

/**
 * <p>This class contains measurement payloads with <strong>four</strong> measured metrics:
 * two <em>hit numbers</em> and two <em>response times</em></p>
 */
public class DualPayloadInfo extends BasePayloadInfo
{
    protected long firstTime;
    protected long secondTime;
    protected int firstCount;
    protected int secondCount;

    protected DualPayloadInfo(Object descriptor)
    {
        super(descriptor);
    }

    public int getClassMarker()
    {
        return CLASS_MARKER_ADDITIONAL_2;
    }

    /**
     * Any index other than 10 or 11 is ignored, so the base times and count are never set here.
     */
    public void setAdditional(int metricIndex, long time, int count)
    {
        // metric index 10 selects the first, 11 the second time and count
        switch (metricIndex)
        {
            case 10:
                firstTime = time;
                firstCount = count;
                break;

            case 11:
                secondTime = time;
                secondCount = count;
                break;
        }
    }

    public int getCount(int metricIndex)
    {
        switch (metricIndex)
        {
            case 10:
                return firstCount;

            case 11:
                return secondCount;

            default:
                return super.getCount(metricIndex);
        }
    }

    public long getTime(int metricIndex)
    {
        switch (metricIndex)
        {
            case 10:
                return firstTime;

            case 11:
                return secondTime;

            default:
                return super.getTime(metricIndex);
        }
    }

    public void setTime(int metricIndex, long time)
    {
        switch (metricIndex)
        {
            case 10:
                firstTime = time;
                break;

            case 11:
                secondTime = time;
                break;

            default:
                super.setTime(metricIndex, time);
        }
    }

    public void subtractTime(BasePayloadInfo payload)
    {
        super.subtractTime(payload);
        firstTime -= payload.getTime(10);
        secondTime -= payload.getTime(11);
    }

    public void addTime(BasePayloadInfo payload, double multiplier)
    {
        super.addTime(payload, multiplier);
        firstTime += (long)(payload.getTime(10) * multiplier);
        secondTime += (long) (payload.getTime(11) * multiplier);
    }

    public void subtractCount(BasePayloadInfo b)
    {
        super.subtractCount(b);
        firstCount -= b.getCount(10);
        secondCount -= b.getCount(11);
    }

    /**
     * Counts for indices 10 and 11 come from b.getCount, which on a plain base payload returns its
     * primary count.
     */
    public void addCount(BasePayloadInfo b)
    {
        super.addCount(b);
        firstCount += b.getCount(10);
        secondCount += b.getCount(11);
    }

    /**
     * Adds 24 bytes after the base record, two longs then two ints, so a 66-byte base record
     * becomes 90 bytes.
     */
    public void write(DataOutput out, boolean writeSecondaries) throws IOException
    {
        super.write(out, writeSecondaries);
        out.writeLong(firstTime);
        out.writeLong(secondTime);
        out.writeInt(firstCount);
        out.writeInt(secondCount);
    }

    /**
     * Each compound assignment truncates back to long, so a firstTime of 7 with multiplier 0.5
     * becomes 3.
     */
    public void multiplyTime(double multiplier)
    {
        super.multiplyTime(multiplier);
        firstTime *= multiplier;
        secondTime *= multiplier;
    }

    public void merge(BasePayloadInfo b)
    {
        super.merge(b);
        firstTime += b.getTime(10);
        secondTime += b.getTime(11);

        firstCount += b.getCount(10);
        secondCount += b.getCount(11);
    }

    /**
     * Holds this payload's monitor for the whole update, and the inherited mergeAsync re-enters
     * the same lock, so the base and extra fields change together.
     */
    public synchronized void mergeAsync(BasePayloadInfo b)
    {
        super.mergeAsync(b);
        firstTime += b.getTime(10);
        secondTime += b.getTime(11);

        firstCount += b.getCount(10);
        secondCount += b.getCount(11);
    }

    /**
     * Only the extra times are zeroed; firstCount and secondCount keep their values.
     */
    public BasePayloadInfo discardTime()
    {
        firstTime = 0;
        secondTime = 0;

        return super.discardTime();
    }
}
