/*
 * Checks that the master-data id, together with the main organization field when the type has one,
 * is unique, and it checks this against the database as well. Blank values are left out of that
 * check, and any failure is a fatal error. After that group check, each entity that did not come
 * from the database is also checked: its master id reference must be filled, and the referenced
 * object must pass the `ICheckSampleMasterId` check. `setMainType` must be called before
 * `getFields` or `initializeConfiguration`. The extra reference check runs only if
 * `initializeConfiguration` found a `MasterBasedataProp`.
 */
package kd.bos.service.operation.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.property.MasterBasedataProp;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.GroupFieldsUniqueValidateResult;
import kd.bos.entity.validate.IValidatorHanlder;
import kd.bos.entity.validate.IValueComparator;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 主数据关联分配组织时，主数据内码的校验
 */
public class MasterIdUniqueValidator extends GrpFieldsUniqueValidator {

	private static final String BOS_MSERVICE_OPERATION = "bos-mservice-operation";
	/**
	 * Must be set before `getFields` or `initializeConfiguration`, because both read it without a
	 * null check.
	 */
	private BasedataEntityType mainType;// 单据类型
	/**
	 * Built on the first call to `getFields` and reused afterwards.
	 */
	private List<String> fields = null;
	/**
	 * Set only when the master id property is a `MasterBasedataProp`; while it is null,
	 * `validateMasterid` does nothing.
	 */
	private MasterBasedataProp masteridProp = null;
	private BasedataEntityType refMasterBDType = null;
	private ICheckSampleMasterId checkSampleMasterId = null;
	private ICheckSampleOrgID checkSampleOrgID = null;
	/**
	 * Stays empty until `initializeConfiguration` fills in the property's display name.
	 */
	private String errMsg_MustInput = "";
	private String errMsg_SampleMasterId =
		 ResManager.loadKDString("只能引用原始创建的主资料，不能引用分配后的个性化数据", "MasterIdUniqueValidator_0",
				BOS_MSERVICE_OPERATION);

	public BasedataEntityType getMainType() {
		return mainType;
	}

	public void setMainType(BasedataEntityType mainType) {
		this.mainType = mainType;
	}

	@Override
	public ErrorLevel getErrorLevl() {
		return ErrorLevel.FatalError;
	}

	@Override
	protected boolean isIgnoreDB() {
		return false;
	}

	@Override
	protected boolean isIgnoreBlank() {
		return true;
	}

	@Override
	protected LocaleString getValidateDesc() {
		return new LocaleString(  ResManager.loadKDString("主数据内码重复性校验",
				"MasterIdUniqueValidator_2", BOS_MSERVICE_OPERATION));
	}

	@Override
	protected List<String> getFields() {
		// For example, a type with a non-blank main org yields two fields, the master id property
		// and then the main org field; with a blank main org the list holds only the master id
		// property.
		if (fields == null) {
			fields = new ArrayList<String>();
			fields.add(mainType.getMasteridPropName());
			if (StringUtils.isNotBlank(mainType.getMainOrg())) {
				fields.add(mainType.getMainOrg());
			}
		}
		return fields;
	}

	@Override
	public void initializeConfiguration() {
		super.initializeConfiguration();
		IDataEntityProperty prop = mainType.findProperty(mainType.getMasteridPropName());
		if (prop instanceof MasterBasedataProp) {
			masteridProp = (MasterBasedataProp) prop;
			// A reduced view of the referenced basedata type, used when the referenced object has
			// to be reloaded.
			refMasterBDType = buildSubRefMasterBDType();
			errMsg_MustInput = String.format(ResManager.loadKDString("请录入“%s”", "MasterIdUniqueValidator_3",
					BOS_MSERVICE_OPERATION), masteridProp.getDisplayName().toString());
			checkSampleMasterId = ICheckSampleMasterId.get(refMasterBDType);
			checkSampleOrgID = ICheckSampleOrgID.get(mainType, refMasterBDType);
		}
	}

	@Override
	public void validate() {
		// The group uniqueness check runs first, then the per-entity reference check; messages
		// from both go into the same result.
		super.validate();
		validateMasterid();
	}

	@Override
	protected boolean checkAData() {
		return true;
	}

	private void validateMasterid() {
		if (masteridProp == null) {
			return;
		}
		IDataEntityProperty refidProp = masteridProp.getRefIdProp();
		// The property's comparator decides what counts as an empty master id; if the property has
		// no comparator, the reference check is skipped.
		IValueComparator valueComparator = masteridProp instanceof IValidatorHanlder
				? ((IValidatorHanlder)masteridProp).getValueComparator() : null;
		if (valueComparator == null) {
			return;
		}
		boolean reloadMasterObj = false;
		// A reload is needed when the referenced type has a master id property that the loaded
		// reference object does not carry, so the sample check can read that field.
		if (StringUtils.isNotBlank(refMasterBDType.getMasteridPropName())
				&& !masteridProp.getComplexType().getProperties().containsKey(refMasterBDType.getMasteridPropName())) {
			reloadMasterObj = true;
		}
		for (ExtendedDataEntity dataEntity : dataEntities) {
			// Only entities not loaded from the database are checked; saved records are skipped.
			if(!dataEntity.getDataEntity().getDataEntityState().getFromDatabase()){
				DynamicObject masterObj = (DynamicObject) masteridProp.getValue(dataEntity.getDataEntity());
				Object masterid = refidProp.getValue(dataEntity.getDataEntity());
				// An empty id or a missing reference object gets the must-input message, and the
				// uniqueness result is hidden from display.
				if (valueComparator.compareValue(masterid) || masterObj == null) {
					((GroupFieldsUniqueValidateResult) validateResult).setShowUniqueResult(false);
					this.addMessage(dataEntity, errMsg_MustInput);
					continue;
				}
				if(reloadMasterObj){
					// Reloads the reference by its id through the cache, using the reduced type.
					masterObj = BusinessDataServiceHelper.loadSingleFromCache(masterid, refMasterBDType);
				}
				if(!checkSampleMasterId.validate(masterObj)){
					this.addMessage(dataEntity, errMsg_SampleMasterId); // 只能引用原始创建的主资料，不能引用分配后的个性化数据
					continue;
				}
			}
		}
	}

	
	/**
	 * Keeps `id`, the main org field if one is set, and the master id property only when the
	 * master id type is non-zero and its name is not blank.
	 */
	private BasedataEntityType buildSubRefMasterBDType() {
		BasedataEntityType refBDType = (BasedataEntityType) EntityMetadataCache.getDataEntityType(
				masteridProp.getBaseEntityId());
		List<String> refFields = new ArrayList<>();
		refFields.add("id");
		if (StringUtils.isNotBlank(refBDType.getMainOrg())) {
			refFields.add(refBDType.getMainOrg());
		}
		if (refBDType.getMasteridType() != 0 && StringUtils.isNotBlank(refBDType.getMasteridPropName())) {
			refFields.add(refBDType.getMasteridPropName());
		}
		return (BasedataEntityType) EntityMetadataCache.getSubDataEntityType(masteridProp.getBaseEntityId(), refFields);
	}
}
