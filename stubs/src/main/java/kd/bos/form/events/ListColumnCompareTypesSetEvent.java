// Stand-in of the platform type kd.bos.form.events.ListColumnCompareTypesSetEvent, written from this module's calls.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.entity.filter.CompareType;

public class ListColumnCompareTypesSetEvent extends EventObject {
    private final String listFieldKey;
    private final List<CompareType> compareTypes;

    public ListColumnCompareTypesSetEvent(Object source, String listFieldKey, List<CompareType> compareTypes) {
        super(source);
        this.listFieldKey = listFieldKey;
        this.compareTypes = compareTypes;
    }

    public String getListFieldKey() {
        return listFieldKey;
    }

    public List<CompareType> getListColumnCompareTypes() {
        return compareTypes;
    }
}
