/*
 * Gives HTTP/2 handling access to untyped framework objects. It can wrap a frame listener, find a
 * stream by id, attach a PayloadAccessor to a stream or read it back from a context, and set or
 * get properties on a PayloadAccessor. It also reads path, status and method.
 */
package com.zendeno.agent.probe.delegate;

import com.zendeno.agent.probe.instrument.PayloadAccessor;

public interface Http2Accessor extends HttpAccessor {
    void wrapFrameListener(Object original,
                           Object proxyInterface,
                           Object proxyObject,
                           boolean server
    );
    Object getStream(
        PayloadAccessor wrapper,
        int streamId
    );
    void setWrapperAttribute(Object stream, PayloadAccessor wrapper);
    PayloadAccessor getWrapperFromContext(Object ctx);


    void setProperty(PayloadAccessor p, Object key, Object value);
    Object getProperty(PayloadAccessor p, Object key);

    CharSequence getPath(Object request);
    CharSequence getStatus(Object request);
    String getMethod(Object headers);
}
