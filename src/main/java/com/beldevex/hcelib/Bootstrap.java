/*
 * Installs process-wide default instances into static fields of list, buffer, response and crypto
 * classes; after the first completed call, later calls return at once.
 */
package com.beldevex.hcelib;

import defaults.DefaultListProvider;
import lists.ListProvider;
import app.response.FlexResponseDeserializer;
import base.SingletonBase;
import com.sybelix.crypto.CryptoEngine;
import com.sybelix.crypto.DefaultCryptoEngine;
import com.sybelix.mobile_api.bytes.BufferFactory;
import com.sybelix.mobile_api.bytes.HexBytesCodec;

public final class Bootstrap {

    /**
     * Set only after all four assignments have run.
     */
    private static boolean initialized;

    /**
     * Basic class initialization.
     */
    public static void initializeSingletons() {
        if (initialized) {
            return;
        }
        ListProvider.instance = new DefaultListProvider();
        // One codec object is assigned to three static fields of BufferFactory.
        BufferFactory.instance = BufferFactory.INSTANCE = BufferFactory.factory = new HexBytesCodec();
        SingletonBase.instance = new FlexResponseDeserializer();
        CryptoEngine.INSTANCE = new DefaultCryptoEngine();
        initialized = true;
    }
}
