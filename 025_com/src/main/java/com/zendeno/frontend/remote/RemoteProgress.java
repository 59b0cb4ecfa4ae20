package com.zendeno.frontend.remote;

import com.zendeno.frontend.FrontendMessages;

/**
 * Progress of a remote attach session: the phase it is in, and how far a phase with a known size
 * has got.
 */
public final class RemoteProgress {

    private RemoteProgress() {
    }

    public enum Phase {
        DUMPING_HEAP(FrontendMessages.getMessage("remote.attach.phase.dumping.heap")),
        DOWNLOADING_HPROF(FrontendMessages.getMessage("remote.attach.phase.downloading.hprof")),
        DOWNLOADING_PHD(FrontendMessages.getMessage("remote.attach.phase.downloading.phd")),
        RECORDING(FrontendMessages.getMessage("remote.attach.phase.recording")),
        DOWNLOADING_JFR(FrontendMessages.getMessage("remote.attach.phase.downloading.jfr"));

        private final String label;

        Phase(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    public interface Listener {
        /**
         * A current value of -1 means the phase has no measurable progress; a download reports
         * bytes, the recording phase elapsed seconds.
         */
        void update(Phase phase, long current, long total);
    }
}
