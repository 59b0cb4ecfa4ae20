package com.zendeno.agent.probe.servlet.request;

/**
 * The reflective accessors that the web service probes use to read the calls of JAX-WS, Jakarta WS and
 * Axis stacks. Each is implemented by a loader context in the web application's class loader.
 */
public class CallContext {

    /** Reads the current packet of a JAX-WS fiber. */
    public interface FiberAccessor {
        Object getPacket(Object fiber);
    }

    /** Reads the service name of a web service. */
    public interface ServiceAccessor {
        Object getServiceName(Object service);
    }

    /** Sets a header on an outgoing web service request. */
    public interface HeaderSetter {
        void setRequestHeader(Object info, String headerName, String headerValue);
    }

    /** Reads operation and service of an Axis client call. */
    public interface AxisAccessor {
        Object getAxisOperation(Object operationClient);

        Object getOperationName(Object axisOperation);

        Object getServiceName(Object axisOperation);

        Object getOperationClient(Object outInAxisOperationClientWorker);
    }
}
