/*
 * Stand-in for the host's metadata service: reads one JSON file per entity from the classpath
 * (metadata/<entity>.json) and builds its type. A file holds "name", "displayName", "table",
 * "extends" (an entity whose table, properties and operations it takes over), "properties"
 * (name -> "kind" or "kind:entity", or an object with kind, entity, column, default,
 * displayName, and for an entry table and properties) and "operations" (key -> "type", or an
 * object with type, plugins and validators).
 */
package kd.bos.servicehelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MuliLangTextProp;

public final class MetadataServiceHelper {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    private MetadataServiceHelper() {
    }

    public static MainEntityType getDataEntityType(String entityName) {
        MainEntityType type = TYPES.get(entityName);
        if (type == null) {
            type = load(entityName);
            TYPES.put(entityName, type);
        }
        return type;
    }

    /** The names of all entities whose metadata files lie in classpath folders. */
    public static List<String> getAllEntityNames() {
        List<String> names = new ArrayList<>();
        try {
            Enumeration<URL> folders = MetadataServiceHelper.class.getClassLoader().getResources("metadata");
            while (folders.hasMoreElements()) {
                URL folder = folders.nextElement();
                File[] files = "file".equals(folder.getProtocol()) ? new File(folder.toURI()).listFiles() : null;
                for (File file : files == null ? new File[0] : files) {
                    names.add(file.getName().replaceFirst("\\.json$", ""));
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return names;
    }

    private static MainEntityType load(String entityName) {
        JSONObject json = read(entityName);
        MainEntityType parent = json.containsKey("extends") ? getDataEntityType(json.getString("extends")) : null;
        String table = json.getString("table");
        if (table == null && parent != null) {
            table = parent.getTable();
        }
        MainEntityType type = new MainEntityType(entityName, table, json.getString("displayName"));
        if (parent != null) {
            for (IDataEntityProperty property : parent.getProperties()) {
                type.addProperty((DynamicProperty) property);
            }
            type.getOperations().putAll(parent.getOperations());
        }
        type.addProperty(new DynamicProperty("id", "long", "fid", null, null, null));
        addProperties(type, json.getJSONObject("properties"));
        JSONObject operations = json.getJSONObject("operations");
        if (operations != null) {
            for (String key : operations.keySet()) {
                Object op = operations.get(key);
                JSONObject opJson = op instanceof JSONObject ? (JSONObject) op : new JSONObject();
                String opType = op instanceof String ? (String) op : opJson.getString("type");
                type.getOperations().put(key, new MainEntityType.Operation(key, opType,
                        names(opJson.getJSONArray("plugins")), names(opJson.getJSONArray("validators"))));
            }
        }
        return type;
    }

    private static JSONObject read(String entityName) {
        String path = "metadata/" + entityName + ".json";
        try (InputStream in = MetadataServiceHelper.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                throw new IllegalArgumentException("No metadata for entity " + entityName);
            }
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<String> names(JSONArray array) {
        List<String> names = new ArrayList<>();
        if (array != null) {
            array.forEach(name -> names.add((String) name));
        }
        return names;
    }

    private static void addProperties(DynamicObjectType type, JSONObject properties) {
        if (properties == null) {
            return;
        }
        for (String name : properties.keySet()) {
            Object spec = properties.get(name);
            JSONObject json = spec instanceof JSONObject ? (JSONObject) spec : new JSONObject();
            String kind = json.getString("kind");
            String entity = json.getString("entity");
            if (spec instanceof String) {
                String[] parts = ((String) spec).split(":");
                kind = parts[0];
                entity = parts.length > 1 ? parts[1] : null;
            }
            String column = json.getString("column");
            Object def = json.get("default");
            String display = json.getString("displayName");
            DynamicProperty property;
            if ("basedata".equals(kind)) {
                property = new BasedataProp(name, column == null ? "f" + name + "id" : column, entity, def, display);
            } else if ("mulilang".equals(kind)) {
                property = new MuliLangTextProp(name, column == null ? "f" + name : column, def, display);
            } else if ("entry".equals(kind)) {
                property = new DynamicProperty(name, kind, null, null, null, display);
                DynamicObjectType entryType = new DynamicObjectType(name, json.getString("table"), display);
                entryType.addProperty(new DynamicProperty("id", "long", "fentryid", null, null, null));
                entryType.addProperty(new DynamicProperty("seq", "int", "fseq", null, null, null));
                addProperties(entryType, json.getJSONObject("properties"));
                property.setItemType(entryType);
            } else {
                property = new DynamicProperty(name, kind, column == null ? "f" + name : column, entity, def, display);
                if ("mulbasedata".equals(kind)) {
                    DynamicObjectType itemType = new DynamicObjectType(name, null, display);
                    itemType.addProperty(new BasedataProp("fbasedataid", null, entity, null, null));
                    property.setItemType(itemType);
                }
            }
            type.addProperty(property);
        }
    }
}
