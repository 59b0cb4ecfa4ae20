package com.zendeno.agent.probe.jdbc;

import com.zendeno.agent.probe.ProbeConfiguration;
import com.zendeno.agent.triggers.nanoxml.XMLElement;

import java.io.IOException;

/**
 * Settings of the JDBC probe. A missing attribute keeps the current value.
 */
public class JdbcProbeConfiguration extends ProbeConfiguration {
    private static final String CAPTURE_ARGUMENTS_KEY = "captureArguments";
    private static final String HIDE_OPEN_STACKS_KEY = "hideOpenStacks";
    private static final String REPORT_CLOSE_STACKS_KEY = "reportCloseStacks";
    private static final String REMOVE_LEADING_COMMENT_KEY = "removeLeadingComment";

    private boolean captureArguments = true;
    private boolean hideOpenStacks = false;
    private boolean reportCloseStacks = false;
    private boolean removeLeadingComment = false;

    public boolean isCaptureArguments() {
        return captureArguments;
    }

    public boolean isHideOpenStacks() {
        return hideOpenStacks;
    }

    public boolean isReportCloseStacks() {
        return reportCloseStacks;
    }

    public boolean isRemoveLeadingComment() {
        return removeLeadingComment;
    }

    @Override
    public void readXml(XMLElement xml) throws IOException {
        super.readXml(xml);
        captureArguments = xml.getBooleanAttribute(CAPTURE_ARGUMENTS_KEY, captureArguments);
        hideOpenStacks = xml.getBooleanAttribute(HIDE_OPEN_STACKS_KEY, hideOpenStacks);
        reportCloseStacks = xml.getBooleanAttribute(REPORT_CLOSE_STACKS_KEY, reportCloseStacks);
        removeLeadingComment = xml.getBooleanAttribute(REMOVE_LEADING_COMMENT_KEY, removeLeadingComment);
    }
}
