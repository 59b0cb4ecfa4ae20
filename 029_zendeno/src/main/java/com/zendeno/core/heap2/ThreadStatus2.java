/*
 * Enumerates the thread statuses shown in the UI, each with a numeric id used in stored state
 * bytes, a localized label, a status color and a weight. fromId resolves a status from a stored id
 * and fromThreadState from a Java thread state. fromFlags first derives a Thread.State from a flag
 * word and then maps it. SELECTABLE_STATUSES and SELECTABLE_ITEMS list the four statuses offered
 * for selection, the latter showing NET_IO under the socket and file label.
 */
package com.zendeno.core.heap2;

import com.zendeno.core.CoreMessages;

import java.awt.Color;

public enum ThreadStatus2 implements ColorCoded, StatusColors {
    DEAD(1, CoreMessages.getString("thread.status.type.dead"), GRAY, 10),
    RUNNABLE(63, CoreMessages.getString("thread.status.selection.runnable"), GREEN, 1),
    BLOCKED(64, CoreMessages.getString("thread.status.selection.blocking"), RED, 4),
    WAITING(65, CoreMessages.getString("thread.status.selection.waiting"), YELLOW, 2),
    NET_IO(66, CoreMessages.getString("thread.status.selection.net.io"), BLUE, 3),
    NATIVE(67, CoreMessages.getString("thread.status.type.native"), PURPLE, 5);

    /**
     * Wraps a status to show a different label while keeping that status's order and color.
     */
    private static class SelectableStatus implements ColorCoded {
        private final ThreadStatus2 status;
        private final String label;

        public SelectableStatus(ThreadStatus2 status, String label) {
            this.status = status;
            this.label = label;
        }

        @Override
        public String getLabel() {
            return label;
        }

        @Override
        public int getOrder() {
            return status.getOrder();
        }

        @Override
        public Color getColor2() {
            return status.getColor2();
        }
    }

    public static final String SOCKET_IO_LABEL = CoreMessages.getString("socket.and.file.io.label");

    public static final ThreadStatus2[] SELECTABLE_STATUSES = {
        RUNNABLE, WAITING, BLOCKED, NET_IO
    };

    /**
     * Mixes enum constants with a wrapper, so callers must handle items through ColorCoded and
     * cannot cast them to ThreadStatus2.
     */
    public static final ColorCoded[] SELECTABLE_ITEMS = {
        RUNNABLE, WAITING, BLOCKED,
        new SelectableStatus(NET_IO, SOCKET_IO_LABEL)
    };

    private final int id;
    private final String label;
    private final Color color;
    private final int weight;

    private static final int ALIVE_BIT              = 0x01;
    private static final int TERMINATED_BIT         = 0x02;
    private static final int RUNNABLE_BIT           = 0x04;
    private static final int BLOCKED_BIT            = 0x400;
    private static final int WAITING_BIT            = 0x10;
    private static final int TIMED_WAITING_BIT      = 0x20;

    /**
     * Scans all constants linearly; an id with no constant, such as 0, raises an AssertionError
     * instead of returning null.
     */
    public static ThreadStatus2 fromId(int id) {
        for (ThreadStatus2 type : values()) {
            if (type.getId() == id) {
                return type;
            }
        }
        throw new AssertionError("no thread status type with id " + id + " found");
    }

    ThreadStatus2(int id, String label, Color color, int weight) {
        this.id = id;
        this.label = label;
        this.color = color;
        this.weight = weight;
    }

    public int getId() {
        return id;
    }

    public int getWeight() {
        return weight;
    }

    @Override
    public Color getColor() {
        return color;
    }

    /**
     * Order follows declaration order, so DEAD is 0 and NATIVE is 5; weight is a separate value
     * and is not used here.
     */
    @Override
    public int getOrder() {
        return ordinal();
    }

    @Override
    public Color getColor2() {
        return getColor();
    }

    @Override
    public String getLabel() {
        return label;
    }

    public String toString() {
        return label;
    }

    public static ThreadStatus2 fromFlags(int flags) {
        return fromThreadState(threadStateFromFlags(flags));
    }

    /**
     * A null state counts as DEAD, NEW maps to RUNNABLE, and both waiting states collapse into
     * WAITING. This mapping never produces NET_IO or NATIVE.
     */
    public static ThreadStatus2 fromThreadState(Thread.State state) {
        if (state != null) {
            return switch (state) {
                case BLOCKED -> ThreadStatus2.BLOCKED;
                case WAITING, TIMED_WAITING -> ThreadStatus2.WAITING;
                case TERMINATED -> ThreadStatus2.DEAD;
                case NEW, RUNNABLE -> ThreadStatus2.RUNNABLE;
            };
        } else {
            return ThreadStatus2.DEAD;
        }
    }

    /**
     * Bits are tested in a fixed priority and the first set bit wins, so flags 0x12, with both the
     * terminated and waiting bits, give WAITING. If none of the tested state bits is set, a clear
     * alive bit gives NEW and a set one gives RUNNABLE, for example 0x01.
     */
    private static Thread.State threadStateFromFlags(int flags) {
        if ((flags & RUNNABLE_BIT) != 0) {
            return Thread.State.RUNNABLE;
        } else if ((flags & BLOCKED_BIT) != 0) {
            return Thread.State.BLOCKED;
        } else if ((flags & WAITING_BIT) != 0) {
            return Thread.State.WAITING;
        } else if ((flags & TIMED_WAITING_BIT) != 0) {
            return Thread.State.TIMED_WAITING;
        } else if ((flags & TERMINATED_BIT) != 0) {
            return Thread.State.TERMINATED;
        } else if ((flags & ALIVE_BIT) == 0) {
            return Thread.State.NEW;
        } else {
            return Thread.State.RUNNABLE;
        }
    }
}
