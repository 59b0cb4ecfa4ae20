package com.zendeno.agent.probe;

/**
 * A payload or event description known by its numeric id. The text goes to the frontend once; the
 * transferred flag records that it went.
 */
public class Descriptor {
    private final int id;
    private final String text;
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

    public boolean isTransferred() {
        return transferred;
    }

    public void setTransferred(boolean transferred) {
        this.transferred = transferred;
    }
}
