/*
 * Rejects imported batch merge or split detail rows that involve disabled administrative
 * organisations. Each row that has a change type gathers its single-side organisation and its
 * many-side organisations. Keyed by boid, these drive two loads of disabled haos_adminorgdetail
 * records, one filtered by iscurrentversion 1 and one by iscurrentversion 0 with a bsed after
 * today, and each load raises one error per record. The row's bill is then searched in
 * homs_batchorgentity for disable rows with mergesplitstatus 2, and each one found is reported as
 * disabled in this bill.
 */
package kd.hr.homs.opplugin.web.orgbatch.validator;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;

public class AdminOrgBatchDetailOrgDisableValidator extends AbstractValidator {


    @Override
    public void validate() {
        OperateOption option = this.validateContext.getOption();
        // Unless the option variable isimport is present and parses as true, nothing is checked
        // and every row passes.
        if (option.containsVariable("isimport") && Boolean.parseBoolean(option.getVariableValue("isimport"))) {
            ExtendedDataEntity[] dataEntities = this.getDataEntities();
            for (ExtendedDataEntity dataEntity : dataEntities) {
                //获取校验的单据
                DynamicObject orgDy = dataEntity.getDataEntity();
                //只获取存在变更类型界面值的数据
                if (!HRObjectUtils.isEmpty(orgDy.getDynamicObject("changetype"))) {
                    // Keyed by organisation id rather than boid, and used only by the in-bill
                    // query at the end. For a merge it holds just the merged-into organisation;
                    // for a split, just the resulting ones.
                    Map<Long, DynamicObject> billOrgidMap = new HashMap<>(16);
                    DynamicObjectCollection multiOrgs;
                    DynamicObject singleOrgDy;
                    // Any change type other than the merge constant is treated as a split, which
                    // swaps the fields read for the many side and the single side.
                    if (orgDy.getDynamicObject("changetype").getLong("id") == OrgBatchChgBillConstants.CHANGE_TYPE_MERGE) {
                        multiOrgs = orgDy.getDynamicObjectCollection("beforemerge_org");
                        singleOrgDy = orgDy.getDynamicObject("aftermerge_org");
                        if (!HRObjectUtils.isEmpty(singleOrgDy)) {
                            billOrgidMap.put(singleOrgDy.getLong("id"), singleOrgDy);
                        }
                    } else {
                        multiOrgs = orgDy.getDynamicObjectCollection("aftersplit_org");
                        singleOrgDy = orgDy.getDynamicObject("beforesplit_org");
                        //批量拆分步骤所在单据分录id和单据所有分录id
                        multiOrgs.stream().forEach(tempOrg -> billOrgidMap.put(tempOrg.getLong("id"), tempOrg));
                    }

                    // Keyed by boid so that the detail queries match every version of each
                    // organisation. A duplicate boid keeps the first row: a split into boids 10
                    // and 10 from source boid 7 gives the keys {10, 7}.
                    Map<Long, DynamicObject> orgBoidMap = multiOrgs.stream().collect(Collectors.toMap(tempOrg -> tempOrg.getLong("boid"), Function.identity(), (v1, v2) -> v1));
                    // Put after the collect, so the single-side organisation replaces any
                    // many-side row that shares its boid.
                    if (!HRObjectUtils.isEmpty(singleOrgDy)) {
                        orgBoidMap.put(singleOrgDy.getLong("boid"), singleOrgDy);
                    }

                    //当前版本，自动验证哪些是未停用的，支持查询出停用的组织信息
                    QFilter boidFilter = new QFilter("boid", "in", orgBoidMap.keySet());
                    QFilter isCurrentFilter = new QFilter("iscurrentversion", "=", "1");
                    QFilter enableFilter = new QFilter("enable", "=", "0");
                    QFilter notCurrentFilter = new QFilter("iscurrentversion", "=", "0");

                    //当前版本已停用组织
                    HRBaseServiceHelper orgHelper = new HRBaseServiceHelper("haos_adminorgdetail");
                    DynamicObject[] disableOrgs = orgHelper.load("name,datastatus", boidFilter.and(isCurrentFilter).and(enableFilter).toArray());

                    //未来版本已停用组织
                    DynamicObject[] disableFutureOrgs = orgHelper.load("name,bsed", new QFilter("boid", "in", orgBoidMap.keySet()).and(notCurrentFilter).and(enableFilter)
                            .and(new QFilter("bsed", ">", new Date())).toArray());

                    // One message per loaded record, each naming that record's organisation.
                    if (!HRObjectUtils.isEmpty(disableOrgs) && disableOrgs.length > 0) {
                        //当前版本已停用组织
                        for (DynamicObject disableOrg : disableOrgs) {
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("行政组织“%s”已停用，请修改。",
                                    "AdminOrgBatchDetailOrgDisableValidator_0", "odc-homs-opplugin", disableOrg.getString("name")));
                        }
                    }
                    if (!HRObjectUtils.isEmpty(disableFutureOrgs) && disableFutureOrgs.length > 0) {
                        //未来版本已停用组织
                        for (DynamicObject disableFutureOrg : disableFutureOrgs) {
                            // The date in the message is the record's bsed value, formatted by
                            // HRDateTimeUtils.
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("行政组织“%1$s”在未来%2$s会停用，不允许调整。",
                                    "AdminOrgBatchDetailOrgDisableValidator_1", "odc-homs-opplugin",
                                    disableFutureOrg.getString("name"), HRDateTimeUtils.formatDate(disableFutureOrg.getDate("bsed"))));
                        }
                    }

                    //校验本单是否已存在停用的组织
                    Long billId = orgDy.getLong("billid");

                    // The billid filter limits the search to rows of the bill this detail row
                    // belongs to.
                    HRBaseServiceHelper billHelper = new HRBaseServiceHelper("homs_batchorgentity");
                    QFilter billIdFilter = new QFilter("billid", "=", billId);

                    // Matches on organisation id from billOrgidMap, not on boid, so only the exact
                    // organisations on the row are considered.
                    QFilter orgIdFilter = new QFilter("adminorg.id", "in", billOrgidMap.keySet());
                    QFilter changeTypeFilter = new QFilter("changetype", "=", OrgBatchChgBillConstants.CHANGE_TYPE_DISABLE);
                    QFilter mergerAndSplitFilter = new QFilter("mergesplitstatus", "=", "2");
                    // Loads rows of this bill whose change type is disable and whose
                    // mergesplitstatus is 2 for one of the row's organisations.
                    DynamicObject[] billDisableOrgs = billHelper.load(billIdFilter.and(orgIdFilter).and(changeTypeFilter).and(mergerAndSplitFilter).toArray());

                    // When this condition holds, the loop walks those disable rows and reports each
                    // one's organisation.
                    if ((!HRObjectUtils.isEmpty(billDisableOrgs) || billDisableOrgs.length > 0)) {
                        for (DynamicObject billDisableOrg : billDisableOrgs) {
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("行政组织“%s”在本单已停用。",
                                    "AdminOrgBatchDetailOrgDisableValidator_2", "odc-homs-opplugin", billDisableOrg.getString("name")));
                        }
                    }
                }
            }
        }
    }
}
