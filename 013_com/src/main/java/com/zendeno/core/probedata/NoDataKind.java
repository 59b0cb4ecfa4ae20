/*
 * Names the kinds of views that can have no data. Each constant supplies a localized label and a
 * second label that mentions a configuration, both looked up in CoreMessages under keys specific
 * to that constant. The configuration variant passes the configuration label as the only message
 * argument. Only the heap statistics kind overrides getDescription to give an HTML hint; every
 * other kind returns null.
 */
package com.zendeno.core.probedata;

import com.zendeno.core.CoreMessages;

public enum NoDataKind
{
    /**
     * Every constant follows the same pattern: a plain label key and a related key ending in in.0,
     * which receives the configuration label.
     */
    SINGLE_PROBE
    {
        public String getLabel()
        {
            return CoreMessages.getString("no.data.single.probe.label");
        }

        // The configuration label passed here becomes the first message argument of the in.0 key.
        public String getLabelFor(String configurationLabel)
        {
            return CoreMessages.getString("no.data.single.probe.in.0.label", configurationLabel);
        }
    },

    ANY_PROBE
    {
        public String getLabel()
        {
            return CoreMessages.getString("no.data.any.probe.label");
        }

        public String getLabelFor(String configurationLabel)
        {
            return CoreMessages.getString("no.data.any.probe.in.0.label", configurationLabel);
        }
    },

    PROBE_EVENTS
    {
        public String getLabel()
        {
            return CoreMessages.getString("no.data.probe.events.label");
        }

        public String getLabelFor(String configurationLabel)
        {
            return CoreMessages.getString("no.data.probe.events.in.0.label", configurationLabel);
        }
    },

    SPECIAL_PROBE
    {
        public String getLabel()
        {
            return CoreMessages.getString("no.data.special.probe.label");
        }

        public String getLabelFor(String configurationLabel)
        {
            return CoreMessages.getString("no.data.special.probe.in.0.label", configurationLabel);
        }
    },


    /**
     * Adding a constant means writing both label methods and adding both message keys to
     * CoreMessages.
     */
    PROBE_TRACKER
    {
        public String getLabel()
        {
            return CoreMessages.getString("no.data.probe.tracker.label");
        }

        public String getLabelFor(String configurationLabel)
        {
            return CoreMessages.getString("no.data.probe.tracker.in.0.label", configurationLabel);
        }
    },

    CPU
    {
        public String getLabel()
        {
            return CoreMessages.getString("no.data.cpu.label");
        }

        public String getLabelFor(String configurationLabel)
        {
            return CoreMessages.getString("no.data.cpu.in.0.label", configurationLabel);
        }
    },

    ALLOCATIONS
    {
        public String getLabel()
        {
            return CoreMessages.getString("no.data.allocations.label");
        }

        public String getLabelFor(String configurationLabel)
        {
            return CoreMessages.getString("no.data.allocations.in.0.label", configurationLabel);
        }
    },

    ALL_OBJECTS
    {
        public String getLabel()
        {
            return CoreMessages.getString("no.data.all.objects.label");
        }

        public String getLabelFor(String configurationLabel)
        {
            return CoreMessages.getString("no.data.all.objects.in.0.label", configurationLabel);
        }
    },

    /**
     * The keys for this constant use a heap.statistics prefix rather than the constant's own name.
     */
    JFR_HEAP_STATISTICS
    {
        public String getLabel()
        {
            return CoreMessages.getString("no.data.heap.statistics.label");
        }

        public String getLabelFor(String configurationLabel)
        {
            return CoreMessages.getString("no.data.heap.statistics.in.0.label", configurationLabel);
        }

        // The only description override, so callers get a non-null description only for this kind.
        public String getDescription()
        {
            // Passes the key together with English HTML text whose {0} placeholder the format call
            // fills with the event name shown bold.
            return CoreMessages.buildHtml("no.data.heap.statistics", "Enable the the <b>{0}</b> event " +
                                               "for Java 11+ or select the memory profiling option with heap statistics for earlier Java versions.")
                            .format("jdk.ObjectCount");
        }
    },

    MONITORS
    {
        public String getLabel()
        {
            return CoreMessages.getString("no.data.monitors.label");
        }

        public String getLabelFor(String configurationLabel)
        {
            return CoreMessages.getString("no.data.monitors.in.0.label", configurationLabel);
        }
    },

    MONITOR_DUMP
    {
        public String getLabel()
        {
            return CoreMessages.getString("no.data.monitor.dump.label");
        }

        public String getLabelFor(String configurationLabel)
        {
            return CoreMessages.getString("no.data.monitor.dump.in.0.label", configurationLabel);
        }
    },

    CALL_TRACER
    {
        public String getLabel()
        {
            return CoreMessages.getString("no.data.call.tracer.label");
        }

        public String getLabelFor(String configurationLabel)
        {
            return CoreMessages.getString("no.data.call.tracer.in.0.label", configurationLabel);
        }
    },

    THREAD_DUMPS
    {
        public String getLabel()
        {
            return CoreMessages.getString("no.data.thread.dumps.label");
        }

        public String getLabelFor(String configurationLabel)
        {
            return CoreMessages.getString("no.data.thread.dumps.in.0.label", configurationLabel);
        }
    },

    HEAP_DUMP
    {
        public String getLabel()
        {
            return CoreMessages.getString("no.data.heap.dump.label");
        }

        public String getLabelFor(String configurationLabel)
        {
            return CoreMessages.getString("no.data.heap.dump.in.0.label", configurationLabel);
        }
    },

    COMPLEXITY
    {
        public String getLabel()
        {
            return CoreMessages.getString("no.data.complexity.label");
        }

        public String getLabelFor(String configurationLabel)
        {
            return CoreMessages.getString("no.data.complexity.in.0.label", configurationLabel);
        }
    },

    GC
    {
        public String getLabel()
        {
            return CoreMessages.getString("no.data.gc.label");
        }

        public String getLabelFor(String configurationLabel)
        {
            return CoreMessages.getString("no.data.gc.in.0.label", configurationLabel);
        }
    },

    JAVA_SCRIPT
    {
        public String getLabel()
        {
            return CoreMessages.getString("no.data.java.script.label");
        }

        public String getLabelFor(String configurationLabel)
        {
            return CoreMessages.getString("no.data.java.script.in.0.label", configurationLabel);
        }
    },

    MBEAN
    {
        public String getLabel()
        {
            return CoreMessages.getString("no.data.mbean.label");
        }

        public String getLabelFor(String configurationLabel)
        {
            return CoreMessages.getString("no.data.mbean.in.0.label", configurationLabel);
        }
    };

    /**
     * Abstract, so every constant has to supply its own label.
     */
    public abstract String getLabel();
    /**
     * Returns a label that names the given configuration; each constant forwards the argument to
     * its own message key.
     */
    public abstract String getLabelFor(String configurationLabel);

    /**
     * Null means there is no description, so callers must check for null before they show one.
     */
    public String getDescription() { return null; }

    NoDataKind()
    {
    }
}
