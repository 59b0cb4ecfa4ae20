package com.zendeno.agent.probe;

import java.io.DataOutput;
import java.io.IOException;

/**
 * A payload or event description known by its numeric id. The text goes to the frontend once; the
 * transferred flag records that it went.
 */
public class Descriptor {
    private final int id;
    private String text;
    private volatile boolean transferred;

    public Descriptor(int id, String text) {
        this.id = id;
        this.text = text;
    }

    public int getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean isTransferred() {
        return transferred;
    }

    public void setTransferred(boolean transferred) {
        this.transferred = transferred;
    }

    /**
     * Writes the id, then the text, as the frontend reads a descriptor table entry.
     */
    public void write(DataOutput out) throws IOException {
        out.writeInt(id);
        out.writeUTF(text);
    }
}
