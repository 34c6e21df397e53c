/*
 * Stand-in for the maker's native library RallerenNativeSDK-5.1, which can't be had.
 * init is a licence check and always refuses: no key, setting or call makes it pass, so nothing
 * is initialized, encoded or decoded. The settings the SDK reads back are held here and checked
 * against their ranges, as the Java side maps them by ordinal.
 */
#include <jni.h>
#include <stddef.h>

#define INIT_FAILURE_DESERIALIZE 3

static jint sample_rate = 0;          /* SampleRate.SAMPLE_RATE_44100 */
static jint data_frequency_range = 1; /* DataFrequencyRange.VERY_HIGH */
static jint symbol_frequency_range = 1; /* SymbolFrequencyRange.VERY_HIGH */
static jint ecc_level = 2;            /* ECCLevel.MID */

#define NATIVE(type, name) JNIEXPORT type JNICALL Java_com_ralleren_sdk_NativeMethods_##name

static jboolean set_in_range(jint *field, jint value, jint count) {
    if (value < 0 || value >= count) return JNI_FALSE;
    *field = value;
    return JNI_TRUE;
}

NATIVE(jint, init)(JNIEnv *env, jclass cls, jint customerID, jstring apiKey, jstring version) {
    return INIT_FAILURE_DESERIALIZE;
}

NATIVE(jboolean, isInitialized)(JNIEnv *env, jclass cls) { return JNI_FALSE; }

NATIVE(jboolean, setSampleRate)(JNIEnv *env, jclass cls, jint v) { return set_in_range(&sample_rate, v, 2); }
NATIVE(jint, getSampleRate)(JNIEnv *env, jclass cls) { return sample_rate; }
NATIVE(jboolean, setECCLevel)(JNIEnv *env, jclass cls, jint v) { return set_in_range(&ecc_level, v, 4); }
NATIVE(jint, getECCLevel)(JNIEnv *env, jclass cls) { return ecc_level; }
NATIVE(jboolean, setDataFrequencyRange)(JNIEnv *env, jclass cls, jint v) { return set_in_range(&data_frequency_range, v, 2); }
NATIVE(jint, getDataFrequencyRange)(JNIEnv *env, jclass cls) { return data_frequency_range; }
NATIVE(jboolean, setSymbolFrequencyRange)(JNIEnv *env, jclass cls, jint v) { return set_in_range(&symbol_frequency_range, v, 2); }
NATIVE(jint, getSymbolFrequencyRange)(JNIEnv *env, jclass cls) { return symbol_frequency_range; }

NATIVE(jlong, getExpirationSec)(JNIEnv *env, jclass cls) { return 0; }
NATIVE(jint, getCustomerID)(JNIEnv *env, jclass cls) { return 0; }

NATIVE(jintArray, detectSymbol)(JNIEnv *env, jclass cls, jint symbolMode, jfloatArray buffer, jint length) {
    jint none = -1;
    jintArray result = (*env)->NewIntArray(env, 1);
    if (result != NULL) (*env)->SetIntArrayRegion(env, result, 0, 1, &none);
    return result;
}

NATIVE(jstring, decode)(JNIEnv *env, jclass cls, jfloatArray buffer, jint length, jint dataMode, jint channel) {
    return (*env)->NewStringUTF(env, "-1");
}

NATIVE(void, resetDetector)(JNIEnv *env, jclass cls) { }
NATIVE(void, resetDecoder)(JNIEnv *env, jclass cls) { }

/* The string's UTF-8 byte count. */
NATIVE(jint, getDataSizeInBytes)(JNIEnv *env, jclass cls, jstring data) {
    if (data == NULL) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/NullPointerException"), "data");
        return 0;
    }
    jsize length = (*env)->GetStringLength(env, data);
    const jchar *chars = (*env)->GetStringChars(env, data, NULL);
    jint bytes = 0;
    for (jsize i = 0; i < length; i++) {
        jchar c = chars[i];
        if (c < 0x80) bytes += 1;
        else if (c < 0x800) bytes += 2;
        else if (c >= 0xD800 && c <= 0xDBFF && i + 1 < length && chars[i + 1] >= 0xDC00 && chars[i + 1] <= 0xDFFF) {
            bytes += 4;
            i++;
        } else bytes += 3;
    }
    (*env)->ReleaseStringChars(env, data, chars);
    return bytes;
}

/* Nothing to play without a licence. */
NATIVE(jdoubleArray, encode)(JNIEnv *env, jclass cls, jstring value, jint dataMode, jint channel) { return NULL; }
NATIVE(jdoubleArray, encodeSymbol)(JNIEnv *env, jclass cls, jint symbolMode, jint value, jint symbolPeriodMs) { return NULL; }

NATIVE(jboolean, isDynamicApiKeyMode)(JNIEnv *env, jclass cls) { return JNI_FALSE; }
NATIVE(jboolean, isApiKeyNotificationEnable)(JNIEnv *env, jclass cls) { return JNI_FALSE; }
NATIVE(jboolean, isCollectingFirstInit)(JNIEnv *env, jclass cls) { return JNI_TRUE; }
NATIVE(jboolean, isCollectingErrorEvents)(JNIEnv *env, jclass cls) { return JNI_TRUE; }
NATIVE(jboolean, isCollectingMessages)(JNIEnv *env, jclass cls) { return JNI_TRUE; }
NATIVE(jboolean, isCollectingInternalEvents)(JNIEnv *env, jclass cls) { return JNI_TRUE; }
NATIVE(jboolean, isCollectingDeviceID)(JNIEnv *env, jclass cls) { return JNI_TRUE; }
NATIVE(jboolean, isEncryptingDeviceID)(JNIEnv *env, jclass cls) { return JNI_TRUE; }
NATIVE(jboolean, isCollectingExternalEvents)(JNIEnv *env, jclass cls) { return JNI_TRUE; }
NATIVE(jboolean, isCollectingOnWiFiOnly)(JNIEnv *env, jclass cls) { return JNI_FALSE; }

NATIVE(jstring, getPlatform)(JNIEnv *env, jclass cls) { return (*env)->NewStringUTF(env, "Android"); }
