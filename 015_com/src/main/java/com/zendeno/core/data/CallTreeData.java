/*
 * Wraps a CallTreeSource as a command response. isReady and fetch pass straight through to the
 * source. readFrom may reset the source and collects a set of method ids. applyTo later looks each
 * id up in the method descriptions and registers the descriptors it finds with the source.
 * readFrom must therefore run before applyTo for the ids to have any effect.
 */
package com.zendeno.core.data;

import com.zendeno.agent.protocol.ProtocolInputStream;
import com.zendeno.core.comm.source.CallTreeSource;
import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.core.util.collection.EventCursor;
import com.zendeno.core.util.collection.primitive.ExceptionCounter;
import com.zendeno.core.collections.api.LongCollection;

import java.io.IOException;

public class CallTreeData extends CommandResponse {
    private final CallTreeSource source;
    /**
     * Method ids read from the stream. applyTo resolves each one against the method descriptions.
     */
    private final LongCollection pendingIds = new ExceptionCounter();

    public CallTreeData(CallTreeSource source) {
        this.source = source;
    }

    public boolean isReady() {
        return source.isReady();
    }

    public <T> T fetch(CallTreeListener<T> listener, boolean preserveSampled, boolean preserveInstrumented) {
        return source.fetch(listener, preserveSampled, preserveInstrumented);
    }

    @Override
    public void readFrom(ProtocolInputStream iStream, int protocolVersion) throws IOException {
        super.readFrom(iStream, protocolVersion);
        // A leading true flag resets the source before the new ids are read.
        if (iStream.readBoolean()) {
            source.reset();
        }
        // A count is followed by that many compact longs. A count of zero or less reads no ids.
        int pendingIdCount = iStream.readInt();
        for (int i = 0; i < pendingIdCount; i++) {
            pendingIds.add(iStream.readCompactLong());
        }
    }

    @Override
    public void applyTo(ClassDescriptions classDescriptions, MethodDescriptions methodDescriptions) {
        super.applyTo(classDescriptions, methodDescriptions);
        EventCursor cursor = pendingIds.cursor();
        while (cursor.hasNext()) {
            long methodId = cursor.next();
            // Ids with no descriptor in the map are skipped without error.
            MethodDescriptor2 md = (MethodDescriptor2) methodDescriptions.getObjects().get(methodId);
            if (md != null) {
                source.registerMethod(md);
            }
        }
    }

    @Override
    public boolean isSnapshot() {
        return true;
    }

    @Override
    public boolean isRemote() {
        return true;
    }

    public interface CallTreeListener<T> {
        T resolve(T parent, Object nodeValue, boolean hasNodeValue, MethodDescriptor2 md);
    }
}
