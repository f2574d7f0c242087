/*
 * Blocks an operation on card styles that are referenced by chart style entries or marked as
 * preset, adding a fatal error to each affected entity. validate picks a localized operation name
 * from the operate key, then runs the reference check followed by the preset check. An entity can
 * receive both errors. Operate keys other than delete and disable leave the name empty.
 */
package kd.hr.homs.opplugin.web.orgchart;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

/**
 *
 * 卡片样式校验器
 *  1.卡片样式是否被结构图引用。
 *  2.卡片样式是否为预置数据。
 * */
public class OrgChartCardStyleDisableValidator extends HRDataBaseValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        String operationName = "";
        if ("delete".equals(getOperateKey())) {
            operationName = ResManager.loadKDString("删除", "OrgChartCardStyleDisableValidator_2",
                    "odc-homs-opplugin");
        } else if ("disable".equals(getOperateKey())) {
            operationName = ResManager.loadKDString("禁用", "OrgChartCardStyleDisableValidator_3",
                    "odc-homs-opplugin");
        }

        validateCardStyleDisable(dataEntities, operationName);
        validateIssyspreset(dataEntities, operationName);
    }

    /**
     * 判定卡片样式为预置数据时操作不允许删除或禁用
     *
     * @param dataEntities  操作的数据
     * @param operationName 操作名称
     */
    private void validateIssyspreset(ExtendedDataEntity[] dataEntities, String operationName) {
        // Queries only the rows among the batch ids that have issyspreset set, so an empty result
        // means nothing to report.
        List<Long> cardids = Arrays.stream(dataEntities)
                .map(extendedDataEntity -> extendedDataEntity.getDataEntity().getLong("id"))
                .collect(Collectors.toList());
        HRBaseServiceHelper helper = new HRBaseServiceHelper("homs_cardstyle_new");
        QFilter idFilter = new QFilter("id", "in", cardids);
        QFilter issyspresetFilter = new QFilter("issyspreset", "=", '1');
        DynamicObject[] dynamicObjects = helper.queryOriginalArray("issyspreset, number, id", idFilter.and(issyspresetFilter).toArray());
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return;
        }
        // Ids of preset styles; each batch entity whose id is in this list gets the preset error.
        List<Long> collect = Arrays.stream(dynamicObjects).map(dy -> dy.getLong("id")).collect(Collectors.toList());
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dy = dataEntity.getDataEntity();
            long id = dy.getLong("id");
            if (collect.contains(id)) {
                String message = ResManager.loadKDString("该卡片样式为预置数据，不能“%s”。",
                        "OrgChartCardStyleDisableValidator_1", "odc-homs-opplugin", operationName);
                this.addFatalErrorMessage(dataEntity, message);
            }
        }
    }

    /**
     * Finds the card style ids used by any row in t_homs_chartstyleentry with one parameterized IN
     * query, then flags each batch entity whose id appears there.
     */
    private void validateCardStyleDisable(ExtendedDataEntity[] dataEntities, String operationName) {
        List<Long> cardids = Arrays.stream(dataEntities)
                .map(extendedDataEntity -> extendedDataEntity.getDataEntity().getLong("id"))
                .collect(Collectors.toList());
        StringBuilder selectSql = new StringBuilder();
        selectSql.append("select fcardstyleid from t_homs_chartstyleentry where fcardstyleid in (");
        cardids.forEach(cardstyleid -> {
            // One placeholder per id; three ids give in (?,?,?) once the trailing comma is removed
            // below.
            selectSql.append('?').append(',');
        });
        selectSql.deleteCharAt(selectSql.length() - 1);
        selectSql.append(')');
        // The ids are bound in list order to the placeholders, and try-with-resources closes the
        // DataSet after the rows are read.
        try (DataSet rs = HRDBUtil.queryDataSet("t_homs_chartstyleentry", new DBRoute("hr"), selectSql.toString(), cardids.toArray(new Long[0]))) {
            Iterator<Row> iterator = rs.iterator();
            // May hold the same id several times when a style is used by several entries; contains
            // still matches it.
            List<Long> usingCards = new ArrayList<>();
            while (iterator.hasNext()) {
                Row row = iterator.next();
                Long cardstyleid = row.getLong("fcardstyleid");
                usingCards.add(cardstyleid);
            }
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject cardStyle = dataEntity.getDataEntity();
                if (usingCards.contains(cardStyle.getLong("id"))) {
                    String message = ResManager.loadKDString("该卡片样式已被结构图样式引用，不能“%s”。",
                            "OrgChartCardStyleDisableValidator_0", "odc-homs-opplugin", operationName);
                    this.addFatalErrorMessage(dataEntity, message);
                }
            }
        }
    }
}
