// Stand-in of the platform type kd.bos.form.events.FilterContainerSearchClickArgs, written from this module's calls.
package kd.bos.form.events;

import java.util.List;
import java.util.Map;

public class FilterContainerSearchClickArgs {
    private final Map<String, List<Object>> filterValues;

    public FilterContainerSearchClickArgs(Map<String, List<Object>> filterValues) {
        this.filterValues = filterValues;
    }

    /** Field name -> chosen values of the search; removing a key drops that condition. */
    public Map<String, List<Object>> getFilterValues() {
        return filterValues;
    }
}
