/*
 * Description and memento of one payload; calculateTime and discardTime return a PayloadInfo so
 * calls can chain.
 */
package com.zendeno.api.agent.probe;

public interface PayloadInfo {
    String getDescription();
    void setDescription(String description);
    Object getMemento();
    void setMemento(Object memento);
    PayloadInfo calculateTime();
    PayloadInfo discardTime();
}
