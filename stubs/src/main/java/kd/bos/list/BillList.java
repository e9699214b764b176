// Stand-in of the platform type kd.bos.list.BillList, written from this module's calls.
package kd.bos.list;

import kd.bos.form.control.Control;

public class BillList extends Control {
    private ListSelectedRow currentSelectedRow;

    public BillList(String key) {
        super(key);
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return currentSelectedRow;
    }

    public void setCurrentSelectedRowInfo(ListSelectedRow row) {
        this.currentSelectedRow = row;
    }
}
