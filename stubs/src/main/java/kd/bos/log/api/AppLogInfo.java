// Stand-in for the platform's app log line: who did what to which bill, from where, and (for audit) what changed.
package kd.bos.log.api;

import java.util.Date;

public class AppLogInfo {

	private Long userID;
	private Long orgID;
	private Date opTime;
	private String bizAppID;
	private String bizObjID;
	private String clientType;
	private String clientIP;
	private String opName;
	private String opDescription;
	private String modifyBillID;
	private String modifyBillNo;
	private String modifyFields;
	private String modifyContent;
	private String modifyContentTag;

	public Long getUserID() {
		return userID;
	}

	public void setUserID(Long userID) {
		this.userID = userID;
	}

	public Long getOrgID() {
		return orgID;
	}

	public void setOrgID(Long orgID) {
		this.orgID = orgID;
	}

	public void setOpTime(Date opTime) {
		this.opTime = opTime;
	}

	public String getBizAppID() {
		return bizAppID;
	}

	public void setBizAppID(String bizAppID) {
		this.bizAppID = bizAppID;
	}

	public String getBizObjID() {
		return bizObjID;
	}

	public void setBizObjID(String bizObjID) {
		this.bizObjID = bizObjID;
	}

	public String getClientType() {
		return clientType;
	}

	public void setClientType(String clientType) {
		this.clientType = clientType;
	}

	public String getClientIP() {
		return clientIP;
	}

	public void setClientIP(String clientIP) {
		this.clientIP = clientIP;
	}

	public String getOpName() {
		return opName;
	}

	public void setOpName(String opName) {
		this.opName = opName;
	}

	public String getOpDescription() {
		return opDescription;
	}

	public void setOpDescription(String opDescription) {
		this.opDescription = opDescription;
	}

	public String getModifyBillID() {
		return modifyBillID;
	}

	public void setModifyBillID(String modifyBillID) {
		this.modifyBillID = modifyBillID;
	}

	public String getModifyBillNo() {
		return modifyBillNo;
	}

	public void setModifyBillNo(String modifyBillNo) {
		this.modifyBillNo = modifyBillNo;
	}

	public String getModifyFields() {
		return modifyFields;
	}

	public void setModifyFields(String modifyFields) {
		this.modifyFields = modifyFields;
	}

	public String getModifyContent() {
		return modifyContent;
	}

	public void setModifyContent(String modifyContent) {
		this.modifyContent = modifyContent;
	}

	public String getModifyContentTag() {
		return modifyContentTag;
	}

	public void setModifyContentTag(String modifyContentTag) {
		this.modifyContentTag = modifyContentTag;
	}
}
