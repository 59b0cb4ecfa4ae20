package com.zendeno.frontend.remote;

import com.zendeno.attach.AttachableVm;
import com.zendeno.attach.jfr.JfrRecording;

/**
 * A recording entry, built from id and jvmId, that also carries the VM to attach to and the
 * session settings used.
 */
public class AttachRequest extends JfrRecording {

    final String name;

    final AttachableVm agent;
    final AbstractAttachSession settings;

    public AttachRequest(int id, long jvmId, String name, AttachableVm agent, AbstractAttachSession settings) {
        super(id, jvmId);

        this.name = name;
        this.agent = agent;
        this.settings = settings;
    }
}
