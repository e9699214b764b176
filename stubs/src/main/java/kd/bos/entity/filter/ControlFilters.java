// Stand-in of the platform type kd.bos.entity.filter.ControlFilters, written from this module's calls.
package kd.bos.entity.filter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ControlFilters {
    private final Map<String, List<Object>> filters = new HashMap<>();

    public List<Object> getFilter(String fieldKey) {
        return filters.get(fieldKey);
    }

    public void setFilter(String fieldKey, List<Object> values) {
        filters.put(fieldKey, values);
    }
}
