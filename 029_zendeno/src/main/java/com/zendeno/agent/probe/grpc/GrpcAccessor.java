package com.zendeno.agent.probe.grpc;

/**
 * Access to gRPC objects for the gRPC probe.
 */
public interface GrpcAccessor {

  /**
   * Internal class names in slash form; the server stream close and client listener onClose
   * interceptions in GrpcProbe target these names, so renaming a class here changes which classes
   * are hooked.
   */
  String SERVER_STREAM_CLASS = "com/zendeno/agent/callee/GrpcServerStream";
  /**
   * Used as the owner of the onClose interception that records client call completion.
   */
  String CLIENT_LISTENER_CLASS = "com/zendeno/agent/callee/GrpcClientCallListener";

  /**
   * Injects the given payload into the given object, possibly returning a new
   * object.
   *
   * @param message Message
   * @param payload Payload
   * @return Updated message
   */
  Object injectPayload(Object message, Object payload);

  /**
   * Injects the given async call payload into the given metadata, possibly returning
   * a new object.
   *
   * @param message Message
   * @param payload Payload
   * @return Updated message
   */
  Object injectAsyncPayload(Object message, Object payload);

  /**
   * Injects the given remote ID into the given object, possibly returning
   * a new object.
   *
   * @param message Message
   * @param vmId Remote ID
   * @return Updated message
   */
  Object injectRemoteId(Object message, String vmId);

  /**
   * Extracts the call name used by the non-suspending client path from the given object.
   *
   * @param message Message
   * @return Call name or null
   */
  String getServerTrackingId(Object message);

  /**
   * Extracts the client call name from the given object.
   *
   * @param message Message
   * @return Call name or null
   */
  String getClientTrackingId(Object message);

  /**
   * Extracts the error description from the given status object.
   *
   * @param message Status
   * @return Error description or null
   */
  String getErrorMessage(Object message);

  /**
   * Extracts the remote tracking ID from the given message.
   *
   * @param message Message
   * @return Tracking ID or null
   */
  String getRemoteTrackingId(Object message);

}
