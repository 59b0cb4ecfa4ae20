package com.zendeno.core.profile;

import com.zendeno.core.model.ThreadData;
import com.zendeno.core.util.collections.intervals.Intervals;
import com.zendeno.core.util.collection.primitive.SampleCounter;

/**
 * A time series holder for a value.
 */
public class ValueHolder<H extends ThreadData> extends NamedItem
{
    /**
     * Value whose states are run through the time series.
     */
    private H value;

    /**
     * Create an instance holding the given value.
     *
     * @param value value
     */
    public ValueHolder(H value)
    {
        // The name is set from the value by setValue, so null is only temporary.
        super(null);
        setValue(value);
    }

    protected ValueHolder()
    {
        super("");
    }

    /**
     * Set a new value. Its states are appended; the first one is skipped if it
     * repeats the last recorded state.
     *
     * @param value value
     */
    public synchronized void setValue(H value)
    {
        this.value = value;
        // The value must not be null. It supplies the name as well as the states.
        setName(value.getName());
        byte states[] = value.getStates();
        int times[] = value.getStateTimes();


        // This is the start offset into the new states. 1 skips a first state that equals the last
        // stored one, e.g. stored [1,2] and new [2,3] appends only 3.
        int times2 = 0;
        int count = getState().size();
        if (count > 0 && states.length > 0) {
            byte a0 = (byte) getState().getValues().get(count - 1);
            byte b = states[0];

            if (a0 == b) times2 = 1;
        }

        // Nothing is added when no states remain after the skip.
        if (states.length > times2) {
            add(states, times, times2);
        }
    }

    /**
     * Get current value.
     *
     * @return value
     */
    public H getValue()
    {
        return value;
    }

    @Override
    protected void aggregate(int index, SampleCounter timeStates, Intervals states, long aggregates[])
    {
        aggregates[0] = computeIndex(index, timeStates, states);
    }

    private long computeIndex(int index, SampleCounter timeStates, Intervals states)
    {
        // If the next-but-one time is set, take the sample of the longer of the
        // two adjacent intervals.
        int elements = 3;
        // Falls back to the sample at index when there are fewer than three interval bounds from
        // index on, or when the third bound is 0.
        if (index > states.size() - elements || states.get(index + 2) == 0)
        {
            // The simple case.
            return timeStates.get(index);
        } else
        {
            // Lengths of the two adjacent intervals. On a tie the later sample wins.
            int used = states.get(index + 1) - states.get(index);
            int missed = states.get(index + 2) - states.get(index + 1);

            if (used > missed) return timeStates.get(index);
            else return timeStates.get(index + 1);
        }
    }

    public int searchIndex(int time, Intervals states, int count)
    {
        int result = AbstractTimeSeries.binarySearch(states, time, count);

        // Convert result to index in discrete interval series.
        if (result < 0) result = -result - 2;

        // Stay inside of the array bounds.
        return Math.min(Math.max(0, result), count);
    }
}
