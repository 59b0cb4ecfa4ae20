/*
 * Bundles a list of id/flag items with the bytes of one class and its nested classes. It writes a
 * header flag, then the item count, then each item, then the class-file run produced by
 * ClassFilesRequest.writeClasses.
 */
package com.zendeno.core.messages;

import com.zendeno.agent.io.AgentDataInput;
import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.agent.io.AgentSerializable;
import com.zendeno.core.recording.LongFlagRequest;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ClassBundleRequest implements AgentSerializable {

    private List<LongFlagRequest> items = new ArrayList<LongFlagRequest>();
    private List<ClassFilesRequest.ClassFile2> classFiles;

    public ClassBundleRequest(File directory, String aPackage, String className) throws IOException {
        // The files are read here, so a missing class file fails construction with an IOException
        // rather than failing at write time.
        this.classFiles = ClassFilesRequest.readClasses(directory, aPackage, className);
    }

    /**
     * Leaves classFiles null, so write emits only the closing false of the class-file run.
     */
    public ClassBundleRequest() {
    }

    public void addItem(long id, boolean flag) {
        this.items.add(new LongFlagRequest(id, flag));
    }

    public List<LongFlagRequest> getItems() {
        return items;
    }

    /**
     * Written as the very first value; OffsetBundleRequest overrides it to return false.
     */
    protected boolean isHeaderEnabled() {
        return true;
    }

    @Override
    public void read(AgentDataInput dataInput, int i) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void write(AgentDataOutput dataOutput, int id) throws IOException {
        dataOutput.writeBoolean(isHeaderEnabled());
        dataOutput.writeInt(this.items.size());
        for (LongFlagRequest entry : items) {
            entry.write(dataOutput, id);
        }

        ClassFilesRequest.writeClasses(dataOutput, this.classFiles);
    }

}
