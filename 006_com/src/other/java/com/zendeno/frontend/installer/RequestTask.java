/*
 * A Runnable that hands one protocol request to the matching send or show method of its
 * IdeCommunicator, chosen by the request's runtime type. Any other request type is ignored. The
 * type checks run in a fixed order, so a request that is an instance of several of these types
 * goes to the first branch it matches.
 */
package com.zendeno.frontend.installer;

import com.zendeno.integrations.protocol.AbstractRequest;
import com.zendeno.integrations.protocol.AttachProfilingRequest;
import com.zendeno.integrations.protocol.LoadSnapshotRequest;
import com.zendeno.integrations.protocol.ProfilingRequest;
import com.zendeno.integrations.protocol.RemoteProfilingRequest;
import com.zendeno.integrations.protocol.ShowErrorRequest;

class RequestTask implements Runnable {
    final IdeCommunicator owner;
    final AbstractRequest request;

    RequestTask(IdeCommunicator owner, AbstractRequest request) {
        this.owner = owner;
        this.request = request;
    }

    @Override
    public void run() {
        // The instanceof order decides the branch when one request class extends another; a
        // request that matches none of the five types does nothing.
        if (request instanceof ProfilingRequest) {
            owner.sendProfilingRequest((ProfilingRequest) request);
        } else if (request instanceof RemoteProfilingRequest) {
            owner.sendRemoteProfilingRequest((RemoteProfilingRequest) request);
        } else if (request instanceof LoadSnapshotRequest) {
            owner.sendLoadSnapshotRequest((LoadSnapshotRequest) request);
        } else if (request instanceof AttachProfilingRequest) {
            owner.sendAttachRequest((AttachProfilingRequest) request);
        } else if (request instanceof ShowErrorRequest) {
            owner.showError((ShowErrorRequest) request);
        }
    }
}
