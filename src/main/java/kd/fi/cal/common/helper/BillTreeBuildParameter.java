package kd.fi.cal.common.helper;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

/**
 * Which bill to turn into a field tree (EntityParseHelper.buildBillTreeNodes): the entity, one
 * entity level to keep (null: all), the property the offered fields must agree with (null: any),
 * and whether the primary key is offered too.
 */
public class BillTreeBuildParameter {

    private final MainEntityType entityType;
    private final String entityKey;
    private final IDataEntityProperty matchProperty;
    private boolean includePKField;

    public BillTreeBuildParameter(MainEntityType entityType) {
        this(entityType, null, null);
    }

    public BillTreeBuildParameter(MainEntityType entityType, String entityKey, IDataEntityProperty matchProperty) {
        this.entityType = entityType;
        this.entityKey = entityKey;
        this.matchProperty = matchProperty;
    }

    public void setIncludePKField(boolean includePKField) {
        this.includePKField = includePKField;
    }

    MainEntityType getEntityType() {
        return entityType;
    }

    String getEntityKey() {
        return entityKey;
    }

    IDataEntityProperty getMatchProperty() {
        return matchProperty;
    }

    boolean isIncludePKField() {
        return includePKField;
    }
}
