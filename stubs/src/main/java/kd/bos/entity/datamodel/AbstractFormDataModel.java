// Stand-in of the platform type kd.bos.entity.datamodel.AbstractFormDataModel, written from this module's calls.
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.mvc.FormMeta;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AbstractFormDataModel implements IDataModel {
    private final FormMeta meta;
    private final MainEntityType type;
    private DynamicObject data;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private int initDepth;
    private boolean dataChanged;
    private Consumer<Object> listener = e -> { };

    public AbstractFormDataModel(FormMeta meta) {
        this.meta = meta;
        this.type = EntityMetadataCache.getDataEntityType(meta.getEntityNumber());
        this.data = new DynamicObject(type);
    }

    /** The view receives PropertyChangedArgs and AfterAddRowEventArgs through this. */
    public void setListener(Consumer<Object> listener) {
        this.listener = listener;
    }

    public void createNewData() {
        data = new DynamicObject(type);
        currentRows.clear();
        dataChanged = false;
    }

    public void load(Object pk) {
        data = BusinessDataServiceHelper.loadSingle(pk, meta.getEntityNumber());
        currentRows.clear();
        dataChanged = false;
    }

    public String getEntityNumber() {
        return meta.getEntityNumber();
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        // The includeEntry flag is ignored in this stub, so the same object comes back either way,
        // entry rows and all; the platform model uses the flag to decide whether entry data is
        // included.
        return data;
    }

    @Override
    public Object getValue(String name) {
        return getValue(name, -1);
    }

    @Override
    public Object getValue(String name, int row) {
        if (meta.isEntry(name)) {
            return collection(name, -1);
        }
        String field = baseName(name);
        if (!meta.isField(field)) {
            return data.get(name);
        }
        DynamicObject target = target(field, row, -1);
        if (target == null) {
            return null;
        }
        Object value = target.get(field);
        if (!field.equals(name) && "basedata".equals(meta.getFieldType(field))) {
            return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : 0L;
        }
        return value;
    }

    @Override
    public void setValue(String name, Object value) {
        setValue(name, value, -1, -1);
    }

    @Override
    public void setValue(String name, Object value, int row) {
        setValue(name, value, row, -1);
    }

    @Override
    public void setValue(String name, Object value, int row, int parentRow) {
        String field = baseName(name);
        if (!meta.isField(field)) {
            data.set(name, value);
            dataChanged = true;
            return;
        }
        DynamicObject target = target(field, row, parentRow);
        if (target == null) {
            return;
        }
        Object old = target.get(field);
        if (old instanceof Collection) {
            old = new ArrayList<>((Collection<?>) old);
        }
        target.set(field, convert(field, value));
        Object newValue = target.get(field);
        if (same(old, newValue)) {
            return;
        }
        dataChanged = true;
        if (initDepth == 0) {
            int rowIndex = meta.getFieldEntry(field) == null ? 0 : row >= 0 ? row : getEntryCurrentRowIndex(meta.getFieldEntry(field));
            listener.accept(new PropertyChangedArgs(type.findProperty(field),
                new ChangeData[] {new ChangeData(rowIndex, old, newValue)}));
        }
    }

    /** The field of a key: "x_id" stands for base-data field x. */
    private String baseName(String name) {
        return name.endsWith("_id") && !meta.isField(name) ? name.substring(0, name.length() - 3) : name;
    }

    /** The object holding the field: the header, or a row of its entry (current row when row < 0). */
    private DynamicObject target(String field, int row, int parentRow) {
        String entry = meta.getFieldEntry(field);
        if (entry == null) {
            return data;
        }
        return rowObject(entry, row >= 0 ? row : -2, parentRow);
    }

    private DynamicObject rowObject(String entry, int row, int parentRow) {
        DynamicObjectCollection rows = collection(entry, parentRow);
        if (rows == null) {
            return null;
        }
        int index = row == -2 ? current(entry, rows) : row;
        return index >= 0 && index < rows.size() ? rows.get(index) : null;
    }

    /** The rows of an entry; for a sub-entry those of the given (or current) parent row. */
    private DynamicObjectCollection collection(String entry, int parentRow) {
        String parent = meta.getEntryParent(entry);
        if (parent == null) {
            return data.getDynamicObjectCollection(entry);
        }
        DynamicObject parentObj = rowObject(parent, parentRow >= 0 ? parentRow : -2, -1);
        return parentObj == null ? null : parentObj.getDynamicObjectCollection(entry);
    }

    private int current(String entry, List<DynamicObject> rows) {
        Integer row = currentRows.get(entry);
        if (row != null && row < rows.size()) {
            return row;
        }
        return rows.isEmpty() ? -1 : 0;
    }

    private Object convert(String field, Object value) {
        if (value == null) {
            return null;
        }
        String type = meta.getFieldType(field);
        switch (type == null ? "" : type) {
            case "mulbasedata":
                return value;
            case "basedata":
                return toBasedata(meta.getFieldRef(field), value);
            case "decimal":
                return value instanceof BigDecimal ? value
                    : value.toString().isBlank() ? null : new BigDecimal(value.toString().trim());
            case "integer":
                return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString().trim());
            case "long":
                if (value instanceof DynamicObject) {
                    return Long.valueOf(String.valueOf(((DynamicObject) value).getPkValue()));
                }
                return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
            case "boolean":
                if (value instanceof Boolean) {
                    return value;
                }
                if (value instanceof Number) {
                    return ((Number) value).intValue() != 0;
                }
                return "1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString());
            case "date":
            case "datetime":
                return toDate(value);
            case "text":
            case "largetext":
            case "combo":
                return value instanceof LocaleString ? ((LocaleString) value).getLocaleValue()
                    : value instanceof String ? value : String.valueOf(value);
            default:
                return value;
        }
    }

    private static Date toDate(Object value) {
        if (value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String s = value.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + s, e);
        }
    }

    private static DynamicObject toBasedata(String ref, Object value) {
        if (value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        if (value instanceof Number && ((Number) value).longValue() == 0L || value.toString().isBlank()) {
            return null;
        }
        try {
            return BusinessDataServiceHelper.loadSingle(value, ref);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) a).getPkValue()).equals(String.valueOf(((DynamicObject) b).getPkValue()));
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        if (a instanceof Collection || b instanceof Collection) {
            return false;
        }
        return Objects.equals(a, b);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return collection(entryKey, -1);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        return rowObject(entryKey, row, -1);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        DynamicObjectCollection rows = collection(entryKey, -1);
        return rows == null ? 0 : rows.size();
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        return batchCreateNewEntryRow(entryKey, 1)[0];
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        DynamicObjectCollection rows = collection(entryKey, -1);
        int[] indexes = new int[count];
        for (int i = 0; i < count; i++) {
            rows.addNew();
            indexes[i] = rows.size() - 1;
        }
        renumber(rows);
        if (count > 0) {
            currentRows.put(entryKey, indexes[count - 1]);
            dataChanged = true;
            listener.accept(new AfterAddRowEventArgs(entryKey));
        }
        return indexes;
    }

    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        DynamicObjectCollection rows = collection(entryKey, -1);
        int[] indexes = new int[setter.getCount()];
        for (int i = 0; i < indexes.length; i++) {
            DynamicObject row = rows.addNew();
            indexes[i] = rows.size() - 1;
            for (String field : setter.getFields()) {
                if (entryKey.equals(meta.getFieldEntry(baseName(field)))) {
                    row.set(baseName(field), convert(baseName(field), setter.getValue(field, i)));
                }
            }
        }
        renumber(rows);
        if (indexes.length > 0) {
            currentRows.put(entryKey, indexes[indexes.length - 1]);
            dataChanged = true;
            listener.accept(new AfterAddRowEventArgs(entryKey));
        }
        return indexes;
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        // Deleting a row sends nothing to the listener here, unlike the platform model, which
        // notifies its listeners after an entry row is deleted; in this stub only added rows and
        // changed field values reach the listener.
        DynamicObjectCollection rows = collection(entryKey, -1);
        if (rows != null && row >= 0 && row < rows.size()) {
            int current = current(entryKey, rows);
            rows.remove(row);
            renumber(rows);
            currentRows.put(entryKey, Math.min(current > row ? current - 1 : current, rows.size() - 1));
            dataChanged = true;
        }
    }

    /** Entry rows carry their 1-based row number in "seq". */
    private static void renumber(List<DynamicObject> rows) {
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        DynamicObjectCollection rows = collection(entryKey, -1);
        if (rows != null && !rows.isEmpty()) {
            rows.clear();
            dataChanged = true;
        }
        currentRows.remove(entryKey);
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        DynamicObjectCollection rows = collection(entryKey, -1);
        return rows == null ? -1 : current(entryKey, rows);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.dataChanged = changed;
    }
}
