package com.zendeno.core.statistics;

import com.zendeno.core.model.Bookmark;
import com.zendeno.view.settings.ThreadsHistorySettings;

import java.io.DataOutput;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The state of a session sample that is stored with a snapshot: session id and elapsed time, the
 * session settings as XML, the bookmarks, the heap walker toggles and the thread history settings.
 * The session view fills it (fillSample), every view adds its part in onSample, and a sample result
 * is applied back to the views in onSampleSaved.
 */
public class AnalysisSettings {

    private String sessionId;
    private int elapsedSeconds;
    private long timestamp;
    /**
     * An incremental sample carries only the versioned settings element, not the full settings.
     */
    private boolean incremental;
    private String xml;
    private int xmlVersion;
    private final List<Bookmark> items = new ArrayList<Bookmark>();

    private boolean cachedAnalysis;
    private boolean objectSetActive;
    private boolean retainedSizes;
    private boolean primitiveData;

    private final ThreadsHistorySettings historySettings = new ThreadsHistorySettings();

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public int getElapsedSeconds() {
        return elapsedSeconds;
    }

    public void setElapsedSeconds(int elapsedSeconds) {
        this.elapsedSeconds = elapsedSeconds;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isIncremental() {
        return incremental;
    }

    public String getXml() {
        return xml;
    }

    public int getXmlVersion() {
        return xmlVersion;
    }

    /**
     * The bookmarks of the sample; the list is live, callers add to it.
     */
    public List<Bookmark> getItems() {
        return items;
    }

    public boolean isCachedAnalysis() {
        return cachedAnalysis;
    }

    public boolean isObjectSetActive() {
        return objectSetActive;
    }

    public void setObjectSetActive(boolean objectSetActive) {
        this.objectSetActive = objectSetActive;
    }

    public boolean isRetainedSizes() {
        return retainedSizes;
    }

    public void setRetainedSizes(boolean retainedSizes) {
        this.retainedSizes = retainedSizes;
    }

    public boolean isPrimitiveData() {
        return primitiveData;
    }

    public void setPrimitiveData(boolean primitiveData) {
        this.primitiveData = primitiveData;
    }

    public ThreadsHistorySettings getHistorySettings() {
        return historySettings;
    }

    /**
     * Writes the sample as the header of a snapshot file: session id, elapsed seconds, time stamp,
     * the XML settings with their version, the heap walker toggles and the bookmarks.
     */
    public void write(DataOutput out) throws IOException {
        out.writeUTF(sessionId == null ? "" : sessionId);
        out.writeInt(elapsedSeconds);
        out.writeLong(timestamp);
        out.writeBoolean(incremental);
        out.writeInt(xmlVersion);
        // The settings XML can exceed the 64k limit of writeUTF, so it goes out as UTF-8 bytes.
        byte[] xmlBytes = (xml == null ? "" : xml).getBytes(StandardCharsets.UTF_8);
        out.writeInt(xmlBytes.length);
        out.write(xmlBytes);
        out.writeBoolean(cachedAnalysis);
        out.writeBoolean(objectSetActive);
        out.writeBoolean(retainedSizes);
        out.writeBoolean(primitiveData);
        out.writeInt(items.size());
        for (Bookmark item : items)
            item.writeTo(out);
    }
}
