/*
 * Stand-in for the admin-organisation service's view of bills in transit: the detail rows
 * (homs_batchorgentity) of the stored batch bills that are submitted (billstatus B).
 */
package kd.hr.haos.business.domain.adminorg.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.adminorg.models.OrgBatchCheckDto;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public final class AdminOrgProcessBillHelper {

    private AdminOrgProcessBillHelper() {
    }

    public static List<OrgBatchCheckDto> queryBillOrgList() {
        Map<Long, DynamicObject> bills = Arrays.stream(new HRBaseServiceHelper("homs_orgbatchchgbill")
                        .query("id,billno", new QFilter[] {new QFilter("billstatus", "=", "B")}))
                .collect(Collectors.toMap(bill -> bill.getLong("id"), Function.identity()));
        List<OrgBatchCheckDto> dtos = new ArrayList<>();
        if (bills.isEmpty()) {
            return dtos;
        }
        for (DynamicObject row : new HRBaseServiceHelper("homs_batchorgentity").query("adminorgboid,name,changetype,billid",
                new QFilter[] {new QFilter("billid", "in", bills.keySet())})) {
            dtos.add(new OrgBatchCheckDto(row.getLong("adminorgboid"), row.getString("name"), row.getLong("changetype.id"),
                    row.getString("changetype.name"), row.getLong("billid"), bills.get(row.getLong("billid")).getString("billno")));
        }
        return dtos;
    }
}
