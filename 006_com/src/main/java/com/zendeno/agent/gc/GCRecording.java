package com.zendeno.agent.gc;

import com.sun.management.GarbageCollectionNotificationInfo;
import com.sun.management.GcInfo;
import com.zendeno.agent.gc.data.GcSnapshot;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import javax.management.Notification;
import javax.management.NotificationEmitter;
import javax.management.NotificationListener;
import javax.management.openmbean.CompositeData;

/**
 * Records the JVM's garbage collections into the DataPool while GC recording is on, from the
 * collectors' notifications.
 */
public class GCRecording {
    private static final List<NotificationEmitter> emitters = new ArrayList<NotificationEmitter>();
    private static volatile long timeOffset;

    private static final NotificationListener LISTENER = new NotificationListener() {
        public void handleNotification(Notification notification, Object handback) {
            if (!GarbageCollectionNotificationInfo.GARBAGE_COLLECTION_NOTIFICATION.equals(notification.getType())) {
                return;
            }
            GarbageCollectionNotificationInfo info = GarbageCollectionNotificationInfo.from((CompositeData)notification.getUserData());
            GcInfo gcInfo = info.getGcInfo();
            // GcInfo times are milliseconds since the JVM started; the offset given to start puts
            // them on the agent's microsecond timeline.
            long start = ManagementFactory.getRuntimeMXBean().getStartTime() + gcInfo.getStartTime();
            DataPool.add(new GcSnapshot.Record(info.getGcName(), info.getGcAction(), info.getGcCause(),
                start * 1000L + timeOffset, gcInfo.getDuration() * 1000L,
                used(gcInfo.getMemoryUsageBeforeGc()), used(gcInfo.getMemoryUsageAfterGc())));
        }
    };

    private GCRecording() {
    }

    private static long used(Map<String, MemoryUsage> usages) {
        long used = 0;
        for (MemoryUsage usage : usages.values()) {
            used += usage.getUsed();
        }
        return used;
    }

    /**
     * Starts recording; timeOffset is added to wall clock microseconds to give agent time stamps.
     */
    public static synchronized void start(long timeOffset) {
        GCRecording.timeOffset = timeOffset;
        DataPool.setRecorded();
        if (!emitters.isEmpty()) {
            return;
        }
        for (GarbageCollectorMXBean bean : ManagementFactory.getGarbageCollectorMXBeans()) {
            if (bean instanceof NotificationEmitter) {
                NotificationEmitter emitter = (NotificationEmitter)bean;
                emitter.addNotificationListener(LISTENER, null, null);
                emitters.add(emitter);
            }
        }
    }

    /**
     * Stops recording; the records taken so far stay in the DataPool until they are sent.
     */
    public static synchronized void stop(boolean sendOfflineDynamic) {
        for (NotificationEmitter emitter : emitters) {
            try {
                emitter.removeNotificationListener(LISTENER);
            } catch (Exception e) {
                // already removed
            }
        }
        emitters.clear();
    }
}
