package com.sybelix.core.mobilekernel;

public class TransactionRecordQuery {
}
