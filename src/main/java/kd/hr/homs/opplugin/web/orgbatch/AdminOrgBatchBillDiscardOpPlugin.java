/*
 * Inside the operation transaction, finds the homs_orgbatchchgbill records whose ids match the
 * operated entities, sets their billstatus to F and writes them back in one batch.
 */
package kd.hr.homs.opplugin.web.orgbatch;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.opplugin.web.HRCoreBaseBillOp;

public final class AdminOrgBatchBillDiscardOpPlugin extends HRCoreBaseBillOp {


    @Override
    public void beginOperationTransaction(final BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
        final DynamicObject[] datas = args.getDataEntities();
        // With no entities, the query and the update are both skipped.
        if (datas.length > 0) {
            final List<Long> selectedRows =
                    Arrays.stream(datas).map(dyn -> dyn.getLong("id")).collect(Collectors.toList());
            // 废弃对应的变更单
            final HRBaseServiceHelper billHelper = new HRBaseServiceHelper("homs_orgbatchchgbill");
            // Only billstatus is loaded; ids with no matching record simply drop out of the
            // result.
            final DynamicObject[] dynamicObjectArr = billHelper.query("billstatus",
                    new QFilter[] {new QFilter("id", "in", selectedRows)});
            for (final DynamicObject billDy : dynamicObjectArr) {
                billDy.set("billstatus", "F");

            }
            // All changed rows are written back in one call after the loop.
            billHelper.updateDatas(dynamicObjectArr);
        }
    }

}
