/*
 * Batch-terminates organization adjustment task records. It loads savestatus and registers
 * OrgOperateTaskForceFinishValidator. In the transaction it asks the user to confirm, showing the
 * count of selected records, and then sets each record's savestatus to 6.
 */
package kd.hr.homs.opplugin.web.orgfast;

import java.text.MessageFormat;
import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.haos.business.util.OpConfirmHelper;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

/**
 * 描述 : 组织信息调整任务-批量终止
 */
public final class OrgOperateTaskForceFinishOp extends HRDataBaseOp {
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // savestatus must be loaded so the transaction step can write it.
        e.getFieldKeys().add("savestatus");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new OrgOperateTaskForceFinishValidator());
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] entities = e.getDataEntities();
        String format = ResManager.loadKDString("终止选中的{0}条组织变动记录后将无法恢复",
                "OrgOperateTaskForceFinishOp_1",
                "odc-homs-opplugin");
        // MessageFormat puts the record count in place of {0}, e.g. 3 selected records gives "3".
        String message = MessageFormat.format(format, entities.length);
        OpConfirmHelper.showConfirmMessage(this.getOption(), this.getClass().getName(), message);
        Arrays.stream(entities).forEach(dataEntity -> {
            // Every selected record gets the same value; the record's current status is not
            // checked here.
            dataEntity.set("savestatus", "6");
        });
    }
}
