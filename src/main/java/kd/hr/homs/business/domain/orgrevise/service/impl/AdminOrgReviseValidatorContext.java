/*
 * The rules a revise must keep on the properties it changes: a changed name holds no separator
 * and no other current organisation under the same parent has it; a changed number is used by no
 * other current organisation; a changed parent, only on the latest version, is neither the
 * organisation nor one of its descendants and is enabled. Each broken rule gives one finding.
 */
package kd.hr.homs.business.domain.orgrevise.service.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.adminorg.service.impl.OrgRepository;
import kd.hr.homs.business.domain.orgbatch.repository.OrgBatchBillCheckHelper;
import kd.hr.homs.business.domain.orgfast.models.CycleOrgBean;
import kd.hr.homs.business.utils.PatternUtil;
import kd.hr.homs.common.model.CalibratorBean;

public class AdminOrgReviseValidatorContext {

    private final DynamicObject reviseDy;
    private final List<String> changedProperties;
    private final boolean isCurrentHis;

    public AdminOrgReviseValidatorContext(DynamicObject reviseDy, DynamicObject dbDy, List<String> changedProperties,
                                          boolean isCurrentHis) {
        // The stored copy only told the changed properties apart; the rules read the edited values.
        this.reviseDy = reviseDy;
        this.changedProperties = changedProperties;
        this.isCurrentHis = isCurrentHis;
    }

    public List<CalibratorBean> check() {
        List<CalibratorBean> result = new ArrayList<>();
        long boId = reviseDy.getLong("boid");
        // 其他组织的当前版本
        List<DynamicObject> otherOrgs = Arrays.stream(OrgRepository.getInstance().queryOrgOriginal(
                        "boid,number,name,parentorg,enable", new QFilter("iscurrentversion", "=", "1").toArray()))
                .filter(org -> org.getLong("boid") != boId).collect(Collectors.toList());
        if (changedProperties.contains("name")) {
            String name = reviseDy.getString("name");
            if (PatternUtil.valideName(name)) {
                result.add(new CalibratorBean("行政组织名称不允许有特殊的分隔符（!_/\\），请修改。",
                        "AdminOrgReviseValidatorContext_0"));
            }
            long parentId = reviseDy.getLong("parentorg_id");
            if (otherOrgs.stream().anyMatch(org -> org.getLong("parentorg_id") == parentId
                    && Objects.equals(org.getString("name"), name))) {
                result.add(new CalibratorBean("同一上级行政组织下已存在名称为“%s”的行政组织，请修改。",
                        "AdminOrgReviseValidatorContext_1", name));
            }
        }
        if (changedProperties.contains("number")) {
            String number = reviseDy.getString("number");
            if (otherOrgs.stream().anyMatch(org -> Objects.equals(org.getString("number"), number))) {
                result.add(new CalibratorBean("行政组织编码“%s”已存在，请修改。", "AdminOrgReviseValidatorContext_2", number));
            }
        }
        // 仅最新版本校验上级组织
        long parentId = reviseDy.getLong("parentorg_id");
        if (isCurrentHis && changedProperties.contains("parentorg") && parentId != 0L) {
            checkParent(result, boId, parentId, otherOrgs);
        }
        return result;
    }

    private void checkParent(List<CalibratorBean> result, long boId, long parentId, List<DynamicObject> otherOrgs) {
        Map<Long, List<CycleOrgBean>> orgIdNodesMap = otherOrgs.stream()
                .map(org -> new CycleOrgBean(org.getLong("boid"), org.getLong("parentorg_id")))
                .collect(Collectors.groupingBy(CycleOrgBean::getOrgId));
        Deque<CycleOrgBean> cycle = OrgBatchBillCheckHelper.containsCycle(new CycleOrgBean(boId, parentId),
                orgIdNodesMap, true);
        if (!cycle.isEmpty()) {
            result.add(new CalibratorBean("不能选择自己或者自己的下级行政组织为上级行政组织，请修改。",
                    "AdminOrgReviseValidatorContext_3"));
            return;
        }
        boolean enabled = otherOrgs.stream().anyMatch(org -> org.getLong("boid") == parentId
                && "1".equals(org.getString("enable")));
        if (!enabled) {
            result.add(new CalibratorBean("上级行政组织已停用或不存在，请修改。", "AdminOrgReviseValidatorContext_4"));
        }
    }
}
