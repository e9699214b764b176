// Stand-in of the platform type kd.bos.form.control.AbstractGrid, written from this module's calls.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;

public abstract class AbstractGrid extends Control {
    protected final IDataModel model;
    private int[] selectRows = new int[0];

    protected AbstractGrid(String key, IDataModel model) {
        super(key);
        this.model = model;
    }

    public String getEntryKey() {
        return getKey();
    }

    public void selectRows(int... rows) {
        selectRows = rows.clone();
        if (rows.length > 0 && model != null) {
            model.setEntryCurrentRowIndex(getKey(), rows[0]);
        }
    }

    public int[] getSelectRows() {
        int count = model == null ? Integer.MAX_VALUE : model.getEntryRowCount(getKey());
        List<Integer> kept = new ArrayList<>();
        for (int r : selectRows) {
            if (r >= 0 && r < count) {
                kept.add(r);
            }
        }
        return kept.stream().mapToInt(Integer::intValue).toArray();
    }

    public EntryState getEntryState() {
        return new EntryState(getSelectRows());
    }

    public static class EntryState {
        private final int[] selectedRows;

        public EntryState(int[] selectedRows) {
            this.selectedRows = selectedRows;
        }

        public int[] getSelectedRows() {
            return selectedRows;
        }
    }
}
