/*
 * Base implementation of the API Probe interface, holding a probe's metadata, its tracking
 * context, three recording flags and an enabled flag. setConfiguration and setRecording set those
 * flags. setContext supplies the context through which getInterceptorRecorder and handleThrowable
 * reach the thread access object. Most other methods are empty defaults or return null for
 * subclasses to override.
 */
package com.zendeno.agent.probe;

import com.zendeno.agent.io.AgentDataInput;
import com.zendeno.agent.probe.define.ToggleState;
import com.zendeno.agent.probe.hooks.ProbeThreadAccess;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.probe.structures.ProbeHeader;
import com.zendeno.agent.probe.tracking.PayloadRecorder;
import com.zendeno.agent.probe.tracking.ProbeContext2;
import com.zendeno.agent.probe.tracking.ProbeRecorder;
import com.zendeno.agent.util.data.store.ClassIdMapper;
import com.zendeno.agent.util.data.store.IndexedStore;
import com.zendeno.api.agent.probe.ProbeMetaData;

import java.io.DataOutputStream;
import java.io.IOException;

public abstract class BaseProbe implements com.zendeno.api.agent.probe.Probe {

    protected MetaDataImpl metaData;

    public ProbeMetaData getMetaData() {
        return null;
    }

    public void setConfiguration(Probe2 probe, ToggleState state, boolean waitForSession) {
        // Only ENABLED and DISABLED change the flag, and any other state leaves it as it was; the
        // probe and the wait flag are not read here.
        if (state == ToggleState.ENABLED) {
            this.enabled = true;
        } else if (state == ToggleState.DISABLED) {
            this.enabled = false;
        }
    }

    protected BaseProbe() {
        // metaData takes what getMetaData returns. Any failure, a failed cast included, is
        // swallowed so construction still succeeds, leaving metaData null.
        try {
            metaData = (MetaDataImpl) getMetaData();
        } catch (Throwable t) {
        }
    }

    public void setContext(ProbeContext2 context2) {
        contextImpl = context2;
    }

    public void expungeStaleEntries() {
    }

    public void handleThrowable(Throwable throwable) throws Throwable {
        ProbeThreadAccess interceptorRecorder = getInterceptorRecorder();
        // Without a context there is no thread access, and the throwable is neither handled nor
        // rethrown.
        if (interceptorRecorder != null) {
            interceptorRecorder.handleError(throwable);
        }
    }

    protected ProbeThreadAccess getInterceptorRecorder() {
        return contextImpl == null ? null : contextImpl.getThreadAccess();
    }

    public void setRecording(boolean recording, boolean eventRecording, boolean specialRecording) {
        this.recording = recording;
        this.eventRecording = eventRecording;
        this.specialRecording = specialRecording;
    }

    /**
     * Writes and loads a probe's extra data in a recording.
     */
    public interface SpecialDataHandler {

        public void writeSpecialData2(DataOutputStream out, byte[] onlyEvents, PayloadRecorder.SumCollector sumCollector, ProbeHeader header,
                                      IndexedStore<ProfileNode> profileNodeStore, long recordingTimeMicros) throws IOException;

        public void loadSpecialData(AgentDataInput in, ClassIdMapper classMapper, ValueLookup itemNames, int recordingVersion) throws IOException;
    }

    public void setRecorder(ProbeRecorder recorder) {
    }

    public SpecialDataHandler loadSpecial(AgentDataInput input, ClassIdMapper classMapper, ValueLookup itemNames, int recordingVersion) throws IOException {
        // Null means the probe has no extra data to load.
        return null;
    }

    protected static int COLOR_GREEN = -16727040;
    protected static int COLOR_BLUE = -16776996;
    protected static int COLOR_GREEN_VARIANT = -3604636;
    protected static int COLOR_BLUE_VARIANT = -10172161;

    protected ProbeContext2 contextImpl;
    protected boolean recording;
    protected boolean eventRecording;
    protected boolean specialRecording;
    /**
     * Starts true, so a new probe is enabled until setConfiguration turns it off.
     */
    protected boolean enabled = true;

    public void writeSpecialData(byte[] onlyEvents, PayloadRecorder.SumCollector sumCollector, MetaDataImpl metaData,
                                 DataOutputStream out, IndexedStore<ProfileNode> profileNodeStore,
                                 long recordingTimeMicros) throws IOException {
    }

    public String getOverrideTargetClassName(String classname) {
        return null;
    }

}
