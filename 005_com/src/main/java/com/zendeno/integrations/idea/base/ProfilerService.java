package com.zendeno.integrations.idea.base;

import com.intellij.openapi.components.ServiceManager;
import com.zendeno.integrations.common.ConfigUtil;
import com.zendeno.integrations.idea.util.PluginHelper;
import com.zendeno.integrations.protocol.AbstractProfilingRequest;
import com.zendeno.integrations.protocol.Connector;

/**
 * Central service for managing profiling requests.
 */
public class ProfilerService {
    private final Connector connector;
    private final RequestTracker pendingRequests;

    ProfilerService() {
        int flag = RequestContext.flag;
        connector = new Connector(new ConnectorListener());
        pendingRequests = new RequestTracker();

        NavigationResolver navigationResolver = new NavigationResolver(pendingRequests);
        if (navigationResolver.isAvailable()) {
            connector.setNavigationHandler(navigationResolver);
        }

        connector.setCancelHandler(new CancelHandler(pendingRequests));
        if (flag != 0) {
            PluginHelper.counter++;
        }
    }

    public static ProfilerService getInstance() {
        return ServiceManager.getService(ProfilerService.class);
    }

    public void sendRequest(AbstractProfilingRequest profilingRequest, RequestContext requestContext) {
        profilingRequest.setId(requestContext.getId());
        connector.setZendenoExecutable(ConfigUtil.getExecutable());
        connector.sendProfilingRequest(profilingRequest);
        pendingRequests.add(requestContext);
    }

    public String queryParameters(String executable) {
        connector.setZendenoExecutable(ConfigUtil.getExecutable());
        return connector.queryProfilingParameters(executable);
    }

    public String queryParametersForSession(String executable, String host, String port) {
        connector.setZendenoExecutable(ConfigUtil.getExecutable());
        return connector.queryProfilingParameters(executable, host, port, false, false);
    }
}
