/*
 * No-op base callback. Callers override only the onDone overloads they need, and any overload left
 * alone ignores its result.
 */
package com.ralvadex.nevkart.akillikent.hce;

public class SimpleCallback {
    public void onDone(boolean isSuccess) {
    }

    public void onDone(boolean isSuccess, SimpleCallback simpleCallback) {
    }

    public void onDone(String message) {
    }
}
