/*
 * Implements HttpClientHelper over the JDK java.net.http client: it reads a response's status code
 * and a request's URI and method, and wraps a BodyHandler so a result callback receives the status
 * code. When a response is present, the wrapper also wraps each BodySubscriber in a
 * ZendeNoBodySubscriber. For the JDK's internal TrustedSubscriber class this goes through a
 * SiteInvoker, when one could be built. Otherwise the callback fires as soon as response info
 * arrives, and the original subscriber is returned.
 */
package com.zendeno.agent;

import com.zendeno.agent.callee.ZendeNoBodySubscriber;
import com.zendeno.agent.probe.http.HttpClientHelper;
import com.zendeno.agent.probe.recording.ProbeLog;
import com.zendeno.agent.util.Callback;
import com.zendeno.agent.util.JavaVersion;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

public class JavaHttpClientHelperImpl<T> implements HttpClientHelper<T>
{
   private static final Class<?> trustedSubscriberClass;
   private static final SiteInvoker trustedSubscriberWrapper;

   static
   {
      Class clazz = null;
      SiteInvoker wrapper = null;
      // The internal TrustedSubscriber class is looked up only on Java 17 or later. Any failure is
      // logged and leaves the invoker null, so every subscriber then takes the plain wrapping
      // path.
      if (JavaVersion.MAJOR_VERSION >= 17)
      {
         try
         {
            clazz = Class.forName("jdk.internal.net.http.ResponseSubscribers$TrustedSubscriber");
            wrapper = BodySubscriberFactory.createInvoker(clazz, ZendeNoBodySubscriber.class);
         }
         catch (Throwable t)
         {
            ProbeLog.log(t);
         }
      }
      trustedSubscriberClass = clazz;
      trustedSubscriberWrapper = wrapper;
   }

   private static <T, P> HttpResponse.BodyHandler<T> wrapBodyHandler(HttpResponse.BodyHandler<T> bodyHandler, Callback<P> resultHandler,
         P p, boolean responsePresent)
   {
      if (responsePresent)
         return new BodyHandler<>(bodyHandler, resultHandler, p);
      else
         return new InitialTimeBodyHandler<>(bodyHandler, resultHandler, p);
   }

   @Override
   public Object wrapHandler(Object result, Callback<T> resultHandler, T p, boolean responsePresent)
   {
      // result must be an HttpResponse.BodyHandler, or the cast throws ClassCastException.
      return wrapBodyHandler((HttpResponse.BodyHandler)result, resultHandler, p, responsePresent);
   }

   @Override
   public int getStatusCode(Object response)
   {
      return ((HttpResponse)response).statusCode();
   }

   @Override
   public URI getUri(Object httpRequest)
   {
      return ((HttpRequest)httpRequest).uri();
   }

   @Override
   public String getMethod(Object httpRequest)
   {
      return ((HttpRequest)httpRequest).method();
   }

   static class BodyHandler<T, P> implements HttpResponse.BodyHandler<T>
   {
      private final HttpResponse.BodyHandler<T> bodyHandler;
      private final Callback<P> resultHandler;
      private final P p;

      public BodyHandler(HttpResponse.BodyHandler<T> bodyHandler, Callback<P> resultHandler, P p)
      {
         this.bodyHandler = bodyHandler;
         this.resultHandler = resultHandler;
         this.p = p;
      }

      @Override
      public HttpResponse.BodySubscriber<T> apply(HttpResponse.ResponseInfo responseInfo)
      {
         HttpResponse.BodySubscriber<T> bodySubscriber = bodyHandler.apply(responseInfo);
         // A null subscriber from the wrapped handler is passed through. The invoker is checked
         // before the class, so a loaded class without an invoker also falls back to plain
         // wrapping.
         if (bodySubscriber == null)
            return null;
         else if (trustedSubscriberWrapper != null && trustedSubscriberClass.isInstance(bodySubscriber))
            return (ZendeNoBodySubscriber)trustedSubscriberWrapper.runWithPayload(bodySubscriber, resultHandler, p, responseInfo.statusCode());
         else
            return new ZendeNoBodySubscriber<>(bodySubscriber, resultHandler, p, responseInfo.statusCode());
      }
   }

   static class InitialTimeBodyHandler<T, P> implements HttpResponse.BodyHandler<T>
   {
      private final HttpResponse.BodyHandler<T> bodyHandler;
      private final Callback<P> resultHandler;
      private final P p;

      public InitialTimeBodyHandler(HttpResponse.BodyHandler<T> bodyHandler, Callback<P> resultHandler, P p)
      {
         this.bodyHandler = bodyHandler;
         this.resultHandler = resultHandler;
         this.p = p;
      }

      @Override
      public HttpResponse.BodySubscriber<T> apply(HttpResponse.ResponseInfo responseInfo)
      {
         // The callback runs with the status code before the delegate is applied, so it fires even
         // if the delegate throws; the returned subscriber is not wrapped.
         this.resultHandler.onResult(this.p, responseInfo.statusCode());
         return this.bodyHandler.apply(responseInfo);
      }
   }
}
