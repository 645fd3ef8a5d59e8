package com.sybelix.core.card;

public interface RemotePaymentCallback {
}
