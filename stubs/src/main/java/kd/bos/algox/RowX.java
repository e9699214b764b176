// Stand-in of the platform type kd.bos.algox.RowX, written from this module's calls.
package kd.bos.algox;

import kd.bos.algo.DataType;

/** A row handed to and emitted by the AlgoX functions; fields by index. */
public class RowX {
    final Object[] values;

    public RowX(int fieldCount) {
        this.values = new Object[fieldCount];
    }

    RowX(Object[] values) {
        this.values = values.clone();
    }

    public Object get(int index) {
        return values[index];
    }

    public void set(int index, Object value) {
        values[index] = value;
    }

    public String getString(int index) {
        return (String) DataType.StringType.convert(values[index]);
    }

    public Long getLong(int index) {
        return (Long) DataType.LongType.convert(values[index]);
    }
}
