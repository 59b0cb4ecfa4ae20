/*
 * The snapshot result for one measured method: its identity, the range width of each point and the
 * points themselves. write and the stream constructor share one layout: three UTF strings, the
 * bucket size, then each point preceded by true, with false ending the list.
 */
package com.zendeno.agent.complexity;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ComplexityMethodData {
    private final String className;
    private final String methodName;
    private final String signature;
    /**
     * A value of 1 means each point stands for one distinct key; a larger value means each point
     * covers keys from its timestamp up to timestamp plus bucketSize.
     */
    private final long bucketSize;
    private final List<ComplexityDataPoint> dataPoints;

    public ComplexityMethodData(String className, String methodName, String signature, long bucketSize, List<ComplexityDataPoint> points) {
        this.className = className;
        this.methodName = methodName;
        this.signature = signature;
        this.bucketSize = bucketSize;
        // The given list is stored as is, so later changes to it show through this object.
        this.dataPoints = points;
    }

    public ComplexityMethodData(DataInput input, int version) throws IOException {
        this.className = input.readUTF();
        this.methodName = input.readUTF();
        this.signature = input.readUTF();
        this.bucketSize = input.readLong();
        this.dataPoints = new ArrayList<ComplexityDataPoint>();
        // Reads until the false marker; two points arrive as true, point, true, point, false.
        while (input.readBoolean()) {
            this.dataPoints.add(new ComplexityDataPoint(input, version));
        }
    }

    public void write(DataOutput output) throws IOException {
        output.writeUTF(className);
        output.writeUTF(methodName);
        output.writeUTF(signature);
        output.writeLong(bucketSize);
        for (ComplexityDataPoint point : dataPoints) {
            output.writeBoolean(true);
            point.write(output);
        }
        // Marks the end of the point list for the reading constructor.
        output.writeBoolean(false);
    }

    public String getClassName() {
        return className;
    }

    public String getMethodName() {
        return methodName;
    }

    public String getSignature() {
        return signature;
    }

    public long getBucketSize() {
        return bucketSize;
    }

    /**
     * Returns the internal list itself, not a copy.
     */
    public List<ComplexityDataPoint> getDataPoints() {
        return dataPoints;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("ComplexityMethodData");
        sb.append("{className='").append(className).append('\'');
        sb.append(", methodName='").append(methodName).append('\'');
        sb.append(", signature='").append(signature).append('\'');
        sb.append(", bucketSize=").append(bucketSize);
        sb.append(", dataPoints=").append(dataPoints);
        sb.append('}');
        return sb.toString();
    }
}
