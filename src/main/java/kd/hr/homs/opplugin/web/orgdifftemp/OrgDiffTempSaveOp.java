/*
 * Saves edits made on the organization difference page and records the structure changes they
 * cause. Before the records are written, the old parent organization of each one is read from the
 * stored homs_orgdifftemp rows. Each record then gets its company area from its city's country, is
 * marked as changed, and adds an OrgTempBean pairing its old and new parent. SynPlatform2HrHelper
 * turns these beans into changed structure records, which are updated in the same transaction when
 * there are any.
 */
package kd.hr.homs.opplugin.web.orgdifftemp;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.opplugin.web.HRCoreBaseBillOp;
import kd.hr.homs.business.domain.orgdifftemp.models.OrgTempBean;
import kd.hr.homs.business.domain.orgdifftemp.service.SynPlatform2HrHelper;
import kd.hr.homs.common.constants.orgdifftemp.OrgDiffTempConstants;
import kd.hr.homs.opplugin.web.orgdifftemp.validate.OrgDiffTempSaveValidator;

/**
 * 差异页面保存操作
 */
public final class OrgDiffTempSaveOp extends HRCoreBaseBillOp implements OrgDiffTempConstants {
    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        e.addValidator(new OrgDiffTempSaveValidator());
    }
    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        e.getFieldKeys().addAll(Arrays.asList("status","enable","parent","ischange","org","adminorgtype","corporateorg","adminorglayer",
                "adminorgfunction","safelevel","safetype","workplace"));
    }

    @Override
    public void beginOperationTransaction(final BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        List<OrgTempBean> orgTempList = Lists.newArrayListWithExpectedSize(dataEntities.length);
        // The old parents come from the stored rows, so they reflect the state before this save
        // rather than the values being saved.
        Map<Long, Long> id4OldParentIdMap = getId4OldParentIdMap(dataEntities);
        for (DynamicObject dataEntity : dataEntities) {
            setCompanyArea(dataEntity);
            dataEntity.set("ischange","1");
            assembleOrgTempList(orgTempList, id4OldParentIdMap, dataEntity);
        }
        // 计算本次变更产生的组织结构变化
        DynamicObject[] structArrays = SynPlatform2HrHelper.getChangedStructs(orgTempList);
        // 这里保存结构变更
        if (structArrays != null && structArrays.length > 0) {
            SaveServiceHelper.update(structArrays);
        }
    }

    private void assembleOrgTempList(final List<OrgTempBean> orgTempList, final Map<Long, Long> id4OldParentIdMap,
                                     final DynamicObject dataEntity) {
        long id = dataEntity.getLong("id");
        // A record that is not yet stored has no entry, so its old parent id is null. For example,
        // record 100 stored under parent 10 and now placed under parent 20 gives OrgTempBean(100,
        // 10, 20).
        Long oldParentOrgId = id4OldParentIdMap.get(id);
        long curParentOrgId = dataEntity.getLong("parentorg.id");

        OrgTempBean orgTempBean = new OrgTempBean(id, oldParentOrgId, curParentOrgId);
        // 集合中只保存单个变化信息
        orgTempList.add(orgTempBean);
    }

    /**
     * 查询原始父级组织id
     */
    private Map<Long, Long> getId4OldParentIdMap(final DynamicObject[] dataEntities) {
        // Ids are deduplicated before the in-query and each returned row has a unique id, so the
        // collector below never meets a duplicate key.
        Set<Long> idSet = Arrays.stream(dataEntities).map(dyn -> dyn.getLong("id")).collect(Collectors.toSet());
        HRBaseServiceHelper orgDiffTempHelper = new HRBaseServiceHelper("homs_orgdifftemp");
        QFilter idFilter = new QFilter("id", "in", idSet);
        DynamicObject[] orgDiffTempDyns = orgDiffTempHelper.query("id, parentorg", new QFilter[] {idFilter});
        return Arrays.stream(orgDiffTempDyns)
                .collect(Collectors.toMap(dyn -> dyn.getLong("id"), dyn -> dyn.getLong("parentorg.id")));
    }

    /**
     * 所属地区需要设置成所在地区的国家
     */
    private void setCompanyArea(final DynamicObject dataEntity) {
        DynamicObject cityDyn = dataEntity.getDynamicObject("city");
        // Without a city the company area is left unchanged.
        if (Objects.nonNull(cityDyn)) {
            long countryId = cityDyn.getLong("country.id");
            dataEntity.set("companyarea",countryId);
        }
    }
}
