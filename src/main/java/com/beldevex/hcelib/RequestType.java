package com.beldevex.hcelib;

/**
 * Request body encodings; HCExpertInfo starts with JSON.
 */
public enum RequestType {

    JSON,

    FORM_URL_ENCODED
}
