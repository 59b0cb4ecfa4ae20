/*
 * Callback for RecordFile.visit. acceptRecord sees the record header first and can veto the visit.
 * visitReference is then called for each reference, with its index, position and weak flag, until
 * it returns false, and end runs only if every call returned true. The typed value callbacks do
 * nothing by default; BoxingRecordVisitor sends them all to a single visitObject.
 */
package com.zendeno.core.heapdump.writer;

import java.io.IOException;

public abstract class RecordVisitor {

    public boolean acceptRecord(HeapRecord record) throws IOException {
        return true;
    }

    /**
     * Returning false stops reading the record's remaining references, and end is then not called.
     */
    public abstract boolean visitReference(int refIndex, int position, boolean isWeak) throws IOException;

    public void visitByte(int position, byte b) throws IOException {

    }

    public void visitBoolean(int position, boolean b) throws IOException {

    }

    public void visitChar(int position, char c) throws IOException {

    }

    public void visitDouble(int position, double d) throws IOException {

    }

    public void visitFloat(int position, float f) throws IOException {

    }

    public void visitInt(int positoin, int i) throws IOException {

    }

    public void visitLong(int position, long l) throws IOException {

    }

    public void visitShort(int position, short s) throws IOException {

    }

    public void end() throws IOException {

    }

    /**
     * Subclasses implement only visitObject and receive each primitive boxed as its wrapper type,
     * for example an int as Integer.
     */
    public abstract static class BoxingRecordVisitor extends RecordVisitor {

        protected abstract void visitObject(int position, Object o);

        @Override
        public void visitByte(int position, byte b) throws IOException {
            visitObject(position, b);
        }

        @Override
        public void visitBoolean(int position, boolean b) throws IOException {
            visitObject(position, b);
        }

        @Override
        public void visitChar(int position, char c) throws IOException {
            visitObject(position, c);
        }

        @Override
        public void visitDouble(int position, double d) throws IOException {
            visitObject(position, d);
        }

        @Override
        public void visitFloat(int position, float f) throws IOException {
            visitObject(position, f);
        }

        @Override
        public void visitInt(int positoin, int i) throws IOException {
            visitObject(positoin, i);
        }

        @Override
        public void visitLong(int position, long l) throws IOException {
            visitObject(position, l);
        }

        @Override
        public void visitShort(int position, short s) throws IOException {
            visitObject(position, s);
        }

    }
}
