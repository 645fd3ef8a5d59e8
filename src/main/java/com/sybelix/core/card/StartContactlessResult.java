package com.sybelix.core.card;

public enum StartContactlessResult {
    OK, INTERNAL_ERROR
}
