/*
 * Carries ids of methods released on the remote side. read optionally resets the repository and
 * collects the ids; prepare looks each id up in the method descriptor registry and releases the
 * found descriptors from the repository, so ids must be read before prepare. isReady and query
 * pass straight through to the repository.
 */
package com.zendeno.core.data;

import com.zendeno.agent.collections.primitives.HistogramSink;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongSet;
import com.zendeno.agent.io.DataReader;
import com.zendeno.core.comm.repository.MethodRepository;
import com.zendeno.core.heap2.FrameRef;

import java.io.IOException;

public class ReleaseMethodsMessage extends ProfilingData {

    public interface Mapper<T> {

        T map(T lastValue, Object o, boolean stopFlag, FrameRef methodDesc);
    }

    private final MethodRepository repository;
    /**
     * Ids collected by read; being a set, a repeated id is released once.
     */
    private final LongSet releasedIds = new HistogramSink();

    public ReleaseMethodsMessage(MethodRepository repository)
    {
        this.repository = repository;
    }

    public boolean isReady()
    {
        return repository.isReady();
    }

    public <T> T query(Mapper<T> m, boolean firstOnly, boolean stableOrderOnly)
    {
        return repository.query(m, firstOnly, stableOrderOnly);
    }

    @Override
    public void read(DataReader in, int version) throws IOException {
        if (in.readBoolean()) {
            // A leading true flag resets the repository during read, before prepare releases
            // anything.
            repository.reset();
        }
        int sz = in.readInt();
        for (int i = 0; i < sz; i++) {
            long methodId = in.readId();
            releasedIds.add(methodId);
        }
    }

    @Override
    public boolean hasResult()
    {
        return true;
    }

    @Override
    public boolean isReadOnly()
    {
        return true;
    }

    @Override
    public void prepare(ClassRegistry classRegister, MethodDescRegistry methodDescRegister) {
        super.prepare(classRegister, methodDescRegister);
        LongIterator it = releasedIds.longIterator();
        while (it.hasNext()) {
            long id = it.nextLong();
            FrameRef methodDesc = methodDescRegister.getMethodDesc(id);
            // Ids with no known descriptor are skipped.
            if (methodDesc != null) {
                repository.release(methodDesc);
            }
        }
    }
}
