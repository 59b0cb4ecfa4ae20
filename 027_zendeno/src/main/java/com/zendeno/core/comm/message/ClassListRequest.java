/*
 * Write-only request carrying a list of IntPair values; reading one back throws
 * UnsupportedOperationException.
 */
package com.zendeno.core.comm.message;

import com.zendeno.core.comm.DataWriter;
import com.zendeno.core.comm.DataReader;
import com.zendeno.core.data.IntPair;

import java.io.IOException;
import java.util.List;

public class ClassListRequest extends Message {

    private static final int TYPE_ID = 8;

    private List<IntPair> classes;

    public ClassListRequest(int type, List<IntPair> classes) {
        super(type);
        this.classes = classes;
    }

    @Override
    public void readFrom(DataReader input) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void writeTo(DataWriter out) throws IOException {
        super.writeTo(out);
        out.writeByte(TYPE_ID);
        // Each pair is preceded by true and the list ends with false, so two pairs give true,
        // pair, true, pair, false; a null list writes only the closing false.
        if (classes != null) {
            for (IntPair pair : classes) {
                out.writeBoolean(true);
                pair.writeTo(out);
            }
        }
        out.writeBoolean(false);
    }

    public List<IntPair> getClasses() {
        return classes;
    }
}
