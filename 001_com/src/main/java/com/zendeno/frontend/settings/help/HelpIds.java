package com.zendeno.frontend.settings.help;

import com.zendeno.frontend.FrontendMessages;

/**
 * The help texts shown next to settings.
 */
public class HelpIds {

    public static final String HTTP_CLIENT_TIMING = FrontendMessages.getHtml("http.client.probe.timing",
            "The duration of an HTTP request can be interpreted in different ways.<p>" +
            "You can chose to stop measuring when the request returns a response code " +
            "or wait until the entire body has been consumed an all streams have been closed.</p><p>" +
            "Waiting for body consumption may lead to times that are dominated by processing " +
            "times in the current JVM, depending on how the returned data is used.</p>");
}
