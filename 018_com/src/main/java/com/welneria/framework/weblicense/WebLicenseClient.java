/*
 * A client for a floating-license server. start opens a session over HTTP, a single-thread
 * scheduler then pings the server every 30 seconds, and stop closes the session. Session ids and
 * redirect targets are accepted only when the signature header, decrypted with the bundled RSA
 * public key, equals them. Failed pings are passed to the status handler; a handler that returns
 * false ends the session. start, stop and ping are synchronized on the client, so a ping never
 * overlaps them.
 */
package com.welneria.framework.weblicense;

import com.install4j.api.context.UserCanceledException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import static com.welneria.framework.weblicense.LicenseHeaders.*;

public class WebLicenseClient {
    /**
     * A verified redirect can replace this per instance.
     */
    private static final String BASE_URL = "http://localhost:1125/";

    private String baseUrl;
    private final String licenseKey;
    private final String encodedUser;
    private final Function<LicenseStatus, Boolean> statusHandler;

    private String sessionId;
    private ScheduledFuture<?> pingTask;
    private final ScheduledThreadPoolExecutor scheduler;

    public WebLicenseClient(String licenseKey, String productName, int productVersion, String user, Function<LicenseStatus, Boolean> statusHandler) {
        this.licenseKey = licenseKey;
        // The user name is Base64-encoded from UTF-8 so that it fits in a header value; a null
        // user stays null.
        this.encodedUser = user == null ? null : Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8));
        this.statusHandler = statusHandler;
        // For example, product "ZendeNo" and version 12 give BASE_URL followed by "zendeno/12/".
        baseUrl = BASE_URL + productName.toLowerCase() + "/" + productVersion + "/";
        // A single thread runs the pings. The remove-on-cancel policy takes a cancelled ping task
        // out of the queue at once.
        scheduler = (ScheduledThreadPoolExecutor) Executors.newScheduledThreadPool(1);
        scheduler.setRemoveOnCancelPolicy(true);
    }

    /**
     * Clears any old session id so the start request carries none; slow mode allows 5 attempts
     * instead of 1.
     */
    public synchronized LicenseStatus start(boolean slow) {
        sessionId = null;
        return request(START_PATH, slow ? 5 : 1, false);
    }

    private LicenseStatus request(String path, int attemptCount, boolean ping) {
        IOException ioException = null;
        // Each response type decides whether to return or retry. A verified redirect changes
        // baseUrl, so the next attempt in this loop uses the new server.
        for (int i = 0; i < attemptCount; i++) {
            try (HttpClient.HttpResponse response = HttpClient.open(baseUrl + path, KEY_HEADER, licenseKey, SESSION_HEADER, sessionId, USER_HEADER, encodedUser)) {
                ResponseType responseType = response.getResponseType();
                switch (responseType) {
                    case ADDED:
                        if (handleSessionStart(response)) {
                            return new LicenseStatus(LicenseStatus.Type.OK);
                        }
                        // An ADDED response without a valid signed session id uses up this
                        // attempt.
                        break; // no verified session
                    case REDIRECTION:
                        handleRedirect(response);
                        break;
                    case CAPACITY_REACHED:
                        return new LicenseStatus(readLines(response));
                    case UNKNOWN_KEY:
                        return new LicenseStatus(LicenseStatus.Type.UNKNOWN_KEY);
                    case PINGED:
                        // PINGED counts as success only for pings; during start it falls through
                        // to UNKNOWN and is retried.
                        if (ping) {
                            return new LicenseStatus(LicenseStatus.Type.OK);
                        }
                    case UNKNOWN:
                        break; // try again
                }
            } catch (IOException e) {
                // During a ping, an InterruptedIOException (a socket timeout, for instance) is
                // treated as success rather than retried.
                if (ping && e instanceof InterruptedIOException) {
                    return new LicenseStatus(LicenseStatus.Type.OK);
                }

                ioException = e;
                e.printStackTrace();
                sleep(1000);
            } catch (UserCanceledException e) {
                return new LicenseStatus(LicenseStatus.Type.USER_CANCELLED);
            }
        }
        // Reached after every attempt is used up; the cause is the last IOException, or null if
        // all attempts got responses that were not accepted.
        return new LicenseStatus(LicenseStatus.Type.NO_CONNECTION, ioException);
    }

    /**
     * Does nothing without a session. The id is copied because shutdown clears it; STOP is sent up
     * to 3 times, with no pause between tries, until the server answers 200.
     */
    public synchronized void stop() {
        if (sessionId != null) {
            String sessionId2 = sessionId;
            shutdown();
            for (int attempts = 0; attempts < 3; attempts++) {
                try (HttpClient.HttpResponse response = HttpClient.open(baseUrl + STOP_PATH, SESSION_HEADER, sessionId2)) {
                    if (response.getStatusCode() == 200) {
                        break; // success
                    }
                } catch (UserCanceledException e) {
                    break;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The session is cleared first so that a ping already waiting on the lock returns early. The
     * executor is not recreated afterwards, so it rejects any new ping task.
     */
    private void shutdown() {
        sessionId = null;
        pingTask.cancel(true);
        scheduler.shutdownNow();
    }

    /**
     * Reads the whole body as UTF-8 lines; used for the user list in a capacity response.
     */
    private List<String> readLines(HttpClient.HttpResponse response) throws IOException {
        List<String> result = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(response.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                result.add(line);
            }
        }
        return result;
    }

    /**
     * A target is used only if it is https, ends with "/" so paths can be appended, and is signed;
     * otherwise the next attempt goes to the same URL.
     */
    private void handleRedirect(HttpClient.HttpResponse response) {
        String targetUrl = response.getHeader(TARGET_HEADER);
        if (targetUrl != null && targetUrl.startsWith("https://") && targetUrl.endsWith("/")) {
            if (verifySignature(response, targetUrl)) {
                baseUrl = targetUrl;
            }
        }
    }

    private boolean handleSessionStart(HttpClient.HttpResponse response) throws IOException {
        String sessionId2 = response.getHeader(SESSION_HEADER);

        if (sessionId2 != null && verifySignature(response, sessionId2)) {
            sessionId = sessionId2;
            // The first ping runs 30 seconds after the session starts, then one runs every 30
            // seconds.
            pingTask = scheduler.scheduleAtFixedRate(this::ping, 30, 30, TimeUnit.SECONDS);
            return true;
        }
        return false;
    }

    private synchronized void ping() {
        // Skip pings that run after the session was closed.
        if (sessionId == null) {
            return;
        }

        // Each ping allows 3 attempts. Only a handler result of false shuts the session down; true
        // or null keeps the pings going.
        LicenseStatus status = request(PING_PATH, 3, true);
        if (status.getStatus() != LicenseStatus.Type.OK) {
            if (statusHandler.apply(status) == Boolean.FALSE) {
                shutdown();
            }
        }
    }

    /**
     * Interruption ends the wait early, and the retry loop then continues.
     */
    private static void sleep(long mills) {
        try {
            Thread.sleep(mills);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Base64-decodes the signature, decrypts it with the RSA public key and compares the UTF-8
     * text to the payload exactly. A missing header or any crypto failure gives false.
     */
    private static boolean verifySignature(HttpClient.HttpResponse response, String payload) {
        String signature = response.getHeader(SIGNATURE_HEADER);
        if (signature != null) {
            try {
                PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(LicenseKeys.PUBLIC_KEY));
                Cipher cipher = Cipher.getInstance("RSA");
                cipher.init(Cipher.DECRYPT_MODE, publicKey);
                String decrypted = new String(cipher.doFinal(Base64.getDecoder().decode(signature)), StandardCharsets.UTF_8);
                return decrypted.equals(payload);
            } catch (InvalidKeySpecException | NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException | BadPaddingException e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    /**
     * Manual run with test values; the handler prints each status and returns false, so a failed
     * ping would end the session.
     */
    public static void main(String[] args) throws UserCanceledException {
        WebLicenseClient client = new WebLicenseClient("F-21-TEST", "ZendeNo", 12, "Test User", status -> {
            System.out.println(status);
            return false;
        });
        System.out.println(client.start(true));
    }
}
