/*
 * Waits in the background until a web server at the session's browser URL answers, then opens that
 * URL in the desktop browser. run resolves the URL once and then calls isServerReady about once
 * per second. interrupt sets a flag that the loop checks before each attempt. Because of that
 * flag, a stop still takes effect even though the sleep swallows InterruptedException.
 */
package com.zendeno.frontend;

import com.install4j.api.Util;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class BrowserLaunchThread extends Thread {
    /**
     * With the 1000 ms delay, 300 attempts give the server about five minutes to come up. After
     * that the thread gives up silently.
     */
    private static final int MAX_ATTEMPTS = 300;
    private static final int RETRY_DELAY_MS = 1000;
    private FrontendContext sessionHolder;
    private URL url;
    /**
     * Set by interrupt and read at the top of each attempt, so the loop ends before the next poll.
     */
    private boolean stopRequested;

    public BrowserLaunchThread(FrontendContext sessionHolder) {
        this.sessionHolder = sessionHolder;
    }

    @Override
    public void interrupt() {
        stopRequested = true;
        super.interrupt();
    }

    @Override
    public void run() {
        String baseUrlString = sessionHolder.getSessionConf().getBrowserUrl();
        try {
            url = new URL(baseUrlString);
        } catch (MalformedURLException e) {
            try {
                // A value with no scheme fails the first parse, so plain http is assumed. If that
                // also fails, the user gets an error message and nothing is polled.
                url = new URL("http://" + baseUrlString);
            } catch (MalformedURLException e2) {
                Dialogs.showMessageLater(
                        sessionHolder.getWindow(),
                        FrontendMessages.getMessage("error.opening.browser.alert"),
                        FrontendMessages.getMessage("error.opening.browser.message"),
                        2
                );
                return;
            }
        }
        for (int i = 0; i < MAX_ATTEMPTS; i++) {
            if (stopRequested) {
                return;
            }
            if (isServerReady()) {
                Util.showUrl(url);
                return;
            }
            try {
                sleep(RETRY_DELAY_MS);
            } catch (InterruptedException e) {
                // ignore
            }
        }
    }

    private boolean isServerReady() {
        try {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            int responseCode = connection.getResponseCode();
            // Any status other than 200 counts as not ready, and so does any I/O failure such as a
            // refused connection. In both cases the loop sleeps and retries.
            return responseCode == HttpURLConnection.HTTP_OK;
        } catch (IOException e) {
            return false;
        }
    }
}
