/*
 * Overrides the hooks with versions built on java.util.function and CompletionStage. Caches load
 * through a Function adapter, and completion callbacks are attached with whenComplete. Suppliers
 * and functions are wrapped in intercepting types that carry the probe context, and a server
 * channel's local address is read from the channel itself.
 */
package com.zendeno.agent;

import com.zendeno.agent.callee.InterceptedFunction;
import com.zendeno.agent.callee.InterceptedSupplier;
import com.zendeno.agent.probe.ProbeContext2;
import com.zendeno.agent.probe.logging.ProbeLogger;
import com.zendeno.agent.util.AsyncCallback;
import com.zendeno.agent.util.collections.cache.loader.CacheLoader2;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentMap;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

public class ModernHooks extends Hooks {
   @Override
   public <K, V> ConcurrentMap<K, V> createCache(final CacheLoader2<? super K, ? extends V> loader) {
      // Adapts the CacheLoader2 to a Function, so LoadingCache2 can call loader.load for a key.
      Function function = new Function<K, V>() {
         public V apply(K key) {
            return loader.load(key);
         }
      };
      return new LoadingCache2<K, V>(function);
   }

   @Override
   public <T> Object registerCompletion(Object stage, final AsyncCallback<T> callback, final T context) {
      // stage must be a CompletionStage, or the cast throws. The callback receives the error when
      // one is present and otherwise the result, which may be null.
      return ((CompletionStage)stage).whenComplete(new BiConsumer<Object, Throwable>() {
         public void accept(Object result, Throwable error) {
            // Catching here stops a failing callback from turning a normally completed stage into
            // an exceptionally completed returned future, which whenComplete would otherwise do
            // with the callback's exception.
            try {
               if (error != null) {
                  callback.onComplete(context, error);
               } else {
                  callback.onComplete(context, result);
               }
            } catch (Throwable t) {
               ProbeLogger.log(t);
            }

         }
      }).toCompletableFuture();
   }

   @Override
   public Object wrapSupplier(Object supplier, ProbeContext2 probeContext, Object arg1, Object arg2) {
      return new InterceptedSupplier((Supplier)supplier, probeContext, arg1, arg2);
   }

   @Override
   public Object wrapFunction(Object function, ProbeContext2 probeContext, Object arg1, Object arg2) {
      return new InterceptedFunction((Function)function, probeContext, arg1, arg2);
   }

   @Override
   public SocketAddress localAddress(ServerSocketChannel channel) {
      // getLocalAddress gives null for an unbound channel, and an IOException, for example on a
      // closed channel, is also mapped to null.
      try {
         return channel.getLocalAddress();
      } catch (IOException e) {
         return null;
      }
   }
}
