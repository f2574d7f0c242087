/*
 * Saves an organization revision: registers validators, then inside the transaction takes a
 * per-organization distributed lock, runs OrgReviseService.revise and releases the lock. Phases
 * share state through the orgReviseService field and operateOption variables. A "locked" value of
 * "true" marks a refused lock, so afterExecuteOperationTransaction skips its work.
 * endOperationTransaction records change detail from the first revised version, and the after step
 * runs afterRevise and, except for batch apply or import, dispatches change messages.
 */
package kd.hr.homs.opplugin.web.orgfast;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.hr.haos.business.domain.org.service.AdminChangeMsgService;
import kd.hr.haos.opplugin.web.adminorg.validate.common.AdminOrgExistFutureValidator;
import kd.hr.hbp.opplugin.web.HRCoreBaseBillOp;
import kd.hr.homs.business.domain.orgrevise.service.impl.OrgReviseService;

/**
 * 描述 :  组织修订，保存操作
 */
public final class AdminorgReviceSaveOp extends HRCoreBaseBillOp {

    /**
     * Created in beginOperationTransaction and reused by the end and after phases, which depend on
     * it having been set there.
     */
    private OrgReviseService orgReviseService;

    private static final String REVISE_LOCK_PREFIX = "revise:lock:";

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AdminorgReviceSaveValidator());
        e.addValidator(new AdminOrgReviceNameInPlatformValidator());
        e.addValidator(new AdminOrgExistFutureValidator());
        // 最早生效日期仅能往前修订
        e.addValidator(new AdminorgReviseFirstBsedSaveValidator());
    }


    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // 加锁，防止同一组织被同时修订
        DLock dLock = DLock.createReentrant(REVISE_LOCK_PREFIX + e.getDataEntities()[0].getLong("id"));
        IAppCache cache = AppCache.get("homs");
        //操作标记，标记是否已加锁，加锁失败时不应解锁。
        boolean locked = false;
        // Holds the lock holder's user name, so a blocked second save can report who is editing.
        String cacheKey = "operatorUser:" + e.getDataEntities()[0].getLong("id");
        try {
            // 塞入参数变量
            operateOption.setVariableValue("newOrgIdStr", e.getDataEntities()[0].getLong("id")+"");
            // Here "locked" means the lock was refused; the flag makes the after phase skip. If
            // the cache entry is gone, the message uses an empty name.
            if(!dLock.tryLock()){
                operateOption.setVariableValue("locked", "true");
                throw new KDBizException(new ErrorCode(AdminorgReviceSaveOp.class.getName(),
                        String.format(ResManager.loadKDString("%s正在PC端编辑该组织，请稍后再试。",
                                "AdminorgReviceSaveOp_01",
                                "odc-homs-opplugin"), cache.get(cacheKey, String.class) == null ? "" : cache.get(cacheKey, String.class)))
                );
            }

            // Set only after tryLock succeeds, so the finally block never unlocks a lock this call
            // did not take.
            locked = true;
            cache.put(cacheKey, RequestContext.get().getUserName());
            orgReviseService = new OrgReviseService(e.getDataEntities()[0]);
            orgReviseService.revise(operateOption);
            operateOption.setVariableValue("locked", "false");
        }
        finally {
            // Unlock and cache removal also run when revise throws, so the lock is not left held.
            if(locked){
                dLock.unlock();
                cache.remove(cacheKey);
            }
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        AdminChangeMsgService adminChangeMsgService = new AdminChangeMsgService();
        // Uses the first after-version produced by revise on the same service instance.
        adminChangeMsgService.saveReviseAdminOrgMsgDetail(e.getDataEntities()[0], orgReviseService.getAfterVersionDyArray()[0]);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs operationArgs) {
        if ("true".equals(operateOption.getVariableValue("locked"))) {
            return;
        }
        orgReviseService.afterRevise();
        // Batch apply and import return before handleChangeMsg, so they dispatch no change
        // messages here.
        if ((operateOption.containsVariable("batchApply") && "batchApply".equals(operateOption.getVariableValue("batchApply"))) || operateOption.containsVariable("importtype")) {
            return;
        }
        AdminChangeMsgService adminChangeMsgService = new AdminChangeMsgService();
        adminChangeMsgService.handleChangeMsg();
    }
}
