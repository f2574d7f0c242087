/*
 * Rejects merge entries whose to-be-merged organisations are also disabled in this same batch
 * bill, when such an organisation is already disabled or has no current version, sits in an
 * in-transit bill, or has a future version. validate first gathers the version ids of every
 * tobemergeorg row and finds which of them this bill disables in homs_batchorgentity. It stops if
 * there are none. Otherwise it maps version id to boid and bulk-loads current versions, in-transit
 * bills and future versions by boid. It then walks the rows again and reports each failed check on
 * the entity that owns the row.
 */
package kd.hr.homs.opplugin.web.orgbatch.validator;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.adminorg.models.OrgBatchCheckDto;
import kd.hr.haos.business.domain.adminorg.service.impl.OrgRepository;
import kd.hr.haos.business.domain.adminorg.util.AdminOrgProcessBillHelper;
import kd.hr.haos.business.domain.future.AdminOrgFutureHelper;
import kd.hr.hbp.business.bizrule.validate.validator.AbstractHRBizRuleBaseValidator;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;

/**
 * 待合并组织中在本单停用的组织校验：组织已停用或不存在、在途单据、未来停用
 */
public class OrgMergeSplitDisableValidator extends AbstractHRBizRuleBaseValidator {

    private final String default_msg = ResManager.loadKDString("行政组织“%1$s”已停用或不存在，请修改。", "OrgMergeSplitDisableValidator_0", "odc-homs-opplugin");
    private final String process_bill_msg = ResManager.loadKDString("行政组织“%1$s”已存在在途单据[%2$s]的%3$s中，不允许同时对组织进行多种变动操作。", "OrgMergeSplitDisableValidator_1", "odc-homs-opplugin");
    private final String future_eff_msg = ResManager.loadKDString("行政组织“%1$s”在未来%2$s会停用，不允许调整。", "OrgMergeSplitDisableValidator_2", "odc-homs-opplugin");
    private final HRBaseServiceHelper entityHelper = new HRBaseServiceHelper("homs_batchorgentity");

    @Override
    public void validate() {
        // Ids from all entities are pooled into one set, so the bill entries and the organisation
        // data are each loaded with one query rather than once per row.
        Set<Long> toBeMergeOrgIds = Sets.newHashSetWithExpectedSize(getDataEntities().length);
        String billIdStr = this.getOption().getVariableValue("OP_BILL_ID_KEY");
        // 待合并组织ID
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject mergeDy = dataEntity.getDataEntity();
            DynamicObjectCollection toBeMergeOrgDys = mergeDy.getDynamicObjectCollection("tobemergeorg");
            for (DynamicObject toBeMergeOrgDy : toBeMergeOrgDys) {
                // fbasedataid.id is the organisation version id; later it is matched against the
                // adminorg.id of the bill entries.
                toBeMergeOrgIds.add(toBeMergeOrgDy.getLong("fbasedataid.id"));
            }
        }
        // 查询组织本单停用数据
        QFilter filter = new QFilter("billid", "=", Long.valueOf(billIdStr));
        filter.and("changetype", "=", OrgBatchChgBillConstants.CHANGE_TYPE_DISABLE);
        filter.and("adminorg.id", "in", toBeMergeOrgIds);
        // 本单停用数据
        DynamicObject[] disableOrgEntryDys = entityHelper.loadDynamicObjectArray(new QFilter[]{filter});
        // Nothing needs checking when no to-be-merged organisation is disabled in this bill, and
        // returning here also skips all the loading below.
        if (disableOrgEntryDys.length == 0) {
            return;
        }
        // If the bill holds several disable rows for one organisation, the merge function keeps
        // the first, so that row's name appears in the messages.
        Map<Long, DynamicObject> disableOrgEntryMap = Arrays.stream(disableOrgEntryDys).collect(Collectors.toMap(dy -> dy.getLong("adminorg.id"), dy -> dy, (o1, o2) -> o1));
        // 待合并组织版本信息
        OrgRepository orgRepository = OrgRepository.getInstance();
        DynamicObject[] orgVersionDys = orgRepository.loadByPks(toBeMergeOrgIds);
        // 待合并组织boId
        Map<Long, Long> versionIdToBoIdMap = Maps.newHashMapWithExpectedSize(orgVersionDys.length);
        for (DynamicObject orgVersionDy : orgVersionDys) {
            versionIdToBoIdMap.put(orgVersionDy.getLong("id"), orgVersionDy.getLong("boid"));
        }
        // 待合并组织当前版本数据
        DynamicObject[] orgBoDys = orgRepository.loadCurrentVersionOrgDys(versionIdToBoIdMap.values());
        Map<Long, DynamicObject> boIdToDyMap = Arrays.stream(orgBoDys).collect(Collectors.toMap(dy -> dy.getLong("boid"), dy -> dy));
        // 查询在途单据
        List<OrgBatchCheckDto> orgBatchCheckDtoList = AdminOrgProcessBillHelper.queryBillOrgList();
        // Grouping by boid lets every in-transit bill touching an organisation produce its own
        // message below.
        Map<Long, List<OrgBatchCheckDto>> processOrgMap = orgBatchCheckDtoList.stream().collect(Collectors.groupingBy(OrgBatchCheckDto::getAdminOrgBoid));
        // 未来生效版本
        Map<Long, DynamicObject> futureDisableOrgMap = AdminOrgFutureHelper.queryExistFutureVersionBoByBoIdList(versionIdToBoIdMap.values());
        // 具体校验及报错提示信息
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject mergeDy = dataEntity.getDataEntity();
            DynamicObjectCollection toBeMergeOrgDys = mergeDy.getDynamicObjectCollection("tobemergeorg");
            for (DynamicObject toBeMergeOrgDy : toBeMergeOrgDys) {
                long orgVersionId = toBeMergeOrgDy.getLong("fbasedataid.id");
                DynamicObject disableOrgEntryDy = disableOrgEntryMap.get(orgVersionId);
                // Only organisations disabled in this bill are checked; other to-be-merged rows
                // pass without error.
                if (null == disableOrgEntryDy) {
                    continue;
                }
                String name = disableOrgEntryDy.getString("name");
                Long orgBoId = versionIdToBoIdMap.get(orgVersionId);
                DynamicObject orgBoDy = boIdToDyMap.get(orgBoId);
                // 组织校验
                if (orgBoDy == null) {
                    String msg = String.format(Locale.ROOT, default_msg, name);
                    this.addErrorMessage(dataEntity, msg);
                } else if ("0".equals(orgBoDy.getString("enable"))) {
                    String msg = String.format(Locale.ROOT, default_msg, name);
                    this.addErrorMessage(dataEntity, msg);
                }
                List<OrgBatchCheckDto> batchCheckDtoList = processOrgMap.get(orgBoId);
                if (batchCheckDtoList != null) {
                    for (OrgBatchCheckDto orgBatchCheckDto : batchCheckDtoList) {
                        String msg = String.format(Locale.ROOT, process_bill_msg, name, orgBatchCheckDto.getBillNo(), orgBatchCheckDto.getChangeTypeName());
                        this.addErrorMessage(dataEntity, msg);
                    }
                }
                DynamicObject futureDy = futureDisableOrgMap.get(orgBoId);
                if (futureDy != null) {
                    // The bsed date of the future version is formatted into the message.
                    String msg = String.format(Locale.ROOT, future_eff_msg, name, HRDateTimeUtils.formatDate(futureDy.getDate("bsed")));
                    this.addErrorMessage(dataEntity, msg);
                }
            }
        }
    }

}
