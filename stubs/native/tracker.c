/*
 * Stand-in for the tracker's native library libtracker (not in the repository; it holds the AES
 * key and IV). This replacement holds no key: it returns the Java system properties
 * tracker.aes.key and tracker.aes.iv that the run supplies (null when unset).
 * Built by the pom with the machine's gcc into target/native/libtracker.so.
 */
#include <jni.h>

static jstring property(JNIEnv *env, const char *name) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty",
                                              "(Ljava/lang/String;)Ljava/lang/String;");
    return (jstring) (*env)->CallStaticObjectMethod(env, system, get, (*env)->NewStringUTF(env, name));
}

JNIEXPORT jstring JNICALL Java_com_netease_leihuo_tracker_util_EncryptUtil_getAesKey(JNIEnv *env, jclass cls) {
    return property(env, "tracker.aes.key");
}

JNIEXPORT jstring JNICALL Java_com_netease_leihuo_tracker_util_EncryptUtil_getIv(JNIEnv *env, jclass cls) {
    return property(env, "tracker.aes.iv");
}
