/*
 * Maps each kind of profiling view to the localized texts shown when that view has no data. Every
 * constant overrides getLabel and getLabelIn, and each looks up a CoreMessages key that follows
 * the constant's name in lowercase dotted form. The ".in.0" variant receives the tab target as its
 * single argument. Only HEAP_STATISTICS adds a detail text; the other constants inherit getDetail,
 * which returns null.
 */
package com.zendeno.core.snapshot;

import com.zendeno.core.CoreMessages;

public enum NoDataMessage {

    /**
     * Every constant follows this pattern: a plain label key, plus an ".in.0" key for the same
     * text inside a named tab.
     */
    SINGLE_PROBE {
        @Override
        public String getLabel() {
            return CoreMessages.getString("no.data.single.probe.label");
        }

        @Override
        public String getLabelIn(String tabTarget) {
            // tabTarget fills argument 0 of the message.
            return CoreMessages.getString("no.data.single.probe.in.0.label", tabTarget);
        }
    },

    ANY_PROBE {
        @Override
        public String getLabel() {
            return CoreMessages.getString("no.data.any.probe.label");
        }

        @Override
        public String getLabelIn(String tabTarget) {
            return CoreMessages.getString("no.data.any.probe.in.0.label", tabTarget);
        }
    },

    PROBE_EVENTS {
        @Override
        public String getLabel() {
            return CoreMessages.getString("no.data.probe.events.label");
        }

        @Override
        public String getLabelIn(String tabTarget) {
            return CoreMessages.getString("no.data.probe.events.in.0.label", tabTarget);
        }
    },

    SPECIAL_PROBE {
        @Override
        public String getLabel() {
            return CoreMessages.getString("no.data.special.probe.label");
        }

        @Override
        public String getLabelIn(String tabTarget) {
            return CoreMessages.getString("no.data.special.probe.in.0.label", tabTarget);
        }
    },

    PROBE_TRACKER {
        @Override
        public String getLabel() {
            return CoreMessages.getString("no.data.probe.tracker.label");
        }

        @Override
        public String getLabelIn(String tabTarget) {
            return CoreMessages.getString("no.data.probe.tracker.in.0.label", tabTarget);
        }
    },

    CPU {
        @Override
        public String getLabel() {
            return CoreMessages.getString("no.data.cpu.label");
        }

        @Override
        public String getLabelIn(String tabTarget) {
            return CoreMessages.getString("no.data.cpu.in.0.label", tabTarget);
        }
    },

    ALLOCATIONS {
        @Override
        public String getLabel() {
            return CoreMessages.getString("no.data.allocations.label");
        }

        @Override
        public String getLabelIn(String tabTarget) {
            return CoreMessages.getString("no.data.allocations.in.0.label", tabTarget);
        }
    },

    /**
     * The one constant that supplies a detail text in addition to its two labels.
     */
    HEAP_STATISTICS {
        @Override
        public String getLabel() {
            return CoreMessages.getString("no.data.heap.statistics.label");
        }

        @Override
        public String getLabelIn(String tabTarget) {
            return CoreMessages.getString("no.data.heap.statistics.in.0.label", tabTarget);
        }

        @Override
        public String getDetail() {
            // buildHtml receives a key and an HTML template with a {0} placeholder. format then
            // fills that placeholder with the event name jdk.ObjectCount.
            return CoreMessages.buildHtml("no.data.heap.statistics", "Enable the the <b>{0}</b> event for Java 11+ or select the memory profiling option with heap statistics for earlier Java versions.")
                    .format("jdk.ObjectCount");
        }
    },

    MONITORS {
        @Override
        public String getLabel() {
            return CoreMessages.getString("no.data.monitors.label");
        }

        @Override
        public String getLabelIn(String tabTarget) {
            return CoreMessages.getString("no.data.monitors.in.0.label", tabTarget);
        }
    },

    CALL_TRACER {
        @Override
        public String getLabel() {
            return CoreMessages.getString("no.data.call.tracer.label");
        }

        @Override
        public String getLabelIn(String tabTarget) {
            return CoreMessages.getString("no.data.call.tracer.in.0.label", tabTarget);
        }
    },

    THREAD_DUMPS {
        @Override
        public String getLabel() {
            return CoreMessages.getString("no.data.thread.dumps.label");
        }

        @Override
        public String getLabelIn(String tabTarget) {
            return CoreMessages.getString("no.data.thread.dumps.in.0.label", tabTarget);
        }
    },

    HEAP_DUMP {
        @Override
        public String getLabel() {
            return CoreMessages.getString("no.data.heap.dump.label");
        }

        @Override
        public String getLabelIn(String tabTarget) {
            return CoreMessages.getString("no.data.heap.dump.in.0.label", tabTarget);
        }
    },

    COMPLEXITY {
        @Override
        public String getLabel() {
            return CoreMessages.getString("no.data.complexity.label");
        }

        @Override
        public String getLabelIn(String tabTarget) {
            return CoreMessages.getString("no.data.complexity.in.0.label", tabTarget);
        }
    },

    /**
     * Last constant; the semicolon after it ends the constant list before the shared method
     * declarations.
     */
    GC {
        @Override
        public String getLabel() {
            return CoreMessages.getString("no.data.gc.label");
        }

        @Override
        public String getLabelIn(String tabTarget) {
            return CoreMessages.getString("no.data.gc.in.0.label", tabTarget);
        }
    };

    /**
     * Because these are abstract, every constant must implement both, or the enum does not
     * compile.
     */
    public abstract String getLabel();
    /**
     * tabTarget is handed through unchanged as the message argument.
     */
    public abstract String getLabelIn(String tabTarget);

    /**
     * Callers get null for every constant except HEAP_STATISTICS, so they must handle a missing
     * detail.
     */
    public String getDetail() {
        return null;
    }

}
