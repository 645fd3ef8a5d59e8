package com.sybelix.core.card;

public enum ActivateCLResultCode {
    OK, INTERNAL_ERROR
}
