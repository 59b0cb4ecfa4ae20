package com.welneria.framework.weblicense;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class WebLicenseClientTest
{
    /**
     * A local server on the client's license port: it rejects one key and answers "added" for any
     * other, but with a signature that is not the license server's. Neither starts a session.
     */
    @Test
    void unknownKeyAndUnsignedSessionAreRefused() throws Exception
    {
        List<String> paths = new ArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 1125), 0);
        server.createContext("/", exchange -> {
            paths.add(exchange.getRequestURI().getPath());
            String key = exchange.getRequestHeaders().getFirst(LicenseHeaders.KEY_HEADER);
            if ("UNKNOWN-KEY".equals(key)) {
                exchange.getResponseHeaders().add(LicenseHeaders.RESPONSE_HEADER, ResponseType.UNKNOWN_KEY.getValue());
            } else {
                exchange.getResponseHeaders().add(LicenseHeaders.RESPONSE_HEADER, ResponseType.ADDED.getValue());
                exchange.getResponseHeaders().add(LicenseHeaders.SESSION_HEADER, "session-1");
                exchange.getResponseHeaders().add(LicenseHeaders.SIGNATURE_HEADER,
                        Base64.getEncoder().encodeToString("session-1".getBytes(StandardCharsets.UTF_8)));
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            WebLicenseClient unknown = new WebLicenseClient("UNKNOWN-KEY", "ZendeNo", 12, "Test User", s -> false);
            assertEquals(LicenseStatus.Type.UNKNOWN_KEY, unknown.start(false).getStatus());

            WebLicenseClient unsigned = new WebLicenseClient("SOME-KEY", "ZendeNo", 12, "Test User", s -> false);
            LicenseStatus status = unsigned.start(false);
            assertNotEquals(LicenseStatus.Type.OK, status.getStatus());
            assertEquals(LicenseStatus.Type.NO_CONNECTION, status.getStatus());
            // stop sends nothing, as no session was started
            unsigned.stop();

            assertEquals(List.of("/zendeno/12/start", "/zendeno/12/start"), paths);
        } finally {
            server.stop(0);
        }
    }
}
