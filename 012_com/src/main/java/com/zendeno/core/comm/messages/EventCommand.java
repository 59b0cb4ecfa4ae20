/*
 * Decodes a batch of telemetry samples into parallel int arrays, one value per sample in each
 * column, plus any number of extra int series. The stream holds, in order: optional AdditionalInfo
 * descriptors, a sample count, an extra-series count, the sample rows, and a count-prefixed list
 * of ProfileNode infos. Descriptors are not kept in this object. They are handed to the
 * AgentCommunication given to the constructor, and getAdditionalInfos reads them back from it, so
 * a message without descriptors reports whatever that object already holds.
 */
package com.zendeno.core.comm.messages;

import com.zendeno.core.comm.AgentCommunication;
import com.zendeno.core.comm.DataReader;
import com.zendeno.core.comm.DataWriter;
import com.zendeno.core.comm.MessagePayload;
import com.zendeno.core.comm.Streamable;
import com.zendeno.core.model.ProfileNode;
import com.zendeno.core.model.TelemetryType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class EventCommand extends MessagePayload {
	private final AgentCommunication source;
	private int[] timestamps;
	private int[] threadIds;
	private int[] cpuTimes;
	private int[] allocCounts;
	private int[] allocBytes;
	private int[] gcCounts;
	private int[] lockCounts;
	private int[] lockTimes;
	private int[] waitCounts;
	private int[] waitTimes;
	private int[] blockCounts;
	private int[] blockTimes;
	private int[] samples;
	/**
	 * One array per extra series, indexed like the fixed columns; it stays null when the series
	 * count is zero.
	 */
	private List<int[]> extraSeries;
	private ProfileNode[] infos;

	public EventCommand(final AgentCommunication communication) {
		this.source = communication;
	}

	public int[] getTimestamps() {
		return this.timestamps;
	}

	public int[] getThreadIds() {
		return this.threadIds;
	}

	public int[] getCpuTimes() {
		return this.cpuTimes;
	}

	public int[] getAllocCounts() {
		return this.allocCounts;
	}

	public int[] getAllocBytes() {
		return this.allocBytes;
	}

	public int[] getGcCounts() {
		return this.gcCounts;
	}

	public int[] getLockCounts() {
		return this.lockCounts;
	}

	public int[] getLockTimes() {
		return this.lockTimes;
	}

	public int[] getWaitCounts() {
		return this.waitCounts;
	}

	public int[] getWaitTimes() {
		return this.waitTimes;
	}

	public int[] getBlockCounts() {
		return this.blockCounts;
	}

	public int[] getBlockTimes() {
		return this.blockTimes;
	}

	public int[] getSamples() {
		return this.samples;
	}

	public ProfileNode[] getInfos() {
		return this.infos;
	}

	public List<int[]> getExtraSeries() {
		return this.extraSeries;
	}

	/**
	 * Reads through to the communication object, so the result can come from an earlier message
	 * when this one carried no descriptors.
	 */
	public List<AdditionalInfo> getAdditionalInfos() {
		return this.source.getPendingEvents();
	}

	public void readFrom(final DataReader reader) throws IOException {
		super.readFrom(reader);
		// A value of zero or less skips the descriptor section and leaves the communication object
		// untouched; negative values are treated like zero, not rejected.
		final int additionalCount = reader.readInt();
		if (additionalCount > 0) {
			final List<AdditionalInfo> additionalInfos = new ArrayList<AdditionalInfo>();

			for (int i = 0; i < additionalCount; ++i) {
				final AdditionalInfo additionalInfo = new AdditionalInfo();
				additionalInfo.readFrom(reader);
				additionalInfos.add(additionalInfo);
			}

			// The whole list is handed to the communication object; this object keeps no reference
			// to it.
			this.source.setPendingEvents(additionalInfos);
		}

		// Both counts go through readCount, which throws IOException on negative values before
		// anything is allocated.
		final int sampleCount = readCount(reader);
		final int seriesCount = readCount(reader);
		if (seriesCount > 0) {
			this.extraSeries = new ArrayList<int[]>();

			for (int i = 0; i < seriesCount; ++i) {
				this.extraSeries.add(new int[0]);
			}
		}

		// All columns start empty and grow only as rows are read, so a large declared count does
		// not allocate its full size up front; zero samples leave every array empty.
		this.timestamps = new int[0];
		this.threadIds = new int[0];
		this.cpuTimes = new int[0];
		this.allocCounts = new int[0];
		this.allocBytes = new int[0];
		this.gcCounts = new int[0];
		this.lockCounts = new int[0];
		this.lockTimes = new int[0];
		this.waitCounts = new int[0];
		this.waitTimes = new int[0];
		this.blockCounts = new int[0];
		this.blockTimes = new int[0];
		this.samples = new int[0];

		for (int i = 0; i < sampleCount; ++i) {
			// Growth happens when the write index reaches the current length. Every column shares
			// that length, so checking timestamps is enough.
			if (i == this.timestamps.length) {
				// The new capacity is twice the index, at least 16 and at most sampleCount,
				// computed in long so the doubling cannot overflow int. For 40 samples the length
				// goes 0 to 16, then 32 at index 16, then min(40, 64) = 40 at index 32.
				final int capacity = (int) Math.min((long) sampleCount, Math.max(16L, i * 2L));
				this.timestamps = resize(this.timestamps, capacity);
				this.threadIds = resize(this.threadIds, capacity);
				this.cpuTimes = resize(this.cpuTimes, capacity);
				this.allocCounts = resize(this.allocCounts, capacity);
				this.allocBytes = resize(this.allocBytes, capacity);
				this.gcCounts = resize(this.gcCounts, capacity);
				this.lockCounts = resize(this.lockCounts, capacity);
				this.lockTimes = resize(this.lockTimes, capacity);
				this.waitCounts = resize(this.waitCounts, capacity);
				this.waitTimes = resize(this.waitTimes, capacity);
				this.blockCounts = resize(this.blockCounts, capacity);
				this.blockTimes = resize(this.blockTimes, capacity);
				this.samples = resize(this.samples, capacity);

				// The extra series must grow in the same step, or the write at index i below would
				// run past their end.
				for (int series = 0; series < seriesCount; ++series) {
					this.extraSeries.set(series, resize(this.extraSeries.get(series), capacity));
				}
			}

			// The timestamp is read as a long, divided by 10000 and narrowed to int; for example,
			// 1234560000 becomes 123456.
			this.timestamps[i] = (int) (reader.readLong() / 10000L);
			this.threadIds[i] = reader.readInt();
			this.cpuTimes[i] = reader.readInt();
			this.allocCounts[i] = reader.readInt();
			this.allocBytes[i] = reader.readInt();
			this.gcCounts[i] = reader.readInt();
			this.lockCounts[i] = reader.readInt();
			this.lockTimes[i] = reader.readInt();
			this.waitCounts[i] = reader.readInt();
			this.waitTimes[i] = reader.readInt();
			this.blockCounts[i] = reader.readInt();
			this.blockTimes[i] = reader.readInt();
			this.samples[i] = reader.readInt();

			// Within each row the extra series values follow the thirteen fixed columns, in series
			// order.
			for (int series = 0; series < seriesCount; ++series) {
				this.extraSeries.get(series)[i] = reader.readInt();
			}
		}

		// If all rows were read, every column, fixed and extra, now has length exactly
		// sampleCount, because growth stops at that cap. A read failure midway leaves the fields
		// holding partly filled arrays.
		final int infoCount = readCount(reader);
		final List<ProfileNode> infoList = new ArrayList<ProfileNode>();

		for (int i = 0; i < infoCount; ++i) {
			final ProfileNode info = new ProfileNode();
			info.readFrom(reader);
			infoList.add(info);
		}
		// Copied into an exactly sized array; zero infos give an empty array, not null.
		this.infos = infoList.toArray(new ProfileNode[infoList.size()]);

	}

	/**
	 * Shared check for the counts that size allocations: a negative value ends the read with an
	 * IOException naming the value.
	 */
	private static int readCount(final DataReader reader) throws IOException {
		final int count = reader.readInt();
		if (count < 0) {
			throw new IOException("Invalid element count: " + count);
		}
		return count;
	}

	/**
	 * Copies the first min(old, new) elements into a new zero-filled array; here it is only called
	 * to grow the columns.
	 */
	private static int[] resize(final int[] array, final int length) {
		final int[] resized = new int[length];
		System.arraycopy(array, 0, resized, 0, Math.min(array.length, length));
		return resized;
	}

	public boolean isFinal() {
		return false;
	}

	public boolean isPending() {
		return false;
	}

	/**
	 * Describes one extra telemetry series: a type looked up by numeric id, a label and a maximum
	 * value, read in that order. It can only be read; writeTo throws.
	 */
	public static class AdditionalInfo implements Streamable {
		private TelemetryType type;
		private String label;
		private long maxValue;

		public TelemetryType getType() {
			return this.type;
		}

		public String getLabel() {
			return this.label;
		}

		public long getMaxValue() {
			return this.maxValue;
		}

		public void readFrom(final DataReader reader) throws IOException {
			this.type = TelemetryType.findById(reader.readInt());
			this.label = reader.readUTF();
			this.maxValue = reader.readLong();
		}

		public void writeTo(DataWriter writer) throws IOException {
			throw new UnsupportedOperationException();
		}

		public String toString() {
			return "AdditionalTelemetryInfo: " + this.type + ": " + this.label + ": maxvalue: " + this.maxValue;
		}
	}
}
