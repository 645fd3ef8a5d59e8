package com.sybelix.core.mobilekernel;

public enum CryptogramType {
    UCAF, DE55
}
