/*
 * During import only, checks that each org row's change reason is one of the reasons configured on
 * its change scene. All change scenes are loaded once into a map by id; each row's scene is looked
 * up there and its changereason entries are scanned for the row's reason id. Rows lacking a scene
 * or reason, or whose scene is not in the database, are not checked here.
 */
package kd.hr.homs.opplugin.web.orgbatch.validator;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class AdminOrgBatchDetailChangeReasonValidator extends AbstractValidator {

	@Override
	public void validate() {
		OperateOption option = this.validateContext.getOption();
		// Without the isimport variable, or with any value other than "true", nothing is checked.
		if (option.containsVariable("isimport")
				&& Boolean.parseBoolean(option.getVariableValue("isimport"))) {
			HRBaseServiceHelper sceneHelper = new HRBaseServiceHelper("haos_changescene");
			// The always-true filter loads every change scene once, so rows need no query each.
			DynamicObject[] sceneDys = sceneHelper.loadDynamicObjectArray(new QFilter[]{QFilter.of("1 = 1")});
			Map<Long, DynamicObject> sceneMap = Arrays.stream(sceneDys).collect(
					Collectors.toMap(dy -> dy.getLong("id"), Function.identity()));
			// 导入 组织
			ExtendedDataEntity[] dataEntities = this.getDataEntities();
			for (ExtendedDataEntity dataEntity : dataEntities) {
				DynamicObject orgDy = dataEntity.getDataEntity();
				DynamicObject changeSceneDy = orgDy.getDynamicObject("changescene");
				if (changeSceneDy != null) {
					long sceneId = changeSceneDy.getLong("id");
					DynamicObject changeReasonDy = orgDy.getDynamicObject("changereason");
					if (changeReasonDy != null) {
						long reasonId = changeReasonDy.getLong("id");
						DynamicObject dbSceneDy = sceneMap.get(sceneId);
						if (dbSceneDy != null) {
							DynamicObjectCollection changeReasonDys = dbSceneDy.getDynamicObjectCollection("changereason");
							boolean find = false;
							for (DynamicObject reasonDy : changeReasonDys) {
								// Each entry holds a reason id in fbasedataid_id. Example: scene 5
								// with reasons 11 and 12 and a row reason of 13 finds no match, so
								// the row is rejected.
								if (reasonDy.getLong("fbasedataid_id") == reasonId) {
									find = true;
									break;
								}
							}
							if (!find) {
								this.addErrorMessage(dataEntity,
										ResManager.loadKDString("变动原因不归属于当前变动场景。",
												"AdminOrgBatchDetailChangeReasonValidator_0", "odc-homs-opplugin"));
							}
						}
					}
				}
			}
		}
	}
}
