// Stand-in: the form metadata read from metadata/<number>.json, part of the platform stand-in.
package kd.bos.mvc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;

public class FormMeta {
    private final String formId;
    private String entityNumber;
    private boolean hasTable;
    private boolean hasEntity;
    private final List<String> plugins = new ArrayList<>();
    private final List<String> listPlugins = new ArrayList<>();
    private final List<String> filterColumns = new ArrayList<>();
    private final Map<String, String> controls = new HashMap<>();
    private final Map<String, JSONObject> fields = new HashMap<>();
    private final Map<String, String> fieldEntry = new HashMap<>();
    private final Map<String, String> entryParent = new HashMap<>();

    private FormMeta(String formId) {
        this.formId = formId;
    }

    /** The metadata of a form or entity, or null when no file describes it. */
    public static FormMeta load(String formId) {
        JSONObject form = EntityMetadataCache.getMetadata(formId);
        if (form == null) {
            return null;
        }
        FormMeta meta = new FormMeta(formId);
        addAll(meta.plugins, form.getJSONArray("plugins"));
        addAll(meta.listPlugins, form.getJSONArray("listplugins"));
        addAll(meta.filterColumns, form.getJSONArray("filtercolumns"));
        JSONObject controls = form.getJSONObject("controls");
        if (controls != null) {
            controls.forEach((k, v) -> meta.controls.put(k, String.valueOf(v)));
        }
        String entity = form.getString("entity") != null ? form.getString("entity") : formId;
        JSONObject entityJson = entity.equals(formId) ? form : EntityMetadataCache.getMetadata(entity);
        while (entityJson != null && entityJson.getString("sameas") != null) {
            entity = entityJson.getString("sameas");
            entityJson = EntityMetadataCache.getMetadata(entity);
        }
        meta.entityNumber = entity;
        if (entityJson != null) {
            meta.hasEntity = true;
            meta.hasTable = entityJson.getString("table") != null;
            meta.addFields(entityJson, null);
            if (meta.listPlugins.isEmpty() && entityJson != form) {
                addAll(meta.listPlugins, entityJson.getJSONArray("listplugins"));
            }
        }
        return meta;
    }


    private static void addAll(List<String> to, JSONArray from) {
        if (from != null) {
            for (Object o : from) {
                to.add(String.valueOf(o));
            }
        }
    }

    private void addFields(JSONObject node, String entry) {
        JSONArray fs = node.getJSONArray("fields");
        if (fs != null) {
            for (int i = 0; i < fs.size(); i++) {
                JSONObject f = fs.getJSONObject(i);
                fields.put(f.getString("name"), f);
                fieldEntry.put(f.getString("name"), entry);
            }
        }
        JSONArray es = node.getJSONArray("entries");
        if (es != null) {
            for (int i = 0; i < es.size(); i++) {
                JSONObject e = es.getJSONObject(i);
                entryParent.put(e.getString("name"), entry);
                addFields(e, e.getString("name"));
            }
        }
    }

    public String getFormId() {
        return formId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    /** True when the form edits data (an entity or a dynamic form with fields). */
    public boolean hasEntity() {
        return hasEntity;
    }

    public boolean hasTable() {
        return hasTable;
    }

    public List<String> getPlugins() {
        return plugins;
    }

    public List<String> getListPlugins() {
        return listPlugins;
    }

    public List<String> getFilterColumns() {
        return filterColumns;
    }

    public String getControlType(String key) {
        return controls.get(key);
    }

    public boolean isField(String name) {
        return fields.containsKey(name);
    }

    public String getFieldType(String name) {
        JSONObject f = fields.get(name);
        return f == null ? null : f.getString("type");
    }

    public String getFieldRef(String name) {
        JSONObject f = fields.get(name);
        return f == null ? null : f.getString("ref");
    }

    /** The entry holding the field, null for a header field. */
    public String getFieldEntry(String name) {
        return fieldEntry.get(name);
    }

    public boolean isEntry(String name) {
        return entryParent.containsKey(name);
    }

    /** The entry holding the entry, null for an entry of the header. */
    public String getEntryParent(String entry) {
        return entryParent.get(entry);
    }
}
