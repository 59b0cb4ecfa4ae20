/*
 * Runs as a background thread that reads the browser URL from the session configuration and polls
 * that URL over HTTP. Once the server answers with status 200, it opens the URL in the system
 * browser. Polling stops after the first success, after 300 attempts about one second apart
 * (roughly five minutes plus connection time), or when interrupt() is called.
 */
package com.zendeno.frontend;

import com.install4j.api.Util;
import com.welneria.framework.gui.SwingLafUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class BrowserOpener extends Thread {
   private static final int MAX_ATTEMPTS = 300;
   private static final int RETRY_DELAY_MS = 1000;
   private SessionFrame app;
   private URL url;
   /**
    * Set by interrupt() and checked at the top of each poll. It is needed because the
    * InterruptedException from the sleep is swallowed and would not end the loop by itself.
    */
   private boolean interrupted;

   public BrowserOpener(SessionFrame app) {
      this.app = app;
   }

   @Override
   public void interrupt() {
      this.interrupted = true;
      super.interrupt();
   }

   @Override
   public void run() {
      String urlString = this.app.getSessionConf().getBrowserUrl();

      try {
         this.url = new URL(urlString);
      } catch (MalformedURLException e) {
         try {
            this.url = new URL("http://" + urlString);
         } catch (MalformedURLException e1) {
            SwingLafUtils.showMessage(this.app.getParentWindow(), "Error opening browser", "The specified URL is invalid and cannot be opened.", 2);
            return;
         }
      }

      // Poll until the server answers, then open the browser
      for(int i = 0; i < 300; ++i) {
         if (this.interrupted) {
            return;
         }

         if (this.isServerReachable()) {
            Util.showUrl(this.url);
            break;
         }

         try {
            Thread.sleep(1000L);
         } catch (InterruptedException e) {
         }
      }

   }

   /**
    * Any response code other than 200, including redirects and errors, counts as not reachable, as
    * does any IOException while connecting.
    */
   private boolean isServerReachable() {
      try {
         HttpURLConnection conn = (HttpURLConnection)this.url.openConnection();
         if (conn.getResponseCode() == 200) {
            return true;
         }
      } catch (IOException e) {
         return false;
      }

      return false;
   }
}
