/*
 * Blocks discarding of batch org change bills whose stored status is in a fixed list. One database
 * query over all selected ids returns the blocked bills, and each selected row whose id it returns
 * gets the same message. Other rows, including bills no longer in the database, pass.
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
 * @description 批量维护废弃校验，单据只允许暂存时才可废弃
 */
public class AdminOrgBatchBillDiscardStatusValidator extends AbstractHRBizRuleBaseValidator {


    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if (dataEntities.length == 0) {
            return;
        }
        List<Long> selectedRows = Arrays.stream(dataEntities)
                .map(extendedDataEntity -> extendedDataEntity.getDataEntity().getLong("id"))
                .collect(Collectors.toList());

        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("homs_orgbatchchgbill");

        QFilter qFilter = new QFilter("id", "in", selectedRows);
        // Same list as the delete check with "G" added, so a bill in "G" may be deleted but not
        // discarded.
        qFilter.and("billstatus", "in", Arrays.asList("B", "D", "C", "E", "F", "G"));
        DynamicObject[] dynamicObjects = hrBaseServiceHelper.queryOriginalArray("id", new QFilter[]{qFilter});

        String msg = ResManager.loadKDString("只允许废弃“暂存”状态的数据。", "AdminOrgBatchBillDiscardStatusValidator_0", "odc-homs-opplugin");
        if (dynamicObjects.length > 0) {
            // Rows are matched by id through a set, and rows repeating an id are each marked.
            Set<Long> ids = Arrays.stream(dynamicObjects).map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toSet());
            for (ExtendedDataEntity dataEntity : dataEntities) {
                if (ids.contains(dataEntity.getDataEntity().getLong("id"))) {
                    addErrorMessage(dataEntity, msg);
                }
            }
        }
    }
}
