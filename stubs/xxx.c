/* Stand-in for the app's native library "xxx", which can't be had: getFingerprint gives the
 * device's build fingerprint, android.os.Build.FINGERPRINT read through JNI. */
#include <jni.h>

JNIEXPORT jstring JNICALL Java_cloud_alredex_goj_App_getFingerprint(JNIEnv *env, jobject app) {
    jclass build = (*env)->FindClass(env, "android/os/Build");
    jfieldID fingerprint = (*env)->GetStaticFieldID(env, build, "FINGERPRINT", "Ljava/lang/String;");
    return (jstring) (*env)->GetStaticObjectField(env, build, fingerprint);
}
