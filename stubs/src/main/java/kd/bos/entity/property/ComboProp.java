// Stand-in of the platform type kd.bos.entity.property.ComboProp, written from this module's calls.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.Values;

public class ComboProp extends FieldProp {
    private final List<String[]> items = new ArrayList<>();

    /** The items as {value, caption}. */
    public List<String[]> getItems() {
        return items;
    }

    @Override
    public Object convert(Object v) {
        return Values.toStr(v);
    }

    @Override
    public Object getDefaultValue() {
        return "";
    }
}
