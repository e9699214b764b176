// Stand-in of the platform type kd.bos.algo.RowMeta, written from this module's calls.
package kd.bos.algo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class RowMeta {
    private final Field[] fields;
    private final Map<String, Integer> index = new HashMap<>();

    public RowMeta(Field[] fields) {
        this.fields = fields.clone();
        for (int i = 0; i < fields.length; i++) {
            index.putIfAbsent(fields[i].getName(), i);
        }
    }

    public String[] getFieldNames() {
        return Arrays.stream(fields).map(Field::getName).toArray(String[]::new);
    }

    public int getFieldCount() {
        return fields.length;
    }

    public Field getField(int i) {
        return fields[i];
    }

    public Field getField(String name) {
        return fields[getFieldIndex(name)];
    }

    /** Index of the first field of that name (exact, else ignoring case); unknown names throw. */
    public int getFieldIndex(String name) {
        int i = find(name);
        if (i < 0) {
            throw new IllegalArgumentException("Field '" + name + "' not found in " + this);
        }
        return i;
    }

    int find(String name) {
        Integer i = index.get(name);
        if (i != null) {
            return i;
        }
        for (int j = 0; j < fields.length; j++) {
            if (fields[j].getName().equalsIgnoreCase(name)) {
                return j;
            }
        }
        return -1;
    }

    @Override
    public String toString() {
        return Arrays.toString(fields);
    }
}
