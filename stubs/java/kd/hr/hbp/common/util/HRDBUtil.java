/*
 * Stand-in for the HR base platform's SQL helper: runs a query with parameters on the database.
 */
package kd.hr.hbp.common.util;

import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public final class HRDBUtil {

    private HRDBUtil() {
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return new DataSet(DB.query(sql, params).stream().map(Row::new).collect(Collectors.toList()));
    }
}
