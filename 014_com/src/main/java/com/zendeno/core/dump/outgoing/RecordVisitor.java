/*
 * Callback type for walking one record and its references, driven by OutgoingFile.visit.
 * visitEntry sees the record first, then visitRef is called once per stored reference, and end is
 * called only if neither returned false. The typed visit methods default to no-ops. The nested
 * BoxingVisitor routes all of them into a single visitValue call with the value boxed.
 */
package com.zendeno.core.dump.outgoing;

import java.io.IOException;

public abstract class RecordVisitor {
  /**
   * Return false to stop the walk; end is then skipped.
   */
  public abstract boolean visitRef(int classId, int refId, boolean isBoot) throws IOException;

  /**
   * Returning false skips both the references and end.
   */
  public boolean visitEntry(RecordEntry position) throws IOException {
    return true;
  }

  public void end() throws IOException {
  }

  public void visitByte(int index, byte value) throws IOException {
  }

  public void visitBool(int index, boolean value) throws IOException {
  }

  public void visitChar(int index, char value) throws IOException {
  }

  public void visitDouble(int index, double value) throws IOException {
  }

  public void visitFloat(int index, float value) throws IOException {
  }

  public void visitInt(int index, int value) throws IOException {
  }

  public void visitLong(int index, long value) throws IOException {
  }

  public void visitShort(int index, short value) throws IOException {
  }

  /**
   * This is a non-static inner class, so each instance needs an enclosing RecordVisitor instance.
   */
  public abstract class BoxingVisitor extends RecordVisitor {
    /**
     * Receives every typed value autoboxed, e.g. an int as Integer and a char as Character.
     */
    protected abstract void visitValue(int index, Object value);

    @Override
    public void visitByte(int index, byte value) throws IOException {
      visitValue(index, value);
    }

    @Override
    public void visitBool(int index, boolean value) throws IOException {
      visitValue(index, value);
    }

    @Override
    public void visitChar(int index, char value) throws IOException {
      visitValue(index, value);
    }

    @Override
    public void visitDouble(int index, double value) throws IOException {
      visitValue(index, value);
    }

    @Override
    public void visitFloat(int index, float value) throws IOException {
      visitValue(index, value);
    }

    @Override
    public void visitInt(int index, int value) throws IOException {
      visitValue(index, value);
    }

    @Override
    public void visitLong(int index, long value) throws IOException {
      visitValue(index, value);
    }

    @Override
    public void visitShort(int index, short value) throws IOException {
      visitValue(index, value);
    }
  }
}
