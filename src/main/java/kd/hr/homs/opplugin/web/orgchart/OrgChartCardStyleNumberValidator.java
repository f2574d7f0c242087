/*
 * Rejects enabling card styles whose number clashes, first within the batch and then against
 * stored records. Entities already enabled are skipped. The rest are grouped by number, and every
 * member of a group larger than one gets a fatal error. A lone entity is checked against the
 * database by validateNumberUnique. Nothing is checked for operate keys other than enable.
 */
package kd.hr.homs.opplugin.web.orgchart;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

/**
 * 结构图卡片样式-唯一性校验-编码
 */
public class OrgChartCardStyleNumberValidator extends HRDataBaseValidator {
    @Override
    public void validate() {
        String operateKey = this.getOperateKey();
        if (HRStringUtils.equals("enable", operateKey)) {
            // Groups the not-yet-enabled entities by number to find duplicates inside this batch.
            Map<String, List<ExtendedDataEntity>> map = new HashMap<>(dataEntities.length);
            for (ExtendedDataEntity dataEntity : dataEntities) {
                // 仅校验未启用的数据
                if (!"1".equals(dataEntity.getDataEntity().getString("enable"))) {
                    String number = dataEntity.getDataEntity().getString("number");
                    List<ExtendedDataEntity> list = map.getOrDefault(number, new ArrayList<>());
                    list.add(dataEntity);
                    map.put(number, list);
                }
            }

            map.forEach((number, list) -> {
                // Batch duplicates are all flagged and skip the database check.
                if (list.size() > 1) {
                    list.forEach(dataEntity -> {
                        String errorMsg = ResManager.loadKDString("卡片样式编码“%s”已存在，请修改。", "OrgChartCardStyleValidator_4", "odc-homs-opplugin");
                        this.addFatalErrorMessage(dataEntity, String.format(Locale.ROOT, errorMsg, number));
                    });
                } else {
                    validateNumberUnique(list.get(0));
                }
            });
        }
    }

    /**
     * Loads all stored cards with the same number, groups them by carddimension id, and fails when
     * the entity's own record and another enabled record share a dimension. For example, id 5 and
     * enabled id 7 under one dimension give an error; if id 7 sits under another dimension, there
     * is none. The method stops after the first error.
     */
    private void validateNumberUnique(ExtendedDataEntity dataEntity) {
        DynamicObject dy = dataEntity.getDataEntity();
        HRBaseServiceHelper helper = new HRBaseServiceHelper("homs_cardstyle_new");
        QFilter numberFilter = new QFilter("number", "=", dy.getString("number"));
        long id = dy.getLong("id");
        DynamicObject[] querys = helper.query("number,id, carddimension.id, enable",
                numberFilter.toArray());
        if (querys != null && querys.length > 0) {
            Map<Long, List<DynamicObject>> cardMap = Arrays.stream(querys).collect(Collectors
                    .groupingBy(card -> card.getLong("carddimension.id")));
            for (Map.Entry<Long, List<DynamicObject>> entry : cardMap.entrySet()) {
                List<DynamicObject> cards = entry.getValue();
                Optional<DynamicObject> current = cards.stream().filter(card -> card.getLong("id") == id).findAny();
                Optional<DynamicObject> exist = cards.stream().filter(card -> "1".equals(card.getString("enable")) && card.getLong("id") != id).findAny();
                if (current.isPresent() && exist.isPresent()) {
                    String errorMsg = ResManager.loadKDString("卡片样式编码“%s”已存在，请修改。", "OrgChartCardStyleValidator_4", "odc-homs-opplugin");
                    this.addFatalErrorMessage(dataEntity, String.format(Locale.ROOT, errorMsg, dy.getString("number")));
                    return;
                }
            }
        }
    }
}
