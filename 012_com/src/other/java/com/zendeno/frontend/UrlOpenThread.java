/*
 * Background thread that reads the session URL, retries with an http prefix if the raw text does
 * not parse, and then polls it once a second until it answers with HTTP 200, at which point it
 * opens the URL through the platform. Polling ends after 300 attempts, at the first success, or
 * once interrupt has set the cancelled flag.
 */
package com.zendeno.frontend;

import com.app.core.PlatformInfo;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import javax.swing.JOptionPane;

/**
 * Thread that waits until the session URL responds
 * and then opens it.
 */

public class UrlOpenThread extends Thread {

    /**
     * With RETRY_DELAY_MS between attempts this gives up after about five minutes.
     */
    private static final int MAX_ATTEMPTS = 300;
    
    private static final int RETRY_DELAY_MS = 1000;

    private MainWindow frame;

    private URL url;
    
    private boolean cancelled;
    
    public UrlOpenThread(MainWindow frame) {
        this.frame = frame; 
    }

    /**
     * Setting the flag first lets the loop stop at its next check even when the interrupt only
     * wakes a sleep.
     */
    public void interrupt() {
        cancelled = true;
        super.interrupt();
    }
    
    public void run() {
        String address = frame.getSession().getUrl();

        try {
            url = new URL(address);
        } catch (MalformedURLException e) {
            try {
                // A scheme-less address fails to parse, so it is retried once with an http prefix;
                // the user is warned only if that also fails.
                url = new URL("http://" + address);
            } catch (MalformedURLException e1) {
                // could not recover
                FrontendApplication.showMessageLater(frame.getFrame(), "The specified URL is invalid and cannot " +
                    "be opened.", JOptionPane.WARNING_MESSAGE);
                return;
            }
        }

        for (int attempts = 0; attempts < MAX_ATTEMPTS; attempts++) {
            if (cancelled) {
                return;
            }

            if (isUrlReachable()) {
                try {
                    PlatformInfo.openUrl(url, null);
                }
                catch (PlatformInfo.LaunchException e) {
                    FrontendApplication.showMessageLater(null, e.getMessage(), JOptionPane.ERROR_MESSAGE);
                }
                // Polling ends after the first reachable response whether or not opening
                // succeeded.
                return;
            }

            try {
                sleep(RETRY_DELAY_MS);
            }
            catch (InterruptedException e) {
                // An interrupted sleep moves on to the next attempt, where the cancelled check
                // ends the run.
                continue;
            }
        }
    }

    /**
     * Any I/O failure or status other than 200 counts as not reachable.
     */
    private boolean isUrlReachable() {
        try {
            URLConnection urlConnection = url.openConnection();
            HttpURLConnection http = (HttpURLConnection)urlConnection;
            int code = http.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                return true;
            }
        }
        catch (IOException e) {
            // ignore
        }

        return false;
    }

}
