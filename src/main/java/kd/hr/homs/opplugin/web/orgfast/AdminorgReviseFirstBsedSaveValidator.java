/*
 * Blocks a revision that moves an organization's earliest effective date later than the date
 * stored on its current version. It collects the boids of all entities, queries the
 * current-version rows in one call and builds a boid-to-date map. It then compares each entity's
 * firstbsed, truncated to the day, with the mapped date.
 */
package kd.hr.homs.opplugin.web.orgfast;

import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.adminorg.service.impl.OrgRepository;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * 组织修订-最早生效日期校验
 */
public class AdminorgReviseFirstBsedSaveValidator extends AbstractValidator {
    @Override
    public void validate() {
        // A set drops duplicate boids when several entities belong to one organization.
        Set<Long> boids = Arrays.stream(this.getDataEntities())
                .map(extendedDataEntity -> extendedDataEntity.getDataEntity().getLong("boid"))
                .collect(Collectors.toSet());

        QFilter qFilter = new QFilter("id", "in", boids);
        // Matches rows whose id equals one of the boids and that are marked as the current
        // version.
        qFilter.and(new QFilter("iscurrentversion", "=", true));
        DynamicObject[] dynamicObjects = OrgRepository.getInstance()
                .queryOrgOriginal("firstbsed, boid", qFilter.toArray());

        //当前版本对应的原数据的最早生效日期
        Map<Long, Date> boidFirstBsedMap = Arrays.stream(dynamicObjects)
                .collect(Collectors.toMap(dynamicObject -> dynamicObject.getLong("boid"),
                        dynamicObject -> dynamicObject.getDate("firstbsed")));

        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            //最早生效日期
            Date currentFirstbsed = HRDateTimeUtils.truncateDate(dataEntity.getDate("firstbsed"));

            //当前版本最早生效日期
            Date dbFirstbsed = HRDateTimeUtils.truncateDate(boidFirstBsedMap.get(dataEntity.getLong("boid")));
            //修订日期不能大于原最早生效日期
            if (currentFirstbsed != null && dbFirstbsed != null &&
                    HRDateTimeUtils.dayAfter(currentFirstbsed, dbFirstbsed)) {
                this.addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("最早生效日期只能往前修订，请修改。", "AdminorgReviseFirstBsedSaveValidator_0",
                                "odc-homs-opplugin")
                );
            }
        }
    }
}
