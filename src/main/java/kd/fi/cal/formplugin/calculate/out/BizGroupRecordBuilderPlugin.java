/*
 * Fills the recordentry grid with business-bill group records when the query operation finishes.
 * The query takes one source in order of precedence: first the selected cost accounts (with
 * optional materials), then typed cost-record bill numbers, then the per-entity bill-number entry.
 * The chosen source becomes a map, either entity to bill ids or cost account to material ids, and
 * BizGroupRecordBuilder turns that map into a grouped DataSet. When replacesrcbill is on, that
 * DataSet is cached, passed by cache id to a remote service, and read back with its original
 * columns before being copied row by row into the entry.
 */
package kd.fi.cal.formplugin.calculate.out;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.business.calculate.bizbillgroup.BizGroupRecordBuilder;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;

public class BizGroupRecordBuilderPlugin extends AbstractFormPlugin {

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs event) {
		super.afterDoOperation(event);

		String opKey = event.getOperateKey();
		// Only the query operation rebuilds the grid; other operations get just the base handling.
		if ("query".equals(opKey)) {
			queryBizGroupRecord();
		}
	}
	@Override
	public void registerListener(EventObject e) {
		addItemClickListeners(new String[]{"toolbarap"});
		addItemClickListeners(new String[]{"itemsbar"});
	}

	private void queryBizGroupRecord() {
		DynamicObjectCollection costAccounts = (DynamicObjectCollection) getModel().getValue("mulcostaccount");
		DynamicObjectCollection materials = (DynamicObjectCollection) getModel().getValue("mulmaterial");
		String mulbillno = (String) getModel().getValue("mulbillno");
		// The tag field is read only when the plain field is empty, so text typed in the field
		// takes priority.
		if (StringUtils.isEmpty(mulbillno)) {
			mulbillno = (String) getModel().getValue("mulbillno_tag");
		}
		DynamicObjectCollection billnoentry = getModel().getEntryEntity("billnoentry");
		DataSet groupDS = null;
		// Cost accounts win over bill numbers, and typed bill numbers win over the bill-number
		// entry. When none is given, or a source matches nothing, groupDS stays null and the grid
		// is left as it was.
		if (costAccounts != null && !costAccounts.isEmpty()) {
			groupDS = getGroupDSByCostAccountMaterials(costAccounts, materials);
		} else if (StringUtils.isNotEmpty(mulbillno)) {
			groupDS = getGroupDSByCostRecordBillnos(mulbillno);
		} else if (billnoentry != null && !billnoentry.isEmpty()) {
			groupDS = getGroupDSByBizBillnos(billnoentry);
		}
		if (groupDS == null) {
			return;
		}
		groupDS = replaceSrcBill(groupDS);
		buildEntry(groupDS);
	}

	/**
	 * Copies every column of groupDS by name into a TableValueSetter, so the DataSet's field names
	 * must match recordentry's field keys; the DataSet is fully consumed and closed here.
	 */
	private void buildEntry(DataSet groupDS) {
		TableValueSetter vs = new TableValueSetter(new String[0]);
		String[] allFields = groupDS.getRowMeta().getFieldNames();
		for (String field : allFields) {
			vs.addField(field, new Object[0]);
		}
		for (Row row : groupDS) {
			Object[] objects = new Object[allFields.length];
			for (int i = 0; i < allFields.length; i++) {
				objects[i] = row.get(allFields[i]);
			}
			vs.addRow(objects);
		}
		groupDS.close();
		getModel().beginInit();
		int rowCount = vs.getCount();
		// The grid is cleared and refilled only when there is at least one row, so an empty result
		// leaves the existing rows on screen.
		if (rowCount != 0) {
			DynamicObjectCollection recordentry = getModel().getEntryEntity("recordentry");
			recordentry.clear();
			((AbstractFormDataModel) getModel()).batchCreateNewEntryRow("recordentry", vs);
		}
		getModel().endInit();
		getView().updateView("recordentry");
	}

	/**
	 * Builds one OrmInput for each entry row that names both an entity and bill numbers. Each
	 * input selects that entity's bill ids plus the entity id as a constant column, so all inputs
	 * share the two-column rowMeta and can be merged into one DataSet.
	 */
	private DataSet getGroupDSByBizBillnos(DynamicObjectCollection billnoentry) {
		List<Input> inputs = new ArrayList<>(4);
		RowMeta rowMeta = new RowMeta(new Field[] {new Field("bizentityobject", DataType.StringType), new Field("id", DataType.LongType) });
		for (DynamicObject entryRow : billnoentry) {
			String formid = entryRow.getString("entityobject.id");
			String billnos = entryRow.getString("billnos");
			if (StringUtils.isEmpty(billnos)) {
				billnos = entryRow.getString("billnos_tag");
			}
			if (StringUtils.isNotEmpty(formid) && StringUtils.isNotEmpty(billnos)) {
				// Whitespace, line breaks and semicolons all become commas, so "A01;A02 A03"
				// splits into A01, A02 and A03; consecutive separators leave empty entries in the
				// list.
				billnos = billnos.replaceAll("[\\s\\n\\r\\;]", ",");
				String[] billNos = billnos.split(",");
				QFilter filter = new QFilter("billno", "in", billNos);
				Input input =	new OrmInput(getClass().getName(), formid, "'" + formid + "' as bizentityobject,id", filter.toArray(), rowMeta);
				inputs.add(input);
			}
		}
		// No usable entry row means no query is run, and null tells the caller to leave the grid
		// alone.
		if (inputs.isEmpty()) {
			return null;
		}
		Map<String, Set<Long>> entity2BizbillidsMap = new HashMap<String, Set<Long>>(4);
		try (DataSet dataSet = Algo.create(getClass().getName()).createDataSet(inputs.toArray(new Input[0]))) {
			for (Row row : dataSet) {
				String entityobject = row.getString("bizentityobject");
				Long bizbillid = row.getLong("id");
				// Ids are grouped per entity, and the set drops duplicates when the same bill
				// number was entered twice.
				Set<Long> bizbillids =
						entity2BizbillidsMap.computeIfAbsent(entityobject, k -> new HashSet<Long>(4));
				bizbillids.add(bizbillid);
			}
		}
		if (entity2BizbillidsMap.isEmpty()) {
			return null;
		}
		return new BizGroupRecordBuilder().getAllGroupRecordDataSetByBizBillIds(entity2BizbillidsMap);
	}

	/**
	 * Looks up cost-record sub-entity rows by bill number and collects their business bill ids per
	 * entity, producing the same map shape as the bill-number entry path.
	 */
	private DataSet getGroupDSByCostRecordBillnos(String mulbillno) {
		// Trimming first stops a leading blank from becoming an empty first entry after the split.
		mulbillno = mulbillno.trim();
		mulbillno = mulbillno.replaceAll("[\\s\\n\\r\\;]", ",");
		String[] billNos = mulbillno.split(",");
		QFilter filter = new QFilter("billno", "in", billNos);
		Map<String, Set<Long>> entity2BizbillidsMap = new HashMap<String, Set<Long>>(4);
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
					"cal_costrecord_subentity",
					"bizbillid,bizentityobject",
					filter.toArray(),
					null)) {
			for (Row row : dataSet) {
				String entityobject = row.getString("bizentityobject");
				Long bizbillid = row.getLong("bizbillid");
				Set<Long> bizbillids =
						entity2BizbillidsMap.computeIfAbsent(entityobject, k -> new HashSet<Long>(4));
				bizbillids.add(bizbillid);
			}
		}
		if (entity2BizbillidsMap.isEmpty()) {
			return null;
		}
		return new BizGroupRecordBuilder().getAllGroupRecordDataSetByBizBillIds(entity2BizbillidsMap);
	}

	private DataSet getGroupDSByCostAccountMaterials(DynamicObjectCollection costAccounts, DynamicObjectCollection materials) {
		Map<Long, Set<Object>> costaccount2MaterialMap = new HashMap<Long, Set<Object>>(4);
		Set<Object> materialids = new HashSet<Object>(16);
		if (materials != null) {
			for (DynamicObject material : materials) {
				materialids.add(material.getDynamicObject("fbasedataid").getLong("id"));
			}
		}
		for (DynamicObject costAccount : costAccounts) {
			// Every selected cost account maps to the same shared material id set, which is empty
			// when no material is chosen.
			costaccount2MaterialMap.put(costAccount.getDynamicObject("fbasedataid").getLong("id"), materialids);
		}
		return new BizGroupRecordBuilder().getAllGroupRecordDataSetByCostAccount(costaccount2MaterialMap);
	}

	// 是否再生规则替换数据
	private DataSet replaceSrcBill(DataSet groupDS) {
		Boolean replaceSrcBill = (Boolean) getModel().getValue("replacesrcbill");
		if (!replaceSrcBill) {
			return groupDS;
		}
		// 将单据组结果集备份
		String[] fieldNames = groupDS.getRowMeta().getFieldNames();
		CacheHint cacheHint = new CacheHint();
		// The cache lives for the number of seconds in the BIZGROUP_CACHE_TIMEOUT parameter, so
		// that time has to cover the remote call below.
		cacheHint.setTimeout(CalDbParamServiceHelper.getInteger(CalDbParamConstant.BIZGROUP_CACHE_TIMEOUT), TimeUnit.SECONDS);
		CachedDataSet cache = groupDS.cache(cacheHint);
		// 获取内存副本的缓存ID
		String cacheId = cache.getCacheId();
		// 调用刷新再生规则的接口
		cacheId = (String) DispatchServiceHelper.invokeBizService("fi", "calx", "RefreshGroupRecordService", "replaceSrcBill", new Object[] { cacheId });
		// 获取重新计算后的单据分组数据
		groupDS = Algo.getCacheDataSet(cacheId).toDataSet(Algo.create(BizGroupRecordBuilderPlugin.class.getName()), true).select(fieldNames);
		return groupDS;
	}
}
