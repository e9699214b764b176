package kd.fi.cal.business.balance.recal;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Rebuilds the balances of some materials (optionally of some lots) of the cost accounts from a
 * period (yyyymm) on, a batch of materials at a time.
 */
public class CalBalReCalByMatHandle {

    private final String[] balTBs;
    private final List<Long> costAccountIds;
    private final int period;
    private final Set<Long> materialIds;
    private Set<String> lotNums = new HashSet<>();
    private int batch;

    public CalBalReCalByMatHandle(String[] balTBs, List<Long> costAccountIds, int period, Set<Long> materialIds) {
        this.balTBs = balTBs;
        this.costAccountIds = costAccountIds;
        this.period = period;
        this.materialIds = materialIds;
    }

    /** No lot means every lot. */
    public void setLotNums(Set<String> lotNums) {
        this.lotNums = lotNums;
    }

    /** Materials per batch; 0 or less takes the batch count of CalBalReCalCache. */
    public void setBatch(int batch) {
        this.batch = batch;
    }

    public void handle() {
        int size = batch > 0 ? batch : CalBalReCalCache.getBatchCount();
        List<Long> materials = new ArrayList<>(materialIds);
        for (int from = 0; from < materials.size(); from += size) {
            List<Long> part = materials.subList(from, Math.min(from + size, materials.size()));
            CalBalRecalHandle.reCal(null, balTBs, CalBalRecalHandle.scope("costaccount", costAccountIds, "material", part, "lot", lotNums),
                period, "reCalByMat");
            int done = Math.min(from + size, materials.size());
            CalBalReCalCache.setReCalPercent(done * 100 / materials.size(), done + "/" + materials.size() + " materials");
        }
    }
}
