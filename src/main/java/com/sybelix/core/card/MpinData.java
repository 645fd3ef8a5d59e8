package com.sybelix.core.card;

public class MpinData {
}
