package com.ralvadex.nevkart.akillikent.constants;

public final class Constants {

    // base URL of the CMS (MCBP remote management)
    public static final String HCE_INIT_URL = System.getProperty("hce.cms.url", "http://127.0.0.1:8095/cms");

    // base URL of the app backend (/createcards, /buyToken, /refundToken)
    public static final String HCE_OCEAN_INIT_URL = System.getProperty("hce.backend.url", "http://127.0.0.1:8095/backend");

    private Constants() {
    }
}
