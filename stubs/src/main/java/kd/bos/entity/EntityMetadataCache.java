// Stand-in of the platform type kd.bos.entity.EntityMetadataCache, written from this module's calls.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.stream.Stream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;

/**
 * Entity types read from the metadata files metadata/&lt;number&gt;.json on the classpath (the metadata loader).
 */
public class EntityMetadataCache {
    private static final Map<String, MainEntityType> CACHE = new ConcurrentHashMap<>();

    private EntityMetadataCache() {
    }

    /** The type of an entity or form; an unknown number throws. */
    public static MainEntityType getDataEntityType(String number) {
        MainEntityType t = CACHE.get(number);
        if (t == null) {
            synchronized (CACHE) {
                t = CACHE.get(number);
                if (t == null) {
                    t = build(number);
                    CACHE.put(number, t);
                }
            }
        }
        return t;
    }

    /** The metadata file of that number as JSON, or null when there is none. */
    public static JSONObject getMetadata(String number) {
        try (InputStream in = EntityMetadataCache.class.getClassLoader()
            .getResourceAsStream("metadata/" + number + ".json")) {
            return in == null ? null : JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("metadata " + number, e);
        }
    }

    /** The numbers of all metadata files on the classpath. */
    public static List<String> getAllNumbers() {
        TreeSet<String> names = new TreeSet<>();
        try {
            Enumeration<URL> urls = EntityMetadataCache.class.getClassLoader().getResources("metadata");
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                if ("jar".equals(url.getProtocol())) {
                    JarURLConnection c = (JarURLConnection) url.openConnection();
                    for (Enumeration<JarEntry> e = c.getJarFile().entries(); e.hasMoreElements(); ) {
                        String n = e.nextElement().getName();
                        if (n.startsWith("metadata/") && n.endsWith(".json")) {
                            names.add(n.substring(9, n.length() - 5));
                        }
                    }
                } else {
                    try (Stream<Path> files = Files.list(Paths.get(url.toURI()))) {
                        files.map(f -> f.getFileName().toString()).filter(n -> n.endsWith(".json"))
                            .forEach(n -> names.add(n.substring(0, n.length() - 5)));
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot list metadata", e);
        }
        return List.copyOf(names);
    }

    private static MainEntityType build(String number) {
        JSONObject json = getMetadata(number);
        if (json == null) {
            throw new IllegalArgumentException("No metadata for entity " + number);
        }
        String sameAs = json.getString("sameas");
        String entity = json.getString("entity");
        if (sameAs != null) {
            json = getMetadata(sameAs);
            if (json == null) {
                throw new IllegalArgumentException("No metadata for entity " + sameAs);
            }
        } else if (entity != null && !entity.equals(number) && json.getJSONArray("fields") == null) {
            return getDataEntityType(entity);
        }
        MainEntityType t = new MainEntityType(number);
        t.setDisplayName(new LocaleString(json.getString("name")));
        t.setAlias(json.getString("table"));
        t.setStringPk("string".equals(json.getString("pktype")));
        t.addProperty(key(t.isStringPk() ? new TextProp() : new LongProp(), "id", "fid"));
        addFields(t, json, t.getAlias());
        JSONArray unique = json.getJSONArray("unique");
        if (unique != null) {
            for (int i = 0; i < unique.size(); i++) {
                t.getUniqueGroups().add(unique.getJSONArray(i).toJavaList(String.class));
            }
        }
        String mainOrg = json.getString("mainorg");
        if (mainOrg == null) {
            mainOrg = t.getProperties().stream().filter(p -> p instanceof BasedataProp
                    && "bos_org".equals(((BasedataProp) p).getBaseEntityId()))
                .map(p -> p.getName()).findFirst().orElse(null);
        }
        t.setMainOrg(mainOrg);
        return t;
    }

    private static FieldProp key(FieldProp p, String name, String column) {
        p.setName(name);
        p.setAlias(column);
        return p;
    }

    private static void addFields(EntityType t, JSONObject json, String table) {
        JSONArray fields = json.getJSONArray("fields");
        for (int i = 0; fields != null && i < fields.size(); i++) {
            JSONObject f = fields.getJSONObject(i);
            String name = f.getString("name");
            String type = f.getString("type");
            String column = f.getString("column");
            String caption = f.getString("caption");
            if ("mulbasedata".equals(type)) {
                MulBasedataProp p = new MulBasedataProp();
                p.setName(name);
                p.setBaseEntityId(f.getString("ref"));
                p.setTableName(table == null ? null : table + "_" + name);
                DynamicObjectType item = new DynamicObjectType(name);
                item.addProperty(key(new LongProp(), "pkid", "fpkid"));
                BasedataProp ref = new BasedataProp();
                ref.setBaseEntityId(p.getBaseEntityId());
                item.addProperty(key(ref, "fbasedataid", "fbasedataid"));
                p.setItemType(item);
                p.setDisplayName(caption == null ? null : new LocaleString(caption));
                t.addProperty(p);
                continue;
            }
            FieldProp p = newProp(type == null ? "text" : type);
            if (p instanceof BasedataProp) {
                ((BasedataProp) p).setBaseEntityId(f.getString("ref"));
            }
            if (p instanceof ComboProp && f.getJSONArray("items") != null) {
                for (Object item : f.getJSONArray("items")) {
                    JSONArray a = (JSONArray) item;
                    ((ComboProp) p).getItems().add(new String[] {a.getString(0), a.size() > 1 ? a.getString(1) : a.getString(0)});
                }
            }
            String col = column != null ? column : "f" + name + (p instanceof BasedataProp ? "id" : "");
            key(p, name, col.toLowerCase());
            p.setDisplayName(caption == null ? null : new LocaleString(caption));
            t.addProperty(p);
        }
        JSONArray entries = json.getJSONArray("entries");
        for (int i = 0; entries != null && i < entries.size(); i++) {
            JSONObject e = entries.getJSONObject(i);
            EntryType et = new EntryType(e.getString("name"));
            boolean sub = t instanceof EntryType;
            et.setAlias(e.getString("table"));
            et.setPkColumn(sub ? "fdetailid" : "fentryid");
            et.setParentColumn(sub ? "fentryid" : "fid");
            et.setParentType(t);
            et.addProperty(key(new LongProp(), "id", et.getPkColumn()));
            et.addProperty(key(new IntegerProp(), "seq", "fseq"));
            addFields(et, e, et.getAlias());
            t.addProperty(new EntryProp(et.getName(), et));
        }
    }

    private static FieldProp newProp(String type) {
        switch (type) {
            case "decimal":
                return new DecimalProp();
            case "integer":
                return new IntegerProp();
            case "long":
                return new LongProp();
            case "boolean":
                return new BooleanProp();
            case "date":
                return new DateProp();
            case "datetime":
                return new DateTimeProp();
            case "combo":
                return new ComboProp();
            case "basedata":
                return new BasedataProp();
            case "largetext":
                return new LargeTextProp();
            case "multilang":
                return new MuliLangTextProp();
            case "text":
                return new TextProp();
            default:
                throw new IllegalArgumentException("Unknown field type " + type);
        }
    }
}
