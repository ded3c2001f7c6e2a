/*
 * Moves bill entities to a target status and restores the old status in memory when a later step
 * fails. initialize reads the status field and target value from the operation's "parameter"
 * metadata. Before the transaction, a single-entity batch first records which of its status,
 * operator and operate-date fields were already dirty. The new status is then written, the
 * operator and date fields named by the target status item are stamped or cleared, and the
 * system-field and after-status hooks run. On failure, single-entity conversions get the old
 * status written back and have dirty bits cleared for fields that were clean before;
 * executeOperate saves the entities.
 */
package kd.bos.service.operation;

import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.DynamicObjectParamUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.entity.property.ModifierProp;
import kd.bos.entity.property.ModifyDateProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public abstract class StatusConvertOperateService extends EntityOperateService {

    /**
     * Set only when the parameter map has a non-blank "value"; it gates the status write in
     * beforeCallOperationTransaction, the check in checkOperation and the restore in
     * rollbackStatus.
     */
    private boolean isStatusConvert = false;
    protected String statusFieldKey;
    protected BillStatusProp statusProperty;
    /**
     * Captured by markOldStatusDirtyFlags only for single-entity batches, the same case in which
     * rollbackStatus writes it back.
     */
    protected String oldStatusValue = "";
    protected String billStatus = "";
    /**
     * A true entry means that field was already dirty before the conversion, so
     * clearBillStatusDirtyFlag leaves its dirty bit set.
     */
    private boolean[] oldStatusDirtyFlags = {false, false, false};// status,operator,operatedate



    @Override
    public void initialize(MainEntityType entityType, String operationKey, DynamicObject[] dataEntities) {
        super.initialize(entityType, operationKey, dataEntities);
        if (entityType instanceof BillEntityType) {
            // 表单一定有billStatus
            statusFieldKey = ((BillEntityType) entityType).getBillStatus();

            // With a parameter map, "statusProp" replaces the bill's own status key, and
            // statusProperty is resolved only from that key. A non-blank "value" such as "B"
            // becomes billStatus and turns conversion on. Without a parameter map statusProperty
            // stays null, so the status write and dirty tracking return early.
            Map<String, Object> parameter = (Map< String, Object >) this.operateMetaMap.get("parameter");
            if (parameter != null) {
                statusFieldKey = (String) parameter.get("statusProp");
                if (StringUtils.isNotBlank(statusFieldKey)) {
                    this.statusProperty = (BillStatusProp) this.billEntityType.getProperty(statusFieldKey);
                }
                String val = (String) parameter.get("value");
                if (StringUtils.isNotBlank(val)) {
                    this.billStatus = val;
                    this.isStatusConvert = true;
                }
            }
        }
    }

    @Override
    protected void beforeCallOperationTransaction(DynamicObject[] objs) {
        super.beforeCallOperationTransaction(objs);
        // Dirty bits must be read before updateBillStatus writes, or they would reflect the
        // conversion itself; only one-entity batches are tracked, matching the guard in
        // rollbackStatus.
        if (StringUtils.isNotBlank(statusFieldKey) && objs.length == 1) {
            markOldStatusDirtyFlags(objs[0]);
        }
        if (this.isStatusConvert) {
            updateBillStatus(objs);
        }
        // Runs whether or not a status conversion is configured.
        updateBillSysField(objs);
        // If the after-status hook throws, the entity's prior status is restored in memory before
        // the exception propagates.
        try {
            afterUpdateBillStatus(objs);
        } catch (Exception ex) {
            rollbackStatus(objs);
            throw ex;
        }
    }

    /**
     * Stores the pre-conversion status value and the dirty bits, indexed by property ordinal in
     * getLastDirty(). The bits cover the status field and the operator and date fields named by
     * the target status item. It returns early without a status property or when the entity type
     * lacks the status field.
     */
    private void markOldStatusDirtyFlags(DynamicObject obj){
        if (StringUtils.isBlank(statusFieldKey) || this.statusProperty == null
                || obj.getDataEntityType().getProperties().get(statusFieldKey) == null) {
            return;
        }

        this.oldStatusValue = (String)obj.get(statusFieldKey);

        // If no concrete property is found, flag 0 stays false, so rollback clears the status
        // dirty bit.
        DynamicProperty statusProp = statusProperty.findTrueProperty(obj);
        if (statusProp != null) {
            int bitIndex = statusProp.getOrdinal();
            oldStatusDirtyFlags[0] = obj.getLastDirty().get(bitIndex);
        }

        // The operator and date flags are recorded only when the target status has a configured
        // status item; without one rollback keeps their defaults of false.
        BillStatusProp.StatusItemPro statusItem = statusProperty.getStatusItem(this.billStatus);
        if(statusItem == null)
            return;

        String operatorKey = statusItem.getOperationerKey();
        if (StringUtils.isNotBlank(operatorKey)) {
            BasedataProp operatorProp = (BasedataProp) subEntityType.getProperty(operatorKey);
            int bitIndex = operatorProp.findTrueProperty(obj).getOrdinal();
            oldStatusDirtyFlags[1] = obj.getLastDirty().get(bitIndex);
        }

        String operateDateKey = statusItem.getOperationDateKey();
        if (StringUtils.isNotBlank(operateDateKey)) {
            DynamicProperty operateDateProp = (DynamicProperty) subEntityType.getProperty(operateDateKey);
            int bitIndex = operateDateProp.findTrueProperty(obj).getOrdinal();
            oldStatusDirtyFlags[2] = obj.getLastDirty().get(bitIndex);
        }
    }

    /**
     * 状态变更后执行的操作
     * @param objs 数据包
     */
    protected void afterUpdateBillStatus(DynamicObject[] objs) {
        // Hands this service and the entities to the facade; an exception here triggers
        // rollbackStatus in beforeCallOperationTransaction.
        facade.afterUpdateBillStatus(this, objs);
    }

    /**
     * 失败回滚
     * @param objs 数据包
     */
    @Override
    protected void rollback(DynamicObject[] objs, Exception ex) {
        // Status is restored before the base rollback runs.
        rollbackStatus(objs);
        super.rollback(objs, ex);
    }

    /**
     * 执行操作：在事务外保存数据包
     *
     * @param objs 操作数据包
     */
    @Override
    protected void executeOperate(DynamicObject[] objs) {
        // checkOperation either throws or returns true, so the save runs whenever no exception is
        // raised.
        if (checkOperation(this.getBillEntityType())) {
            SaveServiceHelper.save(objs, this.getOption());
        }
    }

    /**
     * Throws variableNotValid when a conversion was requested but no status field key is known;
     * otherwise returns true.
     */
    private boolean checkOperation(MainEntityType et) {
        if (isStatusConvert && StringUtils.isBlank(statusFieldKey)) {
            throw new KDException(BosErrorCode.variableNotValid,
                new Object[] {"statusFieldName",
                    ResManager.loadKDString("表单不存状态字段，不能进行状态转换。", "StatusConvertOperateService_1", "bos-mservice-operation",
                        new Object[0])});
        }
        return true;
    }

    /**
     * 更新状态
     * @param dataEntities 数据包
     **/
    protected void updateBillStatus(DynamicObject[] dataEntities) {
        updateBillStatus(dataEntities, "");
    }

    /**
     * A blank statusValue falls back to billStatus: updateBillStatus(objs, "") writes the target,
     * while rollback passes oldStatusValue. The method returns silently without a status property
     * or value, on an empty array, or when the first entity's type lacks the field; that first
     * entity stands for the whole batch.
     */
    private void updateBillStatus(DynamicObject[] dataEntities, String statusValue) {
        String newStatusValue = StringUtils.isBlank(statusValue) ? this.billStatus : statusValue;
        if (StringUtils.isBlank(statusFieldKey)
            || this.statusProperty == null
            || StringUtils.isBlank(newStatusValue)) {
            return;
        }
        if(dataEntities == null || dataEntities.length == 0 || dataEntities[0].getDataEntityType().getProperties().get(statusFieldKey) == null){
            return;
        }
        // Status is written first; setOperator then uses the status item of the same value.
        setStatus(dataEntities, newStatusValue);
        setOperator(dataEntities, newStatusValue);
    }

    protected void setStatus(DynamicObject[] dataEntities, String newStatusValue){
        for (DynamicObject obj : dataEntities) {
            this.statusProperty.setValue(obj, newStatusValue);
        }
    }

    protected void setOperator(DynamicObject[] dataEntities, String newStatusValue){
        // The status item of the value being written decides which operator and date fields
        // change; with no item, nothing else is touched.
        BillStatusProp.StatusItemPro statusItem = statusProperty.getStatusItem(newStatusValue);
        if(statusItem == null)
            return;

        if(dataEntities == null || dataEntities.length == 0){
            return;
        }

        IDataEntityType entityType = dataEntities[0].getDataEntityType();
        String operatorKey = statusItem.getOperationerKey();
        // When true, both the operator and the date fields are cleared instead of stamped.
        boolean isClearField = statusItem.getClearOperationKey();
        if (StringUtils.isNotBlank(operatorKey)) {
            BasedataProp operatorProp = (BasedataProp)entityType.getProperties().get(operatorKey);
            if (operatorProp != null) {
                if (isClearField) {
                    for (DynamicObject obj : dataEntities) {
                        operatorProp.resetDTValue(obj); // 重置数据包中的数据
                        // Besides resetting the referenced object, the ref id is set to 0, so the
                        // stored id is cleared too.
                        operatorProp.getRefIdProp().setValueFast(obj, 0);
                    }
                } else {
                    // The current user is loaded once from cache and shared by every entity;
                    // Long.parseLong throws NumberFormatException for a non-numeric user id.
                    long userId = Long.parseLong(RequestContext.get().getUserId());
                    DynamicObject operator =
                        BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(userId),
                            operatorProp.getDynamicComplexPropertyType());
                    for (DynamicObject obj : dataEntities) {
                        operatorProp.setValueFast(obj, operator);
                    }
                }
            }
        }
        String operateDateKey = statusItem.getOperationDateKey();
        if (StringUtils.isNotBlank(operateDateKey)) {
            DynamicProperty operateDateProp = (DynamicProperty)entityType.getProperties().get(operateDateKey);
            if (operateDateProp != null) {
                if (isClearField) {
                    for (DynamicObject obj : dataEntities) {
                        operateDateProp.resetDTValue(obj); // 重置数据包中数据
                    }
                } else {
                    // One timestamp for the batch, so every entity gets the same operate date.
                    Date date = TimeServiceHelper.now();
                    for (DynamicObject obj : dataEntities) {
                        operateDateProp.setValue(obj, date);
                    }
                }
            }
        }
    }

    /**
     * 更新单据系统字段，由子类按需实现
     * @param dataEntities 数据包
     */
    protected void updateBillSysField(DynamicObject[] dataEntities) {
    }

    /**
     * Stamps the current user and time when the "updateModifyDate" option parses as true (default
     * "true") and isEnableUpdateModify() returns false. Any option value other than "true",
     * ignoring case, turns it off.
     */
    protected void updateModifier(DynamicObject[] dataEntities) {
        boolean update = Boolean.parseBoolean(getOption().getVariableValue("updateModifyDate", "true"));
        if (update && !DynamicObjectParamUtils.isEnableUpdateModify()) {
            // 将修改人、修改时间更新为当前用户和当前时间
            ModifierProp modifierProp = null;
            ModifyDateProp modifyDateProp = null;
            // The scan stops once one property of each kind has been seen.
            for (IDataEntityProperty prop : subEntityType.getProperties()) {
                if (prop instanceof ModifierProp) {
                    modifierProp = (ModifierProp)prop;
                }
                if (prop instanceof ModifyDateProp) {
                    modifyDateProp = (ModifyDateProp)prop;
                }
                if (modifierProp != null && modifyDateProp != null) {
                    break;
                }
            }
            // The modifier user is loaded once for the batch; without a modifier property, only
            // the modify date is stamped.
            if (modifierProp != null) {
                long userId = Long.parseLong(RequestContext.get().getUserId());
                DynamicObject modifier = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(userId),
                        modifierProp.getDynamicComplexPropertyType());
                Date now = TimeServiceHelper.now();
                for (DynamicObject obj : dataEntities) {
                    modifierProp.setValueFast(obj, modifier);
                    if (modifyDateProp != null) {
                        modifyDateProp.setValueFast(obj, now);
                    }
                }
            } else if (modifyDateProp != null) {
                Date now = TimeServiceHelper.now();
                for (DynamicObject obj : dataEntities) {
                    modifyDateProp.setValueFast(obj, now);
                }
            }
        }
    }

    /**
     * Uses the same guards as the dirty tracking: conversion configured and exactly one entity. It
     * writes oldStatusValue back and then clears the dirty bits.
     */
    protected void rollbackStatus(DynamicObject[] objs) {
        if (this.isStatusConvert && StringUtils.isNotBlank(statusFieldKey) && objs.length == 1
                && billEntityType instanceof MainEntityType) {
            updateBillStatus(objs, this.oldStatusValue);
            // 这里操作的数据包的数据不是DB数据所以标识需要还原成原始状态
            clearBillStatusDirtyFlag(objs);
        }
    }

    /**
     * Clears dirty and biz-changed bits only for fields whose flag in oldStatusDirtyFlags is
     * false, so fields the user had already edited keep their marks.
     */
    private void clearBillStatusDirtyFlag(DynamicObject[] dataEntities) {
        if (StringUtils.isBlank(statusFieldKey) || this.statusProperty == null
                || dataEntities == null || dataEntities.length == 0
                || dataEntities[0].getDataEntityType().getProperties().get(statusFieldKey) == null) {
            return;
        }

        // The target billStatus item, not the old one, names the operator and date fields to
        // unmark, matching those read in markOldStatusDirtyFlags.
        BillStatusProp.StatusItemPro statusItem = statusProperty.getStatusItem(this.billStatus);
        for (DynamicObject obj : dataEntities) {
            if (!oldStatusDirtyFlags[0]) {
                clearDirtyFlag(obj,statusProperty.findTrueProperty(obj));
            }
            if (statusItem == null) {
                continue;
            }

            String operatorKey = statusItem.getOperationerKey();
            if (StringUtils.isNotBlank(operatorKey) && !oldStatusDirtyFlags[1]) {
                BasedataProp operatorProp = (BasedataProp) subEntityType.getProperty(operatorKey);
                clearDirtyFlag(obj,operatorProp.findTrueProperty(obj));
                // The ref id property has its own ordinal, so its bit is cleared as well.
                clearDirtyFlag(obj,operatorProp.getRefIdProp());
            }

            String operateDateKey = statusItem.getOperationDateKey();
            if (StringUtils.isNotBlank(operateDateKey) && !oldStatusDirtyFlags[2]) {
                DynamicProperty operateDateProp = (DynamicProperty) subEntityType.getProperty(operateDateKey);
                clearDirtyFlag(obj,operateDateProp.findTrueProperty(obj));
            }
        }
    }

    /**
     * Clears both the last-dirty bit and the biz-changed flag at the property's ordinal; a null
     * object or property is ignored.
     */
    private void clearDirtyFlag(DynamicObject obj, IDataEntityProperty property) {
        if (obj == null || property == null)
            return;

        int bitIndex = property.getOrdinal();
        obj.getLastDirty().clear(bitIndex);
        obj.getDataEntityState().setBizChanged(bitIndex, false);
    }

}
