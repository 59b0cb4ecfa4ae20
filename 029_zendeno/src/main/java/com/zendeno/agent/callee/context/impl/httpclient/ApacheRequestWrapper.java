/*
 * Wraps an HttpCore 5 request in a ConfigurableRequestWrapper, or a CancellableRequestWrapper when
 * it is also a CancellableDependency, and calls setHeader on the wrapper with the span prefix and
 * suffix. resolveName returns the wrapper, null for other objects, or the original request if
 * wrapping throws.
 */
package com.zendeno.agent.callee.context.impl.httpclient;

import com.zendeno.agent.probe.http.SpanNameResolver;

import org.apache.hc.core5.concurrent.CancellableDependency;
import org.apache.hc.core5.http.HttpRequest;

public class ApacheRequestWrapper implements SpanNameResolver {
   @Override
   public Object resolveName(Object request, String spanPrefix, String spanSuffix) {
      // Any Throwable while wrapping returns the untouched request, so resolveName fails soft.
      try {
         return wrapWithHeader(request, spanPrefix, spanSuffix);
      } catch (Throwable e) {
         return request;
      }
   }

   private static Object wrapWithHeader(Object request, String spanPrefix, String spanSuffix) {
      if (request instanceof HttpRequest) {
         ConfigurableRequestWrapper wrapper;
         // The cancellable check must come first, since a cancellable request is also an
         // HttpRequest.
         if (request instanceof CancellableDependency) {
            wrapper = new CancellableRequestWrapper((HttpRequest)request);
         } else {
            wrapper = new ConfigurableRequestWrapper((HttpRequest)request);
         }

         wrapper.setHeader(spanPrefix, spanSuffix);
         return wrapper;
      } else {
         // Non-HttpRequest input yields null rather than the input itself, unlike the failure path
         // in resolveName.
         return null;
      }
   }
}
