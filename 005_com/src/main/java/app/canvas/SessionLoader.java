/*
 * Loader tied to a SessionManager. On load it applies a StyleRealizer from its attributes to the
 * document, creates and enables a session, and requests a handle, wrapped by GraphCache when the
 * manager's policy is enabled. With a handle, the session is attached to the view and refreshes
 * the document whenever a state event reports state 4; without one, the manager loads the document
 * directly. start schedules stopping an active session, unload releases the handle, and finish
 * hands the layouter to the callback and then runs onDone.
 */
package app.canvas;

import app.canvas.style.StyleRealizer;
import app.layout.LayoutContext;
import app.layout.Layouter;
import app.session.GraphCache;
import app.session.Session;
import app.session.SessionHandle;
import app.session.StateEvent;
import app.session.StateListener;

class SessionLoader extends SessionManager.LoaderBase {

    /**
     * Volatile so that writes made by the scheduled task are visible to other threads that read
     * these fields.
     */
    private volatile Session session;
    private volatile SessionHandle handle;
    private final SessionManager.Callback callback;
    private final Runnable onDone;
    private final SessionManager outer;

    SessionLoader(SessionManager sessionManager, DrawingView view, Document2 page, Layouter layouter, boolean realize, SessionManager.Callback callback, Runnable onLoadDone) {
        // Qualified super call: LoaderBase is an inner class of SessionManager and needs the outer
        // instance.
        sessionManager.super(view, page, layouter, realize);
        this.outer = sessionManager;
        this.callback = callback;
        this.onDone = onLoadDone;
    }

    protected void load(LayoutContext cxt) {
        StyleRealizer p = (StyleRealizer) attributes.get(StyleRealizer.class);
        if (p != null) {
            p.applyTo(document);
        }
        session = outer.createSession();
        session.setEnabled(true);
        handle = outer.createHandle(view, document, cxt.getSettings());
        if (handle != null) {
            if (outer.getPolicy().isEnabled()) {
                handle = GraphCache.wrap(handle);
            }
            session.attach(view);
            session.addListener(new StateListener() {
                public void stateChanged(StateEvent evt) {
                    if (evt.getState() == 4) {
                        document.refresh();
                    }
                }
            });
            if (NodeRealizer.FLAG == 0) return;
        }
        outer.loadDocument(document, cxt.getSettings());
    }

    void start() {
        super.start();
        // The task stops the session only if it is still active, then clears it so later calls see
        // no session.
        schedule(new Runnable() {
            public void run() {
                if (getSession(SessionLoader.this) != null) {
                    if (getSession(SessionLoader.this).isActive()) {
                        getSession(SessionLoader.this).stop();
                        setSession(SessionLoader.this, null);
                    }
                }
            }
        });
    }

    protected void unload(LayoutContext cxt) {
        if (session != null) {
            if (handle != null) {
                session.release(handle);
            }
        }
    }

    protected void finish() {
        super.finish();
        if (layouter != null) {
            if (callback != null) {
                callback.complete(layouter);
            }
        }
        // Runs after the callback, so onDone sees a completed layout notification.
        if (onDone != null) {
            onDone.run();
        }
    }

    /**
     * Static accessors used by the anonymous task started in start.
     */
    static Session getSession(SessionLoader sessionLoader) {
        return sessionLoader.session;
    }

    static Session setSession(SessionLoader sessionLoader, Session session) {
        sessionLoader.session = session;
        return session;
    }
}
