package com.zendeno.elevation;

import org.junit.jupiter.api.Test;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class HelperServiceTest
{
    static class Sum implements RemoteCommand<Integer>
    {
        public Integer execute() { return 20 + 22; }
        public Integer fallback() { return -1; }
    }

    static class Failing implements RemoteCommand<String>
    {
        public String execute() throws Throwable { throw new IllegalStateException("refused"); }
        public String fallback() { return null; }
    }

    @Test
    void helperRunsTheCommandsItIsSentAndReturnsTheirFailures() throws Exception
    {
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The helper is started through its launcher, with the port it calls back on.
            String java = ProcessHandle.current().info().command().orElse("java");
            Process helper = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                    install4j.com.zendeno.elevation.HelperService.class.getName(), String.valueOf(listener.getLocalPort()))
                    .redirectErrorStream(true).start();
            listener.setSoTimeout(30000);
            try (Socket socket = listener.accept()) {
                ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
                ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
                out.writeObject(new Sum());
                assertEquals(42, in.readObject());
                out.writeObject(new Failing());
                Object failure = in.readObject();
                assertInstanceOf(IllegalStateException.class, failure);
                assertEquals("refused", ((Throwable)failure).getMessage());
                out.writeObject(null);
                out.flush();
            }
            assertTrue(helper.waitFor(30, TimeUnit.SECONDS), "the helper ends once no command follows");
            assertEquals(0, helper.exitValue());
        }
    }
}
