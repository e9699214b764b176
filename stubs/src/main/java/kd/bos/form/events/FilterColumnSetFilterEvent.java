// Stand-in of the platform type kd.bos.form.events.FilterColumnSetFilterEvent, written from this module's calls.
package kd.bos.form.events;

import java.util.List;
import java.util.Map;

public class FilterColumnSetFilterEvent extends SetFilterEvent {
    private final Map<String, List<Object>> commonFilterValues;

    public FilterColumnSetFilterEvent(Object source, String fieldName, Map<String, List<Object>> commonFilterValues) {
        super(source, fieldName);
        this.commonFilterValues = commonFilterValues;
    }

    public List<Object> getCommonFilterValue(String fieldName) {
        return commonFilterValues.get(fieldName);
    }
}
