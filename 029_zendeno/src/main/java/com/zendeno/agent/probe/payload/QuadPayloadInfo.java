/*
 * Extends the base payload with four extra times at metric indices 10 to 13 and adds no counts, so
 * getCount returns the primary count for these indices. Arithmetic, merging and discardTime each
 * run the base step first, then apply the same step to the four extra times, reading the other
 * payload through getTime. Its record is the base fields followed by the four times.
 */
package com.zendeno.agent.probe.payload;

import java.io.DataOutput;
import java.io.IOException;

/**
 * <p>This class contains measurement payloads with <strong>four</strong> additional
 * measured <em>response times</em>.</p>
 */
public class QuadPayloadInfo extends BasePayloadInfo
{
    protected long firstTime;
    protected long secondTime;
    protected long thirdTime;
    protected long fourthTime;

    protected QuadPayloadInfo(Object descriptor)
    {
        super(descriptor);
    }

    public int getClassMarker()
    {
        return CLASS_MARKER_ADDITIONAL_4;
    }

    /**
     * The count argument is dropped because this class keeps no extra counts; an index outside 10
     * to 13 lands in the base setTime.
     */
    public void setAdditional(int metricIndex, long time, int count)
    {
        setTime(metricIndex, time);
    }

    public long getTime(int metricIndex)
    {
        // metric indices 10 to 13 select the four additional times
        switch (metricIndex)
        {
            case 10:
                return firstTime;

            case 11:
                return secondTime;

            case 12:
                return thirdTime;

            case 13:
                return fourthTime;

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

            case 12:
                thirdTime = time;
                break;

            case 13:
                fourthTime = time;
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
        thirdTime -= payload.getTime(12);
        fourthTime -= payload.getTime(13);
    }

    /**
     * Each product is truncated toward zero before it is added, so 5 times 0.5 adds 2.
     */
    public void addTime(BasePayloadInfo payload, double multiplier)
    {
        super.addTime(payload, multiplier);
        firstTime += (long) (payload.getTime(10) * multiplier);
        secondTime += (long)(payload.getTime(11) * multiplier);
        thirdTime += (long)(payload.getTime(12) * multiplier);
        fourthTime += (long)(payload.getTime(13) * multiplier);
    }

    /**
     * Appends four longs, 32 bytes, so a 66-byte base record becomes 98 bytes; readers must expect
     * exactly this order.
     */
    public void write(DataOutput out, boolean writeSecondaries) throws IOException
    {
        super.write(out, writeSecondaries);
        out.writeLong(firstTime);
        out.writeLong(secondTime);
        out.writeLong(thirdTime);
        out.writeLong(fourthTime);
    }

    public void multiplyTime(double multiplier)
    {
        super.multiplyTime(multiplier);
        firstTime *= multiplier;
        secondTime *= multiplier;
        thirdTime *= multiplier;
        fourthTime *= multiplier;
    }

    public void merge(BasePayloadInfo b)
    {
        super.merge(b);

        firstTime += b.getTime(10);
        secondTime += b.getTime(11);
        thirdTime += b.getTime(12);
        fourthTime += b.getTime(13);
    }

    /**
     * Synchronized on this like the base mergeAsync, which it re-enters, so the base and extra
     * times update under one lock.
     */
    public synchronized void mergeAsync(BasePayloadInfo b)
    {
        super.mergeAsync(b);

        firstTime += b.getTime(10);
        secondTime += b.getTime(11);
        thirdTime += b.getTime(12);
        fourthTime += b.getTime(13);
    }

    /**
     * Zeroes the extra times before the base times; the primary count is left as it is.
     */
    public BasePayloadInfo discardTime()
    {
        firstTime = 0;
        secondTime = 0;
        thirdTime = 0;
        fourthTime = 0;

        return super.discardTime();
    }
}
