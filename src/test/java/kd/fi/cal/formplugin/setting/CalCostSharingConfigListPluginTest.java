/*
 * Drives the cost-sharing config list through its hyperlink clicks and checks what each click
 * opens. The quick-entrance link on a row opens the list named by the row's target bill, with its
 * rows limited through write-off types and record-type groups. The name link opens the row's
 * stored jump URL instead. The helpers seed a record-type group holding one write-off-type entry,
 * and read back list parameters from the forms the view has shown, in the order they were shown.
 */
package kd.fi.cal.formplugin.setting;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormHost;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.formplugin.CalTestBase;

class CalCostSharingConfigListPluginTest extends CalTestBase {

    @Test
    void quickEntranceOpensTargetListOnSharingRowsAndOtherLinksOpenUrl() {
        save("cal_costsharing_config", 1L, "number", "1", "targetbill", "msmod_scheme", "jumpurl", "http://x/1");
        save("cal_costsharing_config", 2L, "number", "2", "targetbill", "msmod_writeofftype");
        ListView list = FormHost.openList("cal_costsharing_config");
        // With no write-off types or groups saved yet, the click is cancelled, yet a list is still
        // shown and it matches no rows.
        assertTrue(list.hyperlink("quickentrance", 1L).isCancel());
        assertEquals(List.of(), FormHost.listIds(shown(list, 0)));

        save("msmod_writeofftype", 11L, "number", "W11", "writeofftype", "B");
        save("msmod_writeofftype", 12L, "number", "W12", "writeofftype", "A");
        group(31L, "FYFTFZ-2211-00000001", 12L);
        group(32L, "OTHER", 11L);
        save("msmod_scheme", 21L, "number", "S21", "writeofftype", 12L);
        save("msmod_scheme", 22L, "number", "S22", "writeofftype", 11L);
        // Only scheme 21 is expected here, whose write-off type 12 is the one entered in the group
        // saved with that specific number; scheme 22 uses type 11, whose group has another number.
        list.hyperlink("quickentrance", 1L);
        ListShowParameter p = shown(list, 1);
        assertEquals("msmod_scheme", p.getBillFormId());
        assertEquals(ShowType.MainNewTabPage, p.getOpenStyle().getShowType());
        assertFalse(p.isShowFilter() || p.isShowQuickFilter());
        assertEquals(List.of(21L), FormHost.listIds(p));
        // Row 2 targets the write-off-type list itself, and the third shown form is expected to
        // list only type 11.
        list.hyperlink("quickentrance", 2L);
        assertEquals(List.of(11L), FormHost.listIds(shown(list, 2)));

        list.hyperlink("name", 1L);
        assertEquals(List.of("http://x/1"), list.getOpenedUrls());
    }

    /**
     * Saves the group first so it exists, then adds a single entry row pointing at the given
     * write-off type and saves again so the row is stored.
     */
    private static void group(long id, String number, long wftype) {
        DynamicObject g = save("msmod_recordtypegroup", id, "number", number);
        g.getDynamicObjectCollection("entryentity").addNew().set("wftype", wftype);
        SaveServiceHelper.save(new DynamicObject[] {g});
    }

    /**
     * Index i counts shown forms from 0 in show order; the cast holds only when that form is a
     * list.
     */
    private static ListShowParameter shown(ListView list, int i) {
        return (ListShowParameter) list.getShownForms().get(i).getFormShowParameter();
    }
}
