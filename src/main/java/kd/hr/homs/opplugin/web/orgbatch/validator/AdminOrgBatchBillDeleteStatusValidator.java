/*
 * Blocks deletion of batch org change bills whose stored status is in a fixed list. The status is
 * read from the database in one query for all selected ids, and each row whose id the query
 * returns gets the same message. Selected bills in any other status, or not found in the database,
 * pass.
 */
package kd.hr.homs.opplugin.web.orgbatch.validator;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.bizrule.validate.validator.AbstractHRBizRuleBaseValidator;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @description 批量维护删除校验，单据只允许暂存或待重新提交时才可删除
 */
public class AdminOrgBatchBillDeleteStatusValidator extends AbstractHRBizRuleBaseValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if (dataEntities.length == 0) {
            return;
        }
        // Ids of all selected rows, used as the in-list of the single query.
        List<Long> selectedRows = Arrays.stream(dataEntities)
                .map(extendedDataEntity -> extendedDataEntity.getDataEntity().getLong("id"))
                .collect(Collectors.toList());

        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("homs_orgbatchchgbill");

        QFilter qFilter = new QFilter("id", "in", selectedRows);
        // The listed states are the ones that refuse deletion; the discard check uses the same
        // list plus "G".
        qFilter.and("billstatus", "in", Arrays.asList("B", "D", "C", "E", "F"));
        DynamicObject[] dynamicObjects = hrBaseServiceHelper.queryOriginalArray("id", new QFilter[]{qFilter});

        String msg = ResManager.loadKDString("只允许删除“暂存”或“待重新提交”状态的数据。", "AdminOrgBatchBillDeleteStatusValidator_0", "odc-homs-opplugin");
        if (dynamicObjects.length > 0) {
            Set<Long> ids = Arrays.stream(dynamicObjects).map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toSet());
            for (ExtendedDataEntity dataEntity : dataEntities) {
                // Example: rows 1, 2 and 3, with only 2 returned by the query, mark just row 2.
                if (ids.contains(dataEntity.getDataEntity().getLong("id"))) {
                    addErrorMessage(dataEntity, msg);
                }
            }
        }
    }
}
