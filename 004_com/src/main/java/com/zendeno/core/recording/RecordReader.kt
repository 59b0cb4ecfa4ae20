/*
 * Reads one fixed-layout record (long method id, short line number, long time, int sample count,
 * int class count, int stack trace id). It hands the record to the listener, then pushes its stack
 * trace id onto the record stack.
 */
package com.zendeno.core.recording

import com.zendeno.core.nativememory.RecordStack
import java.io.DataInputStream

class RecordReader(private val stream: DataInputStream, private val recordStack: RecordStack,
                   private val listener: SnapshotAnalyzer.RecordListener) : Function1<kotlin.Boolean, Unit> {
  public override fun invoke(isKnown: kotlin.Boolean): Unit {
    val id = stream.readLong()
    val lineNumber = stream.readShort()
    val time = stream.readLong()
    val sampleCount = stream.readInt()
    val classCount = stream.readInt()
    val stackTraceId = stream.readInt()
    listener.onRecord(isKnown, id, lineNumber, time, sampleCount, classCount, stackTraceId)
    recordStack.push(stackTraceId)
  }
}
