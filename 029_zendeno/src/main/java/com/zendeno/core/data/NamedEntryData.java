/*
 * Reads a list of integer-and-string entries and an optional name. A true flag comes before each
 * entry and a false flag ends the list; another flag then says whether a name follows.
 */
package com.zendeno.core.data;

import com.zendeno.agent.io.DataReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class NamedEntryData extends ProfilingData {

    private List<Entry> entries;

    private String name;


    /**
     * Entries build up across reads because the list is created only here.
     */
    public NamedEntryData() {
        entries = new ArrayList<Entry>();
    }


    @Override
    public void read(DataReader dataReader, int serverVersion) throws IOException {
        while (dataReader.readBoolean()) {
            entries.add(new Entry(dataReader));
        }
        if (dataReader.readBoolean()) {
            name = dataReader.readString();
        }
    }


    public String getName() {
        return name;
    }


    public List<Entry> getEntries() {
        return entries;
    }


    @Override
    public boolean isReadOnly() {
        return false;
    }


    @Override
    public boolean hasResult() {
        return false;
    }


    /**
     * Each entry reads its own int ID and then its string value, so its constructor takes exactly
     * one entry from the stream.
     */
    public static class Entry {
        private int id;

        private String value;


        public Entry(DataReader dataReader) throws IOException {
            id = dataReader.readInt();
            value = dataReader.readString();
        }


        public int getId() {
            return id;
        }


        public String getValue() {
            return value;
        }
    }
}
