/*
 * Manual check that starts two endless ping processes against localhost and copies each one's
 * merged output and error stream to standard out, tagged with its index 0 or 1. A shutdown hook
 * destroys both processes when the JVM exits. The main thread waits on both, so it ends only after
 * they are killed.
 */
package com.zendeno.frontend;

import com.welneria.framework.archive.StreamGobbler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ProcessTest {

    public static void main(String[] args) throws IOException, InterruptedException {
        List<Process> processes = new ArrayList<Process>();
        for (int i = 0; i < 2; i++) {
            Process process = new ProcessBuilder("C:\\Windows\\System32\\ping.exe" , "-t", "localhost").redirectErrorStream(true).start();
            processes.add(process);
            StreamGobbler gobbler = new StreamGobbler(process.getInputStream(), String.valueOf(i), System.out);
            gobbler.start();
        }
        
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {for (Process process : processes) {
            process.destroy();
        }}));
        
        for (Process process : processes) {
            process.waitFor();
        }
    }

}
