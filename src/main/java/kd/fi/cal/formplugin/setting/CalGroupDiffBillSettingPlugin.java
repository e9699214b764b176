/*
 * Configures which fields of the standard cost difference bill (cal_stdcostdiffbill) act as
 * grouping dimensions for a business object and business type. After data is bound, it fills the
 * groupdims multi-select combo from that bill's header and entryentity properties, minus a fixed
 * hide list. It then rebuilds the "entry" grid with one row per chosen dimension. Each change to
 * groupdims first keeps cstype and custsupplier paired, then rebuilds the grid. Before a save, it
 * compares the setting's organizations with other saved settings for the same business object and
 * type, and cancels the save on an overlap.
 */
package kd.fi.cal.formplugin.setting;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.util.CommonUtils;

public class CalGroupDiffBillSettingPlugin extends AbstractFormPlugin {

	@Override
	public void registerListener(EventObject e) {
		// Registers the main toolbar so that itemClick receives bar_save.
		addItemClickListeners("tbmain");
		super.registerListener(e);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		initDiffBillFields();
		refreshEntryFields();
		// Rebuilding the grid writes entry rows, so the dirty flag is cleared and a freshly opened
		// form is not reported as modified.
		getModel().setDataChanged(false);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		IDataEntityProperty property = e.getProperty();
		String propertyName = property.getName();
		if ("groupdims".equals(propertyName)) {
			//成本类型和合作伙伴需成对选择，补齐或一并去除
			setCsType(e);
			//刷新分录页面的维度
			refreshEntryFields();
		}
	}

	@Override
	public void itemClick(ItemClickEvent e) {
		super.itemClick(e);
		// After a toolbar save, the grid is rebuilt from the saved groupdims and the form is
		// marked unchanged again.
		if (e.getItemKey().equals("bar_save")) {
			refreshEntryFields();
			getModel().setDataChanged(false);
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		AbstractOperate formOperate = (AbstractOperate) e.getSource();
		String key = formOperate.getOperateKey();
		if ("save".equals(key)) {
			IDataModel model = getModel();
			DynamicObject bizentityObject = (DynamicObject) model.getValue("bizentityobject");
			// Without a business object there is nothing to check against, so the save waits for one.
			if (bizentityObject == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择业务对象。", "CalGroupDiffBillSettingPlugin_2", "fi-cal-formplugin", new Object[0]));
				e.setCancel(true);
				return;
			}
			// Distinct organizations chosen on this setting; rows with no org are ignored.
			Set<DynamicObject> orgDyms = new HashSet<>(16);
			DynamicObjectCollection orgEntrys = model.getEntryEntity("orgentry");
			if (orgEntrys != null && !orgEntrys.isEmpty()) {
				for (DynamicObject orgEntry : orgEntrys) {
					DynamicObject org = orgEntry.getDynamicObject("org");
					if (org != null) {
						orgDyms.add(org);
					}
				}
			}
			//是否已存在
			QFilter q = new QFilter("bizentityobject", "=", bizentityObject.getString("number"));
			q.and("bizType", "=", (String) model.getValue("biztype"));
			// Excludes this record itself, so re-saving an existing setting is not compared
			// against its own stored rows.
			q.and("id", "!=", (Long) model.getValue("id"));
			// Returns one row per organization entry of each matching setting.
			DataSet infos = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_groupdiffbill_setting",
					"orgentry.org as org", q.toArray(), null);
			Set<Long> existOrgIds = new HashSet<>(16);
			boolean isExistEmptyEntry = false;
			for (Row row : infos) {
				Long existOrgId = row.getLong("org");
				// An org that is null or 0 marks an existing setting that has an empty
				// organization entry; all other values are collected for the overlap check.
				if (existOrgId != null &&
						existOrgId.compareTo(0L) != 0) {
					existOrgIds.add(row.getLong("org"));
				} else {
					isExistEmptyEntry = true;
				}
			}
			infos.close();
			// When this setting names no organization, only an existing setting with an empty
			// organization entry blocks the save; overlaps are not checked.
			if (orgDyms.isEmpty()) {
				if (isExistEmptyEntry) {
					this.getView().showTipNotification(String.format(ResManager.loadKDString("已存在业务对象“%1$s”下适用组织为空的配置，不允许重复配置。",
								"CalGroupDiffBillSettingPlugin_0", "fi-cal-formplugin", new Object[0]),
							bizentityObject.getString("name")));
					e.setCancel(true);
				}
				return;
			}
			//校验，同一单据的组织不能重复
			if (existOrgIds.isEmpty()) {
				return;
			}
			// Collects the numbers of this setting's orgs that another setting already uses. For
			// example, chosen orgs A and B with B already used give "B,", which goes through
			// CommonUtils.trimComma before it is shown.
			StringBuilder orgNumBuild = new StringBuilder();
			for (DynamicObject orgDym : orgDyms) {
				if (existOrgIds.contains(orgDym.getLong("id"))) {
					orgNumBuild.append(orgDym.getString("number"));
					orgNumBuild.append(',');
				}
			}
			if (orgNumBuild.length() > 0) {
				this.getView().showTipNotification(String.format(ResManager.loadKDString("已存在业务对象“%1$s”下组织“%2$s”的配置，不允许重复配置。",
								"CalGroupDiffBillSettingPlugin_1", "fi-cal-formplugin", new Object[0]),
						bizentityObject.getString("name"),
						CommonUtils.trimComma(orgNumBuild.toString())));
				e.setCancel(true);
			}
		}
	}

	/**
	 * 刷新分录字段页签上的维度
	 */
	private void refreshEntryFields() {
		// Always rebuilds from scratch: every row is deleted first, so the grid reflects only the
		// current groupdims value.
		IDataModel model = this.getModel();
		model.deleteEntryData("entry");
		Object groupDimsValue = model.getValue("groupdims");
		if (groupDimsValue != null) {
			String groupDims = (String) groupDimsValue;
			StringBuilder reBuildDims = new StringBuilder();
			// Skips blank segments and the literal text null. For example ",a,null," becomes "a,"
			// before trimming.
			for (String dim : groupDims.split(",")) {
				if ("".equals(dim) || "null".equals(dim)) {
					continue;
				}
				reBuildDims.append(dim);
				reBuildDims.append(',');
			}
			groupDims = reBuildDims.toString();
			if (!"".equals(groupDims)) {
				// Display names are looked up in the difference bill's metadata, which is the same
				// source the combo items came from.
				MainEntityType entitytype = EntityMetadataCache.getDataEntityType("cal_stdcostdiffbill");
				String[] groupDimArray = CommonUtils.trimComma(groupDims).split(",");
				// Rows are created up front with indexes 0..n-1, and the loop fills them in order.
				// For example, "cstype,custsupplier," gives two rows.
				model.batchCreateNewEntryRow("entry", groupDimArray.length);
				int i = 0;
				for (String groupDim : groupDimArray) {
					model.setValue("groupfield", groupDim, i);
					model.setValue("groupfieldname", entitytype.findProperty(groupDim).getDisplayName(), i);
					i++;
				}
			}
		}
		// Pushes the rebuilt grid to the client, including the case where it was only emptied.
		this.getView().updateView("entry");
	}

	private void initDiffBillFields() {
		List<ComboItem> items = getDiffBillComboItems();
		ComboEdit combo = this.getView().getControl("groupdims");
		combo.setComboItems(items);
	}

	/**
	 * Header fields qualify when they are basedata, text or combo properties. Fields of
	 * entryentity also qualify when they are boolean. Names in the hide list are skipped in both
	 * passes, and header items are listed before entry items.
	 */
	private List<ComboItem> getDiffBillComboItems() {
		MainEntityType entitytype = EntityMetadataCache.getDataEntityType("cal_stdcostdiffbill");
		List<ComboItem> items = new ArrayList<>();
		Set<String> hideFields = getHideGroupFields();
		for (IDataEntityProperty pro : entitytype.getProperties()) {
			if (hideFields.contains(pro.getName())) {
				continue;
			}
			if (!(pro instanceof BasedataProp)
					&& !(pro instanceof TextProp)
					&& !(pro instanceof ComboProp)) {
				continue;
			}

			String proName = pro.getName();
			ComboItem item = new ComboItem(pro.getDisplayName(), proName);
			items.add(item);
		}
		EntityType entryentity = entitytype.getAllEntities().get("entryentity");
		for (IDataEntityProperty pro : entryentity.getProperties()) {
			if (hideFields.contains(pro.getName())) {
				continue;
			}
			if (!(pro instanceof BasedataProp)
					&& !(pro instanceof TextProp)
					&& !(pro instanceof ComboProp)
					&& !(pro instanceof BooleanProp)) {
				continue;
			}

			String proName = pro.getName();
			ComboItem item = new ComboItem(pro.getDisplayName(), proName);
			items.add(item);
		}
		return items;
	}

	/**
	 * Field names that are never offered as grouping dimensions; both the header pass and the
	 * entry pass check against this set.
	 */
	private Set<String> getHideGroupFields() {
		Set<String> hideFields = new HashSet<>(16);
		hideFields.add("billno");
		hideFields.add("billstatus");
		hideFields.add("creator");
		hideFields.add("modifier");
		hideFields.add("auditor");
		hideFields.add("calorg");
		hideFields.add("org");
		hideFields.add("entrystatus");
		hideFields.add("ecalstatus");
		hideFields.add("calstatus");
		hideFields.add("costdomainkey");
		hideFields.add("invbillnum");
		hideFields.add("srcbillnum");
		hideFields.add("material");
		hideFields.add("costaccount");
		hideFields.add("subentryentity_json");
		hideFields.add("biztype");
		hideFields.add("vouchernum");
		hideFields.add("lastupdateuser");
		hideFields.add("createtype");
		hideFields.add("currency");
		hideFields.add("srcbilltype");
		hideFields.add("invbizentityobject");
		hideFields.add("srcbizentityobject");
		hideFields.add("queuetype");
		hideFields.add("period");
		hideFields.add("billcretype");
		hideFields.add("billsrctype");
		hideFields.add("groupdiffbillid");
		hideFields.add("groupdiffbillnum");
		hideFields.add("noupdatecalfields");

		hideFields.add("checkstrikeaccount");
		hideFields.add("isupdatecost");
		hideFields.add("isvoucher");
		return hideFields;
	}

	private void setCsType(PropertyChangedArgs e) {
		IDataModel model = this.getModel();
		// The model is in init mode until endInit, so this method's own write to groupdims does
		// not fire propertyChanged again.
		model.beginInit();
		ChangeData changeData = e.getChangeSet()[0];
		// String.valueOf turns a null value into "null", so a cleared field is treated as
		// containing neither dimension.
		String newDims = String.valueOf(changeData.getNewValue());
		String oldDims = String.valueOf(changeData.getOldValue());
		// Example: the old value is "cstype,custsupplier," and the new value is "cstype,". Because
		// custsupplier is missing, "cstype," is removed as well, which leaves "".
		if (oldDims.contains("custsupplier")
				&& oldDims.contains("cstype")) {
			//原先同时选中合作伙伴和成本类型，去掉其中一个时一并去掉另一个
			if (!newDims.contains("cstype")) {
				// Removal matches the item name followed by its comma separator, which is the form
				// these values take in the combo string.
				newDims = newDims.replace("custsupplier,", "");
			} else if (!newDims.contains("custsupplier")) {
				newDims = newDims.replace("cstype,", "");
			}
		} else {
			//选中合作伙伴或成本类型其中一个时，补齐另一个
			if (newDims.contains("cstype") && !newDims.contains("custsupplier")) {
				// Example: "a,cstype," becomes "a,cstype,custsupplier,".
				newDims += "custsupplier,";
			} else if (newDims.contains("custsupplier") && !newDims.contains("cstype")) {
				newDims += "cstype,";
			}
		}
		model.setDataChanged(false);
		//只剩分隔符或已清空时置为空
		if (",".equals(newDims) || changeData.getNewValue() == null) {
			model.setValue("groupdims", null);
		} else {
			model.setValue("groupdims", newDims);
		}
		this.getView().updateView("groupdims");
		model.endInit();
	}
}
