/*
 * Rejects batch bill rows whose localized organization name is the same as that of another
 * organization under the same parent in the same bill. If the system parameter for ignoring name
 * uniqueness is set, nothing is checked. The first check reads the JSON option
 * OP_BILL_CHILD_NAMES_MAP, nested as parent boid, then child id, then language, then name, and
 * compares each row's names with its siblings'. The second check runs only on import. It loads the
 * bill's stored entries under the same parent, leaving out the current organization, and compares
 * combo keys of parent, language and name built by OrgBatchBillCheckHelper. Both checks add the
 * same message.
 */
package kd.hr.homs.opplugin.web.orgbatch.validator;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.common.service.impl.SystemParamHelper;
import kd.hr.haos.common.constants.MultiLangEnum;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.domain.orgbatch.repository.OrgBatchBillCheckHelper;

public class AdminOrgBatchDetailNameValidator extends AbstractValidator {


    @Override
    public void validate() {

        boolean ignoreOrgNameUnique = SystemParamHelper.getIgnoreOrgNameUniqueParameter();
        //忽略组织名称唯一性时不需要校验
        if (ignoreOrgNameUnique) {
            return;
        }

        OperateOption option = this.validateContext.getOption();

        String billOrgNameMapStr = option.getVariableValue("OP_BILL_CHILD_NAMES_MAP","");

        if(HRStringUtils.isNotEmpty(billOrgNameMapStr)){

            JSONObject parentBoIdToChildNameMap = JSONObject.parseObject(billOrgNameMapStr);

            // Errors are keyed as orgBoId + "_" + language, so an organization gets at most one
            // message per language. For example, if boid 100 matches two siblings in language L,
            // only one message is added, under the key "100_L".
            Set<String> errorIds = Sets.newHashSetWithExpectedSize(this.getDataEntities().length);

            for (ExtendedDataEntity data:this.getDataEntities()) {
                DynamicObject orgDy = data.getDataEntity();
                DynamicObject parentOrgDy = orgDy.getDynamicObject("parentorg");
                ILocaleString orgNameMap = orgDy.getLocaleString("name");
                long orgId = orgDy.getLong("adminorg.id");
                long orgBoId = orgDy.getLong("adminorg.boid");
                //父级组织为空的时候不需要检查了
                if(parentOrgDy == null){
                    // A row with no parent has no siblings to compare with, and the import check
                    // further down handles it separately.
                    continue;
                }
                long parentOrgBoId = parentOrgDy.getLong("boid");
                String parentOrgName = parentOrgDy.getString("name");
                //父级组织下当前需要批量处理的所有组织
                JSONObject childNameMap = parentBoIdToChildNameMap.getJSONObject(String.valueOf(parentOrgBoId));
                if(childNameMap == null){
                    continue;
                }
                for(String childId:childNameMap.keySet()){
                    //排除自己
                    if(childId.equals(String.valueOf(orgId)) || childId.equals(String.valueOf(orgBoId))){
                        continue;
                    }
                    //子级组织名称
                    JSONObject nameMap = childNameMap.getJSONObject(childId);

                    for(Map.Entry<String,String> nameEntry:orgNameMap.entrySet()){
                        String lang = nameEntry.getKey();
                        // The GLang entry of the row's locale string is left out; only the other
                        // language keys are compared.
                        if("GLang".equals(lang)){
                            continue;
                        }
                        String childName = nameMap.getString(lang);
                        // An empty sibling name never matches, and the comparison is exact and
                        // case-sensitive.
                        if(HRStringUtils.isNotEmpty(childName) && childName.equals(nameEntry.getValue()) && !errorIds.contains(orgBoId+"_"+lang)){

                            this.addErrorMessage(data, ResManager.loadKDString("本单中“%1$s”下已存在%2$s名称为“%3$s”的行政组织，请修改。",
                                    "AdminOrgBatchDetailNameValidator_0", "odc-homs-opplugin", parentOrgName, MultiLangEnum.getName(lang), childName));

                            errorIds.add(orgBoId+"_"+lang);//避免重复message
                        }

                    }
                }

            }

        }


        /**
         * 导入时校验，若本单同一上级下已存在同语言同名称的行政组织，则校验不通过。
         */
        if(option.containsVariable("isimport")){
            if(Boolean.parseBoolean(option.getVariableValue("isimport"))){
                Arrays.stream(this.getDataEntities()).forEach(extendedDataEntity -> {
                    DynamicObject adminOrg = extendedDataEntity.getDataEntity();
                    long parentId = adminOrg.getLong("parentorg.id");
                    String parentOrgName = adminOrg.getString("parentorg.name");
                    long billid = adminOrg.getLong("billid");
                    long adminorgId = adminOrg.getLong("adminorg.id");

                    // Only languages that appear as keys of this map are checked, and the map's
                    // value is shown as the language name in the message. It is rebuilt for every
                    // row.
                    Map<String, String> multiNameMap = OrgBatchBillCheckHelper.assembleMultiName();

                    // This runs one query per imported row.
                    Set<String> currentOrgNameKeySet = queryCurrentOrgNameKeySet(parentId, billid,adminorgId);
                    OrmLocaleValue nameOrm = (OrmLocaleValue)adminOrg.get("name");

                    for (Map.Entry<String, String> entry : nameOrm.entrySet()) {
                        String ormKey = entry.getKey();
                        String orgName = entry.getValue();
                        if (multiNameMap.containsKey(ormKey) && !HRStringUtils.isEmpty(orgName)) {
                            String adminMultiNameKey = OrgBatchBillCheckHelper.generateMultiNameComboKey(parentId, ormKey, orgName);
                            // An empty key set means no stored sibling under this parent, so no
                            // error is possible; otherwise the row is rejected only if its combo
                            // key is in the set.
                            if (!currentOrgNameKeySet.isEmpty()) {
                                if (!currentOrgNameKeySet.contains(adminMultiNameKey)) {
                                    continue;
                                }

                                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("本单中“%1$s”下已存在%2$s名称为“%3$s”的行政组织，请修改。",
                                        "AdminOrgBatchDetailNameValidator_0", "odc-homs-opplugin", parentOrgName, multiNameMap.get(ormKey), orgName));
                            }
                        }
                    }
                });

            }
        }

    }



    /**
     * Restricts the lookup to this bill and this parentorg id, and excludes entries of the current
     * adminorg.id, so the row is never compared with its own stored entry.
     */
    private Set<String> queryCurrentOrgNameKeySet(Long parentOrgId,Long billId,Long orgId){
        HRBaseServiceHelper entryHelper = new HRBaseServiceHelper("homs_batchorgentity");
        QFilter billIdFilter = new QFilter("billid", "=", billId);
        QFilter parentFilter = new QFilter("parentorg", "=", parentOrgId);
        QFilter orgIdFilter = new QFilter("adminorg.id", "<>", orgId);
        QFilter[] qFilters = {parentFilter, billIdFilter,orgIdFilter};
        return queryOrgNameKeySet(entryHelper, qFilters);
    }

    private Set<String> queryOrgNameKeySet(HRBaseServiceHelper helper, QFilter[] qFilters) {

        Set<String> orgNameKeySet = new HashSet<>(10);
        DynamicObject[] orgArr = helper.loadDynamicObjectArray(qFilters);
        /**
         * mergesplitstatus 为0或1的数据
         * key: adminorg_id value：当前组织
         */
        Map<Long, DynamicObject> unSafeAndDeleteDataMap = Arrays.stream(orgArr).filter(org -> HRStringUtils.equals(org.getString("mergesplitstatus"), "0") || HRStringUtils.equals(org.getString("mergesplitstatus"), "1"))
                .collect(Collectors.toMap(org -> org.getLong("adminorg.id"), org -> org));

        // If an organization has a status 0 or 1 entry, the keys come from that entry, and only
        // when its status is 0; a status 1 entry adds nothing. Other organizations add their own
        // keys. For example, org 7 with a status 1 entry is ignored, while org 8 with only a
        // status 2 entry is counted.
        for (DynamicObject dynamicObject : orgArr) {
            long orgId = dynamicObject.getLong("adminorg.id");
            if (unSafeAndDeleteDataMap.containsKey(orgId)) {
                DynamicObject data = unSafeAndDeleteDataMap.get(orgId);
                String status = data.getString("mergesplitstatus");
                //仅状态为0的数据参与名称校验
                if (HRStringUtils.equals("0", status)) {
                    Set<String> comboKeys = OrgBatchBillCheckHelper.assembleMultiNameComboKey(data);
                    orgNameKeySet.addAll(comboKeys);
                }
            } else {
                Set<String> comboKeys = OrgBatchBillCheckHelper.assembleMultiNameComboKey(dynamicObject);
                orgNameKeySet.addAll(comboKeys);
            }

        }
        return orgNameKeySet;
    }

}
