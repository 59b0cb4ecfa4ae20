// Stand-in for the commercial JIDE class of this name (com.jidesoft.marker), written only with the members this project calls.
package com.jidesoft.marker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Marked ranges of a text (problems, search hits): start and end offset, a type (for the color)
 * and a message. Listeners are told after each change unless the model is adjusting.
 */
public class MarkerModel {
    private final List<Marker> markers = new ArrayList<>();
    private final List<Runnable> listeners = new ArrayList<>();
    private boolean adjusting;
    private int nextId = 1;

    /** One marked range. */
    public static class Marker {
        private final int id;
        private final int startOffset;
        private final int endOffset;
        private final int type;
        private final String message;

        Marker(int id, int startOffset, int endOffset, int type, String message) {
            this.id = id;
            this.startOffset = startOffset;
            this.endOffset = endOffset;
            this.type = type;
            this.message = message;
        }

        public int getStartOffset() {
            return startOffset;
        }

        public int getEndOffset() {
            return endOffset;
        }

        public int getType() {
            return type;
        }

        public String getMessage() {
            return message;
        }
    }

    public MarkerModel() {
    }

    /** Adds a marker; answers its id for {@link #removeMarker(int)}. */
    public int addMarker(int startOffset, int endOffset, int type, String message) {
        int id = nextId++;
        markers.add(new Marker(id, startOffset, endOffset, type, message));
        fireChanged();
        return id;
    }

    public void removeMarker(int id) {
        if (markers.removeIf(m -> m.id == id)) {
            fireChanged();
        }
    }

    public void clearMarkers() {
        if (!markers.isEmpty()) {
            markers.clear();
            fireChanged();
        }
    }

    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<>(markers));
    }

    /** The markers whose range contains the offset. */
    public List<Marker> getMarkersAt(int offset) {
        List<Marker> out = new ArrayList<>();
        for (Marker m : markers) {
            if (m.startOffset <= offset && offset <= m.endOffset) {
                out.add(m);
            }
        }
        return out;
    }

    public boolean isAdjusting() {
        return adjusting;
    }

    /** While adjusting, listeners are not told; ending it tells them once. */
    public void setAdjusting(boolean adjusting) {
        boolean was = this.adjusting;
        this.adjusting = adjusting;
        if (was && !adjusting) {
            fireChanged();
        }
    }

    void addListener(Runnable listener) {
        listeners.add(listener);
    }

    protected void fireChanged() {
        if (!adjusting) {
            for (Runnable r : new ArrayList<>(listeners)) {
                r.run();
            }
        }
    }
}
