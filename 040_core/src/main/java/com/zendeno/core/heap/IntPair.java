/*
 * Holds two ints that travel over the command channel as first, then second, with comparators that
 * order pairs by the first value only.
 */
package com.zendeno.core.heap;

import com.zendeno.agent.util.CommandReader;
import com.zendeno.core.comm.CommandArgs;
import com.zendeno.core.comm.CommandWriter;

import java.io.IOException;
import java.util.Comparator;

public class IntPair implements CommandArgs {
  private int first;
  private int second;

  public IntPair(int first, int second) {
    this.first = first;
    this.second = second;
  }

  public IntPair() {
  }

  public int getFirst() {
    return first;
  }

  public int getSecond() {
    return second;
  }

  /**
   * Returns the first value of the given pair; used by the comparators.
   */
  static int firstValue(IntPair pair) {
    return pair.first;
  }

  public void read(CommandReader reader) throws IOException {
    first = reader.readInt();
    second = reader.readInt();
  }

  public void write(CommandWriter writer) throws IOException {
    writer.writeInt(first);
    writer.writeInt(second);
  }

  public String toString() {
    return first + ", " + second;
  }

  public static class AscendingFirstComparator implements Comparator  {

    public int compare(Object a, Object b) {
      return compareFirst((IntPair) a, (IntPair) b);
    }

    /**
     * Example: first values 3 and 7 give -4, so the pair with 3 sorts first; second values are
     * ignored, so pairs with equal first values compare as 0.
     */
    public int compareFirst(IntPair a, IntPair b) {
      return firstValue(a) - firstValue(b);
    }
  }

  public static class DescendingFirstComparator implements Comparator  {

    public int compare(Object a, Object b) {
      return compareFirst((IntPair) a, (IntPair) b);
    }

    /**
     * Reverses the operands of the ascending comparator, so 3 and 7 give 4 and the larger first
     * value sorts earlier.
     */
    public int compareFirst(IntPair a, IntPair b) {
      return firstValue(b) - firstValue(a);
    }

  }
}
