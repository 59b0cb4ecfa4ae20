/*
 * Collects a thread's samples as three parallel lists of time, duration and status, then turns
 * them into a run-length timeline of status changes in SAMPLE_INTERVAL slots. toSnapshot packs
 * that timeline with the four state trees inherited from ThreadRecord into a ThreadSnapshot.
 * computeSamples sorts the lists in place.
 */
package com.zendeno.core.recording

import it.unimi.dsi.fastutil.bytes.ByteArrayList as ByteList
import it.unimi.dsi.fastutil.ints.IntArrayList as IntList
import it.unimi.dsi.fastutil.longs.LongArrayList as HistogramSink
import com.zendeno.core.model.ThreadRecord as ThreadInfo
import com.zendeno.core.heap2.ThreadStatus2
import com.zendeno.core.buffers.SampleSink
import org.openjdk.jmc.common.IMCThread

// Width of one state slot, in the units of the sample times
private const val SAMPLE_INTERVAL = 10000000

open class ThreadSampler(imcThread: IMCThread) : ThreadRecord(imcThread, null) {

  private val sampleTimes = HistogramSink()
  private val sampleDurations = HistogramSink()
  private val sampleStates = ByteList()

  var startTime: Long = 0L
  /**
   * -1 means the thread had not ended; toSnapshot then writes -1, and the timeline runs to the
   * recording end.
   */
  var endTime: Long = -1L

  open fun toSnapshot(out: CountingDataOutputStream, sessionStartTime: Long, recordingEndTime: Long): ThreadSnapshot {
    val tg = thread.threadGroup
    val samples = computeSamples(sessionStartTime, recordingEndTime)
    val times = IntList(samples.size)
    val states = ByteList(samples.size)
    for (sample in samples) {
      times.add(sample.first)
      states.add(sample.second)
    }
    val record = ThreadInfo(
      threadId,
      thread.threadName,
      if (tg != null) tg.name else "<unknown>",
      "",
      startTime / 1000,
      if (endTime == -1L) -1L else endTime / 1000,
      0L,
      states.toByteArray(),
      times.toIntArray(),
      false
    )
    return ThreadSnapshot(out, record, runnableTime, waitingTime, blockedTime, netIoTime)
  }

  private fun computeSamples(sessionStartTime: Long, endTime: Long): List<Pair<Int, Byte>> {
    // Without an end time, the recording end measured from the session start is used.
    val endTs = if (this.endTime == -1L) endTime - sessionStartTime else this.endTime
    val epoch = (startTime / SAMPLE_INTERVAL).toInt()
    // Rounds up, so an end of 25,000,000 gives epoch 3.
    val endEpoch = (endTs / SAMPLE_INTERVAL + if (endTs % SAMPLE_INTERVAL > 0) 1 else 0).toInt()

    val samples = ArrayList<Pair<Int, Byte>>()
    val defaultStatus = ThreadStatus2.RUNNABLE.id.toByte()

    // With no samples, the timeline is a single RUNNABLE entry at the start slot.
    if (sampleTimes.isEmpty()) {
      samples.add(Pair(epoch, defaultStatus))
      return samples
    }

    // The three parallel arrays are passed together over their filled range, and the scan below
    // needs them in time order.
    SampleSink.sortRange(sampleTimes.elements(), sampleStates.elements(), sampleDurations.elements(), 0, sampleTimes.size)

    var firstSample = 0
    var skipToEpoch = 0

    var e = epoch
    while (e <= endEpoch) {
      val tick = e.toLong() * SAMPLE_INTERVAL

      // Samples that ended before this tick are passed over; the index only moves forward.
      while (firstSample < sampleTimes.size
          && sampleTimes.getLong(firstSample) + sampleDurations.getLong(firstSample) < tick) {
        firstSample++
      }

      // With a tick of 20,000,000, a sample at 15,000,000 lasting 6,000,000 covers the tick, so
      // its status is used.
      val currentStatus: Byte = if (firstSample < sampleTimes.size
          && ((sampleTimes.getLong(firstSample) < tick && sampleTimes.getLong(firstSample) + sampleDurations.getLong(firstSample) >= tick)
              || (sampleTimes.getLong(firstSample) >= tick && sampleTimes.getLong(firstSample) < tick + SAMPLE_INTERVAL))) {
        sampleStates.getByte(firstSample)
      } else {
        defaultStatus
      }

      skipToEpoch = 0
      val prev = samples.lastOrNull()
      if (prev == null || prev.second != currentStatus) {
        // A change back to RUNNABLE is not recorded at the last slot or at the thread's own end
        // slot.
        if (currentStatus != defaultStatus || (e != endEpoch && (this.endTime == -1L || e != (this.endTime / SAMPLE_INTERVAL).toInt()))) {
          samples.add(Pair(e, currentStatus))
        }
      } else {
        // A repeated status jumps ahead: for RUNNABLE, to the slot before the next sample starts,
        // so a sample at 55,000,000 gives slot 4.
        if (firstSample < sampleTimes.size) {
          skipToEpoch = if (currentStatus == defaultStatus) {
            (sampleTimes.getLong(firstSample) / SAMPLE_INTERVAL).toInt() - 1
          } else {
            ((sampleTimes.getLong(firstSample) + sampleDurations.getLong(firstSample)) / SAMPLE_INTERVAL).toInt() - 1
          }
        }
      }

      // The loop always advances by at least one slot, even when the jump target lies behind.
      e = maxOf(skipToEpoch, e + 1)
    }

    return samples
  }

  override fun recordSample(status: ThreadStatus2, sampleTime: Long, duration: Long) {
    // Negative times are dropped, so all three lists stay the same length.
    if (sampleTime > -1L) {
      sampleTimes.add(sampleTime)
      sampleStates.add(status.id.toByte())
      sampleDurations.add(duration)
    }
  }

  /**
   * Earliest recorded sample time, or Long.MAX_VALUE when nothing was recorded.
   */
  fun firstEventTime(): Long = if (sampleTimes.isEmpty()) Long.MAX_VALUE else sampleTimes.min()

  /**
   * Runs parent propagation on each of the four state trees.
   */
  fun releaseFrames() {
    JfrSupport.propagateToParents(runnableTime)
    JfrSupport.propagateToParents(waitingTime)
    JfrSupport.propagateToParents(blockedTime)
    JfrSupport.propagateToParents(netIoTime)
  }
}
