package kd.fi.cal.common.helper;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * Field trees and field captions of bills, for the field pickers and formula editors of the
 * settings. A field node's id is the field key; its text the field caption.
 */
public class EntityParseHelper {

    /** One node per bill under a root, each with its header fields and one node per entry. */
    public static TreeNode buildBillTreeNodes(BillTreeBuildParameter... params) {
        TreeNode root = new TreeNode("", "root", "root");
        for (BillTreeBuildParameter param : params) {
            MainEntityType type = param.getEntityType();
            TreeNode billNode = new TreeNode(root.getId(), type.getName(), caption(type.getDisplayName(), type.getName()));
            root.addChild(billNode);
            if (param.isIncludePKField()) {
                billNode.addChild(new TreeNode(billNode.getId(), "id", "ID"));
            }
            for (Map.Entry<String, EntityType> level : type.getAllEntities().entrySet()) {
                if (param.getEntityKey() != null && !param.getEntityKey().equals(level.getKey())) {
                    continue;
                }
                TreeNode parent = billNode;
                if (level.getValue() != type) {
                    parent = new TreeNode(billNode.getId(), level.getKey(),
                            caption(level.getValue().getDisplayName(), level.getKey()));
                }
                for (IDataEntityProperty field : level.getValue().getFields().values()) {
                    if (matches(param.getMatchProperty(), field)) {
                        parent.addChild(new TreeNode(parent.getId(), field.getName(), caption(field.getDisplayName(), field.getName())));
                    }
                }
                if (parent != billNode && parent.getChildren() != null && !parent.getChildren().isEmpty()) {
                    billNode.addChild(parent);
                }
            }
        }
        return root;
    }

    /** The caption of the field with its entry's caption in front ("Entry.Field"); "" if unknown. */
    public static String buildPropFullCaption(MainEntityType type, String propName) {
        IDataEntityProperty property = type == null || propName == null ? null : type.findProperty(propName);
        return property == null ? "" : buildPropFullCaption(property);
    }

    public static String buildPropFullCaption(IDataEntityProperty property) {
        String caption = caption(property.getDisplayName(), property.getName());
        IDataEntityType parent = property.getParent();
        if (parent instanceof EntityType && !(parent instanceof MainEntityType)) {
            caption = caption(((EntityType) parent).getDisplayName(), parent.getName()) + "." + caption;
        }
        return caption;
    }

    /** Rewrites the caption column of every row of the entry from the field key of keyCol. */
    public static void bindColNames(IDataModel model, String entryKey, String entityId, String keyCol, String captionCol) {
        MainEntityType type = MetadataServiceHelper.getDataEntityType(entityId);
        int count = model.getEntryRowCount(entryKey);
        for (int row = 0; row < count; row++) {
            String key = (String) model.getValue(keyCol, row);
            if (key != null && !key.trim().isEmpty()) {
                model.setValue(captionCol, buildPropFullCaption(type, key), row);
            }
        }
    }

    /** Same kind of field; base data only with the same referenced entity. */
    private static boolean matches(IDataEntityProperty match, IDataEntityProperty field) {
        if (match == null) {
            return true;
        }
        if (match.getClass() != field.getClass()) {
            return false;
        }
        return !(match instanceof BasedataProp)
                || String.valueOf(((BasedataProp) match).getBaseEntityId()).equals(((BasedataProp) field).getBaseEntityId());
    }

    private static String caption(LocaleString name, String key) {
        return name == null || name.toString() == null || name.toString().isEmpty() ? key : name.toString();
    }
}
