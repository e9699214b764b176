// Stand-in of the platform type kd.bos.entity.filter.FilterCondition, written from this module's calls.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FilterCondition {
    private List<Row> filterRow = new ArrayList<>();

    public List<Row> getFilterRow() {
        return filterRow;
    }

    public void setFilterRow(List<Row> filterRow) {
        this.filterRow = filterRow;
    }

    /** One condition: field, compare operator ("=", "in", ">=", ...), values, and "and"/"or" to the rows before. */
    public static class Row {
        private String fieldName;
        private String compareType;
        private List<Object> value = new ArrayList<>();
        private String logic = "and";

        public Row() {
        }

        public Row(String fieldName, String compareType, Object... values) {
            this.fieldName = fieldName;
            this.compareType = compareType;
            this.value = new ArrayList<>(Arrays.asList(values));
        }

        public String getFieldName() {
            return fieldName;
        }

        public void setFieldName(String fieldName) {
            this.fieldName = fieldName;
        }

        public String getCompareType() {
            return compareType;
        }

        public void setCompareType(String compareType) {
            this.compareType = compareType;
        }

        public List<Object> getValue() {
            return value;
        }

        public void setValue(List<Object> value) {
            this.value = value;
        }

        public String getLogic() {
            return logic;
        }

        public void setLogic(String logic) {
            this.logic = logic;
        }
    }
}
