/*
 * Rejects rows whose organization number is the same as another number in the same bill. The first
 * check reads the JSON option OP_BILL_NUMBER_MAP, which maps an organization id to its number, and
 * compares every non-empty row number with the other ids' numbers. The second check runs only on
 * import and compares the row's number with all numbers stored for the bill in
 * homs_batchorgentity.
 */
package kd.hr.homs.opplugin.web.orgbatch.validator;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

public class AdminOrgBatchDetailNumberValidator extends AbstractValidator {
    private static final Log LOG = LogFactory.getLog(AdminOrgBatchDetailNumberValidator.class);

    @Override
    public void validate() {
        OperateOption option = this.validateContext.getOption();

        String billOrgNumberMapStr = option.getVariableValue("OP_BILL_NUMBER_MAP","");
        if(HRStringUtils.isNotEmpty(billOrgNumberMapStr)) {
            JSONObject numberMap = JSONObject.parseObject(billOrgNumberMapStr);
            for (ExtendedDataEntity data : this.getDataEntities()) {
                DynamicObject orgDy = data.getDataEntity();
                String number = orgDy.getString("number");
                // A row with an empty number is not checked by the option map.
                if (HRStringUtils.isNotEmpty(number)) {
                    long orgId = orgDy.getLong("adminorg.id");
                    // Each matching id adds its own message, so a number shared with two other
                    // organizations gives two identical errors on the row.
                    for (String childId : numberMap.keySet()) {
                        if (childId.equals(String.valueOf(orgId))) {
                            continue;
                        }
                        if (number.equals(numberMap.getString(childId))) {
                            this.addErrorMessage(data, ResManager.loadKDString("行政组织编码在本单已存在，请修改。",
                                    "AdminOrgBatchDetailNumberValidator_1", "odc-homs-opplugin"));
                        }

                    }
                }

            }
        }
        /**
         * 导入时校验，若本单存在相同编码的行政组织则不通过。
         */
        if(option.containsVariable("isimport")){
            if(Boolean.parseBoolean(option.getVariableValue("isimport"))) {
                for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
                    DynamicObject adminOrg = extendedDataEntity.getDataEntity();
                    long billid = adminOrg.getLong("billid");
                    String number = adminOrg.getString("number");
                    // The stored numbers are loaded again for every row, filtered only by billid.
                    Set<String> currentOrgNumberKeySet = queryCurrentOrgNumberKeySet(billid);
                    LOG.info("queryCurrentOrgNumberKeySet_number_{}_Set_{}",number,currentOrgNumberKeySet);
                    // An empty set means the bill has nothing stored, so the row passes.
                    if (!currentOrgNumberKeySet.isEmpty()) {
                        if (!currentOrgNumberKeySet.contains(number)) {
                            continue;
                        }

                        this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("行政组织编码在本单已存在，请修改。",
                                "AdminOrgBatchDetailNumberValidator_1", "odc-homs-opplugin"));
                    }

                }
            }
        }

    }

    /**
     * Returns the set of distinct number values of all entries stored for the bill, with
     * duplicates collapsed.
     */
    private Set<String> queryCurrentOrgNumberKeySet(Long billId){
        HRBaseServiceHelper entryHelper = new HRBaseServiceHelper("homs_batchorgentity");
        QFilter billIdFilter = new QFilter("billid", "=", billId);
        QFilter[] qFilters = {billIdFilter};
        DynamicObject[] numbers = entryHelper.query("number",qFilters);
        return Arrays.stream(numbers).map(dynamicObject -> { return dynamicObject.getString("number");}).collect(Collectors.toSet());
    }

}
