/*
 * A daemon thread that, about once per second, collects heap figures, values from a management
 * data provider, and custom MBean and script telemetry values, and hands them all to native
 * doSampling. It then feeds heap and provider usage percentages to threshold triggers and runs
 * probe sampling when the native call asks for it. Descriptions of the provider's values are
 * registered natively on the first run only. The custom MBean and script lists are static and are
 * replaced wholesale, from XML configuration or from a serialized message. Each replacement
 * re-registers their descriptions natively, with type 11 for MBeans and 12 for scripts, in the
 * same order the sampler later reports their values.
 */
package com.zendeno.agent.sampler;

import com.zendeno.agent.AttachManager;
import com.zendeno.agent.config.ConfigElements;
import com.zendeno.agent.config.SessionLoader;
import com.zendeno.agent.io.AgentInput;
import com.zendeno.agent.mbean.AttributePaths;
import com.zendeno.agent.mbean.MBeanManager;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.scripts.TelemetryScript;
import com.zendeno.agent.triggers.ThresholdTriggerManager;
import com.zendeno.agent.triggers.nanoxml.XMLElement;
import com.zendeno.agent.util.AgentStartupHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

public class Sampler extends Thread {
    /**
     * A ResourceSampler is used only if java.lang.management.MemoryUsage can be loaded; otherwise
     * a provider that reports nothing takes its place.
     */
    private static final DataProvider managementDataProvider = initDataProvider();
    /**
     * The first run() clears this flag, so later Sampler threads skip descriptor registration.
     */
    private static boolean firstInit = true;

    private static final List<MBeanTelemetry> mBeanTelemetries = new ArrayList<MBeanTelemetry>();
    private static final List<ScriptTelemetry> scriptTelemetries = new ArrayList<ScriptTelemetry>();

    /**
     * The custom value and error arguments are null when no telemetries of that kind exist. The
     * boolean result decides whether ProbeHandler.doSampling runs in this cycle.
     */
    private static native boolean doSampling(long totalMemory, long freeMemory, long[] scalars, long[] customAbsoluteValues,
                                             long[] customScriptValues, Object[] customErrors);

    private static native void initDescriptions(String[] names, int[] indices, long[] values, long maximumHeap, int type);

    private static DataProvider initDataProvider() {
        try {
            Class.forName("java.lang.management.MemoryUsage");
            return new ResourceSampler();
        } catch (Throwable t) {
            return new EmptyDataProvider();
        }
    }

    /**
     * Each branch uses only one of the scale arguments. Floating values are multiplied by
     * factorBytes and truncated, so 2.7 with factor 1 gives 2. A BigDecimal is shifted by decimals
     * digits, so 1.25 with 2 decimals gives 125. Any other Number is multiplied by factorBytes, so
     * 3 with 1024 gives 3072.
     */
    public static long getTelemetryValue(Number value, int factorBytes, int decimals) {
        if (value instanceof Double || value instanceof Float) {
            return (long)(value.doubleValue() * factorBytes);
        } else if (value instanceof BigDecimal) {
            return ((BigDecimal)value).movePointRight(decimals).longValue();
        } else {
            return value.longValue() * factorBytes;
        }
    }

    public Sampler(String name) {
        super(name);
        // As a daemon, the thread does not keep the JVM alive, and it samples at the highest
        // priority.
        setDaemon(true);
        setPriority(MAX_PRIORITY);
    }

    public void run() {
        // The 2000 ms default applies only to an IBM VM running JBoss that was not attached. The
        // zendeno.sampleDelay property overrides it either way.
        int delay = Integer.getInteger("zendeno.sampleDelay",
                                       !AttachManager.attachMode && isIBM() && isJBoss() ? 2000 : 0);
        if (delay > 0) {
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (firstInit) {
            firstInit = false;
            initAllDescriptions();
        }
        // The provider is reset at the start of every run(), after any first-time description
        // registration and before the first sample.
        managementDataProvider.reset();
        Runtime runtime = Runtime.getRuntime();
        int delayMs = 1;
        while (true) {
            try {
                long[] customAbsoluteValues = managementDataProvider.sample(true);
                long totalMemory = runtime.totalMemory();
                long availableMemory = runtime.freeMemory();
                int percentUsedMemory = -1;
                long maxMemory = runtime.maxMemory();
                // Long.MAX_VALUE means the heap has no limit, so the percentage stays -1 for the
                // trigger manager.
                if (maxMemory != Long.MAX_VALUE) {
                    // The multiplication is done in long before the division, so small ratios do
                    // not truncate to 0. For example, total 512 MB, free 128 MB and max 1024 MB
                    // give 38400/1024, which is 37.
                    percentUsedMemory = (int)(((totalMemory - availableMemory) * 100) / maxMemory);
                }
                boolean hasProbeSampling = doSampling(totalMemory, availableMemory, customAbsoluteValues,
                                                      getMBeanData(), getScriptData(), getMBeanErrors());

                ThresholdTriggerManager.sample(percentUsedMemory, managementDataProvider.getUsagePercent());

                // Probe sampling runs while holding the Java collector's telemetryTimes lock,
                // which keeps it from overlapping any other code that locks that object.
                synchronized (ProbeHandler.getJavaCollector().telemetryTimes) {
                    if (hasProbeSampling) {
                        ProbeHandler.doSampling();
                    }
                }
            } catch (Throwable t) {
                // Any failure in a cycle is swallowed, followed by a one-second pause, so the loop
                // never ends because of a sampling error.
                try {
                    Thread.sleep(1000);
                    delayMs = AgentStartupHelper.nextBackoff(delayMs);
                } catch (Throwable t2) {
                }
                continue;
            }

            try {
                // This sleep sets the roughly one-second sampling period.
                Thread.sleep(1000);
                delayMs = AgentStartupHelper.nextBackoff(delayMs);
            } catch (Throwable t) {
            }
        }
    }

    private static boolean isIBM() {
        return System.getProperty("java.vm.vendor", "").toLowerCase().contains("ibm")
               || System.getProperty("java.vendor", "").toLowerCase().contains("ibm");
    }

    private static boolean isJBoss() {
        return System.getProperty("sun.java.command", "").toLowerCase().contains("jboss")
               || System.getProperty("jboss.modules.system.pkgs") != null
               || System.getProperty("org.jboss.boot.log.file") != null;
    }

    private static long getMaximumHeap() {
        long maxMemory = Runtime.getRuntime().maxMemory();
        // -1 stands for an unbounded heap in the native description call.
        if (maxMemory == Long.MAX_VALUE) maxMemory = -1;
        return maxMemory;
    }

    private long[] getMBeanData() {
        synchronized (mBeanTelemetries) {
            // The method returns null instead of an empty array when no MBean telemetries exist.
            // Otherwise values follow list order, which matches the order registered by
            // initCustomDescriptions.
            if (mBeanTelemetries.isEmpty()) return null;
            long[] values = new long[mBeanTelemetries.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = mBeanTelemetries.get(i).sample();
            }
            return values;
        }
    }

    private long[] getScriptData() {
        synchronized (scriptTelemetries) {
            if (scriptTelemetries.isEmpty()) return null;
            long[] values = new long[scriptTelemetries.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = scriptTelemetries.get(i).sample();
            }
            return values;
        }
    }

    /**
     * Status reports are gathered from scripts first, then MBeans. Each collect call receives the
     * list built so far, which may be null, and returns it. The result is three parallel arrays of
     * keys, status ids and messages, or null when there is nothing to report.
     */
    static Object[] getMBeanErrors() {
        List<TelemetryStatusReport> entries = null;
        synchronized (scriptTelemetries) {
            for (int i = 0; i < scriptTelemetries.size(); i++) {
                entries = scriptTelemetries.get(i).collect(entries);
            }
        }
        synchronized (mBeanTelemetries) {
            for (int i = 0; i < mBeanTelemetries.size(); i++) {
                entries = mBeanTelemetries.get(i).collect(entries);
            }
        }
        if (entries == null || entries.isEmpty()) return null;
        String[] names = new String[entries.size()];
        int[] status = new int[entries.size()];
        String[] messages = new String[entries.size()];
        for (int i = 0; i < entries.size(); i++) {
            TelemetryStatusReport entry = entries.get(i);
            names[i] = entry.getKey();
            status[i] = entry.getStatus().getId();
            messages[i] = entry.getMessage();
        }
        return new Object[] { names, status, messages };
    }

    /**
     * Calls markChanged on every script and MBean telemetry, taking the same locks in the same
     * order as getMBeanErrors.
     */
    static void resetErrorReport() {
        synchronized (scriptTelemetries) {
            for (int i = 0; i < scriptTelemetries.size(); i++) {
                scriptTelemetries.get(i).markChanged();
            }
        }
        synchronized (mBeanTelemetries) {
            for (int i = 0; i < mBeanTelemetries.size(); i++) {
                mBeanTelemetries.get(i).markChanged();
            }
        }
    }

    private void initAllDescriptions() {
        List<DescriptionEntry> descriptions = managementDataProvider.describe();
        // Provider descriptions go to native code as parallel arrays with type 0; nothing is
        // registered when the provider describes no values.
        if (descriptions.size() > 0) {
            String[] names = new String[descriptions.size()];
            int[] indices = new int[descriptions.size()];
            long[] initialValues = new long[descriptions.size()];
            for (int i = 0; i < descriptions.size(); i++) {
                DescriptionEntry entry = descriptions.get(i);
                names[i] = entry.name;
                indices[i] = entry.index;
                initialValues[i] = entry.value;
            }
            initDescriptions(names, indices, initialValues, getMaximumHeap(), 0);
        }
    }

    public static long getAvailablePermGen() {
        return managementDataProvider.getPermGenSize();
    }

    public static void updateConfig(XMLElement configRoot) {
        // Configuration errors are printed and swallowed, so a bad customTelemetries element never
        // reaches the caller.
        try {
            XMLElement customTelemetries = ConfigElements.findChild(configRoot, "customTelemetries", false);
            if (customTelemetries != null) {
                readCustomTelemetries(customTelemetries.getChildren());
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Only groups with a non-empty name are read. A scriptLine loads its compiled class through
     * the system class loader. An mbeanLine is used only when MBeans are enabled and both beanName
     * and attributePath are non-empty. A line that fails is printed and skipped, so one bad line
     * does not drop the others.
     */
    private static void readCustomTelemetries(Vector customTelemetries) throws IOException {
        List<MBeanTelemetry> mBeans = new ArrayList<MBeanTelemetry>();
        List<ScriptTelemetry> scripts = new ArrayList<ScriptTelemetry>();

        for (int i = 0; i < customTelemetries.size(); i++) {
            XMLElement child = (XMLElement)customTelemetries.get(i);
            String telemetryName = child.getStringAttribute("name", "");
            if (telemetryName.length() > 0) {
                Vector telemetries = child.getChildren();
                for (int j = 0; j < telemetries.size(); j++) {
                    XMLElement telemetry = (XMLElement)telemetries.get(j);
                    String lineName = telemetry.getStringAttribute("name", "");
                    if (telemetry.getName().equals("scriptLine")) {
                        String className = ConfigElements.getCompiledClassName(telemetry, "script");
                        if (className != null && className.length() > 0) {
                            try {
                                TelemetryScript script = (TelemetryScript)SessionLoader.newScript(className, ClassLoader.getSystemClassLoader());
                                scripts.add(new ScriptTelemetry(telemetryName, lineName, script));
                            } catch (Throwable t) {
                                System.err.println("ZendeNo> could not load telemetry script class");
                                t.printStackTrace();
                            }
                        }
                    } else if (MBeanManager.enabled && telemetry.getName().equals("mbeanLine")) {
                        String beanName = telemetry.getStringAttribute("beanName", "");
                        String attributePath = telemetry.getStringAttribute("attributePath", "");
                        if (beanName.length() > 0 && attributePath.length() > 0) {
                            try {
                                String[] chunks = AttributePaths.parse(attributePath);
                                mBeans.add(new MBeanTelemetry(telemetryName, lineName, ObjectName.getInstance(beanName), chunks));
                            } catch (Throwable t) {
                                System.err.println("ZendeNo> could not add mbean telemetry");
                                t.printStackTrace();
                            }
                        }
                    }
                }
            }
        }

        // Both lists replace the current ones even when empty, which removes any earlier custom
        // telemetries of that kind.
        updateMbeanTelemetries(mBeans);
        updateScriptTelemetries(scripts);
    }

    public static void updateTelemetries(TelemetryMessage message) {
        List<MBeanTelemetry> mBeans = new ArrayList<MBeanTelemetry>();
        for (TelemetryMessage.TelemetryEntry entry : message.getEntries()) {
            // Here getClassName supplies the ObjectName and getObjectName supplies the attribute
            // path. Only MalformedObjectNameException is caught, so other exceptions from parsing
            // reach the caller.
            if (entry.getTelemetryName().length() > 0 && entry.getClassName().length() > 0 && entry.getObjectName().length() > 0) {
                try {
                    String[] chunks = AttributePaths.parse(entry.getObjectName());
                    mBeans.add(new MBeanTelemetry(entry.getTelemetryName(), entry.getLineName(),
                                                  ObjectName.getInstance(entry.getClassName()), chunks));
                } catch (MalformedObjectNameException e) {
                    e.printStackTrace();
                }
            }
        }

        updateMbeanTelemetries(mBeans);
    }

    private static void updateMbeanTelemetries(List<MBeanTelemetry> mBeans) {
        // The list is cleared, refilled and re-described under its lock, so a concurrent
        // getMBeanData never sees a partly replaced list.
        synchronized (mBeanTelemetries) {
            mBeanTelemetries.clear();
            mBeanTelemetries.addAll(mBeans);
            initCustomDescriptions(mBeans, 11);
        }
    }

    /**
     * Each telemetry's key becomes its description, the description type doubles as its index, and
     * -1 serves as its initial value.
     */
    private static void initCustomDescriptions(List<? extends Telemetry2> telemetries, int descriptionType) {
        String[] descriptions = new String[telemetries.size()];
        int[] indices = new int[telemetries.size()];
        long[] initialValues = new long[telemetries.size()];
        for (int i = 0; i < telemetries.size(); i++) {
            descriptions[i] = telemetries.get(i).getKey();
            indices[i] = descriptionType;
            initialValues[i] = -1L;
        }
        initDescriptions(descriptions, indices, initialValues, getMaximumHeap(), descriptionType);
    }

    static void updateScriptTelemetries(List<ScriptTelemetry> scriptTelemetryList) {
        synchronized (scriptTelemetries) {
            scriptTelemetries.clear();
            scriptTelemetries.addAll(scriptTelemetryList);
            initCustomDescriptions(scriptTelemetryList, 12);
        }
    }

    static byte[] setScriptTelemetries(byte[] data) throws IOException {
        ScriptTelemetryMessage message = new ScriptTelemetryMessage();
        message.read(new AgentInput(new ByteArrayInputStream(data)), 59);
        return null;
    }

    static byte[] setTelemetries(byte[] data) throws IOException {
        // Returns null without reading when MBeans are disabled; otherwise the message is read
        // with version 59 and applied.
        if (!MBeanManager.enabled) return null;
        TelemetryMessage message = new TelemetryMessage();
        message.read(new AgentInput(new ByteArrayInputStream(data)), 59);
        updateTelemetries(message);
        return null;
    }

    /**
     * -1 marks usage and perm-gen size as unavailable, and sample returns one shared empty array.
     */
    private static class EmptyDataProvider implements DataProvider {
        private static final long[] EMPTY = new long[0];

        public int getUsagePercent() {
            return -1;
        }

        public long getPermGenSize() {
            return -1;
        }

        public long[] sample(boolean absolute) {
            return EMPTY;
        }

        public List<DescriptionEntry> describe() {
            return Collections.emptyList();
        }

        public void reset() {
        }
    }

    /**
     * Here run() calls sample(true) every cycle, describe only on the first run, and reset at the
     * start of each run.
     */
    public static interface DataProvider {
        long[] sample(boolean absolute);

        int getUsagePercent();

        long getPermGenSize();

        List<DescriptionEntry> describe();

        void reset();
    }

    /**
     * Holds the name, index and initial value that initAllDescriptions passes to native
     * initDescriptions.
     */
    public static class DescriptionEntry {
        String name;
        int index;
        long value;

        public DescriptionEntry(String name, int index, long value) {
            this.name = name;
            this.index = index;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public int getIndex() {
            return index;
        }

        public long getValue() {
            return value;
        }
    }
}
