/*
 * Stand-in for the admin-organisation service's change scene check: a row's change scene must be
 * one of the change types the subclass names, else the subclass's message.
 */
package kd.hr.haos.opplugin.web.adminorg.validate.common;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.business.bizrule.validate.validator.AbstractHRBizRuleBaseValidator;

public abstract class AdminOrgSceneValidator extends AbstractHRBizRuleBaseValidator {

    protected abstract Set<Long> getCheckTypeIds();

    protected abstract String getTypeSceneError();

    @Override
    public void validate() {
        for (ExtendedDataEntity entity : getDataEntities()) {
            DynamicObject scene = entity.getDataEntity().getDynamicObject("changescene");
            if (scene == null || !getCheckTypeIds().contains(scene.getLong("orgchangetype.id"))) {
                addErrorMessage(entity, getTypeSceneError());
            }
        }
    }
}
