// Stand-in of the platform type kd.bos.entity.filter.FilterBuilder, written from this module's calls.
package kd.bos.entity.filter;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {
    private final MainEntityType entityType;
    private final FilterCondition condition;
    private QFilter qFilter;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.entityType = entityType;
        this.condition = condition;
    }

    public void buildFilter() {
        qFilter = null;
        if (condition == null) {
            return;
        }
        for (FilterCondition.Row row : condition.getFilterRow()) {
            String root = row.getFieldName().split("\\.")[0];
            if (entityType != null && entityType.findProperty(root) == null) {
                continue;
            }
            String op = row.getCompareType().trim().toLowerCase();
            Object value = op.endsWith("in") ? row.getValue()
                : row.getValue() == null || row.getValue().isEmpty() ? null : row.getValue().get(0);
            if (qFilter == null) {
                qFilter = new QFilter(row.getFieldName(), op, value);
            } else if ("or".equalsIgnoreCase(row.getLogic())) {
                qFilter.or(row.getFieldName(), op, value);
            } else {
                qFilter.and(row.getFieldName(), op, value);
            }
        }
    }

    public QFilter getQFilter() {
        return qFilter;
    }
}
