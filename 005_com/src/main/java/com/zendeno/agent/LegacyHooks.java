/*
 * Supplies fallback runtime hooks. Heap dumps are reported as unsupported. Completion stages,
 * suppliers and functions are returned untouched. Caches are built by CacheBuilder2, and thread
 * locals take each thread's starting value from a supplier. supportsHeapDump and isEnabled both
 * report false, which matches dumpHeap throwing on every call.
 */
package com.zendeno.agent;

import com.zendeno.agent.probe.ProbeContext2;
import com.zendeno.agent.util.AsyncCallback;
import com.zendeno.agent.util.collections.cache.builder.CacheBuilder2;
import com.zendeno.agent.util.collections.cache.loader.CacheLoader2;

import java.lang.reflect.AccessibleObject;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentMap;

public class LegacyHooks {
   public List<String> heapDumpNames() {
      return Collections.emptyList();
   }

   public boolean supportsHeapDump() {
      return false;
   }

   /**
    * Throws for every file name and live flag, consistent with supportsHeapDump returning false
    * and heapDumpNames returning an empty list.
    */
   public void dumpHeap(String file, boolean live) throws Exception {
      throw new UnsupportedOperationException("hprof dump not supported for java 1.5");
   }

   public void setAccessibleFlag(AccessibleObject object, boolean accessible) {
      object.setAccessible(accessible);
   }

   public void ignoreClassHook(Class clazz, String name) {
   }

   public <K, V> ConcurrentMap<K, V> createCache(CacheLoader2<? super K, ? extends V> loader) {
      return (new CacheBuilder2()).build(loader);
   }

   /**
    * The callback is never invoked here. A line on standard error records that the stage could not
    * be observed, and the same stage object is returned.
    */
   public <T> Object registerCompletion(Object stage, AsyncCallback<T> callback, T context) {
      System.err.println("ZendeNo> Could not register handler for CompletionStage");
      return stage;
   }

   /**
    * Returns the supplier unwrapped, so the probe context and both extra arguments are dropped;
    * wrapFunction below behaves the same way.
    */
   public Object wrapSupplier(Object supplier, ProbeContext2 probeContext, Object arg1, Object arg2) {
      return supplier;
   }

   public Object wrapFunction(Object function, ProbeContext2 probeContext, Object arg1, Object arg2) {
      return function;
   }

   /**
    * A channel whose socket() is null yields null instead of throwing.
    */
   public SocketAddress localAddress(ServerSocketChannel channel) {
      ServerSocket socket = channel.socket();
      return socket == null ? null : socket.getLocalSocketAddress();
   }

   public <T> ThreadLocal<T> createThreadLocal(LegacyHooks.InitialValueSupplier<T> initializer) {
      return new LegacyHooks.InitialValueThreadLocal<>(initializer);
   }

   /**
    * Gives the same result as createThreadLocal; each call makes a new, independent thread local.
    */
   public <T> ThreadLocal<T> newThreadLocal(LegacyHooks.InitialValueSupplier<T> initializer) {
      return new LegacyHooks.InitialValueThreadLocal<>(initializer);
   }

   public boolean isEnabled() {
      return false;
   }

   public boolean isTraced(Thread thread) {
      return false;
   }

   /**
    * ThreadLocal calls initialValue the first time a thread reads the value without having set it,
    * so the supplier runs once for each such thread.
    */
   public static class InitialValueThreadLocal<T> extends ThreadLocal<T> {
      private final LegacyHooks.InitialValueSupplier<T> initializer;

      public InitialValueThreadLocal(LegacyHooks.InitialValueSupplier<T> initializer) {
         this.initializer = initializer;
      }

      @Override
      protected T initialValue() {
         return this.initializer.initialValue();
      }
   }

   public interface InitialValueSupplier<T> {
      T initialValue();
   }
}
