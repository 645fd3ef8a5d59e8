package com.sybelix.core.mobilekernel;

public final class GetTransactionRecordResult {
    public final GetRPTransactionResultCode code;
    public final Object record;

    public GetTransactionRecordResult(GetRPTransactionResultCode code, Object record) {
        this.code = code;
        this.record = record;
    }
}
