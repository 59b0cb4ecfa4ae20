package com.zendeno.core.frontend.settings;

import java.io.DataOutput;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * The global settings as the core keeps them for snapshots saved on the agent's request: their XML
 * form, written as a length-prefixed UTF-8 block (the form a loading connection keeps as its special
 * data, BaseConnection.SpecialData).
 */
public class GlobalSettings {

    private static final GlobalSettings instance = new GlobalSettings();

    private String xml = "";

    public static GlobalSettings getInstance() {
        return instance;
    }

    public synchronized void write(DataOutput out) throws IOException {
        byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
        out.writeInt(bytes.length);
        out.write(bytes);
    }
}
