/*
 * Backs a maintenance form that runs bulk operations on period balance tables: clearing, setting
 * to zero, recalculating, clearing snapshot data, switching the balance engine flag, and
 * recalculating by cost account, by bill filter, by bill IDs or by material. Every button click
 * passes through click, which checks the pwd field (except for the material action), pushes the
 * batch size into CalBalReCalCache and dispatches to one action method. Most actions read and
 * validate form fields on the UI thread, then hand the work to CalBalRecalHandle on a single
 * background thread. The handlers report progress through CalBalReCalCache, which onProgress polls
 * to drive the progress bar and the result text. Recalculations stamp the start field with the
 * launch time, and saveReCalPoint later uses that time to mark the recalculation points created in
 * that second.
 */
package kd.fi.cal.formplugin.balance.recal;

import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.ID;
import kd.bos.id.IDRange;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.fi.cal.business.balance.recal.CalBalReCalByMatHandle;
import kd.fi.cal.business.balance.recal.CalBalReCalCache;
import kd.fi.cal.business.balance.recal.CalBalRecalHandle;

import org.apache.commons.lang3.StringUtils;

/**
 * Listens for progress events so that the "progressap" bar, started in afterCreateNewData and
 * stopped in beforeClosed, can pull the shared recalculation status from the cache.
 */
public class CalReCalBalEdit extends AbstractFormPlugin implements ProgresssListener {

    /**
     * Static and fixed at one thread, so background jobs submitted from every open instance of
     * this form queue up and run one at a time in submission order.
     */
    private static final ThreadPool POOL = ThreadPools.newFixedThreadPool("cal_recal", 1);

    protected static final Log logger = LogFactory.getLog(CalReCalBalEdit.class);

    private static final String BT_PERIOD_CLEAR = "period_clear";
    private static final String BT_PERIOD_SET_0 = "period_set0";
    private static final String BT_PERIOD_RECAL = "period_recal";
    private static final String BT_PERIOD_CLEAR_SNAP = "period_clear_snap";
    private static final String BT_PERIOD_CHANGE_ENGINE = "period_chenge_engine";
    private static final String BT_PERIOD_CLEAR_BY_BAL_FS = "period_clear_bybalfs";
    private static final String BT_PERIOD_SET_0_BY_BAL_FS = "period_set0_bybalfs";
    private static final String BT_PERIOD_RECAL_BY_BAL_FS = "period_recal_bybalfs";
    /**
     * Holds the selected period balance table names as one comma-separated string, which getBal
     * splits.
     */
    private static final String F_PERIOD_BALS = "period_bals";
    private static final String F_PERIOD_IS_NEW = "period_isnew";
    private static final String F_COST_ACTS = "costaccounts";
    private static final String F_START_PERIOD = "startperiod";
    private static final String BT_RECAL_BYBILLFS = "recal_bybillfs";
    private static final String F_BILL = "bill";
    private static final String F_START_DATE = "startdate";
    private static final String F_END_DATE = "enddate";
    private static final String AP_BILL_FS = "bill_fs";

    /**
     * Free-text field of comma-separated bill IDs, parsed by getBillIds.
     */
    private static final String F_BILL_IDS = "billids_tag";
    private static final String BT_RECAL_BYBILL_IDS = "recal_bybillids";

    private static final String PERIOD_RECAL_BMAT = "period_recal_bmat";
    private static final String F_MATERIAL = "material";

    private static final String BT_SHOW_RECAL_TASKS = "show_recal_tasks";
    private static final String BT_SAVE_RECAL_POINT = "save_recal_point";
    private static final String BT_SHOW_RECAL_POINT = "show_recal_point";
    private static final String F_START = "start";
    private static final String F_PWD = "pwd";
    private static final String F_RESULT_INFO = "resultinfo";
    private static final String F_BATCH_COUNT = "batchcount";

    /**
     * Registers this plugin with the progress bar and registers every action button key, so click
     * receives each button press.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        getProgressBar().addProgressListener(this);
        this.addClickListeners(new String[]{BT_PERIOD_CLEAR, BT_PERIOD_SET_0, BT_PERIOD_RECAL, BT_PERIOD_CLEAR_SNAP,
                BT_PERIOD_CHANGE_ENGINE, BT_PERIOD_CLEAR_BY_BAL_FS, BT_PERIOD_SET_0_BY_BAL_FS, BT_PERIOD_RECAL_BY_BAL_FS,
                BT_RECAL_BYBILLFS, BT_SHOW_RECAL_TASKS, BT_SAVE_RECAL_POINT, BT_SHOW_RECAL_POINT, BT_RECAL_BYBILL_IDS
                , PERIOD_RECAL_BMAT});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        // The material recalculation is the only action exempt from the password check below.
        boolean isCalByMat = PERIOD_RECAL_BMAT.equals(((Control) source).getKey());
        // The pwd field must equal the current date formatted as two-digit year, day, then month;
        // on any mismatch a warning is shown and nothing runs.
        if (!isCalByMat && !new SimpleDateFormat("yyddMM").format(new Date()).equals(this.getModel().getValue(F_PWD))) {
            this.getView().showMessage(ResManager.loadKDString("这是专用的升级面板，请勿随意操作上面按钮，避免数据错乱。若要操作请联系系统管理员", "CalReCalBalEdit_0", "fi-cal-formplugin"));
            return;
        }
        if (source instanceof Button) {
            // The batch size is pushed to the cache before every button action, so a value typed
            // without firing a change event still applies.
            addBatchCount2Cache();
            String key = ((Button) source).getKey();
            switch (key) {
                case BT_PERIOD_CLEAR:
                    periodClear();
                    break;
                case BT_PERIOD_SET_0:
                    periodSet0();
                    break;
                case BT_PERIOD_RECAL:
                    periodReCal();
                    break;
                case BT_PERIOD_CLEAR_SNAP:
                    periodClearSnap();
                    break;
                case BT_PERIOD_CHANGE_ENGINE:
                    periodChangeEngine();
                    break;
                case BT_PERIOD_CLEAR_BY_BAL_FS:
                    periodClearByBalFs();
                    break;
                case BT_PERIOD_SET_0_BY_BAL_FS:
                    periodSet0ByBalFs();
                    break;
                case BT_PERIOD_RECAL_BY_BAL_FS:
                    periodReCalByBalFs();
                    break;
                case BT_RECAL_BYBILLFS:
                    reCalByBillFs();
                    break;
                case PERIOD_RECAL_BMAT:
                    reCalByMat();
                    break;
                case BT_SHOW_RECAL_TASKS:
                    showReCalTask();
                    break;
                case BT_SAVE_RECAL_POINT:
                    saveReCalPoint();
                    break;
                case BT_SHOW_RECAL_POINT:
                    showReCalPoint();
                    break;
                case BT_RECAL_BYBILL_IDS:
                    reCalByBillIds();
                    break;
                default:
            }
        }
    }

    /**
     * Validates the bill entity, the balance tables and the ID list in that order, stopping at the
     * first failure, which has already shown its own message, and then recalculates only those
     * bills in the background.
     */
    private void reCalByBillIds() {
        final String bill = getBill();
        if (bill == null) {
            this.getView().showTipNotification(ResManager.loadKDString("单据实体不能为空", "CalReCalBalEdit_1", "fi-cal-formplugin"));
            return;
        }
        final String[] balTBs = getPeriodBal(true);
        if (balTBs == null) {
            return;
        }
        final Set<Object> billIds = getBillIds();
        if (billIds.isEmpty()) {
            return;
        }
        POOL.execute(new Runnable() {
            @Override
            public void run() {
                CalBalRecalHandle.reCalByBillIds(bill, balTBs, billIds);
            }
        });
    }

    /**
     * Parses the comma-separated ID text into Long values, trimming each entry; for example "101,
     * 102,101" yields {101, 102}. If any entry is not a number, including an empty entry such as
     * the middle of "1,,2", an error is shown and an empty set is returned.
     */
    private Set<Object> getBillIds() {
        String ids = getModel().getDataEntity().getString(F_BILL_IDS);
        Set<Object> idSet = new HashSet<>(1024);
        try {
            if (StringUtils.isNotBlank(ids)) {
                String[] idStrs = ids.split(",");
                for (String idStr : idStrs) {
                    idSet.add(Long.valueOf(StringUtils.trim(idStr)));
                }
            }
        } catch (NumberFormatException e) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("单据ID输入不合法：%1$s", "CalReCalBalEdit_2", "fi-cal-formplugin"), e.getMessage()));
            // Clearing the set makes the caller stop, so the well-formed IDs are not used on their
            // own either.
            idSet.clear();
            return idSet;
        }
        // Also covers blank input, which never enters the parse loop.
        if (idSet.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("单据ID不能为空", "CalReCalBalEdit_3", "fi-cal-formplugin"));
        }
        return idSet;
    }

    /**
     * Collects the base data IDs of the selected cost accounts. With check set, it returns null
     * after warning when none or more than 1000 are selected; otherwise it returns the list, which
     * may be empty.
     */
    private List<Long> getCostActs(boolean check) {
        List<Long> ids = new ArrayList<>(20);
        DynamicObjectCollection datas = getModel().getDataEntity().getDynamicObjectCollection(F_COST_ACTS);
        for (DynamicObject data : datas) {
            ids.add(data.getLong("fbasedataid_id"));
        }
        if (check && (ids.size() > 1000 || ids.isEmpty())) {
            this.getView().showMessage(ResManager.loadKDString("成本账簿数量至少选择1个，最多选择1000个。", "CalReCalBalEdit_4", "fi-cal-formplugin"));
            return null;
        }
        return ids;
    }


    /**
     * Requires both balance tables and a valid cost account selection before setting the matching
     * balances to zero in the background.
     */
    private void periodSet0ByBalFs() {
        final String[] balTBs = getPeriodBal(true);
        if (balTBs == null) {
            return;
        }
        final List<Long> costAccountIds = getCostActs(true);
        if (costAccountIds == null) {
            return;
        }
        POOL.execute(new Runnable() {
            @Override
            public void run() {
                CalBalRecalHandle.periodSet0ByBalFs(balTBs, costAccountIds);
            }
        });
    }

    /**
     * Reads the start period from the form and clears the balances of the chosen tables and cost
     * accounts for it on the background thread.
     */
    private void periodClearByBalFs() {
        final String[] balTBs = getPeriodBal(true);
        if (balTBs == null) {
            return;
        }
        DynamicObject data = getModel().getDataEntity();
        final List<Long> costAccountIds = getCostActs(true);
        if (costAccountIds == null) {
            return;
        }
        final int period = data.getInt(F_START_PERIOD);
        POOL.execute(new Runnable() {
            @Override
            public void run() {
                CalBalRecalHandle.periodClearByBalFs(balTBs, costAccountIds, period);
            }
        });
    }

    /**
     * Only values from 1 to 20000 reach the cache; 0, negatives or 30000 leave the cached batch
     * size as it was.
     */
    private void addBatchCount2Cache() {
        int batch = getModel().getDataEntity().getInt(F_BATCH_COUNT);
        if (batch > 0 && batch <= 20000) {
            CalBalReCalCache.setBatchCount(batch);
        }
    }

    /**
     * Asks the handler to switch to the opposite of the flag shown on the form, then reloads the
     * flag from the handler so the checkbox shows the state that is actually in effect.
     */
    private void periodChangeEngine() {
        boolean isNew = getModel().getDataEntity().getBoolean(F_PERIOD_IS_NEW);
        CalBalRecalHandle.periodChangeEngine(!isNew);
        this.loadBalanceFlag();
    }

    /**
     * Clears the snapshot data of the selected balance tables in the background.
     */
    private void periodClearSnap() {
        final String[] balTBs = getPeriodBal(true);
        if (balTBs == null) {
            return;
        }
        POOL.execute(new Runnable() {
            @Override
            public void run() {
                CalBalRecalHandle.clearSnapData(balTBs);
            }
        });
    }

    /**
     * Opens the recalculation point list in a new main tab.
     */
    private void showReCalPoint() {
        ListShowParameter fsp = new ListShowParameter();
        fsp.setBillFormId("cal_recal_point");
        fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().showForm(fsp);
        this.test();
    }

    private void test() {
        Calendar cal = Calendar.getInstance();
        cal.set(2021, 0, 1);
        long from = 0, to = 0;
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        for (int i = 0; i < 40; i++) {
            Date date = cal.getTime();
            IDRange idRange = ID.getIDRangeOfDay(date);
            to = idRange.getMaxId();
            from = to;
            cal.add(Calendar.DAY_OF_MONTH, 5);
        }
    }

    /**
     * Marks the recalculation points of one run as saved. It is refused while any message of that
     * run, found by the same start value, is still in a status other than "A".
     */
    private void saveReCalPoint() {
        Date start = getModel().getDataEntity().getDate(F_START);
        if (start == null) {
            return;
        }
        QFilter fs = new QFilter(F_START, "=", start);
        fs.and("status", "!=", "A");
        boolean exists = QueryServiceHelper.exists("cal_recal_msg", fs.toArray());
        if (exists) {
            this.getView().showMessage(ResManager.loadKDString("本次重算还有未成功的消息，请查看日志，处理完后再操作", "CalReCalBalEdit_5", "fi-cal-formplugin"));
            return;
        }
        // The window ends one second after start; getStart stores times with the milliseconds cut
        // off, so points created in the launch second are matched, for example start 10:00:05.000
        // matches creation times up to 10:00:05.999.
        Calendar instance = Calendar.getInstance();
        instance.setTimeInMillis(start.getTime());
        instance.add(Calendar.SECOND, 1);
        Date end = instance.getTime();

        // Only points still in status "B" are picked, so running this again reports that nothing
        // is left to save.
        fs = new QFilter("createtime", ">=", start).and("createtime", "<", end).and("status", "=", "B");

        String[] cols = {"id", "status"};
        DynamicObject[] points = BusinessDataServiceHelper.load("cal_recal_point", String.join(",", cols), fs.toArray());
        if (points.length > 0) {
            for (DynamicObject point : points) {
                point.set("status", "A");
            }
            SaveServiceHelper.save(points);
            this.getView().showMessage(String.format(ResManager.loadKDString("保存成功，共%1$s条", "CalReCalBalEdit_6", "fi-cal-formplugin"), points.length));
        } else {
            this.getView().showMessage(ResManager.loadKDString("没有节点信息可保存或已保存过", "CalReCalBalEdit_7", "fi-cal-formplugin"));
        }
    }

    /**
     * Opens the recalculation message list, the same entity that saveReCalPoint checks for
     * unfinished messages.
     */
    private void showReCalTask() {
        ListShowParameter fsp = new ListShowParameter();
        fsp.setBillFormId("cal_recal_msg");
        fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().showForm(fsp);
    }

    /**
     * Validation runs in this order: tables, cost accounts, period, then start time. getStart runs
     * last because it writes the start field, so an earlier failure leaves that field untouched.
     */
    private void periodReCalByBalFs() {
        final String[] balTBs = getPeriodBal(true);
        if (balTBs == null) {
            return;
        }
        final DynamicObject data = getModel().getDataEntity();

        final List<Long> costAccountIds = getCostActs(true);
        if (costAccountIds == null) {
            return;
        }
        final int period = data.getInt(F_START_PERIOD);
        // The period is an integer such as 201801; a value like 201712 or 210001 is rejected.
        if (period < 201801 || period > 209912) {
            this.getView().showMessage(ResManager.loadKDString("请输入合法的期间", "CalReCalBalEdit_8", "fi-cal-formplugin"));
            return;
        }
        final Date start = getStart(true);
        if (start == null) {
            return;
        }
        POOL.execute(new Runnable() {
            @Override
            public void run() {
                CalBalRecalHandle.periodReCalByBalFs(start, balTBs, costAccountIds, period);
            }
        });
    }

    /**
     * Recalculates all selected tables from a freshly stamped start time in the background.
     */
    private void periodReCal() {
        final String[] balTBs = getPeriodBal(true);
        if (balTBs == null) {
            return;
        }

        final Date start = getStart(true);
        if (start == null) {
            return;
        }
        POOL.execute(new Runnable() {
            @Override
            public void run() {
                CalBalRecalHandle.periodReCal(start, balTBs);
            }
        });
    }

    /**
     * Sets the selected balance tables to zero in the background.
     */
    private void periodSet0() {
        final String[] balTBs = getPeriodBal(true);
        if (balTBs == null) {
            return;
        }

        POOL.execute(new Runnable() {
            @Override
            public void run() {
                CalBalRecalHandle.set0(balTBs);
            }
        });
    }

    /**
     * Clears the selected balance tables in the background.
     */
    private void periodClear() {
        final String[] balTBs = getPeriodBal(true);
        if (balTBs == null) {
            return;
        }

        POOL.execute(new Runnable() {
            @Override
            public void run() {
                CalBalRecalHandle.clearBals(balTBs);
            }
        });
    }

    /**
     * Turns the start and end dates into an ID range, using the range of IDs tied to each day: IDs
     * at or above the first ID of the start day and at or below the last ID of the end day. Either
     * bound may be missing; null is returned when both dates are empty.
     */
    private QFilter getBillIdFs() {
        DynamicObject data = getModel().getDataEntity();
        Date startDate = data.getDate(F_START_DATE);
        Date endDate = data.getDate(F_END_DATE);
        QFilter fs = null;
        if (startDate != null) {
            IDRange idRange = ID.getIDRangeOfDay(startDate);
            fs = new QFilter("id", ">=", idRange.getMinId());
        }
        if (endDate != null) {
            IDRange idRange = ID.getIDRangeOfDay(endDate);
            if (fs == null) {
                fs = new QFilter("id", "<=", idRange.getMaxId());
            } else {
                fs.and("id", "<=", idRange.getMaxId());
            }
        }
        return fs;
    }

    /**
     * Builds the bill selection from the date-based ID range and the filter grid, then
     * recalculates in the background. Both the filter and the bill may be null when nothing is
     * set.
     */
    private void reCalByBillFs() {
        final String[] balTBs = getPeriodBal(true);
        if (balTBs == null) {
            return;
        }
        QFilter fs = this.getBillIdFs();
        final String bill = getBill();
        if (bill != null) {
            QFilter billFs = getBillFs(bill);

            // Combines the two filters: either one alone is used as is, and when both exist they
            // are joined with AND.
            if (fs == null) {
                fs = billFs;
            } else if (billFs != null) {
                fs = fs.and(billFs);
            }
        }
        // getStart runs after the filters are built, so the start field is only stamped when the
        // tables were valid.
        final Date finalStart = getStart(true);
        final QFilter finalFs = fs;
        if (finalStart == null) {
            return;
        }
        POOL.execute(new Runnable() {
            @Override
            public void run() {
                CalBalRecalHandle.reCalByBillFs(finalStart, balTBs, finalFs, bill);
            }
        });
    }

    /**
     * Translates the conditions entered in the filter grid into a QFilter against the chosen bill
     * entity's metadata.
     */
    private QFilter getBillFs(String bill) {
        if (bill == null) {
            return null;
        }
        FilterGrid grid = this.getControl(AP_BILL_FS);
        FilterCondition condition = grid.getFilterGridState().getFilterCondition();
        FilterBuilder fb = new FilterBuilder(MetadataServiceHelper.getDataEntityType(bill), condition);
        fb.buildFilter();
        return fb.getQFilter();
    }

    /**
     * Refuses to start while the start field already has a value, so an earlier run's time is not
     * overwritten. Otherwise it stores the current time with milliseconds cut off and returns it;
     * the argument is not read.
     */
    private Date getStart(boolean checkAndSet) {
        Date start = getModel().getDataEntity().getDate(F_START);
        if (start != null) {
            this.getView().showMessage(ResManager.loadKDString("请清空开始时间，或者根据开始时间查询已开始的任务", "CalReCalBalEdit_9", "fi-cal-formplugin"));
            return null;
        }
        Calendar cd = Calendar.getInstance();
        cd.set(Calendar.MILLISECOND, 0);
        start = cd.getTime();
        getModel().setValue(F_START, start);
        return start;
    }

    /**
     * Returns the selected period balance tables, or null after the given message when check is
     * set and none are chosen.
     */
    private String[] getPeriodBal(boolean check) {
        return getBal(check, F_PERIOD_BALS, ResManager.loadKDString("请先选择要操作的期间余额表", "CalReCalBalEdit_10", "fi-cal-formplugin"));
    }

    /**
     * Splits the field on commas and drops blank entries, so "t1,,t2" gives [t1, t2] and ", "
     * gives null.
     */
    private String[] getBal(boolean check, String balCol, String msg) {
        String bals = getModel().getDataEntity().getString(balCol);
        if (StringUtils.isNotBlank(bals)) {
            List<String> tbs = new ArrayList<>(2);
            String[] tempBals = bals.split(",");
            for (String tb : tempBals) {
                if (StringUtils.isNotBlank(tb)) {
                    tbs.add(tb);
                }
            }
            if (!tbs.isEmpty()) {
                return tbs.toArray(new String[]{});
            }
        }
        if (check) {
            this.getView().showMessage(msg);
        }
        return null;
    }

    /**
     * Shows the current engine flag before the form binds its data.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        loadBalanceFlag();
    }

    /**
     * Reads the period balance flag from the handler and mirrors it into the form field.
     */
    private void loadBalanceFlag() {
        boolean isnew = CalBalRecalHandle.reLoadPeriodBalFlag();
        getModel().setValue(F_PERIOD_IS_NEW, isnew);
    }

    /**
     * Called by the progress bar's polling. It reads percent and text from the shared cache, puts
     * the text in the result field and leaves the bar label empty.
     */
    @Override
    public void onProgress(ProgressEvent e) {
        JSONObject data = CalBalReCalCache.getReCalPercent();
        int percent = data.getIntValue("percent");
        // The percent is capped at 99, so the bar never reports completion, even after a job
        // finishes.
        if (percent >= 100) {
            percent = 99;
        }
        e.setProgress(percent);
        e.setText("");
        getModel().setValue(F_RESULT_INFO, data.getString("text"));
    }

    private ProgressBar getProgressBar() {
        return this.getView().getControl("progressap");
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        this.getProgressBar().stop();
    }

    /**
     * Starts polling as soon as the form opens and resets the shared status to 0 with an idle
     * message. Because the cache is shared, this also overwrites the status of any job still
     * running.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        this.getProgressBar().start();
        CalBalReCalCache.setReCalPercent(0, ResManager.loadKDString("暂无操作执行。。。", "CalReCalBalEdit_11", "fi-cal-formplugin"));
    }

    /**
     * Returns the ID of the selected bill entity, or null when none is chosen.
     */
    private String getBill() {
        DynamicObject bill = getModel().getDataEntity().getDynamicObject(F_BILL);
        if (bill != null) {
            return bill.getString("id");
        }
        return null;
    }

    /**
     * Reacts only to changes of the bill and the batch count; all other fields are ignored.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        switch (name) {
            case F_BILL:
                billChanged(e);
                break;
            case F_BATCH_COUNT:
                batchCountChanged(e);
                break;
            default:

        }
    }

    /**
     * Uses the same 1 to 20000 bounds as addBatchCount2Cache.
     */
    private void batchCountChanged(PropertyChangedArgs e) {
        int batch = getModel().getDataEntity().getInt(F_BATCH_COUNT);
        if (batch > 0 && batch <= 20000) {
            CalBalReCalCache.setBatchCount(batch);
        }
    }

    /**
     * Rebuilds the filter grid for the newly chosen bill entity; the predicate accepts every
     * column.
     */
    private void billChanged(PropertyChangedArgs e) {
        String billName = getBill();
        setCols4FilterGrid(billName, AP_BILL_FS, new Predicate<Map<String, Object>>() {
            @Override
            public boolean test(Map<String, Object> info) {
                return true;
            }
        });

    }

    /**
     * Resets the grid to an empty condition before changing columns, so conditions built for the
     * previous entity are not applied to the new one. A blank entity name leaves the grid with no
     * columns.
     */
    private void setCols4FilterGrid(String entityName, String grid, Predicate<Map<String, Object>> predicate) {
        FilterGrid filterGrid = this.getView().getControl(grid);

        filterGrid.SetValue(new FilterCondition());
        if (StringUtils.isBlank(entityName)) {
            filterGrid.setFilterColumns(new ArrayList<>());
        } else {
            MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityName);
            EntityTypeUtil helper = new EntityTypeUtil();
            List<Map<String, Object>> cols = helper.getFilterColumns(entityType).stream().filter(predicate).collect(Collectors.toList());
            filterGrid.setEntityNumber(entityType.getName());
            filterGrid.setFilterColumns(cols);
        }

        // Pushes the new grid state to the client.
        this.getView().updateView(grid);
    }

    /**
     * Returns the selected material IDs, or null when none are selected.
     */
    private Set<Long> getMatIds() {
        Set<Long> ids = new HashSet<>(20);
        DynamicObjectCollection datas = getModel().getDataEntity().getDynamicObjectCollection(F_MATERIAL);
        for (DynamicObject data : datas) {
            ids.add(data.getLong("fbasedataid_id"));
        }
        return ids.isEmpty() ? null : ids;
    }

    /**
     * Unlike the other actions, this runs on the calling UI thread rather than the pool and is not
     * guarded by the password. The period is read without a range check.
     */
    private void reCalByMat() {
        String[] balTBs = getPeriodBal(true);
        int period = getModel().getDataEntity(true).getInt(F_START_PERIOD);
        if (balTBs == null) {
            return;
        }
        Set<Long> matIds = getMatIds();
        // With no material selected, the shared status is set to 100 with a note and nothing runs.
        if (matIds == null || matIds.isEmpty()) {
            CalBalReCalCache.setReCalPercent(100, "0%：no material");
            return;
        }
        List<Long> costAccountIds = getCostActs(true);
        if (costAccountIds == null) {
            return;
        }
        Date finalStart = getStart(true);
        if (finalStart == null) {
            return;
        }
        Set<String> lotNums = getLotNums();
        // The handler receives the tables, cost accounts, period, materials, lot numbers and the
        // raw batch count, which is passed here without the 1 to 20000 check.
        CalBalReCalByMatHandle calBalReCalByMatHandle = new CalBalReCalByMatHandle(balTBs, costAccountIds, period, matIds);
        calBalReCalByMatHandle.setLotNums(lotNums);
        int batch = getModel().getDataEntity().getInt(F_BATCH_COUNT);
        calBalReCalByMatHandle.setBatch(batch);
        calBalReCalByMatHandle.handle();
    }
    private static final String F_LOT_TAG = "lot_tag";
    private static final  String F_LOT = "lot";

    /**
     * Takes the lot text from the lot field, falling back to lot_tag when it is empty, and splits
     * it on whitespace; for example "L1 L2 L1" gives {L1, L2}, and an empty text gives an empty
     * set.
     */
    private Set<String> getLotNums() {
        String lotNumStr = (String) this.getModel().getValue(F_LOT);
        if (kd.bos.util.StringUtils.isEmpty(lotNumStr)) {
            lotNumStr = (String) this.getModel().getValue(F_LOT_TAG);
        }

        Set<String> lotNums = new HashSet<>(16);
        if (kd.bos.util.StringUtils.isNotEmpty(lotNumStr)) {
            lotNums.addAll(Arrays.asList(StringUtils.split(lotNumStr)));
        }
        return lotNums;
    }

}
