package com.zendeno.frontend;

import com.zendeno.agent.io.ProfileSerializable;
import com.zendeno.core.config.CommandType;
import com.zendeno.frontend.settings.SessionSettings;

import javax.swing.JFrame;

/**
 * The main window of a profiling session: it holds the session settings and state, and sends
 * commands to the profiled JVM.
 */
public abstract class ProfilerFrame extends JFrame {

    public abstract SessionSettings getSessionConf();

    public abstract SessionState getSessionState();

    public abstract CommandExecutor getCommandExecutor();

    /**
     * Applies the session settings to the profiled JVM, for the view with the given key.
     */
    public abstract void applySettings(String viewKey, boolean immediately);

    public interface SessionState {

        /**
         * A session that only shows data, such as an opened snapshot, whose settings cannot change.
         */
        boolean isReadOnly();
    }

    public interface CommandExecutor {

        void execute(CommandType commandType, ProfileSerializable argument);
    }
}
