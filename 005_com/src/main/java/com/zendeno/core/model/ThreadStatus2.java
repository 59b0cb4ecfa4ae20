/*
 * Enumerates the thread states shown in views, each with a numeric id, a localized label, a theme
 * color from ColorSource and a sort priority. A state is looked up by its stored id through
 * fromId, or derived from a bit mask of thread status flags through toThreadState and then
 * fromThreadState. The enum also serves as a legend entry, and SELECTABLE_ITEMS replaces NET_IO
 * with a wrapper that carries a different label.
 */
package com.zendeno.core.model;

import com.zendeno.core.CoreMessages;

import java.awt.Color;

public enum ThreadStatus2 implements LegendEntry,
ColorSource
{
    /**
     * The first number is the stored id that fromId matches; the last is the value returned by
     * getPriority2.
     */
    DEAD(1, CoreMessages.getString("thread.status.type.dead"), DEAD_COLOR, 10),
    RUNNABLE(63, CoreMessages.getString("thread.status.selection.runnable"), RUNNABLE_COLOR, 1),
    BLOCKED(64, CoreMessages.getString("thread.status.selection.blocking"), BLOCKED_COLOR, 4),
    WAITING(65, CoreMessages.getString("thread.status.selection.waiting"), WAITING_COLOR, 2),
    NET_IO(66, CoreMessages.getString("thread.status.selection.net.io"), NET_IO_COLOR, 3),
    NATIVE(67, CoreMessages.getString("thread.status.type.native"), NATIVE_COLOR, 5);

    public static final String SOCKET_IO_LABEL = CoreMessages.getString("socket.and.file.io.label");
    public static final ThreadStatus2[] SELECTABLE_STATES = new ThreadStatus2[]{RUNNABLE, WAITING, BLOCKED, NET_IO};
    public static final LegendEntry[] SELECTABLE_ITEMS = new LegendEntry[]{RUNNABLE, WAITING, BLOCKED, new StatusItem(NET_IO, SOCKET_IO_LABEL)};
    private final int id;
    private final String label;
    private final Color color;
    private final int priority;
    /**
     * These bit values match the masks tested in toThreadState.
     */
    private static final int FLAG_RUNNING = 1;
    private static final int FLAG_TERMINATED = 2;
    private static final int FLAG_RUNNABLE = 4;
    private static final int FLAG_BLOCKED = 1024;
    private static final int FLAG_WAITING = 16;
    private static final int FLAG_TIMED_WAITING = 32;

    /**
     * Searches the values linearly. An unknown id throws AssertionError instead of returning null,
     * so stored ids must stay in step with the constants.
     */
    public static ThreadStatus2 fromId(int id) {
        ThreadStatus2[] statuses = ThreadStatus2.values();
        int count = statuses.length;
        int index = 0;
        while (index < count) {
            ThreadStatus2 status = statuses[index];
            if (status.getId() == id) {
                return status;
            }
            ++index;
        }
        throw new AssertionError((Object)("no thread status type with id " + id + " found"));
    }

    private ThreadStatus2(int id, String label, Color color, int priority) {
        this.id = id;
        this.label = label;
        this.color = color;
        this.priority = priority;
    }

    public int getId() {
        return this.id;
    }

    public int getPriority2() {
        return this.priority;
    }

    @Override
    public Color getColor() {
        return this.color;
    }

    /**
     * The legend priority is the declaration order, not the priority field: BLOCKED gives 2 here
     * but 4 from getPriority2.
     */
    @Override
    public int getPriority() {
        return this.ordinal();
    }

    @Override
    public Color getColor2() {
        return this.getColor();
    }

    @Override
    public String getName() {
        return this.label;
    }

    @Override
    public String toString() {
        return this.label;
    }

    /**
     * For example, flags 1025 has the 1024 bit set and not the 4 bit, so it maps to the BLOCKED
     * thread state and then to BLOCKED. Flags 0 gives NEW and therefore RUNNABLE.
     */
    public static ThreadStatus2 fromFlags(int flags) {
        Thread.State state = ThreadStatus2.toThreadState(flags);
        return ThreadStatus2.fromThreadState(state);
    }

    /**
     * NEW counts as RUNNABLE and both waiting kinds fold into WAITING. A null state yields DEAD.
     */
    public static ThreadStatus2 fromThreadState(Thread.State state) {
        if (state != null) {
            switch (state) {
                case BLOCKED: {
                    return BLOCKED;
                }
                case WAITING: 
                case TIMED_WAITING: {
                    return WAITING;
                }
                case TERMINATED: {
                    return DEAD;
                }
                case RUNNABLE: 
                case NEW: {
                    return RUNNABLE;
                }
            }
        }
        return DEAD;
    }

    // maps a thread status bit mask to a thread state, checked in order of precedence
    private static Thread.State toThreadState(int flags) {
        // The runnable bit is tested first, so it wins even when blocked or waiting bits are also
        // set. The plain running bit is tested last.
        if ((flags & 4) != 0) {
            return Thread.State.RUNNABLE;
        }
        if ((flags & 1024) != 0) {
            return Thread.State.BLOCKED;
        }
        if ((flags & 0x10) != 0) {
            return Thread.State.WAITING;
        }
        if ((flags & 0x20) != 0) {
            return Thread.State.TIMED_WAITING;
        }
        if ((flags & 2) != 0) {
            return Thread.State.TERMINATED;
        }
        if ((flags & 1) != 0) {
            return Thread.State.RUNNABLE;
        }
        return Thread.State.NEW;
    }

    /**
     * A legend entry that reuses a status's priority and color but shows its own label.
     */
    private static class StatusItem
    implements LegendEntry {
        private final ThreadStatus2 status;
        private final String label;

        public StatusItem(ThreadStatus2 status, String label) {
            this.status = status;
            this.label = label;
        }

        @Override
        public String getName() {
            return this.label;
        }

        @Override
        public int getPriority() {
            return this.status.getPriority();
        }

        @Override
        public Color getColor2() {
            return this.status.getColor2();
        }
    }
}
