/*
 * Validates organization-chart card style records before they are accepted. validate walks each
 * data entity through four independent checks, and every failed check adds its own fatal error, so
 * one record can collect several messages. The entry and separator checks only read the record
 * itself. The name and number checks query saved homs_cardstyle_new records that are enabled and
 * share the same card dimension. The separator pattern is compiled once in the static block and
 * shared by every call.
 */
package kd.hr.homs.opplugin.web.orgchart;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

public class OrgChartCardStyleValidator extends HRDataBaseValidator {

    /**
     * 分割符
     */
    private static final char[] SPECIAL_SEPARATORS = new char[] {'!', '_', '/', '\\'};
    /**
     * 特殊分割符正则
     */
    private static final Pattern SPECIAL_SEPARATORS_REGEX;


    static {
        // For the four separators this builds the pattern \!+|\_+|\/+|\\+, with each character
        // escaped so that slash and backslash are matched literally; a name such as "A_B" or "A/B"
        // is found by the pattern.
        StringBuilder stringBuffer = new StringBuilder();
        for (int i = 0; i < SPECIAL_SEPARATORS.length; i++) {
            stringBuffer.append('\\').append(SPECIAL_SEPARATORS[i]).append('+');
            if (i < SPECIAL_SEPARATORS.length - 1) {
                stringBuffer.append('|');
            }
        }
        SPECIAL_SEPARATORS_REGEX = Pattern.compile(stringBuffer.toString());
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        validateCardStyle(dataEntities);
    }

    private void validateCardStyle(ExtendedDataEntity[] dataEntities) {
        // All four checks run for every entity, and none is skipped when an earlier one has
        // already failed.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObjectCollection orgentryentity = dataEntity.getDataEntity().getDynamicObjectCollection("orgentryentity");
            DynamicObjectCollection cardentryentity = dataEntity.getDataEntity().getDynamicObjectCollection("cardentryentity");
            validateOrgentryentity(orgentryentity, dataEntity);
            validateCardentryentity(cardentryentity, dataEntity);
            validateCardNameEffective(dataEntity);
            validateNumberUnique(dataEntity);
        }
    }

    private void validateNumberUnique(ExtendedDataEntity dataEntity) {
        DynamicObject dy = dataEntity.getDataEntity();
        long carddimension = dy.getLong("carddimension.id");
        HRBaseServiceHelper helper = new HRBaseServiceHelper("homs_cardstyle_new");
        QFilter carddimensionFilter = new QFilter("carddimension", "=", carddimension);
        QFilter numberFilter = new QFilter("number", "=", dy.getString("number"));
        // Excluding the record's own id lets an existing style be saved again with an unchanged
        // number, while another enabled style in the same dimension with that number is rejected.
        QFilter idFilter = new QFilter("id", "!=", dy.getLong("id"));
        QFilter enableFilter = new QFilter("enable", "=", "1");
        DynamicObject[] querys = helper.query("number,id",new QFilter[]{carddimensionFilter, enableFilter, numberFilter, idFilter});
        if (querys != null && querys.length > 0) {
            String errorMsg = ResManager.loadKDString("卡片样式编码“%s”已存在，请修改。", "OrgChartCardStyleValidator_4", "odc-homs-opplugin");
            addFatalErrorMessage(dataEntity, String.format(Locale.ROOT, errorMsg, dy.getString("number")));
        }
    }

    private void validateCardNameEffective(ExtendedDataEntity dataEntity) {
        DynamicObject dy = dataEntity.getDataEntity();
        String  localeValue = dy.getString("name");
        // Both the separator check and the duplicate-name check are skipped when the name is
        // empty, so an empty name passes this method.
        if (HRStringUtils.isNotEmpty(localeValue)){
            Matcher matcher = SPECIAL_SEPARATORS_REGEX.matcher(localeValue);
            if (matcher.find()) {
                String message = ResManager.loadKDString("卡片样式名称不允许有特殊的分隔符（!_/\\），请修改。",
                        "OrgChartCardStyleValidator_2", "odc-homs-opplugin");
                addFatalErrorMessage(dataEntity, message);
            }
            String name = dy.getString("name");
            QFilter fieldFilter = new QFilter("enable", "=", "1").and(new QFilter("name", "=", name));
            fieldFilter.and(new QFilter("carddimension", "=", dy.getLong("carddimension.id")));
            HRBaseServiceHelper helper = new HRBaseServiceHelper("homs_cardstyle_new");
            DynamicObject objColl = helper.queryOne("id,name",
                    new QFilter[] {fieldFilter});
            // A match with the same id is the record itself being saved again, so only a different
            // enabled style with this name in the same card dimension counts as a duplicate.
            if (objColl != null && dy.getLong("id") != objColl.getLong("id")) {
                addFatalErrorMessage(dataEntity, ResManager.loadKDString("同一卡片维度下，卡片样式名称不能重复。", "OrgChartCardStyleValidator_3", "odc-homs-opplugin"));
            }
        }
    }

    private void validateCardentryentity(DynamicObjectCollection cardentryentity, ExtendedDataEntity dataEntity) {
        // An empty collection means no card layout rows were entered, which blocks the record with
        // a request to set the card style.
        if (cardentryentity.isEmpty()){
            String message = ResManager.loadKDString("请设置卡片样式。", "OrgChartCardStyleValidator_0",
                    "odc-homs-opplugin");
            addFatalErrorMessage(dataEntity, message);
        }
    }


    private void validateOrgentryentity(DynamicObjectCollection orgentryentity, ExtendedDataEntity dataEntity) {
        if (orgentryentity.isEmpty()){
            String message = ResManager.loadKDString("请添加适用组织范围。", "OrgChartCardStyleValidator_1", "odc-homs-opplugin");
            addFatalErrorMessage(dataEntity, message);
        }
    }
}
