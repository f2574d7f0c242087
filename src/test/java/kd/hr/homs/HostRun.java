/*
 * Test helper: runs an operation as the start command does, on rows in its JSON form, against an
 * in-memory database that clean() empties.
 */
package kd.hr.homs;

import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Start;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.MetadataServiceHelper;

public final class HostRun {

    private HostRun() {
    }

    /** Runs the operation; vars are name=value option variables. */
    public static OperationResult run(String entity, String operation, String rowsJson, String... vars) {
        OperateOption option = OperateOption.create();
        for (String var : vars) {
            String[] pair = var.split("=", 2);
            option.setVariableValue(pair[0], pair[1]);
        }
        return Start.run(entity, operation, JSON.parseArray(rowsJson.replace('\'', '"')), option);
    }

    /** Runs the operation and fails unless it succeeds. */
    public static OperationResult ok(String entity, String operation, String rowsJson, String... vars) {
        OperationResult result = run(entity, operation, rowsJson, vars);
        if (!result.isSuccess()) {
            throw new AssertionError(entity + " " + operation + ": " + messages(result));
        }
        return result;
    }

    public static List<String> messages(OperationResult result) {
        return result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.toList());
    }

    /** The stored row of the entity with that id, or null. */
    public static DynamicObject load(String entity, long id) {
        return ORM.create().loadReference(entity, id);
    }

    public static List<DynamicObject> loadAll(String entity, QFilter... filters) {
        return ORM.create().load(MetadataServiceHelper.getDataEntityType(entity), filters);
    }

    /** Empties every table. */
    public static void clean() {
        DB.query("select 1");
        for (var table : DB.query("select table_name from information_schema.tables where table_schema = 'PUBLIC'")) {
            DB.execute("truncate table " + table.get("table_name"));
        }
    }
}
