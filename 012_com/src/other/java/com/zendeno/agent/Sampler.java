/*
 * Daemon thread at maximum priority that, once native initialisation succeeds, samples forever.
 * Each round reads heap totals, reports the used share of maximum heap to ProfilerSink, then
 * sleeps for as long as the native doSampling returns. After MBEAN_DELAY rounds it registers the
 * MBean once.
 */
package com.zendeno.agent;

public class Sampler extends Thread {

    private native int doSampling(long memoryCurrent, long memoryMax, int[] ints);

    native void initDescriptions(String[] descriptions, int[] types, long[] thresholds);

    private native boolean initNative();

    public Sampler(String str) {
        super(str);
        setDaemon(true);
        setPriority(10);
    }

    /**
     * Starts the thread only if native initialisation succeeds, and returns whether it started.
     */
    public boolean startConditional() {
        if (initNative()) {
            start();
            return true;
        }
        return false;
    }

    public void run() {
        SampleSource sampleSource;
        // Version strings are compared as text, so "1.5.0" and "1.6" count as at least 1.5; older
        // runtimes get a source with no samples.
        if (System.getProperty("java.version").compareTo("1.5") >= 0) {
            sampleSource = new ModernSampleSource();
        } else {
            sampleSource = new NoopSampleSource();
        }
        sampleSource.attach(this);
        boolean supportsOldGen = System.getProperty("java.version").compareTo("1.4") >= 0;
        Runtime runtime = Runtime.getRuntime();
        int sleepCount = 1;
        while (true) {
            // Any Throwable, including an interrupted sleep, is swallowed so sampling never stops.
            try {
                int[] buffer = sampleSource.getBuffer();
                long memoryCurrent = runtime.totalMemory();
                long memoryFree = runtime.freeMemory();
                int oldGenPercentage = -1;
                if (supportsOldGen) {
                    long maxMemory = getMaxMemory(runtime);
                    if (maxMemory != Long.MAX_VALUE) {
                        // Used heap as a percentage of max: total 200 MB and free 50 MB with max
                        // 500 MB give 150*100/500 = 30; it stays -1 when max is unknown.
                        oldGenPercentage = (int) ((memoryCurrent - memoryFree) * 100L / maxMemory);
                    }
                }
                ProfilerSink.instance.reportSample(oldGenPercentage, sampleSource.getIndex());
                // The native call gets the current total and free memory and returns the sleep
                // time in milliseconds for the next round.
                Thread.sleep(doSampling(memoryCurrent, memoryFree, buffer));
                // With MBEAN_DELAY 3, the count goes 1→2→3 over two rounds; the third round
                // registers and moves it to 4, after which neither branch runs again.
                if (sleepCount == Agent.MBEAN_DELAY) {
                    Agent.registerMBean();
                    sleepCount++;
                } else if (sleepCount < Agent.MBEAN_DELAY) {
                    sleepCount++;
                }
            } catch (Throwable th) {
            }
        }
    }

    private long getMaxMemory(Runtime runtime) {
        return runtime.maxMemory();
    }

    private static class NoopSampleSource implements SampleSource {

        private final static int[] EMPTY_SAMPLES = new int[0];

        public int[] getBuffer() {
            return EMPTY_SAMPLES;
        }

        public void attach(Sampler sampler) {
        }

        public int getIndex() {
            // -1 marks that no sample index exists.
            return -1;
        }
    }

    public interface SampleSource {

        int [] getBuffer();

        void attach(Sampler sampler);

        int getIndex();
    }
}
