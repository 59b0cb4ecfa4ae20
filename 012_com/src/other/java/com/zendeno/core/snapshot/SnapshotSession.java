/*
 * Loads a snapshot file through a SnapshotConnection that fills a TraceStream, and turns its
 * asynchronous events into blocking calls. Each request clears the reply, replaces the latch,
 * enqueues a command and waits until onAgentEvent stores the answer and counts down. The merge and
 * detail methods each run their request at most once per session, guarded by a flag, then fold the
 * answer into the TraceStream.
 */
package com.zendeno.core.snapshot;

import com.zendeno.api.platform.structures.ThreadInfo;
import com.zendeno.core.comm.AgentListener;
import com.zendeno.core.comm.CommandType;
import com.zendeno.core.comm.Event;
import com.zendeno.core.comm.LoadPerformer;
import com.zendeno.core.comm.MessagePayload;
import com.zendeno.core.comm.ResponseEvent;
import com.zendeno.core.comm.SnapshotConnection;
import com.zendeno.core.comm.Streamable;
import com.zendeno.core.comm.messages.CallTreeMessage2;
import com.zendeno.core.comm.messages.ContextHolder;
import com.zendeno.core.comm.messages.EventCommand;
import com.zendeno.core.comm.messages.SessionCommand;
import com.zendeno.core.comm.messages.SessionInfo;
import com.zendeno.core.comm.messages.ThreadInfoMessage;
import com.zendeno.core.data.SnapshotListener;
import com.zendeno.core.data.ThreadEntry;
import com.zendeno.core.data.TraceStream;
import com.zendeno.core.data.profile.ProfileData;
import com.zendeno.core.model.ProfileNode;
import com.zendeno.core.model.ThreadRecord;
import com.zendeno.core.util.ReplyLatch;

import java.io.File;
import java.util.List;
import java.util.Map;

public class SnapshotSession implements AgentListener, SnapshotListener {
    private boolean threadsMerged = false;
    private boolean detailsRequested = false;
    private boolean classesMerged = false;
    private File file;
    private SnapshotConnection performer;
    private TraceStream data;
    private boolean loadFailed = false;
    private ReplyLatch replyLatch;
    private MessagePayload reply;

    public static SnapshotSession open(File file) throws SnapshotException {
        return openWithMode(file, 31);
    }

    /**
     * A corrupted file fails before any connection is made; otherwise this blocks in loadSnapshot
     * until the first reply arrives.
     */
    public static SnapshotSession openWithMode(File file, int mode) throws SnapshotException {
        if (!LoadPerformer.checkSnapshot(file)) {
            throw new SnapshotException("The snapshot file\n\n" + file.getPath() + "\n\nis corrupted.");
        }

        SnapshotSession session = new SnapshotSession(file);
        session.loadSnapshot(mode);
        return session;
    }


    private SnapshotSession(File file) {
        this.file = file;
        data = new TraceStream(null, this);
    }

    public File getFile() {
        return file;
    }

    public TraceStream getData() {
        return data;
    }

    /**
     * performer is set only in loadSnapshot, which openWithMode always runs before returning the
     * session.
     */
    public boolean isLoaded() {
        return performer.isPrimaryFlag();
    }

    public ContextHolder getClassInfos() {
        return performer.getContext();
    }

    public SessionInfo getProfileInfo() {
        return performer.getSessionInfo();
    }

    public Map<Integer, String> getNameTable() {
        return performer.getSymbolTable();
    }

    /**
     * The telemetry reply is ignored here; the list is read again from the connection after the
     * blocking call returns.
     */
    public List<EventCommand.AdditionalInfo> getClassSummaries() {
        if (performer.getPendingEvents() == null) {
            sendRequest(CommandType.TELEMETRY_DATA, null);
        }
        return performer.getPendingEvents();
    }

    public void requestStop() {
        performer.setSuspended(true);
    }

    /**
     * The latch is created before startThreads so onAgentEvent always has a latch to count down,
     * even for a reply that comes at once. An empty CallTreeMessage2 reply sets loadFailed.
     */
    private void loadSnapshot(int mode) throws SnapshotException {
        performer = new SnapshotConnection(this, file, mode, data, null);
        resetReplyLatch();
        performer.startThreads();
        awaitReply();
        if (loadFailed) {
            throw new SnapshotException("The snapshot file\n\n" + file.getPath() + "\n\ncould not be loaded.");
        }
    }

    /**
     * detailsRequested is set only after the blocking request returns, so GET_CLASSES goes out at
     * most once.
     */
    public void requestDetails() {
        if (detailsRequested) return;

        sendRequest(CommandType.GET_CLASSES, null);
        detailsRequested = true;
    }

    /**
     * Threads are matched by id and merged, or appended as new entries to the stream's list. Times
     * are divided by 10000. The start time is lowered only when the stream had no threads before
     * this call. Example: metaEnd 300, end time 4,000,000 giving 400 and a last state time of 420
     * yield metaEnd 420.
     */
    public void mergeThreadInfos() {
        if (threadsMerged) return;

        ThreadInfoMessage message = (ThreadInfoMessage) sendRequest(CommandType.THREAD_DESCRIPTIONS, null);
        List list = data.getThreads();

        boolean isEmptyList = list.size() == 0;
        int metaStart = this.data.getStartTime();
        int metaEnd = this.data.getEndTime();
        for (ThreadInfo threadInfo : message.getThreadInfos()) {
            ThreadRecord threadRecord = (ThreadRecord) threadInfo;
            Long threadId = threadRecord.getThreadId();
            if (isEmptyList) {
                int start = (int) (threadRecord.getThreadStartTime() / 10000);
                metaStart = Math.min(start, metaStart);
            }
            int[] samples = threadRecord.getStateTimes();
            if (samples.length > 0) {
                int epoch = (int) (threadRecord.getThreadEndTime() / 10000);
                metaEnd = Math.max(metaEnd, Math.max(epoch, samples[samples.length - 1]));
            }
            ThreadEntry jtRecord = this.data.findThread(threadId);
            if (jtRecord != null) {
                jtRecord.merge(threadRecord);
            } else {
                list.add(new ThreadEntry(threadRecord));
            }
        }
        this.data.setStartTime(metaStart);
        this.data.setEndTime(metaEnd);
        threadsMerged = true;
    }

    /**
     * Hands the telemetry reply to every ProfileData as a ResponseEvent, then appends its profile
     * nodes to the stream's list.
     */
    public void mergeClassInfos() {
        if (classesMerged) return;

        EventCommand eventCommand = (EventCommand) sendRequest(CommandType.TELEMETRY_DATA, null);
        ProfileData[] events = data.getProfileData();
        ResponseEvent e = new ResponseEvent(this, eventCommand);
        for (ProfileData pd : events) pd.update(e);

        List list = data.getProfileNodes();
        for (ProfileNode profileNode : eventCommand.getProfileNodes()) {
            list.add(profileNode);
        }

        classesMerged = true;
    }

    /**
     * Only one request can be in flight, since reply and replyLatch are single shared fields. If
     * the wait is interrupted before an answer, this returns null.
     */
    public MessagePayload sendRequest(CommandType commandType, Streamable request) {
        reply = null;
        resetReplyLatch();
        performer.enqueue(commandType, request);
        awaitReply();
        return reply;
    }

    private void resetReplyLatch() {
        this.replyLatch = new ReplyLatch(1);
    }

    /**
     * Interruption is printed and swallowed, so the caller goes on with whatever reply is set.
     */
    private void awaitReply() {
        try {
            replyLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only DATA_AVAILABLE events count down the latch, and a SessionCommand payload is ignored
     * without releasing it. A CallTreeMessage2 records the load result instead of becoming the
     * reply.
     */
    public void onAgentEvent(Event e) {
        if (e.getType() == Event.AgentEventType.DATA_AVAILABLE) {
            MessagePayload agentComEvent = e.getPayload();
            if (agentComEvent instanceof SessionCommand) return;
            if (agentComEvent instanceof CallTreeMessage2) {
                this.loadFailed = ((CallTreeMessage2) agentComEvent).isEmpty();
            } else {
                this.reply = agentComEvent;
            }
            this.replyLatch.countDown();
        }
    }
}
