/*
 * Stand-in for the host's part of a user's action: runs one operation of an entity on the rows of
 * a JSON file, with option variables given as name=value, and prints the result.
 * Usage: Start ENTITY OPERATION ROWS.json [name=value ...]
 * ROWS.json is an array of objects. A row whose id is stored starts from the stored row and takes
 * the given fields over it; a reference is given by id, a multi-value reference as an array of
 * ids, an entry as an array of objects, multi-language text as a string or an object of language
 * to text, a date as yyyy-MM-dd; a reference to a row not stored yet as an object of its fields.
 */
package kd.bos.host;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public final class Start {

    private Start() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: start ENTITY OPERATION ROWS.json [name=value ...]");
            System.exit(2);
        }
        OperateOption option = OperateOption.create();
        for (int i = 3; i < args.length; i++) {
            String[] pair = args[i].split("=", 2);
            option.setVariableValue(pair[0], pair.length > 1 ? pair[1] : "");
        }
        String json = new String(Files.readAllBytes(Paths.get(args[2])), "UTF-8");
        OperationResult result = run(args[0], args[1], JSON.parseArray(json), option);
        System.out.println("success: " + result.isSuccess());
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            System.out.println("error [" + info.getPkValue() + "]: " + info.getMessage());
        }
        System.out.println("ids: " + result.getSuccessPkIds());
        System.exit(result.isSuccess() ? 0 : 1);
    }

    /** Builds the rows from their JSON form and runs the operation on them. */
    public static OperationResult run(String entity, String operation, JSONArray rows, OperateOption option) {
        DynamicObjectType type = MetadataServiceHelper.getDataEntityType(entity);
        List<DynamicObject> dataEntities = new ArrayList<>();
        for (Object row : rows) {
            JSONObject fields = (JSONObject) row;
            DynamicObject stored = fields.getLongValue("id") == 0L ? null
                    : ORM.create().loadReference(entity, fields.getLongValue("id"));
            DynamicObject dataEntity = stored == null ? new DynamicObject(type) : stored;
            fill(dataEntity, fields);
            dataEntities.add(dataEntity);
        }
        return OperationServiceHelper.executeOperate(operation, entity, dataEntities.toArray(new DynamicObject[0]), option);
    }

    private static void fill(DynamicObject row, JSONObject fields) {
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            DynamicProperty property = row.getDataEntityType().getProperty(field.getKey());
            Object value = field.getValue();
            String kind = property == null ? "" : property.getKind();
            if ("entry".equals(kind) || "mulbasedata".equals(kind)) {
                DynamicObjectCollection collection = row.getDynamicObjectCollection(field.getKey());
                collection.clear();
                for (Object item : (JSONArray) value) {
                    DynamicObject entry = collection.addNew();
                    if ("entry".equals(kind)) {
                        fill(entry, (JSONObject) item);
                    } else {
                        entry.set("fbasedataid", item);
                    }
                }
            } else if ("basedata".equals(kind) && value instanceof JSONObject) {
                DynamicObject reference = new DynamicObject(MetadataServiceHelper.getDataEntityType(property.getRefEntity()));
                fill(reference, (JSONObject) value);
                row.set(field.getKey(), reference);
            } else if ("date".equals(kind) && value instanceof String) {
                try {
                    row.set(field.getKey(), new SimpleDateFormat("yyyy-MM-dd").parse((String) value));
                } catch (ParseException e) {
                    throw new IllegalArgumentException("Not a date (yyyy-MM-dd): " + value, e);
                }
            } else {
                row.set(field.getKey(), "long".equals(kind) && value instanceof Number ? ((Number) value).longValue() : value);
            }
        }
    }
}
