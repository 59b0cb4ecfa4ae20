/*
 * Carries an error outcome made of an optional name, a cause and file kept in inherited fields,
 * and a detail string. Every constructor delegates to the four-argument one, which gives detail an
 * empty string and name null when they are not passed. It is neither a request nor expects a
 * reply.
 */
package com.zendeno.core.snapshot;

import java.io.File;

public class ErrorResponse extends ProfilingData {
    private final String detail;
    private final String name;

    public ErrorResponse(Throwable aCause, File aFileInError) {
        this(null, aCause, aFileInError, "");
    }

    public ErrorResponse(String aName) {
        this(aName, null, null, "");
    }

    public ErrorResponse(String aName, Throwable aCause, File aFileInError) {
        this(aName, aCause, aFileInError, "");
    }

    public ErrorResponse(Throwable aCause, File aFileInError, String aDetail) {
        this(null, aCause, aFileInError, aDetail);
    }

    public ErrorResponse(String aName, Throwable aCause, File aFileInError, String aDetail) {
        this.name = aName;
        this.error = aCause;
        this.file = aFileInError;
        this.detail = aDetail;
    }

    public String getDetail() {
        return this.detail;
    }

    public String getName() {
        return this.name;
    }

    @Override
    public boolean expectsResponse() {
        return false;
    }

    @Override
    public boolean isRequest() {
        return false;
    }
}
