package com.sybelix.core.card;

public enum StopContactlessResult {
    OK, ERROR_UNINITIALIZED, INTERNAL_ERROR
}
