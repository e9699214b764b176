/*
 * Map step that derives an export flag for each row from its bill status and calculation status.
 * It writes the flag to both exportflag and exportflagbak and passes the row on in the same
 * layout.
 */
package kd.fi.cal.formplugin.summary.newplugin.func;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.FlatMapFunction;
import kd.bos.algox.RowX;

public class ExceExportFlagFunc extends FlatMapFunction {

    private RowMeta rowMeta;

    public ExceExportFlagFunc(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    @Override
    public void flatMap(RowX rowX, Collector collector) {

        // Statuses are compared as exact single-letter strings.
        String billstatus = rowX.getString(this.rowMeta.getFieldIndex("billstatus"));
        String calstatus = rowX.getString(this.rowMeta.getFieldIndex("calstatus"));

        // 单据状态C、计算状态A，标记为C
        // 单据状态B、计算状态C，标记为D
        // 单据状态C、计算状态C，标记为E
        // 其他状态，标记为B
        String exportFlag;
        if ("C".equals(billstatus) && "A".equals(calstatus)) {
            exportFlag = "C";
        } else if ("B".equals(billstatus) && "C".equals(calstatus)) {
            exportFlag = "D";
        } else if ("C".equals(billstatus) && "C".equals(calstatus)) {
            exportFlag = "E";
        } else {
            // Any other pairing, including a null status, falls through to B; for example, bill
            // status B with calculation status A gets B.
            exportFlag = "B";
        }
        rowX.set(rowMeta.getFieldIndex("exportflag"), exportFlag);
        rowX.set(rowMeta.getFieldIndex("exportflagbak"), exportFlag);

        collector.collect(rowX);
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
