/*
 * Blocks imported batch merge or split rows when any of their organisations already appears in a
 * different bill. The bill-and-organisation list from AdminOrgProcessBillHelper is loaded once per
 * validation and grouped by organisation boid. Each row then collects its single-side and
 * many-side organisations by boid. It raises one error for every listed entry whose bill id
 * differs from the row's own billid. The check runs only when the isimport option is true.
 */
package kd.hr.homs.opplugin.web.orgbatch.validator;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.haos.business.domain.adminorg.models.OrgBatchCheckDto;
import kd.hr.haos.business.domain.adminorg.util.AdminOrgProcessBillHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;

public class AdminOrgBatchDetailOrgProcessValidator extends AbstractValidator {

    /**
     * 错误提示信息
     */
    private final String MSG_PROCESS =
            ResManager.loadKDString("[%1$s]已存在单据[单据编号：%2$s]的[%3$s]中，不允许信息变更。",
                    "AdminOrgInfoChangeProcessValidator_0", "odc-homs-opplugin");


    @Override
    public void validate() {
        OperateOption option = this.validateContext.getOption();
        if (option.containsVariable("isimport") && Boolean.parseBoolean(option.getVariableValue("isimport"))) {
            // Queried once before the row loop instead of once per row. Grouping by boid gives
            // each organisation every listed entry that contains it.
            Map<Long, List<OrgBatchCheckDto>> orgBillListMap = AdminOrgProcessBillHelper.queryBillOrgList().stream().collect(Collectors.groupingBy(OrgBatchCheckDto::getOrgBoId));

            ExtendedDataEntity[] dataEntities = getDataEntities();
            for (ExtendedDataEntity dataEntity : dataEntities) {
                //获取校验的单据
                DynamicObject orgDy = dataEntity.getDataEntity();
                // Unlike the disable check, this read has no empty test first, so every row is
                // expected to carry a change type.
                long changeTypeId = orgDy.getDynamicObject("changetype").getLong("id");

                //批量组织变更单据分录和单据头组织
                DynamicObjectCollection multiOrgs;
                DynamicObject singleOrgDy;
                // Any change type other than the merge constant is read as a split.
                if (changeTypeId == OrgBatchChgBillConstants.CHANGE_TYPE_MERGE) {
                    multiOrgs = orgDy.getDynamicObjectCollection("beforemerge_org");
                    singleOrgDy = orgDy.getDynamicObject("aftermerge_org");
                } else {
                    multiOrgs = orgDy.getDynamicObjectCollection("aftersplit_org");
                    singleOrgDy = orgDy.getDynamicObject("beforesplit_org");
                }

                //组织变更单据分录和单据头组织
                Map<Long, DynamicObject> orgBoidMap = multiOrgs.stream().collect(Collectors.toMap(tempOrg -> tempOrg.getLong("boid"), Function.identity(), (v1, v2) -> v1));
                // Added after the collect, so the single-side organisation wins when it shares a
                // boid with a many-side row; a row without one checks its many side alone.
                if (!HRObjectUtils.isEmpty(singleOrgDy)) {
                    orgBoidMap.put(singleOrgDy.getLong("boid"), singleOrgDy);
                }

                //对所有组织进行校验，如果存在本单不在对应的单据中就不允许提交
                for (Map.Entry<Long, DynamicObject> entry : orgBoidMap.entrySet()) {
                    List<OrgBatchCheckDto> orgBatchCheckDtoList = orgBillListMap.get(entry.getKey());
                    if (orgBatchCheckDtoList != null) {
                        long billId = orgDy.getLong("billid");
                        for (OrgBatchCheckDto orgBatchCheckDto : orgBatchCheckDtoList) {
                            // Entries from the row's own bill are ignored, and every other bill
                            // raises its own message. For example, an organisation listed in bills
                            // 5 and 9 on a row with billid 5 yields one error, citing bill 9.
                            if (orgBatchCheckDto.getBillId() != billId) {
                                // The name in the message comes from the row's own organisation
                                // object, not from the other bill.
                                String format = String.format(Locale.ROOT, MSG_PROCESS, entry.getValue().get("name"), orgBatchCheckDto.getBillNo(), orgBatchCheckDto.getChangeTypeName());
                                this.addErrorMessage(dataEntity, format);
                            }
                        }
                    }
                }
            }
        }
    }
}
