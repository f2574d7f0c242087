/*
 * Validates the org rows of a batch bill. Each row is rebuilt as a standalone admin-org object,
 * the operation a subclass names is run on all copies in validate-only mode, and the operation's
 * errors are mapped back onto the bill rows. Rows are indexed by adminorg_id first, then copied,
 * and one shared OperateOption carries the caller's variables and the per-org number flags into a
 * single AdminOrgBatchChgHelper call.
 */
package kd.hr.homs.opplugin.web.orgbatch.validator;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidateResult;
import kd.hr.haos.business.domain.adminorg.service.impl.OrgRepository;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.domain.batchbill.repository.AdminOrgBatchChgHelper;

public abstract class AbsBillOrgSaveValidator extends AbstractValidator {

	/**
	 * Key of the operation whose rules the copies are checked against; each subclass fixes it.
	 */
	protected abstract String getOperationKey();

	@Override
	public void initialize() {
		super.initialize();
		// Only the exact string "true" drops the bill-number prefix from error messages; the
		// default "false" or any other value keeps it.
		String ignoreBillNoForContent = this.getOption().getVariableValue("OP_VALIDATOR_PREFIX_IGNORE", "false");
		if("true".equals(ignoreBillNoForContent)){
			this.setAddBillNoForContent(false);
		}
	}

	public void validate() {

		OrgRepository orgRepository = OrgRepository.getInstance();

		ExtendedDataEntity[] entities = this.getDataEntities();

		List<DynamicObject> addOrgList = Lists.newArrayListWithExpectedSize(entities.length);
		OperateOption operateOption = OperateOption.create();
		OperateOption option = this.getOption();
		// The caller's variables are merged first, so the overrides set next win over any
		// same-named value passed in.
		operateOption.mergeValue(option);
		// 不校验数据权限
		operateOption.setVariableValue("skipCheckDataPermission", "true");
		// 组织跳过必录字段
		operateOption.setVariableValue("SkipMustInput", "true");

		// Keyed by the boxed adminorg id, which each copy also takes as its id, so an error's pk
		// value finds its row; a repeated org id keeps only the last row.
		Map<Object,ExtendedDataEntity> entityMap = Maps.newHashMapWithExpectedSize(entities.length);
		for (ExtendedDataEntity entity : entities) {
			DynamicObject orgDy = entity.getDataEntity();
			long orgId = orgDy.getLong("adminorg_id");
			entityMap.put(orgId,entity);
		}

		for (ExtendedDataEntity entity : entities) {
			DynamicObject orgEntity = entity.getDataEntity();
			long orgId = orgEntity.getLong("adminorg_id");
			DynamicObject addOrgDy = orgRepository.genEmptyDy();

			HRDynamicObjectUtils.copy(orgEntity, addOrgDy);
			addOrgDy.set("id", orgId);
			// Every copy gets this fixed value, whatever the source row holds.
			addOrgDy.set("otclassify_id", 1010L);
			addOrgDy.set("boid", orgEntity.get("adminorg.boid"));

			DynamicObject parentOrgVersionDy = orgEntity.getDynamicObject("parentorg");
			if (parentOrgVersionDy != null) {
				long parentOrgBoId = parentOrgVersionDy.getLong("boid");
				// Replaces the copied parent version with the parent's current version, found by
				// boid; if none is found the copied parent stays.
				final DynamicObject currentParentDy = OrgRepository.getInstance().loadCurrentVersionOrgDy(parentOrgBoId);
				if (currentParentDy != null) {
					addOrgDy.set("parentorg", currentParentDy);
				}
			}
			String number = addOrgDy.getString("number");
			if (HRStringUtils.isNotEmpty(number)) {
				// Example: org 42 with a number sets
				// "42coderule_billno_from_initAbstractCodeRule"; an org with an empty number gets
				// no flag.
				operateOption.setVariableValue(orgId + "coderule_billno_from_initAbstractCodeRule",
						"coderule_billno_from_init_value_of_operation");// 设置标识，表示使用操作带出来的编码
			}

			addOrgList.add(addOrgDy);
			IDataEntityProperty masteridProperty = orgEntity.getDataEntityType().getProperties().get("masterid");
			orgEntity.getDataEntityState().setBizChanged(masteridProperty.getOrdinal(), false);
		}

		// Every row adds one copy, so this is empty only for an empty batch.
		if (!addOrgList.isEmpty()) {
			// 存在待校验的组织时，才执行只校验的操作
			final OperationResult operationResult = AdminOrgBatchChgHelper.executeOperateOnlyValidate(getOperationKey(),
					addOrgList.toArray(new DynamicObject[0]), operateOption);

			// A null result counts as passing.
			if (operationResult != null && !operationResult.isSuccess()) {
				// 存在错误信息

				final List<ValidateResult> validateErrors = operationResult.getValidateResult().getValidateErrors();
				for (ValidateResult validateError : validateErrors) {

					for(OperateErrorInfo operateErrorInfo : validateError.getAllErrorInfo()){
						Object pkValue = operateErrorInfo.getPkValue();
						ExtendedDataEntity entity = entityMap.get(pkValue);
						if(entity != null){
							addErrorMessage(entity,operateErrorInfo.getMessage());
						}else{
							// Errors whose pk matches no row are shown on the first row, so none
							// are lost.
							addErrorMessage(entities[0],operateErrorInfo.getMessage());
						}
					}
				}
			}
		}
	}
}
