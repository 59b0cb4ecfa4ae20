/*
 * Gives each thread its own PayloadState, created on first access, which holds a pending payload
 * and a nesting depth. setPayload stores the payload; pop releases it only when the outermost
 * level exits, while take releases it at once whatever the depth.
 */
package com.zendeno.agent.probe.define;

import com.zendeno.agent.probe.payload.BasePayloadInfo;

public class PayloadThreadLocal extends ThreadLocal {
    protected PayloadThreadLocal.PayloadState createState() {
        return new PayloadThreadLocal.PayloadState();
    }

    public BasePayloadInfo pop() {
        return ((PayloadThreadLocal.PayloadState)this.get()).exit();
    }

    public BasePayloadInfo take() {
        return ((PayloadThreadLocal.PayloadState)this.get()).clearPayload();
    }

    public void setPayload(BasePayloadInfo payload) {
        ((PayloadThreadLocal.PayloadState)this.get()).payload = payload;
    }

    @Override
    protected Object initialValue() {
        return this.createState();
    }

    public static class PayloadState {
        public BasePayloadInfo payload;
        private int depth;

        public PayloadState() {
        }

        /**
         * Returns true only for the outermost entry, when depth goes from 0 to 1.
         */
        public boolean enter() {
            return this.depth++ == 0;
        }

        /**
         * Returns the payload only when depth drops back to 0. For example, enter, enter, exit
         * gives null, and the next exit gives the payload. An exit at depth 0 returns null and
         * leaves depth at 0.
         */
        public BasePayloadInfo exit() {
            if (this.depth > 0) {
                --this.depth;
                if (this.depth == 0) {
                    BasePayloadInfo p = this.payload;
                    this.payload = null;
                    return p;
                }
            }

            return null;
        }

        public BasePayloadInfo clearPayload() {
            BasePayloadInfo p = this.payload;
            this.payload = null;
            return p;
        }
    }
}
