/*
 * Enumerates thread statuses. Each one has a numeric id, a localized label, a colour from
 * `StatusPalette` and a priority. `fromId` finds a status by id, and `fromThreadState` translates
 * a Java `Thread.State`. The static arrays list the statuses used for sampling and for display. In
 * the display list, NET_IO is wrapped in `LabeledStatus` so it shows a different label while
 * keeping the same index and colour.
 */
package com.zendeno.core.heap;

import com.zendeno.core.CoreMessages;

import java.awt.Color;

public enum ThreadStatus2 implements StatusDescriptor, StatusPalette {
    /**
     * Ids are not contiguous, since 1 is followed by 63 to 67. `ThreadSnapshot` stores them as
     * single bytes and looks them up through `fromId`.
     */
    DEAD(1, CoreMessages.getString("thread.status.type.dead"), GRAY, 10),
    RUNNABLE(63, CoreMessages.getString("thread.status.selection.runnable"), GREEN, 1),
    BLOCKED(64, CoreMessages.getString("thread.status.selection.blocking"), RED, 4),
    WAITING(65, CoreMessages.getString("thread.status.selection.waiting"), ORANGE, 2),
    NET_IO(66, CoreMessages.getString("thread.status.selection.net.io"), CYAN, 3),
    NATIVE(67, CoreMessages.getString("thread.status.type.native"), PURPLE, 5);

    public static final String SOCKET_IO_LABEL = CoreMessages.getString("socket.and.file.io.label");
    public static final ThreadStatus2[] SAMPLED_STATES;
    public static final StatusDescriptor[] DISPLAY_STATES;
    private final int id;
    private final String label;
    private final Color color;
    private final int priority;
    /**
     * `stateFromFlags` tests the same literal values directly rather than through these names.
     */
    private static final int FLAG_RUNNABLE = 1;
    private static final int FLAG_WAITING = 2;
    private static final int FLAG_BLOCKED = 4;
    private static final int FLAG_BLOCKED_NATIVE = 1024;
    private static final int FLAG_WAIT_TIMED = 16;
    private static final int FLAG_SLEEP = 32;

    public static ThreadStatus2 fromId(int id) {
        // A linear scan over the constants. An unknown id throws `AssertionError` instead of
        // returning null, so, for example, `fromId(2)` fails.
        ThreadStatus2[] a = values();

        ThreadStatus2 status;
        for(int i = 0; i < a.length; ++i) {
            status = a[i];
            if (status.getId() == id) {
                return status;
            }
        }

        throw new AssertionError("no thread status type with id " + id + " found");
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

    public int getPriority() {
        return this.priority;
    }

    public Color getColor() {
        return this.color;
    }

    public int getIndex() {
        // Ordinal based, so reordering the constants changes each index. NET_IO, for example, is
        // currently 4.
        return this.ordinal();
    }

    public Color getPaletteColor() {
        return this.getColor();
    }

    public String getLabel() {
        return this.label;
    }

    public String toString() {
        return this.label;
    }

    public static ThreadStatus2 fromFlags(int state) {
        return fromId(stateFromFlags(state));
    }

    public static ThreadStatus2 fromThreadState(Thread.State state) {
        // NEW counts as RUNNABLE, and both waiting kinds collapse into WAITING. Null, or any state
        // not listed, yields DEAD.
        if (state != null) {
            switch (state) {
                case BLOCKED:
                    return BLOCKED;
                case TIMED_WAITING:
                case WAITING:
                    return WAITING;
                case TERMINATED:
                    return DEAD;
                case NEW:
                case RUNNABLE:
                    return RUNNABLE;
            }
        }

        return DEAD;
    }

    // Maps thread state bit flags to the corresponding Java thread state
    private static Thread.State stateFromFlags(int flags) {
        // Bits are tested in a fixed order and the first set bit wins. For example, flags 20 (bits
        // 4 and 16) give RUNNABLE. Flags 0 give NEW, and flags 1 give RUNNABLE.
        if ((flags & 4) != 0) {
            return Thread.State.RUNNABLE;
        } else if ((flags & 1024) != 0) {
            return Thread.State.BLOCKED;
        } else if ((flags & 16) != 0) {
            return Thread.State.WAITING;
        } else if ((flags & 32) != 0) {
            return Thread.State.TIMED_WAITING;
        } else if ((flags & 2) != 0) {
            return Thread.State.TERMINATED;
        } else {
            return (flags & 1) == 0 ? Thread.State.NEW : Thread.State.RUNNABLE;
        }
    }

    static {
        // Omits DEAD and NATIVE.
        SAMPLED_STATES = new ThreadStatus2[]{RUNNABLE, WAITING, BLOCKED, NET_IO};
        // Lists the same four statuses in the same order as `SAMPLED_STATES`, so positions line up
        // between the two arrays.
        DISPLAY_STATES = new StatusDescriptor[]{RUNNABLE, WAITING, BLOCKED, new ThreadStatus2.LabeledStatus(NET_IO, SOCKET_IO_LABEL)};
    }

    /**
     * Delegates index and colour to the wrapped status, and replaces only the label.
     */
    private static class LabeledStatus implements StatusDescriptor {
        private final ThreadStatus2 status;
        private final String name;

        public LabeledStatus(ThreadStatus2 status, String name) {
            this.status = status;
            this.name = name;
        }

        public String getLabel() {
            return this.name;
        }

        public int getIndex() {
            return this.status.getIndex();
        }

        public Color getPaletteColor() {
            return this.status.getPaletteColor();
        }
    }
}
