package com.zendeno.core.data;

import com.zendeno.agent.io.DataReader;
import com.zendeno.core.engine.DataPool;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Result of a heap inspection: one row per group of objects, each with its name and its data set,
 * or, when nothing was found, only the message that says why. The columns name what the rows show
 * besides the group.
 */
public class ErrorResult extends ProfilingData {

    /**
     * Largest groups first.
     */
    public static final Comparator<Row> ROW_COMPARATOR = (fst, snd) -> Integer.compare(snd.getGroup().objectCount(), fst.getGroup().objectCount());

    private final List<Row> rows = new ArrayList<>();
    private List<Column> columns = new ArrayList<>();
    private String columnName;
    private String message;
    private boolean truncated;

    public ErrorResult() {
    }

    /**
     * A result without rows that shows the message instead.
     */
    public ErrorResult(String message) {
        this.message = message;
    }

    public ErrorResult(boolean failed) {
        super(failed);
    }

    public Row addRow(String name, DataPool group) {
        Row row = new Row(name, group, -1);
        rows.add(row);
        return row;
    }

    public void add(String name, DataPool group) {
        addRow(name, group);
    }

    public void add(String name, DataPool group, long loaderId) {
        rows.add(new Row(name, group, loaderId));
    }

    public List<Row> getRows() {
        return rows;
    }

    public void setColumns(Column[] columns) {
        this.columns = new ArrayList<>(Arrays.asList(columns));
    }

    public List<Column> getColumns() {
        return columns;
    }

    /**
     * The name column comes first, before the columns set earlier.
     */
    public void addColumn(String name) {
        columns.add(0, new Column(name, false));
    }

    /**
     * The name column and a length column, both before the columns set earlier.
     */
    public void addColumns(String name, String lengthName, boolean sizeColumn) {
        columns.add(0, new Column(lengthName, sizeColumn));
        columns.add(0, new Column(name, false));
    }

    public ErrorResult withColumn(String name) {
        addColumn(name);
        return this;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setTruncated(boolean truncated) {
        this.truncated = truncated;
    }

    public boolean isTruncated() {
        return truncated;
    }

    /**
     * Built in the process that analyses the heap and never read from a stream.
     */
    @Override
    public void read(DataReader dataReader, int version) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean hasResult() {
        return !rows.isEmpty();
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }

    public static class Row {
        private final String name;
        private final DataPool group;
        private final long loaderId;
        private int length;
        private long totalSize;

        Row(String name, DataPool group, long loaderId) {
            this.name = name;
            this.group = group;
            this.loaderId = loaderId;
        }

        public String getName() {
            return name;
        }

        public DataPool getGroup() {
            return group;
        }

        public DataPool getPool() {
            return group;
        }

        /**
         * -1 when the row is not grouped by class loader.
         */
        public long getLoaderId() {
            return loaderId;
        }

        public int getLength() {
            return length;
        }

        public void setLength(int length) {
            this.length = length;
        }

        public long getTotalSize() {
            return totalSize;
        }

        public void setTotalSize(long totalSize) {
            this.totalSize = totalSize;
        }
    }

    public static class Column {
        private final String name;
        private final boolean sizeColumn;

        public Column(String name, boolean sizeColumn) {
            this.name = name;
            this.sizeColumn = sizeColumn;
        }

        public String getName() {
            return name;
        }

        public boolean isSizeColumn() {
            return sizeColumn;
        }
    }
}
