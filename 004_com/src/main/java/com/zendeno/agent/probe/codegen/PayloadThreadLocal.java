/*
 * Gives each thread its own PayloadState, created through initialValue on that thread's first get.
 * A nesting depth lets only the outermost leave release the stored payload.
 */
package com.zendeno.agent.probe.codegen;

import com.zendeno.agent.probe.payload.BasePayloadInfo;

public class PayloadThreadLocal extends ThreadLocal {
    protected PayloadState createState() {
        return new PayloadState();
    }

    public BasePayloadInfo popPayload() {
        return ((PayloadState)get()).leave();
    }

    public BasePayloadInfo takePayload() {
        return ((PayloadState)get()).take();
    }

    public void setPayload(BasePayloadInfo payload) {
        ((PayloadState)get()).payload = payload;
    }

    protected Object initialValue() {
        return createState();
    }

    public static class PayloadState {
        public BasePayloadInfo payload;
        private int depth = 0;

        /**
         * Returns true only for the outermost entry, when depth goes from 0 to 1.
         */
        public boolean enter() {
            return depth++ == 0;
        }

        /**
         * For example, enter, enter, then leave returns null, and a second leave returns and
         * clears the payload. A leave at depth 0 returns null and keeps depth at 0.
         */
        public BasePayloadInfo leave() {
            if (depth > 0) {
                --depth;
                if (depth == 0) {
                    BasePayloadInfo result = payload;
                    payload = null;
                    return result;
                }
            }
            return null;
        }

        public BasePayloadInfo take() {
            BasePayloadInfo result = payload;
            payload = null;
            return result;
        }
    }
}
