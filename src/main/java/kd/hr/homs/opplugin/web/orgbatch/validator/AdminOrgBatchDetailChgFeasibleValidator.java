/*
 * Rejects a bill row when another row of the same bill already changes the same admin org. For
 * each row all rows of its bill are queried, the row itself is skipped by entry id, and the other
 * rows are mapped from admin org id to change type id. A hit names the other row's change type,
 * using the names loaded from haos_orgchangetype.
 */
package kd.hr.homs.opplugin.web.orgbatch.validator;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.homs.business.domain.orgbatch.repository.OrgBatchBillCheckHelper;

public class AdminOrgBatchDetailChgFeasibleValidator extends AbstractValidator {

	/**
	 * Id-to-name map of every change type, reloaded on each validate call.
	 */
	private Map<Long, String> changeTypeIdNameMap;

	@Override
	public void validate() {
		changeTypeIdNameMap = OrgBatchBillCheckHelper.queryBaseDataInfo(
			"haos_orgchangetype", "id,name");
		Arrays.stream(this.getDataEntities()).forEach(extendedDataEntity -> {
			DynamicObject adminOrg = extendedDataEntity.getDataEntity();
			long billid = adminOrg.getLong("billid");
			long adminorgId = adminOrg.getLong("adminorg.id");
			Long entryId = adminOrg.getLong("id");
			String orgName = adminOrg.getString("name");
			// Queried once per row, so a bill of n rows is read n times.
			DynamicObjectCollection currentOrgColl = OrgBatchBillCheckHelper
					.queryCurrentOrgCollectionByBillId(billid);
			Map<Long, Long> idChangetypeMap = Maps
					.newHashMapWithExpectedSize(currentOrgColl.size());
			for (final DynamicObject dy : currentOrgColl) {
				if (!entryId.equals(dy.getLong("id"))) {
					// Example: rows A and B both on org 7, B with type 3; checking A finds org 7
					// and reports type 3's name. When several rows share an org, the last one read
					// supplies the name.
					idChangetypeMap.put(dy.getLong("adminorg.id"), dy.getLong("changetype.id"));
				}
			}

			if (idChangetypeMap.containsKey(adminorgId)) {
				addErrorMessage(extendedDataEntity,
					ResManager.loadKDString("“%1$s”已存在“%2$s”中，不允许同时对组织进行多种变动操作。",
						"AdminOrgBatchDetailChangeFeasibleValidator_0", "odc-homs-opplugin",
						orgName, changeTypeIdNameMap.get(idChangetypeMap.get(adminorgId))));
			}
		});
	}
}
