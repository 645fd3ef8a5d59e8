package com.sybelix.core.mobilekernel;

public enum GetRPTransactionResultCode {
    OK, INTERNAL_ERROR
}
