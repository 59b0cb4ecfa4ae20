/*
 * Builds the output file name for dump and snapshot actions: it trims the name, uses "dump" for a
 * blank one, and appends the suffix if missing. With numbering on, the name becomes, for example,
 * heap.0.hprof, or heap.1.hprof if that file exists, counting up until the name is free.
 */
package com.zendeno.agent.triggers.actions;

import java.io.File;

public class FileNameUtil {
    public static String resolveFileName(String fileName, String defaultSuffix, boolean addNumber) {
        String name = fileName.trim();
        if (name.equals(""))
            name = "dump";
        if (!name.endsWith(defaultSuffix))
            name = name + defaultSuffix;
        if (addNumber) {
            String prefix = name.substring(0, name.length() - defaultSuffix.length());
            int number = 0;
            do {
                name = prefix + "." + number + defaultSuffix;
                number++;
            } while (new File(name).exists());
        }
        return name;
    }
}
