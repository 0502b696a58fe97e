/*
 * Stand-in for the WebRTC native library (no registry serves it): just the three functions that
 * MediaStreamWithNative binds. A stream is a slot with a reference count and its factory; handles
 * are never reused, and a freed stream refuses further use with an IllegalStateException.
 */
#include <jni.h>

#define MAX_STREAMS 4096

typedef struct {
    jlong factory;
    int refs;
} Stream;

static Stream streams[MAX_STREAMS];
static jlong next_handle = 1;

static Stream *live(JNIEnv *env, jlong handle) {
    if (handle > 0 && handle < next_handle && streams[handle].refs > 0) return &streams[handle];
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"), "media stream freed");
    return NULL;
}

JNIEXPORT jlong JNICALL Java_co_torvavel_daily_1flutter_MediaStreamWithNative_00024Companion_createNative(
        JNIEnv *env, jobject self, jlong factory) {
    if (next_handle >= MAX_STREAMS) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/OutOfMemoryError"), "too many media streams");
        return 0;
    }
    streams[next_handle].factory = factory;
    streams[next_handle].refs = 1;
    return next_handle++;
}

JNIEXPORT void JNICALL Java_co_torvavel_daily_1flutter_MediaStreamWithNative_00024Companion_retainNative(
        JNIEnv *env, jobject self, jlong handle) {
    Stream *stream = live(env, handle);
    if (stream) stream->refs++;
}

JNIEXPORT void JNICALL Java_co_torvavel_daily_1flutter_MediaStreamWithNative_00024Companion_releaseNative(
        JNIEnv *env, jobject self, jlong handle) {
    Stream *stream = live(env, handle);
    if (stream && --stream->refs == 0) stream->factory = 0;
}
