/*
 * Reads a port number from the first line of the port file and returns it as JSON, for example
 * {"port":8849}.
 */
package com.zendeno.core.comm.javascript;

import java.io.BufferedReader;
import java.io.FileReader;

class PortFileReader {
    public String describePort(String host, ErrorHandler handler) {
        int portNumber = readPort(handler);
        return "{\"port\":" + portNumber + "}";
    }

    /**
     * Any failure goes to the handler and gives 0.
     */
    private int readPort(ErrorHandler handler) {
        try (BufferedReader br = new BufferedReader(new FileReader(EnvironmentFactory.getPortFile()))) {
            return Integer.parseInt(br.readLine());
        } catch (Throwable th) {
            handler.onError(th);
            return 0;
        }
    }

}
