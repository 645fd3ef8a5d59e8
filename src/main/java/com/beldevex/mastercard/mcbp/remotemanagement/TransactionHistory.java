package com.beldevex.mastercard.mcbp.remotemanagement;

import java.util.List;

public class TransactionHistory {

	String dcID;
	List transactionLogs;
	String remainingKeyCount;
	public String getDcID() {
		return dcID;
	}
	public void setDcID(String dcID) {
		this.dcID = dcID;
	}
	public List getTransactionLogs() {
		return transactionLogs;
	}
	
	public void setTransactionLogs(List transactionLogs) {
		this.transactionLogs = transactionLogs;
	}
	public String getRemainingKeyCount() {
		return remainingKeyCount;
	}
	public void setRemainingKeyCount(String remainingKeyCount) {
		this.remainingKeyCount = remainingKeyCount;
	}
	
}
