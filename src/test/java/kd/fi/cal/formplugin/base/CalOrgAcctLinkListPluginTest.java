/*
 * Exercises the filter panel of the cal_costrecord list. The setup gives org 100 accounts 40
 * (disabled) and 41 (main), gives org 101 accounts 42 (main) and 43, and saves one cost record on
 * each of accounts 41, 42 and 43. The tests check that the cost-account filter items and their
 * default follow the chosen org, and that filter pickers keep only permitted orgs. They also check
 * which compare types the bookdate field offers. The items helper reads the second filter column
 * and the ids helper runs a picker's custom filters.
 */
package kd.fi.cal.formplugin.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.field.ComboItem;
import kd.bos.mvc.FormHost;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.cal.formplugin.CalTestBase;

class CalOrgAcctLinkListPluginTest extends CalTestBase {

    /**
     * Account 40 is disabled yet is still offered as a filter item. Accounts 41 and 42 are the
     * main accounts that become the default filter values.
     */
    @BeforeEach
    void accountsOfTwoOrgs() {
        save("bos_org", 100L, "number", "O1", "name", "O1");
        save("bos_org", 101L, "number", "O2", "name", "O2");
        save("cal_bd_costaccount", 40L, "number", "A40", "name", "A40", "calorg", 100L, "enable", false);
        save("cal_bd_costaccount", 41L, "number", "A41", "name", "A41", "calorg", 100L, "enable", true, "ismainaccount", true);
        save("cal_bd_costaccount", 42L, "number", "A42", "name", "A42", "calorg", 101L, "enable", true, "ismainaccount", true);
        save("cal_bd_costaccount", 43L, "number", "A43", "name", "A43", "calorg", 101L, "enable", true);
        save("cal_costrecord_subentity", 80L, "billno", "CR1", "calorg", 100L, "costaccount", 41L);
        save("cal_costrecord_subentity", 81L, "billno", "CR2", "calorg", 101L, "costaccount", 42L);
        save("cal_costrecord_subentity", 82L, "billno", "CR3", "calorg", 101L, "costaccount", 43L);
    }

    @Test
    void costAccountColumnFollowsTheChosenOrg() {
        PermissionServiceHelper.grant(1L, 100L, "cal_costrecord", "47150e89000000ac");
        ListView list = FormHost.openList("cal_costrecord", "calorg.number", "costaccount.number");
        assertFalse(list.isNewFilter());
        assertEquals(List.of("41", "40"), items(list));
        assertEquals(List.of("41"), list.getFilterValues().get("costaccount.number"));

        list.setFilterValue("costaccount.id", 40L);
        list.setFilterValue("calorg.number", 101L);
        assertEquals(List.of("42", "43"), items(list));
        assertEquals(List.of("42"), list.getFilterValues().get("costaccount.number"));
        // The earlier id 40 belongs to org 100, so it is dropped from the search values rather
        // than filtering org 101's records.
        assertFalse(list.getSearchValues().containsKey("costaccount.id"));
        assertEquals(List.of(81L), list.getRowIds());

        // Each action has a new plug-in: a later pick in the same org survives the init and its search.
        list.setFilterValue("costaccount.number", 43L);
        assertEquals(List.of(43L), list.getFilterValues().get("costaccount.number"));
        assertEquals(List.of(82L), list.search());
        list.setFilterValue("calorg.number", 100L);
        // Going back to org 100 resets the filter to its main account 41, because 43 is not one of
        // that org's accounts.
        assertEquals(List.of("41"), list.getFilterValues().get("costaccount.number"));
        assertEquals(List.of(80L), list.getRowIds());
    }

    @Test
    void filterPickersKeepPermittedOrgs() {
        PermissionServiceHelper.grant(1L, 101L, "cal_costadjust_subentity", "47150e89000000ac");
        ListView list = FormHost.openList("cal_costrecord");
        assertEquals(List.of(42L, 43L), ids("cal_bd_costaccount", list.filterF7("costaccount.name").getCustomQFilters()));
        assertEquals(List.of(101L), ids("bos_org", list.filterF7("calorg.id").getCustomQFilters()));
        PermissionServiceHelper.grant(1L, 0L, "cal_costadjust_subentity", "47150e89000000ac");
        assertEquals(4, ids("cal_bd_costaccount", list.filterF7("costaccount.id").getCustomQFilters()).size());
    }

    @Test
    void bookDateOffersNoCustomCompareTypes() {
        ListView list = FormHost.openList("cal_costrecord");
        assertEquals(List.of("67"), list.compareTypes("bookdate", "cal_currentperiod", "67", "cal_lastperiod"));
        assertEquals(List.of("cal_currentperiod", "67"), list.compareTypes("billno", "cal_currentperiod", "67"));
    }

    private static List<String> items(ListView list) {
        List<String> values = new ArrayList<>();
        // Index 1 is the second column passed to openList in the first test, costaccount.number.
        for (ComboItem item : ((CommonFilterColumn) list.getFilterColumns().get(1)).getComboItems()) {
            values.add(item.getValue());
        }
        return values;
    }

    private static List<Long> ids(String entity, List<QFilter> filters) {
        List<Long> ids = new ArrayList<>();
        // The custom filters are applied to the named entity and the ids are returned ordered by
        // id.
        for (DynamicObject row : QueryServiceHelper.query(entity, "id", filters.toArray(new QFilter[0]), "id")) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }
}
