package com.zendeno.api.agent;

import com.zendeno.agent.JmsInterceptor;
import com.zendeno.agent.UrlInterceptor;

import java.io.File;

/**
 * This class contains all methods for controlling the ZendeNo agent.
 * It also contains methods for registering resolvers with certain probes at runtime.
 * 
 */
public class Controller {

  /**
   * An interface for resolving JMS messages. Implementations of this interface
   * will be called to resolve JMS messages to a String that identifies
   * the message instance.
   */
  public interface JMSResolver {

    /**
     * Gets called to resolve a JMS message to a String that identifies the message instance.
     * 
     * @param message the message to be resolved
     * 
     * @return a String that describes the message
     */
    String getMessageDescription(Object message);
  }

  /**
   * An interface for resolving HTTP requests. Implementations of this interface
   * will be called to resolve HTTP requests to a String and this String
   * should identify the request.
   * 
   */
  public interface HTTPRequestResolver {

    /**
     * Returns the significant part of the URL, i.e. the part that identifies the request.
     * 
     * @param url        the URL that the servlet is invoked with
     * @param encoding   the character encoding used for the query string
     * 
     * @return the significant part of the URL
     */
    String getSignificantPart(String url, String encoding);
  }


  /**
   * Starts recording in "CPU recording" mode.
   * 
   * @param setProbeSettings <code>true</code> if the probe settings from the currently
   *                         active session should be applied.
   */
  public synchronized static void startCPURecording(boolean setProbeSettings) {
    // Each wrapper is a static synchronized method, so calls from different threads through this
    // class never overlap; the agent methods it delegates to are not serialized by this lock.
    com.zendeno.agent.Controller.startCPURecording(setProbeSettings);
  }

  /**
   * Stops CPU recording.
   */
  public synchronized static void stopCPURecording() {
    // Shares the class lock with startCPURecording, so a stop cannot interleave with a start made
    // through this class.
    com.zendeno.agent.Controller.stopCPURecording();
  }

  /**
   * Starts recording in "allocation recording" mode.
   * 
   * @param setProbeSettings <code>true</code> if the probe settings from the currently
   *                         active session should be applied.
   */
  public synchronized static void startAllocRecording(boolean setProbeSettings) {
    com.zendeno.agent.Controller.startAllocRecording(setProbeSettings);
  }

  /**
   * Stops allocation recording.
   */
  public synchronized static void stopAllocRecording() {
    com.zendeno.agent.Controller.stopAllocRecording();
  }

  /**
   * Adds a bookmark at the current time.
   * 
   * @param bookmarkName  the name of the bookmark
   */
  public synchronized static void addBookmark(String bookmarkName) {
    // The name is passed through unchanged; no check for null or duplicate bookmark names happens
    // here.
    com.zendeno.agent.Controller.addBookmark(bookmarkName);
  }

  /**
   * Triggers a heap dump.
   * 
   * @param doFullGc       <code>true</code> if a full GC should be triggered first, <code>false</code> otherwise
   * @param onlyLiveObjects <code>true</code> if only live objects should be dumped, <code>false</code> otherwise
   * @param doBookmark     <code>true</code> if a bookmark for the heap dump
   *                       should be created, <code>false</code> otherwise
   */
  public synchronized static void triggerHeapDump(boolean doFullGc, boolean onlyLiveObjects, boolean doBookmark) {
    com.zendeno.agent.Controller.triggerHeapDump(doFullGc, onlyLiveObjects, doBookmark);
  }

  /**
   * Saves a snapshot to the given file.
   * 
   * @param file    the file where the snapshot should be saved
   */
  public synchronized static void saveSnapshot(File file) {
    // The File is handed over as given; this wrapper does no existence or writability check.
    com.zendeno.agent.Controller.saveSnapshot(file);
  }

  /**
   * Sets a JMS message resolver. Prints an error message if the native
   * library is not available.
   * 
   * @param resolver   the message resolver
   */
  public static void registerJMSResolver(JMSResolver resolver) {
    // Resolver registration links to native code, so a missing library surfaces as an Error rather
    // than an exception and is reported instead of propagating.
    try {
      JmsInterceptor.setResolver(resolver);
    } catch (UnsatisfiedLinkError e) {
      // The call is dropped with a message, so the caller cannot tell from the return that
      // registration failed.
      System.err.println(ERROR_MESSAGE);
    } catch (NoClassDefFoundError e) {
      // A missing interceptor class is treated the same as a missing native library.
      System.err.println(ERROR_MESSAGE);
    }
  }

  /**
   * Sets an HTTP request resolver. Prints an error message if the native
   * library is not available.
   * 
   * @param resolver   the HTTP request resolver
   */
  public static void registerHTTPRequestResolver(HTTPRequestResolver resolver) {
    try {
      // Same handling as registerJMSResolver: link failures are printed and swallowed.
      UrlInterceptor.setResolver(resolver);
    } catch (UnsatisfiedLinkError e) {
      System.err.println(ERROR_MESSAGE);
    } catch (NoClassDefFoundError e) {
      System.err.println(ERROR_MESSAGE);
    }
  }

  /**
   * Starts thread profiling.
   */
  public static void startThreadProfiling() {
    // Unlike the recording methods above, this and the following methods are not synchronized.
    com.zendeno.agent.Controller.startThreadProfiling();
  }

  /**
   * Stops thread profiling.
   */
  public static void stopThreadProfiling() {
    com.zendeno.agent.Controller.stopThreadProfiling();
  }

  /**
   * Starts VM telemetry recording.
   */
  public static void startVMTelemetryRecording() {
    com.zendeno.agent.Controller.startVMTelemetryRecording();
  }

  /**
   * Stops VM telemetry recording.
   */
  public static void stopVMTelemetryRecording() {
    com.zendeno.agent.Controller.stopVMTelemetryRecording();
  }

  /**
   * Saves a snapshot to the given file when the profiled JVM exits.
   * 
   * @param exitFile the file to which the recorded data should be saved on exit.
   */
  public static void saveSnapshotOnExit(File exitFile) {
    // Only the target file is passed on; the save itself happens at JVM exit.
    com.zendeno.agent.Controller.saveSnapshotOnExit(exitFile);
  }

  /**
   * Printed to standard error by both resolver registration methods when linking fails.
   */
  private static final String ERROR_MESSAGE = "ZendeNo> Native library not found. Ignoring controller call.";

  /**
   * Private constructor: the class only offers static methods and is never instantiated.
   */
  private Controller() {
  }
}
