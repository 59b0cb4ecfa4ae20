package com.zendeno.core.analysis;

import com.zendeno.core.comm.message.ThreadState;
import com.zendeno.core.comm.request.CallTreeRequest;
import com.zendeno.core.config.CommandType;
import com.zendeno.core.config.EventKind;
import com.zendeno.core.data.TimedCallTreeMessage;
import com.zendeno.core.heap2.CallTreeNode2;
import com.zendeno.core.heap2.FrameRef;
import com.zendeno.core.heap2.ThreadRecord;
import com.zendeno.core.mapping.NoopSink;
import com.zendeno.core.messages.GroupingMode;
import com.zendeno.core.recording.ProbeSession2;
import jdk.jfr.Recording;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.time.Duration;
import java.util.EnumSet;

import static org.junit.jupiter.api.Assertions.*;

class JfrAnalysisTest {
    static volatile long sink;

    static void spinForJfrAnalysisTest(long until) {
        long x = 0;
        while (System.nanoTime() < until) {
            for (int i = 0; i < 1000; i++) x += i * 31L;
        }
        sink = x;
    }

    @Test
    void readsTheCpuSamplesOfARecording() throws Exception {
        File file = File.createTempFile("jfranalysis", ".jfr");
        try (Recording recording = new Recording()) {
            recording.enable("jdk.ExecutionSample").withPeriod(Duration.ofMillis(1));
            recording.enable("jdk.ThreadStart");
            recording.enable("jdk.ThreadEnd");
            recording.start();
            Thread spinner = new Thread(() -> spinForJfrAnalysisTest(System.nanoTime() + 300_000_000L), "jfr-test-spinner");
            spinner.start();
            spinner.join();
            recording.stop();
            recording.dump(file.toPath());
        }

        JfrAnalysis analysis = new JfrAnalysis(null, file, null, null, null, "test", null, null);
        analysis.open(file, EnumSet.allOf(EventKind.class), new NoopSink());
        ProbeSession2 session = analysis.getJfrFile();
        try {
            assertTrue(session.getStartTime() < session.getEndTime());
            assertTrue(session.getThreadDescriptions().getThreads().stream()
                    .map(ThreadRecord::getThreadName).anyMatch("jfr-test-spinner"::equals));

            CallTreeRequest request = new CallTreeRequest(GroupingMode.METHOD, null, null, null, ThreadState.RUNNING);
            CallTreeNode2 root = ((TimedCallTreeMessage) session.buildResponse(CommandType.INVOCATION_TREE_UPDATE, request)).getNode();
            assertTrue(findSpinTime(root, analysis) > 0, "no samples in the spinning method");
        } finally {
            session.close();
            file.delete();
        }
    }

    private static long findSpinTime(CallTreeNode2 node, JfrAnalysis analysis) {
        FrameRef method = analysis.getMethodDescRegistry().getMethodDesc(node.getMethodId());
        if (method != null && "spinForJfrAnalysisTest".equals(method.getMethodName())) {
            return node.getValue();
        }
        long total = 0;
        for (int i = 0; i < node.getChildCount(); i++) {
            total += findSpinTime(node.getChild(i), analysis);
        }
        return total;
    }
}
