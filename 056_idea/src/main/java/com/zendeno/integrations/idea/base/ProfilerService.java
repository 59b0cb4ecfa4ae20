/*
 * Application service that owns one connector to the external profiler and one registry of
 * sessions awaiting replies. The constructor wires the connector's navigation and cancel handlers
 * to that shared registry. Each public method points the connector at the currently located
 * executable before calling it, so a changed executable path takes effect on the next call.
 * sendRequest sets the request id from the session name and registers the session after sending.
 */
package com.zendeno.integrations.idea.base;

import com.intellij.openapi.components.ServiceManager;
import com.zendeno.integrations.idea.util.MessageBundle;
import com.zendeno.integrations.protocol.AbstractProfilingRequest;
import com.zendeno.integrations.protocol.Connector;
import com.zendeno.integrations.util.ZendeNoLocator;

/**
 * Central service for managing profiling requests.
 */
public class ProfilerService {
    private final Connector connector;
    private final SessionRegistry pendingRequests;

    ProfilerService() {
        boolean flag = ProfilingSession.debugEnabled;
        connector = new Connector(new ErrorReporter());
        pendingRequests = new SessionRegistry();

        PsiNavigationHandler navigationResolver = new PsiNavigationHandler(pendingRequests);
        // The navigation handler is attached only when it reports itself enabled, while the cancel
        // handler below is always attached.
        if (navigationResolver.isEnabled()) {
            connector.setNavigationHandler(navigationResolver);
        }

        connector.setCancelHandler(new CancelHandler(pendingRequests));
        if (flag) {
            MessageBundle.tickCount++;
        }
    }

    public static ProfilerService getInstance() {
        return ServiceManager.getService(ProfilerService.class);
    }

    public void sendRequest(AbstractProfilingRequest profilingRequest, ProfilingSession requestContext) {
        profilingRequest.setId(requestContext.getName());
        connector.setZendenoExecutable(ZendeNoLocator.getExecutablePath());
        connector.sendProfilingRequest(profilingRequest);
        // The session is registered only after the send call returns, so a send that throws leaves
        // it unregistered.
        pendingRequests.register(requestContext);
    }

    public String queryParameters(String executable, boolean useX, boolean ignoreNonLoggingOptions) {
        connector.setZendenoExecutable(ZendeNoLocator.getExecutablePath());
        return connector.queryProfilingParameters(executable, useX, ignoreNonLoggingOptions);
    }

    public String queryParametersForSession(String executable, String host, String port) {
        connector.setZendenoExecutable(ZendeNoLocator.getExecutablePath());
        return connector.queryProfilingParameters(executable, host, port, false, false, false, false);
    }
}
