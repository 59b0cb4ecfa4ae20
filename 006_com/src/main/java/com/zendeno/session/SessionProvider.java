/*
 * Supplies a Session on demand; SessionWrapper reads its session through this.
 */
package com.zendeno.session;

public interface SessionProvider {
    Session getSession2();
}
