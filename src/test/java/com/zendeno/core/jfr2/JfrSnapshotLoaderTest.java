package com.zendeno.core.jfr2;

import com.zendeno.core.base.CommandType;
import com.zendeno.core.calltree.request.CallTreeScope;
import com.zendeno.core.client.ClientBase;
import com.zendeno.core.client.SocketClient;
import com.zendeno.core.comm.parameters.CpuHotspotsUpdateParameters;
import com.zendeno.core.comm.parameters.CpuRequestParameters;
import com.zendeno.core.jfr.JfrSection;
import com.zendeno.core.mapping.NoopSink;
import com.zendeno.core.model.CallTreeNode2;
import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.core.snapshot.CpuHotspotsData;
import com.zendeno.core.snapshot.SubtreeData;
import jdk.jfr.Recording;
import org.junit.jupiter.api.Test;

import javax.net.SocketFactory;
import java.io.File;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class JfrSnapshotLoaderTest
{
    static volatile long sink;

    static void spinInJfrLoaderTest(long nanos)
    {
        long end = System.nanoTime() + nanos;
        long x = 0;
        while (System.nanoTime() < end) {
            for (int i = 0; i < 1000; i++)
                x += i * 31L;
        }
        sink = x;
    }

    private static long samplesOf(CallTreeNode2 node, ClientBase database, String methodName)
    {
        MethodDescriptor2 method = database.methodStore().findMethodDesc(node.getKey().getAddress());
        if (method != null && methodName.equals(method.getMethodName()))
            return node.getValue();
        long samples = 0;
        for (int i = 0; i < node.getChildCount(); i++)
            samples = Math.max(samples, samplesOf(node.getChild(i), database, methodName));
        return samples;
    }

    @Test
    void recordedExecutionSamplesBecomeMethodsOfTheLoadedSnapshot() throws Exception
    {
        File file = File.createTempFile("jfr2-loader", ".jfr");
        file.deleteOnExit();
        try (Recording recording = new Recording()) {
            recording.enable("jdk.ExecutionSample").withPeriod(Duration.ofMillis(1));
            recording.enable("jdk.ThreadStart");
            recording.enable("jdk.ThreadEnd");
            recording.start();
            Thread worker = new Thread(() -> spinInJfrLoaderTest(300_000_000L), "jfr2-loader-worker");
            worker.start();
            worker.join();
            recording.stop();
            recording.dump(file.toPath());
        }

        // The loader's session is a ClientBase: here a client that never connects.
        ClientBase database = new SocketClient(null, null, -1, 0, false, SocketFactory.getDefault()) {};
        SnapshotSession session = new JfrSnapshotLoader(database, JfrSection.all()).parseSnapshot(file, new NoopSink());
        try {
            assertTrue(session.getEndTime() > session.getStartTime());
            // The loader registers one method description per sampled frame method.
            Set<String> methodNames = new HashSet<>();
            for (MethodDescriptor2 method : database.methodStore().getMethodDescs()) {
                if (method != null)
                    methodNames.add(method.getMethodName());
            }
            assertTrue(methodNames.contains("spinInJfrLoaderTest"), methodNames.toString());
            // The session answers the CPU call tree request from the stored thread trees: the spinning
            // method's node carries samples.
            SubtreeData tree = (SubtreeData)session.handleCommand(CommandType.INVOCATION_TREE_UPDATE, new CpuRequestParameters<>());
            long running = samplesOf(tree.getRootNode(), database, "spinInJfrLoaderTest");
            assertTrue(running > 0);
            // "All states" holds the running samples too, beside the waiting ones.
            CpuRequestParameters<?> allStates = new CpuRequestParameters<>();
            allStates.setThreadStatus(CallTreeScope.ALL);
            SubtreeData all = (SubtreeData)session.handleCommand(CommandType.INVOCATION_TREE_UPDATE, allStates);
            assertTrue(samplesOf(all.getRootNode(), database, "spinInJfrLoaderTest") >= running);
            // The hot spot tree's root totals its hot spots.
            CpuHotspotsData hotspots = (CpuHotspotsData)session.handleCommand(CommandType.HOTSPOT_TREE_UPDATE, new CpuHotspotsUpdateParameters());
            assertTrue(hotspots.getRootNode().getValue() >= samplesOf(hotspots.getRootNode(), database, "spinInJfrLoaderTest"));
            assertTrue(hotspots.getRootNode().getValue() > 0);
        }
        finally {
            session.close();
        }
    }
}
