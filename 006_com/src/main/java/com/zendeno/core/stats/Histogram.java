package com.zendeno.core.stats;

/**
 * Count, sum, average and maximum of a set of durations in nanoseconds.
 */
public abstract class Histogram {

    protected abstract long[][] sampleSets();

    public int getCount() {
        int count = 0;
        for (long[] samples : sampleSets()) {
            count += samples.length;
        }
        return count;
    }

    public long getSumNanos() {
        long sum = 0;
        for (long[] samples : sampleSets()) {
            for (long sample : samples) {
                sum += sample;
            }
        }
        return sum;
    }

    public long getAverageNanos() {
        int count = getCount();
        return count == 0 ? 0 : getSumNanos() / count;
    }

    public long getMaximumNanos() {
        long max = 0;
        for (long[] samples : sampleSets()) {
            for (long sample : samples) {
                max = Math.max(max, sample);
            }
        }
        return max;
    }

    /**
     * The durations of one kind of event.
     */
    public static class Single extends Histogram {
        private long[] samples = new long[0];

        public long[] getSamples() {
            return samples;
        }

        public void setSamples(long[] samples) {
            this.samples = samples;
        }

        @Override
        protected long[][] sampleSets() {
            return new long[][] {samples};
        }
    }

    /**
     * The durations of two kinds of events taken together.
     */
    public static class Combined extends Histogram {
        private final Single first;
        private final Single second;

        public Combined(Single first, Single second) {
            this.first = first;
            this.second = second;
        }

        @Override
        protected long[][] sampleSets() {
            return new long[][] {first.getSamples(), second.getSamples()};
        }
    }
}
