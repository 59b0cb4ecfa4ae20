/*
 * Holds a TreeNode2 payload and a flag given at construction. read is not overridden, so only the
 * base decoding applies; the response reports live and summary.
 */
package com.zendeno.core.comm.reply;

import com.zendeno.core.data.TreeNode2;

/**
 * A response that carries a payload and a flag
 */
public class FlaggedResponse2 extends Response {
    private TreeNode2 payload;
    private boolean flag;
    private int count;

    public FlaggedResponse2(TreeNode2 payload, boolean flag) {
        this.payload = payload;
        this.flag = flag;
    }

    public boolean isLive() {
        return true;
    }

    public boolean isSummary() {
        return true;
    }

    public boolean isFlag() {
        return flag;
    }

    public int getCount() {
        return count;
    }

    public TreeNode2 getPayload() {
        return payload;
    }
}
