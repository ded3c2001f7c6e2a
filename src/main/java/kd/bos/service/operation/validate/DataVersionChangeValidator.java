/*
 * Checks, before an operation on a bill runs, that each submitted bill row still matches its
 * database copy in status and last-modified time, and rejects rows that another thread holds or
 * that have changed since they were loaded. validate applies a tenant property and an operation
 * option as gates. doCheck then selects the persisted head rows, require and batchRequireMutex
 * take one distributed DataMutex lock per row, and the reloaded rows are compared through
 * compareTo and compareDate. Locks are recorded in lockedDatas and in a per-thread
 * ThreadDataLockManager, so callers must invoke close or release afterwards to free them.
 * getBillStatusValidator runs the same comparison for one object without locking.
 */
package kd.bos.service.operation.validate;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.IModifyTimeProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.IValidatorHanlder;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.session.SystemPropertyUtils;
import kd.bos.util.ThreadLocals;

/**
 * 数据版本校验
 * 状态、最后更新时间
 */
public class DataVersionChangeValidator extends AbstractValidator implements AutoCloseable{

    /**
     * Resource project name passed to every ResManager.loadKDString call so that localized
     * messages are looked up in this module's bundle.
     */
    private static final String PROJECTNAME = "bos-mservice-operation";
    /**
     * 互斥分组编码
     */
    private final static String NETGROUPID = "DataVersion";
    /**
     * 互斥的操作编码
     */
    private final static String OPERATIONKEY = "checkdataversion";

	private static final Log log = LogFactory.getLog(DataVersionChangeValidator.class);

	/**
	 * 标识当前校验完成
	 */
	public static final String CUSTOMPARAMKEY_CHECKED = "dataChangValidator.completed";

	/**
	 * 当前线程已经锁定的数据缓存，调用 close 函数时统一释放
	 */
	private List<String> lockedDatas = new ArrayList<>(10);
	/**
	 * 检查提交的数据是否被更新了，有被更新了，提示用户
	 */
	@Override
	public void validate() {
		//优先处理系统全局参数的状态值
        String tenantId = RequestContext.get().getTenantId();
        // The tenant property switches the check off only when it holds a non-blank value other
        // than "true". Blank or "true" lets the check continue, so the feature is on by default at
        // this level.
        String globalStr = SystemPropertyUtils.getProptyByTenant("bosop.checkdataversion.enable", tenantId);
        boolean globalEnable = StringUtils.isBlank(globalStr) || "true".equals(globalStr);
        if(!globalEnable){
            return;
        }

		//默认关闭
		boolean enable = Boolean.parseBoolean(getOption().getVariableValue("bos_checkFormDataVersion", "false"));
		// Both gates must pass. An enabled tenant still skips the check unless the operation
		// option sets bos_checkFormDataVersion to "true", because parseBoolean of the default
		// "false" or of any other text yields false.
		if (!enable) {
			return;
		}
        doCheck();
    }

    /**
     * Errors are reported per row through addErrorMessage and the row is dropped from unSafeData.
     * The method itself never throws for a mismatch, so later validators still see every row.
     */
    private void doCheck(){
		//bill可能为 basedata entity
		MainEntityType mainEntityType = getValidateContext().getSubEntityType();
		if(mainEntityType == null || !BillEntityType.class.isAssignableFrom(mainEntityType.getClass())){
			return;
		}
		BillEntityType billEntityType = (BillEntityType)mainEntityType;
		//需要校验 修改时间和状态 两个字段
		String billStatusKey = billEntityType.getBillStatus();
		IModifyTimeProperty modifyTimeProperty = billEntityType.getModifyTimeProperty();
		ISimpleProperty pkProp = billEntityType.getPrimaryKey();
		// Without a status field, a modify-time property, or a primary key whose property also
		// acts as an IValidatorHanlder, there is nothing to compare and no comparator for empty
		// keys, so the whole check is skipped.
		if(StringUtils.isBlank(billStatusKey) || modifyTimeProperty == null || pkProp == null || !IValidatorHanlder.class.isAssignableFrom(pkProp.getClass())){
			return;
		}
        billEntityType.getProperty(billStatusKey);

		IValidatorHanlder pkValidatorHandler = (IValidatorHanlder)pkProp;
		ExtendedDataEntity[] headEntity = getValidateContext().getExtendedDataEntitySet().FindByEntityKey(getValidateContext().getEntityNumber());
		Map<Object, ExtendedDataEntity> unSafeData = new HashMap<>();
		//按主键字符串索引数据
		Map<String, ExtendedDataEntity> index = new HashMap<>(10);
		// Only rows whose key the comparator does not flag, and whose root object was read from
		// the database, are checked. Rows being created have no stored version to compare against.
		for(ExtendedDataEntity data : headEntity){
			//按数据是否来自数据库判断是否为已持久化的数据
			Object pk = data.getBillPkId();
			if(!pkValidatorHandler.getValueComparator().compareValue(pk) && isFromDataBase(data)){
				unSafeData.put(pk, data);
				// The index key is pk.toString(), which equals the String.valueOf form that
				// require uses as the lock id, so lock results can be mapped back to rows.
				index.put(pk.toString(), data);
			}
		}
		if(unSafeData.isEmpty()){
			return;
		}
		// Keys absent from the result were either skipped by require (empty key or already locked
		// by this thread) or not returned by the mutex. Such rows are neither reported nor
		// recorded here.
		Map<String, DataMutexResult> mutexResultMap = require(getOption(), unSafeData);
		for(Map.Entry<String, DataMutexResult> entry : mutexResultMap.entrySet()){
			if(!entry.getValue().isSuccess()){
				ExtendedDataEntity data = index.get(entry.getKey());
				addErrorMessage(data, entry.getValue().getMessage());
				unSafeData.remove(data.getBillPkId());
			}
		}

		if(unSafeData.isEmpty()){
			return;
		}
		// Only rows whose lock succeeded or was already held by this thread reach this point.
		// Only the locks this call obtained are recorded, as strings because the mutex and
		// releaseLock identify rows by string id.
		unSafeData.forEach((k,v)->{
			if (mutexResultMap.containsKey(k.toString())) {
				lockedDatas.add(k.toString());
			}
		});
		//获取数据库数据进行判断
		String selectField = String.join(",", pkProp.getName(), billStatusKey, ((ISimpleProperty) modifyTimeProperty).getName());
		// The IN filter uses the original key objects, so the same objects later look up the
		// loaded rows in unSafeData.
		QFilter[] filters = new QFilter[]{new QFilter(pkProp.getName(), "in", new ArrayList<>(unSafeData.keySet()))};
		DynamicObject[] dbData = BusinessDataServiceHelper.load(billEntityType.getName(), selectField, filters);
		for(DynamicObject dbItem : dbData){
			Object pkValue = dbItem.get(pkProp.getName());
			// The lookup uses the loaded key object directly, so it only matches when its type and
			// equals agree with the submitted key. Rows that have disappeared from the database
			// produce no error.
			ExtendedDataEntity unsafe = unSafeData.get(pkValue);
			if(unsafe == null){
				continue;
			}
			//提交的数据
			DynamicObject left = unsafe.getDataEntity();
			//比较修改时间时允许 1 秒以内的误差
			if (!compareTo(left.get(billStatusKey), dbItem.get(billStatusKey))
				|| !compareDate(left.get(((ISimpleProperty) modifyTimeProperty).getName()), dbItem.get(((ISimpleProperty) modifyTimeProperty).getName()))) {
				// A status that differs, or a modify time more than one second apart, marks the
				// row stale. For example, a bill loaded as saved but since submitted by someone
				// else fails here.
				addErrorMessage(unsafe, buildErrorMsg());
				unSafeData.remove(pkValue);
			}
		}
	}

	/**
	 * The database flag is read from the root object, so a child entry is judged by the state of
	 * the bill it belongs to. The walk stops at the first object with no parent.
	 */
	private boolean isFromDataBase(ExtendedDataEntity dataObj){
		DynamicObject parentObj = dataObj.getDataEntity();
		while(true){
			if(parentObj.getParent() == null){
				break;
			}
			parentObj = (DynamicObject) parentObj.getParent();
		}
		return parentObj.getDataEntityState().getFromDatabase();
	}

	/**
	 * Returns the live list that close releases and clears, not a copy. It holds only ids locked
	 * by this instance's own calls.
	 */
	public List<String> getCheckedDatas(){
		return lockedDatas;
	}

    /**
     * 对提交的数据进行互斥加锁，防止数据并发提交
     * @param option
     * @param datas 欲被锁定的数据，Object：为主键值，ExtendedDataEntity为提交来的数据，用于获取单号
     * @return
     */
    private Map<String,DataMutexResult> require(OperateOption option, final Map<Object,ExtendedDataEntity> datas){
        // Strict locking, no automatic clearing of lost locks, and a 600-second maximum hold are
        // sent with every request.
        boolean isStrict = true;
        boolean autoClearDirtyLock = false;
        //默认10分钟
        long maxLockTime = 10L * 60;
        List<Map<String, Object>> mutexRequireList = new ArrayList(datas.size());
		// The bill type's alias is both the mutex entity key and the ThreadDataLockManager key.
		// close uses the same alias, so releases match these requests.
		String entityNumber = getValidateContext().getBillEntityType().getAlias();
		// This is the live key set of the thread's record map, so locks taken earlier on the same
		// thread for this entity are skipped rather than requested again.
		Set<String> existLockPks = ThreadDataLockManager.getInstance().loadAll(entityNumber);

        for(Map.Entry<Object,ExtendedDataEntity> entry : datas.entrySet()){
            Object value = entry.getKey();
            if(value == null){
                continue;
            }
            // Null keys, a Long zero, and keys whose string form is blank are not locked. For
            // example, 0L or "  " produces no request.
            if(value instanceof Long){
                if(((Long)value).longValue() == 0L){
                    continue;
                }
            } else if(String.valueOf(value).trim().length() == 0){
                continue;
            }
			String objId = String.valueOf(entry.getKey());
			//线程中存在改调用锁定的 数据，无需重复锁定
			if(existLockPks.contains(objId)){
				continue;
			}
			String billNo = entry.getValue().getBillNo();
            Map<String, Object> requireParam = new HashMap();
            requireParam.put("dataObjId", objId);
            requireParam.put("dataObjNumber", billNo);
			requireParam.put("groupId", NETGROUPID);
			requireParam.put("entityKey", entityNumber);
			requireParam.put("operationKey", OPERATIONKEY);
            requireParam.put("isStrict", Boolean.valueOf(isStrict));
            requireParam.put("autoclearlostlock", Boolean.valueOf(autoClearDirtyLock));
            requireParam.put("maxlocktime_s", Long.valueOf(maxLockTime));
            mutexRequireList.add(requireParam);
        }
		// The result is keyed by the string ids that the mutex returns.
		return batchRequireMutex(NETGROUPID, entityNumber, mutexRequireList);
	}

	/**
	 * 批量加锁
	 *
	 * @param groupId
	 * @param entityNumber
	 * @param mutexRequireList
	 * @return
	 */
	private static Map<String, DataMutexResult> batchRequireMutex(String groupId, String entityNumber, List<Map<String, Object>> mutexRequireList) {
        // An empty request list returns an empty map without opening a DataMutex, which also keeps
        // get(0) in doRequireMutex from failing.
        if(mutexRequireList.isEmpty()){
            return new HashMap<>(0);
        }
        //加锁结果
		Map<String, DataMutexResult> dataMutexResults = new HashMap<>(mutexRequireList.size());
		//申请互斥
		try(DataMutex dataMutex = DataMutex.create(); EntityTraceSpan span  = EntityTracer.create("DataVersionChangeValidator", "batchRequireMutex");) {
			try {
				//批量申请锁
				Map<String, Boolean> mutexResult = doRequireMutex(dataMutex, mutexRequireList);
				// Request and result maps are attached as trace tags only when the span is
				// realtime, so ordinary calls skip the extra tagging.
				if (span.isRealtime()) {
					span.addLocaleTag("mutexRequireList", mutexRequireList);
					span.addLocaleTag("mutexResult", mutexResult);
				}
				//保存加锁结果
				ThreadDataLockManager lockManager = ThreadDataLockManager.getInstance();
				for (Map.Entry<String, Boolean> mutexItem : mutexResult.entrySet()) {
					String objId = mutexItem.getKey();
					Boolean ret = mutexItem.getValue();
					DataMutexResult dataMutexResult = new DataMutexResult(objId, ret);
					dataMutexResults.put(objId, dataMutexResult);
					//加锁成功，并缓存起来
					if (ret) {
						// Each successful lock is counted in the thread's manager, so a later
						// require on this thread skips it and the manager's close can release it.
						lockManager.add(entityNumber, Arrays.asList(objId));
					} else {
						//获取锁信息
						dataMutex.getLockInfo(objId, groupId, entityNumber);
						// A refused lock gets a localized message, which doCheck shows on the row
						// it could not lock.
						dataMutexResult.setMessage(ResManager.loadKDString("\u5176\u5b83\u7ebf\u7a0b\u6b63\u5728\u64cd\u4f5c\u76f8\u540c\u6570\u636e\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5\u3002", "DataVersionChangeValidator_3", PROJECTNAME, new Object[0]));
					}
				}

			} catch (KDException e) {
				//申请互斥锁异常，未申请锁的数据，也返回加锁失败
				for (Map lockData : mutexRequireList) {
					Object idValue = lockData.get("dataObjId");
					if (dataMutexResults.containsKey(String.valueOf(idValue))) {
						continue;
					}
					//返回加锁失败
					DataMutexResult dataMutexResult = new DataMutexResult(String.valueOf(idValue), false);
					dataMutexResults.put(String.valueOf(idValue), dataMutexResult);
					StringBuilder sb = new StringBuilder();
					sb.append(e.getMessage());
					sb.append("\uff0c");
					sb.append(ResManager.loadKDString("\u8bf7\u7a0d\u540e\u518d\u8bd5\uff0c\u6216\u8054\u7cfb\u7cfb\u7edf\u7ba1\u7406\u5458\u3002", "DataVersionChangeValidator_1", PROJECTNAME, new Object[0]));
					dataMutexResult.setMessage(sb.toString());
				}
			}
			return dataMutexResults;
		} catch (IOException e) {
			ErrorCode ec = new ErrorCode("MUTEX_REQUIRE_ERROR", String.format(ResManager.loadKDString("%s\u6570\u636e\u7248\u672c\u6821\u9a8c\u7533\u8bf7\u9501\u51fa\u9519;err:", "DataVersionChangeValidator_2", PROJECTNAME, new Object[0]), e.getMessage()));
			throw new KDException(e, ec, new Object[0]);
		}
    }

	/**
	 * 批量申请数据互斥锁，单条忽略修改的数据加锁失败时重试
	 *
	 * @param dataMutex
	 * @param mutexRequireList
	 * @return
	 */
    private static Map<String,Boolean> doRequireMutex(DataMutex dataMutex, List<Map<String, Object>> mutexRequireList){
    	Map<String,Boolean> mutexResult = null;
    	//最大的加锁次数
    	int maxRequireCount = 5;
    	// The retry flag is read from the first request only. Requests built by require carry no
    	// ignoreModify entry, so from that path a single attempt is made.
    	Boolean isIgnoreModify = (Boolean)mutexRequireList.get(0).get("ignoreModify");
    	for(int requireCount = 0;requireCount<maxRequireCount;requireCount ++){
    		mutexResult = dataMutex.batchrequire(mutexRequireList);
    		
            // A retry happens only for a single request with ignoreModify true whose one result is
            // false. Each failed attempt sleeps 200 ms, the fifth included, so the worst case
            // waits 1000 ms in total.
            if (isIgnoreModify != null && isIgnoreModify.booleanValue() && mutexRequireList.size() <= 1 && mutexResult != null
                    && mutexResult.size() == 1 && !mutexResult.entrySet().iterator().next().getValue())
            {
                sleep(200L);
               
            } else {
                break;
            }
    	}
    	//转换map
    	if(mutexResult == null){
			mutexResult = new HashMap<>(mutexRequireList.size());
    		for(Map<String, Object> item : mutexRequireList){
    			String objId = (String)item.get("dataObjId");
    			if (objId != null) {
					mutexResult.put(objId,false);
				}
    		}
    	}
    	return mutexResult;
    }

	private static void sleep(long sleepTime) {
		try {
			Thread.sleep(sleepTime);
		} catch (InterruptedException e) {
			// The interrupt flag is restored rather than swallowed, so code further up can still
			// see that the thread was interrupted.
			Thread.currentThread().interrupt();
		}
	}

	private String buildErrorMsg(){
		return ResManager.loadKDString("\u53d1\u73b0\u5f53\u524d\u9875\u9762\u6709\u6570\u636e\u66f4\u65b0\uff0c\u8bf7\u5237\u65b0\u9875\u9762\u3002", "DataChangedValidator_0", PROJECTNAME, new Object[0]);
    }
	
	/**
	 * 比较两个对象是否相同
	 * @param o1
	 * @param o2
	 * @return 是否相同
	 */
	private static boolean compareTo(Object o1, Object o2) {
		if (o1 == null && o2  == null) {
			return true;
		}
		if (o1 == null || o2 == null) {
			return false;
		}
		
		// Values of unrelated classes never match, even if numerically equal. For example, Integer
		// 1 against Long 1 returns false because neither class is assignable from the other.
		if (o1.getClass() == o2.getClass() || o1.getClass().isAssignableFrom(o2.getClass()) || o2.getClass().isAssignableFrom(o1.getClass())) {
			return o1.equals(o2);
		}
		return false;
	}
	
	/**
	 * 比较时间
	 * @param date1
	 * @param date2
	 * @return
	 */
	private static boolean compareDate(Object date1, Object date2) {
		if (date1 == null && date2  == null) {
			return true;
		}
		if (date1 == null || date2 == null) {
			return false;
		}
		// Two Dates match when they are at most 1000 ms apart, bounds included: 10:00:00.200
		// against 10:00:01.200 passes, one more millisecond fails. Non-Date values always compare
		// unequal.
		if (date1 instanceof Date && date2 instanceof Date) {
			long left = ((Date)date1).getTime();
			long right = ((Date)date2).getTime();
			return Math.abs(left - right) <= 1000;
		}
		return false;
	}
	
	/**
	 * The returned function answers true when the object may proceed and false when its status or
	 * modify time differs from the stored row. It takes no lock and ignores the per-operation
	 * option, consulting only the tenant property.
	 */
	public static Function<DynamicObject, Boolean> getBillStatusValidator(){
        return new Function<DynamicObject, Boolean>(){
            @Override
            public Boolean apply(DynamicObject t) {
                return check(t);
            }
			private boolean check(DynamicObject dynamicObject) {
				//优先处理系统全局参数的状态值
				String tenantId = RequestContext.get().getTenantId();
				String globalStr = SystemPropertyUtils.getProptyByTenant("bosop.checkdataversion.enable", tenantId);
				boolean globalEnable = StringUtils.isBlank(globalStr) || "true".equals(globalStr);
				if(!globalEnable){
					return true;
				}

				IDataEntityType dataEntityType = dynamicObject.getDataEntityType();
				if(dataEntityType == null || !BillEntityType.class.isAssignableFrom(dataEntityType.getClass())){
					return true;
				}
				BillEntityType billEntityType = (BillEntityType)dataEntityType;
				//需要校验 修改时间和状态 两个字段
				String billStatusKey = billEntityType.getBillStatus();
				IModifyTimeProperty modifyTimeProperty = billEntityType.getModifyTimeProperty();
				ISimpleProperty pkProp = billEntityType.getPrimaryKey();
				if(StringUtils.isBlank(billStatusKey) || billEntityType.getProperty(billStatusKey) == null || modifyTimeProperty == null || pkProp == null || !IValidatorHanlder.class.isAssignableFrom(pkProp.getClass())){
					return true;
				}
				//新增无需处理
				if(!dynamicObject.getDataEntityState().getFromDatabase() || ((IValidatorHanlder)pkProp).getValueComparator().compareValue(dynamicObject.getPkValue())){
					return true;
				}
				String selectField = String.join(",", pkProp.getName(), billStatusKey, ((ISimpleProperty) modifyTimeProperty).getName());
				QFilter[] filters = new QFilter[]{new QFilter(pkProp.getName(), "=", dynamicObject.getPkValue())};

				try (EntityTraceSpan span = EntityTracer.create("datachangevalidator", "valid")) {
					DynamicObject[] dbData = BusinessDataServiceHelper.load(billEntityType.getName(), selectField, filters);
					// A key that matches no stored row is allowed through rather than reported as
					// changed.
					if (dbData.length == 0) {
						return true;
					}
					//查询到数据，判断是否相同
					Object objStatus = dynamicObject.get(billStatusKey);
					Object dbStatus = dbData[0].get(billStatusKey);
					Object objModify = dynamicObject.get(((ISimpleProperty) modifyTimeProperty).getName());
					// The stored time is read with getDate, while the submitted value is taken as
					// is. A non-Date submitted value therefore makes compareDate return false.
					Object dbModify = dbData[0].getDate(((ISimpleProperty) modifyTimeProperty).getName());
					span.addLocaleTag("objStatus", objStatus);
					span.addLocaleTag("dbStatus", dbStatus);
					span.addLocaleTag("objModify", objModify);
					span.addLocaleTag("dbModify", dbModify);
					//修改时间允许 1 秒以内的误差
					return compareTo(objStatus, dbStatus) && compareDate(objModify, dbModify);
				}
			}
        };
    }

	/**
	 * Only ids this instance locked are released. Locks recorded only in ThreadDataLockManager,
	 * such as those skipped here because they were already held, stay until that manager is
	 * closed.
	 */
	@Override
	public void close() throws Exception {
		if (lockedDatas.isEmpty()) {
			return;
		}
		releaseLock(getValidateContext().getBillEntityType().getAlias(), lockedDatas);

		// The list is cleared even when some releases fail. Those failures are only logged by
		// releaseLock, so a second close does nothing.
		lockedDatas.clear();
	}

	/**
	 * 释放数据互斥锁
	 * @param mainTableName
	 * @param pks
	 */
    public static void releaseLock(String mainTableName, List<String> pks){
        // A blank entity key or an empty id list returns at once without opening a DataMutex.
        if(StringUtils.isBlank(mainTableName) || pks == null || pks.isEmpty()){
            return;
        }

		List<Map<String, Object>> mutexRequireList = new ArrayList(pks.size());
        for(String pk : pks){
            Map<String, Object> requireParam = new HashMap();
            requireParam.put("dataObjId", pk);
			requireParam.put("groupId", NETGROUPID);
            requireParam.put("entityKey", mainTableName);
			requireParam.put("operationKey", OPERATIONKEY);
            mutexRequireList.add(requireParam);
        }
        try (DataMutex dataMutex = DataMutex.create()){
            // Only ids released successfully are removed from the current thread's manager. Failed
            // ones stay recorded there, so the manager's close tries them again.
            Map<String, Boolean> releaseResult = dataMutex.batchRelease(mutexRequireList);
			List<String> failIds = new ArrayList<>();
            //过滤出释放失败的数据
            for(Map.Entry<String, Boolean> releaseItem : releaseResult.entrySet()){
                boolean releaseRet = releaseItem.getValue().booleanValue();
				String objId = releaseItem.getKey();
                if(!releaseRet){
                    failIds.add(objId);
                }else {
					//释放成功，从 ThreadDataLockManager 中删除
					ThreadDataLockManager.getInstance().removeByPks(mainTableName, Arrays.asList(objId));
				}
            }
            //记录日志
            if(!failIds.isEmpty()){
                StringBuilder sb = new StringBuilder();
                sb.append("Failed to release the data object mutex, a total of ").append(failIds.size()).append(" failures: ");
				sb.append(failIds.get(0));
                // The log lists at most 100 ids, the first plus up to 99 more, while the count
                // shows the full number of failures.
                for(int i=1;i<failIds.size() && i < 100;i ++){
                    sb.append(",").append(failIds.get(i));
                }
                log.info(sb.toString());
            }
        } catch (IOException e) {
			throw new KDException(e, new ErrorCode("MUTEX_REQUIRE_ERROR", String.format(ResManager.loadKDString("\u91ca\u653e\u6570\u636e\u5bf9\u8c61\u4e92\u65a5\u9501\u51fa\u9519\u3002", "DataVersionChangeValidator_4", PROJECTNAME, new Object[0]), e.getMessage())), new Object[0]);
        }
    }

	/**
	 * Same as close, but any exception is logged instead of thrown, so it can be called from
	 * cleanup code that must not fail.
	 */
	public void release(){
		try {
			this.close();
		} catch (Exception e) {
			log.error("DataVersionChangeValidator.release error", e);
		}
	}


	/**
	 * 期望通过本对象存储入参中的主键数据，在调用 close 函数的时候进行数据释放
	 */
	static class ThreadDataLockManager implements AutoCloseable {

		/**
		 * Each thread gets its own manager, so records and counts are never shared between
		 * threads.
		 */
		private static ThreadLocal<ThreadDataLockManager> threadLocal = ThreadLocals.create();

		public ThreadDataLockManager(){
		}

		public static ThreadDataLockManager getInstance(){
			if(threadLocal.get() == null){
				threadLocal.set(new ThreadDataLockManager());
			}
			return threadLocal.get();
		}

		/**
		 * Maps entity key to lock id to a per-id counter that add increments. removeByPks and
		 * close do not consult the counter and drop or release the id whatever its value.
		 */
		private Map<String, Map<String, AtomicInteger>> lockRecords = new ConcurrentHashMap<>();

		/**
		 * When the entity has no record map yet, an empty one is created and the input list itself
		 * is returned. Otherwise a copy is returned without the ids already recorded.
		 */
		public List<String> getNotExistPks(String mainTableName, List<String> pks){
			Map<String, AtomicInteger> data = lockRecords.get(mainTableName);
			if(data == null){
				data = new HashMap<>(pks.size());
				lockRecords.put(mainTableName, data);
				return pks;
			}
			List<String> keys = new ArrayList<>(pks);
			if(!data.isEmpty()){
				keys.removeAll(data.keySet());
			}
			return keys;
		}

		public Set<String> loadAll(String mainTableName){
			Map<String, AtomicInteger> data = lockRecords.get(mainTableName);
			if(data == null || data.isEmpty()){
				return new HashSet<>(1);
			}
			// Returns the inner map's live key set, so later add or removeByPks calls are visible
			// through it.
			return data.keySet();
		}

		public void add(String mainTableName, List<String> pks){
			Map<String, AtomicInteger> data = lockRecords.get(mainTableName);
			if(data == null){
				data = new HashMap<>(pks.size());
				lockRecords.put(mainTableName, data);
				for(String pk : pks){
					data.put(pk, new AtomicInteger(1));
				}
			}else{
				for(String pk : pks){
					// A new id starts at 1, and repeated adds of the same id raise its count, for
					// example adding "7" twice leaves 2.
					AtomicInteger count = data.getOrDefault(pk, new AtomicInteger(0));
					count.incrementAndGet();
					data.put(pk, count);
				}
			}
		}

		public void remove(String mainTableName){
			lockRecords.remove(mainTableName);
		}

		public void removeByPks(String mainTableName, List<String> pks){
			Map<String, AtomicInteger> data = lockRecords.get(mainTableName);
			if(data != null){
				for(String pk : pks){
					data.remove(pk);
				}
				//如果为空，直接从外部 map 中删除自己
				if(data.isEmpty()){
					// The entity's empty map is dropped, so loadAll and getNotExistPks treat that
					// entity as never recorded.
					lockRecords.remove(mainTableName);
				}
			}
		}

		@Override
		public void close() throws Exception {
			if(lockRecords.isEmpty()){
				return;
			}
			// Each entity's ids are released in its own try block, so one failing entity does not
			// stop the others. Successful releases also remove themselves from lockRecords through
			// releaseLock.
			for(Map.Entry<String, Map<String, AtomicInteger>> entry : lockRecords.entrySet()){
				try {
					DataVersionChangeValidator.releaseLock(entry.getKey(), new ArrayList(entry.getValue().keySet()));
				} catch (Exception e){
					log.error(e);
				}
			}
		}
	}
}
