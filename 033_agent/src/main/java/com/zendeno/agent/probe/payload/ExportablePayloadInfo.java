/*
 * Exportable snapshot of another payload that writes itself as a flat record followed by a
 * flag-terminated list of secondaries, collecting the descriptors the receiver will need. It also
 * holds a caller-set duration and treats a negative call tree id as deferred.
 */
package com.zendeno.agent.probe.payload;

import com.zendeno.agent.probe.ProbeDescriptor;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Set;

public class ExportablePayloadInfo extends TypedPayloadInfo {
    private long duration;

    public ExportablePayloadInfo(BasePayloadInfo p) {
        super(p);
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    /**
     * Layout: descriptor id, count, time for timeType, then for each secondary a true flag with
     * type, descriptor id, primary count and time, and a final false flag. Descriptors whose
     * isFlag is false go into the set so the caller can export them.
     */
    public void writeTo(DataOutputStream dos, int timeType, Set descriptors) throws IOException {
        if (!getZendeNoDescriptor().isFlag())
            descriptors.add(descriptor);
        dos.writeInt(getZendeNoDescriptor().getId());
        dos.writeInt(count);
        dos.writeLong(getTime(timeType));
        Collection secondaries = getSecondaryPayloads();
        if (secondaries != null) {
            for (Object o : secondaries) {
                BasePayloadInfo secondary = (BasePayloadInfo) o;
                dos.writeBoolean(true);
                dos.writeInt(secondary.getType());
                ProbeDescriptor d = secondary.getZendeNoDescriptor();
                dos.writeInt(d.getId());
                dos.writeInt(secondary.getPrimaryCount());
                dos.writeLong(secondary.getTime(timeType));
                if (!d.isFlag())
                    descriptors.add(d);
            }
        }
        dos.writeBoolean(false);
    }

    /**
     * Matches BasePayloadInfo.setDeferred, which negates a positive call tree id.
     */
    public boolean isDeferred() {
        return getCallTreeId() < 0;
    }
}
