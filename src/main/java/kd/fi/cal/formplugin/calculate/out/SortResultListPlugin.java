/*
 * After a successful rebuild_all operation on the list, rebuilds all sort results, using
 * AutoSortServic under the new group model and AutoSortHelperNew otherwise.
 */
package kd.fi.cal.formplugin.calculate.out;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.fi.cal.business.autosort.AutoSortHelperNew;
import kd.fi.cal.business.calculate.billgroup.AutoSortServic;
import kd.fi.cal.common.helper.AcctGroupModelHelper;

public class SortResultListPlugin extends AbstractListPlugin {

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		boolean success = e.getOperationResult() != null && e.getOperationResult().isSuccess();
		if (success && "rebuild_all".equals(e.getOperateKey()) ) {
			// requiresNew gives the rebuild its own transaction, so rolling it back on a runtime
			// exception leaves the caller's transaction untouched; the exception is still
			// rethrown.
			try(TXHandle handler = TX.requiresNew()){
				try {
					if (AcctGroupModelHelper.isNewGroupModel()) {
						new AutoSortServic().sort();
					} else {
						AutoSortHelperNew helper = new AutoSortHelperNew();
						helper.rebuildAllSortResult();
					}
				} catch (RuntimeException ex) {
					// A failed rebuild leaves the earlier sort results as they were.
					handler.markRollback();
					throw ex;
				}

			}
		}
	}
}
