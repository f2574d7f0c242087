/*
 * Registers the validators for a delete operation: the inherited base-data checks run first, then
 * a NewCardStyleDeleteValidator is appended.
 */
package kd.hr.homs.opplugin.web.newcardstyle;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.hr.hbp.opplugin.web.config.HRBaseDataOp;

public final class NewCardStyleDeleteOp extends HRBaseDataOp {


    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        args.addValidator(new NewCardStyleDeleteValidator());
    }
}
