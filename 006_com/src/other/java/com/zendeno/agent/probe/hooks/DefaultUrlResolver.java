/*
 * Resolves a request URL in one of two ways: a configured script rewrites it from the URI and
 * query string, or the URI gets the probe's filtered query appended. If the script fails, the
 * second way is used instead. With URL tracking on, the result is entered in the interception
 * tracker and its id is kept in the request state for the exit path.
 */
package com.zendeno.agent.probe.hooks;

import com.zendeno.agent.probe.intercept.InterceptorContextImpl;
import com.zendeno.api.agent.probe.InterceptorContext;

public class DefaultUrlResolver implements UrlResolver {
    final ServletProbe probe;

    public DefaultUrlResolver(ServletProbe probe) {
        this.probe = probe;
    }

    public String resolveUrl(InterceptorContext context, String url,
            String queryString, RequestState state) 
    {
        try {
            if (this.probe.resolverScript != null && this.probe.resolution == 3)
            {
                try {
                    // A null script result gives a null URL, which skips the tracker entry below.
                    url = (String) this.probe.resolverScript.evaluate(new Object[] { url, queryString });
                } catch (Throwable t) {
                    url = url + this.probe.filterQuery(queryString);
                }
            } else {
                url = url + this.probe.filterQuery(queryString);
            }
            
            if ((url != null) && (ServletProbe.trackUrl)) {
                state.urlInterception = ((InterceptorContextImpl)context).getProbeBase().getInterceptionTracker().enterInterceptionMethod("URL: " + url);
            }
        } catch (Throwable t) {
        }
        return url;
    }
}
