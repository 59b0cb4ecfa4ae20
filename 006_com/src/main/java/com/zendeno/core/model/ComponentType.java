/*
 * Lists component kinds, each with a numeric id and two flags that isRemote and isEjb expose. The
 * fromId method maps an id back to its constant by scanning all values in declaration order. For
 * example, fromId(4) gives EJB_HOME, which is both remote and EJB. An id matching no constant,
 * such as 15, throws an AssertionError.
 */
package com.zendeno.core.model;

public enum ComponentType {
    NONE(0, false, false), SERVLET(1, false, false), JSP(2, true, false), EJB_OBJECT(3, true, true), EJB_HOME(4, true, true), FILTER(5, false, false), EJB_STATEFUL(6, false,
            true), EJB_STATELESS(7, false, true), EJB_MESSAGE_DRIVEN(8, false, true), EJB_ENTITY(9, false, true), RMI_REMOTE(10, true, false), RMI_IMPL(11, false, false), WEB_SERVICE(
            12, true, false), EJB_REMOTE(13, true, true), EJB_SINGLETON(14, false, true),

    PAYLOAD_CLASS(50, false, false), CUMULATION_CLASS(80, false, false);

    public static ComponentType fromId(int id) {
        for (ComponentType ct : values()) {
            if (ct.getId() == id)
                return ct;
        }
        throw new AssertionError("no component type with id " + id + " found");
    }

    private int id;
    private boolean remote, ejb;

    private ComponentType(int id, boolean remote, boolean ejb) {
        this.id = id;
        this.remote = remote;
        this.ejb = ejb;
    }

    public int getId() {
        return id;
    }

    public boolean isRemote() {
        return remote;
    }

    public boolean isEjb() {
        return ejb;
    }
}
