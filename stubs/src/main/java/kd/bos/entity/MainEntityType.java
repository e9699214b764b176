// Stand-in of the platform type kd.bos.entity.MainEntityType, written from this module's calls.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;

/** The type of an entity (or of a form's data) as read from its metadata file. */
public class MainEntityType extends EntityType {
    private boolean stringPk;
    private String mainOrg;
    private final List<List<String>> uniqueGroups = new ArrayList<>();

    public MainEntityType(String name) {
        super(name);
    }

    public boolean isStringPk() {
        return stringPk;
    }

    public void setStringPk(boolean stringPk) {
        this.stringPk = stringPk;
    }

    /** The main org field: "mainorg" of the metadata, else the first field referring to bos_org. */
    public String getMainOrg() {
        return mainOrg;
    }

    public void setMainOrg(String mainOrg) {
        this.mainOrg = mainOrg;
    }

    /** The field groups checked for uniqueness on save. */
    public List<List<String>> getUniqueGroups() {
        return uniqueGroups;
    }

    /** This entity and all its entries and sub-entries, by name (the header under the entity number). */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> map = new LinkedHashMap<>();
        collect(this, map);
        return map;
    }

    private static void collect(EntityType t, Map<String, EntityType> map) {
        map.put(t.getName(), t);
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof EntryProp) {
                collect(((EntryProp) p).getItemType(), map);
            }
        }
    }

    /** The fields of all levels, by name. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> map = new LinkedHashMap<>();
        for (EntityType t : getAllEntities().values()) {
            map.putAll(t.getFields());
        }
        return map;
    }
}
