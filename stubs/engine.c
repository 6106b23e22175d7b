/*
 * Stand-in for the game's native engine library and FMOD's, which are not available: every
 * `native` method of com.mz.jix prints its own name on stderr (through System.err, so a host that
 * captures the stream sees it) and returns its type's default. android-build.sh compiles it into
 * the two libraries that AppDelegate has LibLoader load ("fmod" and the engine's).
 */
#include <jni.h>
#include <stdio.h>

static void say(JNIEnv *env, const char *name)
{
    char line[160];
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jobject err = (*env)->GetStaticObjectField(env, system,
            (*env)->GetStaticFieldID(env, system, "err", "Ljava/io/PrintStream;"));
    jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, err),
            "println", "(Ljava/lang/String;)V");
    snprintf(line, sizeof line, "engine stand-in: %s", name);
    (*env)->CallVoidMethod(env, err, println, (*env)->NewStringUTF(env, line));
}

/* cls: the jclass of a static method, or the jobject of an instance method */
#define STUB(type, value, cls, method, ...) \
    JNIEXPORT type JNICALL Java_com_mz_jix_##cls##_##method(JNIEnv *env, jobject self, ##__VA_ARGS__) \
    { say(env, #cls "." #method); return value; }
#define VOID_STUB(cls, method, ...) \
    JNIEXPORT void JNICALL Java_com_mz_jix_##cls##_##method(JNIEnv *env, jobject self, ##__VA_ARGS__) \
    { say(env, #cls "." #method); }

VOID_STUB(NativeThread, nativeThreadProc, jlong threadProc, jlong data)

VOID_STUB(AppDelegate, nativeOnCreate, jobject app)
VOID_STUB(AppDelegate, nativeOnTerminate, jobject app)
VOID_STUB(AppDelegate, nativeOnLowMemory, jobject app)
VOID_STUB(AppDelegate, nativeOnTrimMemory, jobject app, jint level)

VOID_STUB(ActivityDelegate, nativeAppStart, jobject app, jstring version, jlong versionCode, jobject options)
VOID_STUB(ActivityDelegate, nativeAppStartOverride, jobject app, jstring version, jlong versionCode, jobject options)
VOID_STUB(ActivityDelegate, nativeOnStart, jobject activity)
VOID_STUB(ActivityDelegate, nativeOnStop, jobject activity)
VOID_STUB(ActivityDelegate, nativeOnPause, jobject activity)
VOID_STUB(ActivityDelegate, nativeOnResume, jobject activity)
VOID_STUB(ActivityDelegate, nativeSurfaceOnChanged, jobject activity, jobject surface, jint format, jint width, jint height)
VOID_STUB(ActivityDelegate, nativeSurfaceOnDestroyed, jobject activity)
VOID_STUB(ActivityDelegate, nativeHandleKochavaDeferredData, jstring data, jstring deeplink)

VOID_STUB(EventManager, nativePostIxNote, jstring name, jobject data)

STUB(jboolean, JNI_FALSE, InputDispatcher, nativeOnTouch, jint action, jint actionIndex,
     jintArray pointerIds, jfloatArray xs, jfloatArray ys, jlong eventTime)
STUB(jboolean, JNI_FALSE, SwipeDetector, nativeOnSwipe, jfloat startX, jfloat startY,
     jfloat endX, jfloat endY, jint direction, jlong durationMillis)

STUB(jbyteArray, NULL, PlatformText, nativeLoadContent, jstring filename)
STUB(jboolean, JNI_FALSE, PlatformText, nativeIsContentAvailable, jstring filename)

VOID_STUB(report_CrashReporter, nativeCheckpoint, jstring key, jstring value)
VOID_STUB(report_CrashReporter, nativeSetCrashData, jstring key, jstring value)
VOID_STUB(report_CrashReporter, nativeAppendCrashData, jstring key, jstring value)
VOID_STUB(report_CrashReporter, nativeMarkAppStart)
VOID_STUB(report_CrashReporter, nativeMarkAppEnd)
VOID_STUB(report_CrashReporter, nativeDumpThrowableAndCrash, jstring stackTrace, jstring reason)
