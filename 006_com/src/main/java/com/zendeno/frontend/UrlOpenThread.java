package com.zendeno.frontend;

import com.install4j.api.Util;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JOptionPane;

public class UrlOpenThread extends Thread
{
    private static final int MAX_ATTEMPTS = 300;
    private static final int RETRY_INTERVAL_MS = 1000;

    private FrontendFrame application;
    private URL url;
    /**
     * Set by interrupt and read at the top of each attempt in run.
     */
    private boolean interrupted;

    public UrlOpenThread(FrontendFrame application)
    {
        this.application = application;
    }

    @Override
    public void interrupt()
    {
        interrupted = true;
        super.interrupt();
    }

    @Override
    public void run()
    {
        String browserUrl = application.getSession2().getBrowserUrl();
        try
        {
            url = new URL(browserUrl);
        }
        catch (MalformedURLException e)
        {
            try
            {
                url = new URL("http://" + browserUrl);
            }
            catch (MalformedURLException exex)
            {
                // showMessageLater is used because this runs off the Swing event thread; the
                // thread then ends.
                FrontendUtil.showMessageLater(application.getWindowHandle(), "The specified URL is invalid and cannot be opened.", JOptionPane.WARNING_MESSAGE);
                return;
            }
        }

        // At most 300 attempts with 1000 ms sleeps, so roughly five minutes plus request time
        // before giving up silently.
        for (int i = 0; i < MAX_ATTEMPTS; i++)
        {
            if (interrupted)
            {
                break;
            }
            if (isUrlReachable())
            {
                Util.showUrl(url);
                break;
            }
            try
            {
                // An InterruptedException is ignored here; interrupt() has already set the flag,
                // so the next round exits.
                sleep(RETRY_INTERVAL_MS);
            }
            catch (InterruptedException e)
            {
                // ignore
            }
        }
    }

    private boolean isUrlReachable()
    {
        try
        {
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            // Any status other than 200, a redirect included, counts as unreachable, and so does
            // any IOException.
            return urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK;
        }
        catch (IOException e)
        {
            return false;
        }
    }
}
