/*
 * The fields a difference-pool record must have before it is enabled, with their labels.
 */
package kd.hr.homs.common.enums;

import kd.bos.dataentity.resource.ResManager;

public enum OrgDiffTempRequiredEnum {
    NUMBER("number", "编码", "OrgDiffTempRequiredEnum_0"),
    NAME("name", "名称", "OrgDiffTempRequiredEnum_1"),
    BSED("bsed", "生效日期", "OrgDiffTempRequiredEnum_2"),
    ADMIN_ORG_TYPE("adminorgtype", "行政组织类型", "OrgDiffTempRequiredEnum_3"),
    PARENT_ORG("parentorg", "上级行政组织", "OrgDiffTempRequiredEnum_4");

    private final String fieldCode;
    private final String fieldName;
    private final String key;

    OrgDiffTempRequiredEnum(String fieldCode, String fieldName, String key) {
        this.fieldCode = fieldCode;
        this.fieldName = fieldName;
        this.key = key;
    }

    /** The label of the field, or the code itself for a field that is not required. */
    public static String getFieldNameByFieldCode(String fieldCode) {
        for (OrgDiffTempRequiredEnum field : values()) {
            if (field.fieldCode.equals(fieldCode)) {
                return ResManager.loadKDString(field.fieldName, field.key, "odc-homs-common");
            }
        }
        return fieldCode;
    }
}
