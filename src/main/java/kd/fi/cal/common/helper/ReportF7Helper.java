package kd.fi.cal.common.helper;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * Pickers of the module's reports and settings: only audited, enabled base data is offered.
 */
public class ReportF7Helper {

    public static void beforeF7Select4Material(BeforeF7SelectEvent e) {
        addFilter(e, new QFilter("status", "=", "C").and("enable", "=", "1"));
    }

    /** Material groups of the standard grouping: the audited, enabled ones. */
    public static void beforeF7Select4StandardMatGroup(BeforeF7SelectEvent e) {
        addFilter(e, new QFilter("status", "=", "C").and("enable", "=", "1"));
    }

    private static void addFilter(BeforeF7SelectEvent e, QFilter filter) {
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().getQFilters().add(filter);
    }
}
