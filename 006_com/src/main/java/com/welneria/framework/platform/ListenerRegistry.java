/*
 * Registration contract for HelpPanel listeners, which Trigger implements and notifies.
 */
package com.welneria.framework.platform;

public interface ListenerRegistry {
    public void addListener(HelpPanel listener);

    public void removeListener(HelpPanel listener);
}
