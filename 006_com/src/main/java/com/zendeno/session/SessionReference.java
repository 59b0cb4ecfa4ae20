/*
 * SessionProvider that always returns the one Session given to its constructor.
 */
package com.zendeno.session;

class SessionReference implements SessionProvider {
    final Session session;

    SessionReference(Session session2) {
        this.session = session2;
    }

    @Override
    public Session getSession2() {
        return this.session;
    }
}
