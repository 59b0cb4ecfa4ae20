/*
 * Decodes a sampled time series. The stream holds optional extra telemetry descriptors, a sample
 * count, an extra column count, one time plus twelve ints and the extra ints per sample, and then
 * styled detail labels. Descriptors are stored on the shared AgentCommunication source, not on
 * this object. The named getters alias the generic arrays, and every getter returns the array
 * itself.
 */
package com.zendeno.core.comm.reply;

import com.zendeno.core.comm.DataReader;
import com.zendeno.core.comm.internal.AgentCommunication;
import com.zendeno.core.comm.DataWriter;
import com.zendeno.core.comm.Streamable;
import com.zendeno.core.data.StyledLabel;
import com.zendeno.core.data.TelemetryType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ClassLoadResponse extends Response {
    private int[] times;
    private int[] counts;
    private int[] sizes;
    private int[] firstValues;
    private int[] secondValues;
    private int[] thirdValues;
    private int[] fourthValues;
    private int[] fifthValues;
    private int[] sixthValues;
    private int[] seventhValues;
    private int[] eighthValues;
    private int[] ninthValues;
    private int[] tenthValues;
    private List<int[]> extraValues;
    private StyledLabel[] details;

    /**
     * This is the connection-level holder of telemetry descriptors. read writes to it only when
     * descriptors are present, and getAdditionalTelemetryInfos reads from it.
     */
    private final AgentCommunication source;

    public ClassLoadResponse(AgentCommunication source) {
        this.source = source;
    }

    public int[] getTimes() {
        return times;
    }

    public int[] getCounts() {
        return counts;
    }

    public int[] getSizes() {
        return sizes;
    }

    public int[] getFirstValues() {
        return firstValues;
    }

    public int[] getSecondValues() {
        return secondValues;
    }

    public int[] getThirdValues() {
        return thirdValues;
    }

    public int[] getFourthValues() {
        return fourthValues;
    }

    public int[] getFifthValues() {
        return fifthValues;
    }

    public int[] getSixthValues() {
        return sixthValues;
    }

    public int[] getSeventhValues() {
        return seventhValues;
    }

    public int[] getEighthValues() {
        return eighthValues;
    }

    public int[] getNinthValues() {
        return ninthValues;
    }

    public int[] getTenthValues() {
        return tenthValues;
    }

    // The twelve columns in the order the charts come (StatisticsType): heap, recorded objects,
    // throughput, classes, threads.
    public int[] getCommittedHeap() {
        return counts;
    }

    public int[] getFreeHeap() {
        return sizes;
    }

    public int[] getNonArrayCounts() {
        return firstValues;
    }

    public int[] getArrayCounts() {
        return secondValues;
    }

    public int[] getFreedCounts() {
        return thirdValues;
    }

    public int[] getCreatedCounts() {
        return fourthValues;
    }

    public int[] getFilteredCounts() {
        return fifthValues;
    }

    public int[] getUnfilteredCounts() {
        return sixthValues;
    }

    public int[] getRunnableThreads() {
        return seventhValues;
    }

    public int[] getWaitingThreads() {
        return eighthValues;
    }

    public int[] getBlockedThreads() {
        return ninthValues;
    }

    public int[] getNetIoThreads() {
        return tenthValues;
    }

    public StyledLabel[] getDetails() {
        return details;
    }

    public List<int[]> getExtraValues() {
        return extraValues;
    }

    /**
     * Delegates to the source. If this response carried no descriptors, the list stored by an
     * earlier read is returned.
     */
    public List<SampleEntry> getAdditionalTelemetryInfos() {
        return source.getTelemetryInfos();
    }

    public void read(DataReader input) throws IOException {
        super.read(input);
        int i;
        int len;
        // A count of zero or less reads no descriptors and leaves the source's list as it was.
        int numAdditional = input.readInt();
        if (numAdditional > 0) {
            List<SampleEntry> result = new ArrayList<SampleEntry>();
            for (i = 0; i < numAdditional; i++) {
                SampleEntry entry = new SampleEntry();
                entry.readFrom(input);
                result.add(entry);
            }
            source.setTelemetryInfos(result);
        }
        // The sample count is checked before any allocation. A negative count throws, and zero
        // gives empty arrays with no per-sample reads.
        len = input.readInt();
        if (len < 0) {
            throw new IOException("invalid number of samples: " + len);
        }

        // i is reused here as the extra column count. If it is zero or less, extraValues stays
        // null, and the inner loop below never touches it because j < i fails at once. Each extra
        // array holds len samples, so it is indexed by column and then by sample.
        i = input.readInt();
        if (i > 0) {
        	extraValues = new ArrayList<int[]>();
        	for (int j = 0; j < i; j++) {
        		extraValues.add(new int[len]);
        	}
        }
        
        times = new int[len];
        counts = new int[len];
        sizes = new int[len];
        firstValues = new int[len];
        secondValues = new int[len];
        thirdValues = new int[len];
        fourthValues = new int[len];
        fifthValues = new int[len];
        sixthValues = new int[len];
        seventhValues = new int[len];
        eighthValues = new int[len];
        ninthValues = new int[len];
        tenthValues = new int[len];
        // The wire order per sample is one long time, then the twelve ints in field order, then i
        // extra ints. Reading them in any other order shifts every later value.
        for (int t = 0; t < len; t++) {
            // The long is divided by 10000 with truncation before the cast. For example, 1234567
            // becomes 123, and a quotient beyond int range wraps.
            times[t] = (int) (input.readLong() / 10000);
            counts[t] = input.readInt();
            sizes[t] = input.readInt();
            firstValues[t] = input.readInt();
            secondValues[t] = input.readInt();
            thirdValues[t] = input.readInt();
            fourthValues[t] = input.readInt();
            fifthValues[t] = input.readInt();
            sixthValues[t] = input.readInt();
            seventhValues[t] = input.readInt();
            eighthValues[t] = input.readInt();
            ninthValues[t] = input.readInt();
            tenthValues[t] = input.readInt();
            for (int j = 0; j < i; j++) {
            	extraValues.get(j)[t] = input.readInt();
            }
        }
        // The detail labels follow the last sample, so they are read last.
        details = readDetails(input);
    }

    /**
     * This method is public and static so other readers can reuse it. It reads a count and then
     * that many labels; a negative count throws and zero yields an empty array.
     */
    public static StyledLabel[] readDetails(DataReader input) throws IOException {
        int count = input.readInt();
        if (count < 0) {
            throw new IOException("invalid number of details: " + count);
        }
        List<StyledLabel> result = new ArrayList<StyledLabel>();
        for (int i = 0; i < count; i++) {
            StyledLabel label = new StyledLabel();
            label.readFrom(input);
            result.add(label);
        }
        return result.toArray(new StyledLabel[result.size()]);
    }

    public boolean isSummary() {
        return false;
    }

    public boolean isLive() {
        return false;
    }

    /**
     * Describes one additional telemetry column. The int id is mapped through
     * TelemetryType.fromId, followed by a name and a maximum value. The class can only be read:
     * writeTo throws.
     */
    public static class SampleEntry implements Streamable {

        private TelemetryType type;
        private String name;
        private long maxValue;

        public TelemetryType getType() {
            return type;
        }

        public String getName() {
            return name;
        }

        public long getMaxValue() {
            return maxValue;
        }

        /**
         * The field order is int type id, UTF name, then long maximum.
         */
        public void readFrom(DataReader input) throws IOException {
            type = TelemetryType.fromId(input.readInt());
            name = input.readUTF();
            maxValue = input.readLong();
        }

        public void writeTo(DataWriter writer) throws IOException {
            throw new UnsupportedOperationException();
        }
        
        public String toString() {
        	return "AdditionalTelemetryInfo: " + type + ": " + name + ": maxvalue: " + maxValue; 
        }

    }
}
