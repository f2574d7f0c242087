/*
 * Validates a revise save in stages, each able to stop early. First it checks the current user's
 * operation permission on haos_adminorgdetail in app homs. Then it compares the edited
 * organization with its stored copy, and finally it runs rule checks on the changed properties. It
 * works out whether the edited record is the latest version by comparing the current
 * organization's sourcevid with the edited id, and passes that flag to
 * AdminOrgReviseValidatorContext. Each returned CalibratorBean becomes an error on the first data
 * entity.
 */
package kd.hr.homs.opplugin.web.orgfast;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.haos.business.util.TimeLogger;
import kd.hr.hbp.opplugin.validator.HRCoreBaseBillValidator;
import kd.hr.homs.business.domain.orgfast.repository.AdminOrgFastChgHelper;
import kd.hr.homs.business.domain.orgrevise.service.impl.AdminOrgReviseCompareService;
import kd.hr.homs.business.domain.orgrevise.service.impl.AdminOrgReviseValidatorContext;
import kd.hr.homs.common.model.CalibratorBean;

/**
 * 描述 :  组织修订，保存操作校验器
 */
public class AdminorgReviceSaveValidator extends HRCoreBaseBillValidator {

    /**
     * Instance field, so timings from all stages of one validate call are kept in the same logger.
     */
    private TimeLogger timeLogger = TimeLogger.create();

    @Override
    public void validate() {
        timeLogger.start();
        ExtendedDataEntity dataEntity = this.getDataEntities()[0];
        // 判断是否拥有组织变更修订-操作权限，无权限不需要后续检查
        long userId = RequestContext.get().getCurrUserId();
        String appId = "homs";
        String entityName = "haos_adminorgdetail";
        timeLogger.check("PermissionServiceHelper checkPermission");
        // The permission item is a fixed code; without it, one error is added and no database
        // lookups run.
        boolean hasPermission = PermissionServiceHelper.checkPermission(userId, appId, entityName, "37LU0YWHT9+2");
        if (!hasPermission) {
            String noViewPermissionMsg = ResManager.loadKDString("您没有组织修订的操作权限。",
                    "AdminorgReviceSaveValidator_1",
                    "odc-homs-opplugin");
            this.addErrorMessage(dataEntity, noViewPermissionMsg);
            return;
        }
        DynamicObject hisAdmin = dataEntity.getDataEntity();
        // 查出最新版本的组织
        // 先根据原boid查询组织，再根据sourcevid判断当前编辑的组织是否为最新版本
        long orgBoId = hisAdmin.getLong("boid");
        DynamicObject currentAdmin = AdminOrgFastChgHelper.getOrgDyById(orgBoId);
        // Same latest-version test as the name validator: a missing current organization gives 0.
        long sourceVid = currentAdmin != null ? currentAdmin.getLong("sourcevid") : 0L;
        // 与当前的历史版本id比较，判断编辑的组织是否为最新版本
        boolean isCurrentHis = sourceVid == hisAdmin.getLong("id");
        timeLogger.check("AdminOrgFastChgHelper.getOrgDyById(orgBoId)");
        // Loads the stored row by the edited record's own id, so the unsaved values have something
        // to be compared with.
        DynamicObject hisAdminFromDb = AdminOrgFastChgHelper.getOrgDyById(hisAdmin.getLong("id"));
        timeLogger.check("AdminOrgFastChgHelper.getOrgDyById(hisAdmin.getLong(HRBaseConstants.ID)");
        AdminOrgReviseCompareService adminOrgReviseCompareService = new AdminOrgReviseCompareService(hisAdmin, hisAdminFromDb);
        timeLogger.check("new AdminOrgReviseCompareService(hisAdmin, hisAdminFromDb)");

        List<String> changedProperties = adminOrgReviseCompareService.compareExceptFourLayer();
        timeLogger.check("adminOrgReviseCompareService.compareExceptFourLayer()");
        // 若没有修订属性变动，则不需要后置检查
        if (changedProperties != null && changedProperties.isEmpty()) return;
        AdminOrgReviseValidatorContext adminOrgReviseValidatorContext = new AdminOrgReviseValidatorContext(hisAdmin, hisAdminFromDb, changedProperties, isCurrentHis);
        timeLogger.check("new AdminOrgReviseValidatorContext(hisAdmin,hisAdminFromDb,changedProperties,isCurrentHis)");
        List<CalibratorBean> checkList = adminOrgReviseValidatorContext.check();
        timeLogger.check("adminOrgReviseValidatorContext.check()");
        // Each message is loaded from the odc-homs-business resource project and added to the same
        // entity, so several rule failures show together.
        checkList.forEach(bean -> this.addErrorMessage(dataEntity, bean.getMessage("odc-homs-business")));
    }

}
