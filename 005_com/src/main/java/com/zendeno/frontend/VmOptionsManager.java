/*
 * Picks a maximum-heap JVM option from the machine's physical memory and writes it into a per-user
 * vmoptions file. getMaxHeapOption proposes the option, and parseHeapSize turns option strings
 * into byte counts so the proposal and the file can be compared. updateHeapOption replaces or
 * appends the -Xmx line only when the proposal is larger, and only on macOS. ensureVmOptionsFile
 * runs first and writes a commented template when no file exists.
 */
package com.zendeno.frontend;

import com.welneria.framework.util.PlatformFlags;
import com.install4j.api.SystemInfo;
import com.install4j.api.Util;
import com.zendeno.platform.OsInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public class VmOptionsManager {
    private static final long KIBIBYTE = 1024;
    private static final long MEBIBYTE = 1024 * KIBIBYTE;
    private static final long GIBIBYTE = 1024 * MEBIBYTE;

    public static String getMaxHeapOption() {
        long physicalMemory = SystemInfo.getPhysicalMemory();
        // Above 8e9 bytes, the size in whole decimal gigabytes sets the value. For example, 16e9
        // gives (16 - 8) / 4 = 2, so 1024 + 512 produces "-Xmx1536m". Every size below 16e9 is
        // held at factor 1, which gives 1280m.
        if (physicalMemory > 8000000000L) {
            // 8 GB: 1 GB
            // 12 GB: 1.25 GB
            // 16 GB: 1.5 GB
            long factor = Math.max(1, (physicalMemory / 1000000000L - 8) / 4);
            return "-Xmx" + (KIBIBYTE + 256 * factor) + "m";
        } else if (physicalMemory > 0 && !PlatformFlags.heapOptionDisabled) {
            return "-Xmx" + KIBIBYTE + "m";
        } else {
            return null;
        }
    }

    /**
     * First ensures the file at the macOS preferences location. Then, on macOS only, it edits the
     * per-user ".zendeno14" file, not the one just ensured. Every failure is printed and
     * swallowed, so callers never see an exception.
     */
    static void updateHeapOption() {
        ensureVmOptionsFile();
        if (Util.isMacOS()) {
            try {
                String proposedOption = getMaxHeapOption();
                if (proposedOption != null) {
                    File optionsFile = getVmOptionsFile(false);
                    List<String> lines = readLines(optionsFile);
                    long maxValue = 0;
                    int maxIndex = -1;
                    // After the loop, maxIndex points at the last line that parses as a positive
                    // -Xmx value, and maxValue holds that line's size. Commented lines such as
                    // "#-Xmx2g" parse as 0 and are skipped.
                    for (int i = 0; i < lines.size(); i++) {
                        long value = parseHeapSize(lines.get(i));
                        if (value > 0) {
                            maxValue = value;
                            maxIndex = i;
                        }
                    }
                    long proposedValue = parseHeapSize(proposedOption);
                    // The file is rewritten only when the proposal is larger. For example, an
                    // existing "-Xmx2g" (2 GiB) beats a proposed "-Xmx1536m", so the file stays
                    // untouched.
                    if (maxValue < proposedValue) {
                        if (maxIndex > -1) {
                            lines.set(maxIndex, proposedOption);
                        } else {
                            lines.add(proposedOption);
                        }
                        // The ".zendeno14" folder may not exist yet when the file is new.
                        optionsFile.getParentFile().mkdirs();
                        try (PrintWriter pw = new PrintWriter(optionsFile)) {
                            for (String line : lines) {
                                pw.println(line);
                            }
                        }
                    }
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Returns the file's lines in order. When the file is absent it returns an empty list, so the
     * caller appends the option instead of replacing a line.
     */
    private static List<String> readLines(File optionsFile) throws IOException {
        List<String> lines = new ArrayList<>();
        if (optionsFile.exists()) {
            BufferedReader br = new BufferedReader(new FileReader(optionsFile));
            String line = br.readLine();
            while (line != null) {
                lines.add(line);
                line = br.readLine();
            }
            br.close();
        }
        return lines;
    }

    /**
     * Creates the options file only when it is missing. On macOS it also requires the parent
     * folder to exist already; if it does not, nothing is created.
     */
    private static void ensureVmOptionsFile() {
        File optionsFile = getVmOptionsFile(true);

        if (optionsFile.exists()) {
            return;
        }
        if (Util.isMacOS() && !optionsFile.getParentFile().isDirectory()) {
            return;
        }
        optionsFile.getParentFile().mkdirs();
        try {
            try (PrintWriter pw = new PrintWriter(new FileWriter(optionsFile))) {
                // The template's -Xmx line is commented out, so parseHeapSize reads it as no heap
                // value.
                pw.println("# uncomment the following line to set a maximum heap value of 2 GB");
                pw.println("#-Xmx2g");
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * macBundle selects the Library/Preferences location on Mac; otherwise the per-user
     * ".zendeno14" folder is used.
     */
    public static File getVmOptionsFile(boolean macBundle) {
        String userHome = System.getProperty("user.home");
        if (macBundle && OsInfo.isMac()) {
            return new File(userHome, "Library/Preferences/zendeno.vmoptions");
        } else {
            return new File(userHome, ".zendeno14" + File.separator + "zendeno.vmoptions");
        }
    }

    /**
     * Converts an -Xmx option into bytes and returns 0 for anything it cannot read. For example,
     * "-Xmx1536m" strips to "1536m", the 'm' gives a factor of 1048576, and the result is 1536 *
     * 1048576. A bare number counts as bytes. An unknown suffix sets the factor to 0. An empty
     * value, or one outside int range, fails parseInt and also yields 0.
     */
    private static long parseHeapSize(String vmOption) {
        if (vmOption == null || !vmOption.startsWith("-Xmx")) {
            return 0;
        }
        vmOption = vmOption.substring(4);
        long multiFactor = 1;
        if (vmOption.length() > 0) {
            char lastChar = vmOption.charAt(vmOption.length()-1);
            if (!Character.isDigit(lastChar)) {
                multiFactor = switch (lastChar) {
                    case 'k', 'K' -> KIBIBYTE;
                    case 'm', 'M' -> MEBIBYTE;
                    case 'g', 'G' -> GIBIBYTE;
                    case 't', 'T' -> 1024 * GIBIBYTE;
                    default -> {
                        yield 0;
                    }
                };
                vmOption = vmOption.substring(0, vmOption.length() - 1);
            }
        }
        try {
            return multiFactor * Integer.parseInt(vmOption);
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

}
