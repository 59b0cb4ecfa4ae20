/*
 * Rows that report their own counter instead of their number of children.
 */
package com.zendeno.frontend.j.b.f.rows;

public interface HasCount {
    int getCount();
}
