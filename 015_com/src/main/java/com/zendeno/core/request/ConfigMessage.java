/*
 * Wraps one ProfileFilter as an outgoing message. write serializes it through ProfileFilter.write
 * while holding the instance lock, and read always throws, so instances only serve for sending.
 */
package com.zendeno.core.request;

import com.zendeno.agent.io.ClassFilter;
import com.zendeno.agent.io.ProtocolInput;
import com.zendeno.agent.io.ProtocolOutput;
import com.zendeno.core.model.ProfileFilter;

import java.io.IOException;

public class ConfigMessage implements ClassFilter {
    
    public ConfigMessage(ProfileFilter profileFilter) {
        this.profileFilter = profileFilter;
    }
    
    @Override
    public void read(ProtocolInput in, int version) throws IOException {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public synchronized void write(ProtocolOutput out, int version) throws IOException {
        ProfileFilter.write(profileFilter, out);
    }
    
    public ProfileFilter getProfileFilter() {
        return profileFilter;
    }
    
    private ProfileFilter profileFilter;
}
