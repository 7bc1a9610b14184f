/*
 * Stand-in for the nsh native engine's side of Net, which is not rebuilt here: Net's own Java code
 * runs for real, and what it reports to the engine is recorded in ShadowNative.calls.
 */
package com.melritec.nsh;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = Net.class, isInAndroidSdk = false)
public class ShadowNet {

    @Implementation
    protected static void nativeHead(long handle, int status, String url, boolean redirected, String[] headers) {
        ShadowNative.record("nativeHead", handle, status, url, redirected, headers);
    }

    @Implementation
    protected static void nativeData(long handle, byte[] bytes) {
        ShadowNative.record("nativeData", handle, bytes);
    }

    @Implementation
    protected static void nativeBodyWanted(long handle) {
        ShadowNative.record("nativeBodyWanted", handle);
    }

    @Implementation
    protected static void nativeEnd(long handle) {
        ShadowNative.record("nativeEnd", handle);
    }

    @Implementation
    protected static void nativeFail(long handle, String error) {
        ShadowNative.record("nativeFail", handle, error);
    }
}
