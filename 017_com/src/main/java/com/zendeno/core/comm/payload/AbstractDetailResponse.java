/*
 * Response base that reads an optional TimeRange detail after the shared header fields. A leading
 * byte of 1 marks the detail as present; any other byte leaves the empty range created at
 * construction in place.
 */
package com.zendeno.core.comm.payload;

import com.zendeno.core.comm.PacketReader;
import com.zendeno.core.model.TimeRange;

import java.io.IOException;

public abstract class AbstractDetailResponse extends BaseResponse {
    private TimeRange detail;

    {
        detail = new TimeRange();
    }

    public TimeRange getDetail() {
        return detail;
    }

    @Override
    public void readFrom(PacketReader reader) throws IOException {
        super.readFrom(reader);
        // The range object always exists, so getDetail never returns null, even when no detail was
        // sent.
        if (reader.readByte() == 1) {
            detail.readFrom(reader);
        }
    }
}
