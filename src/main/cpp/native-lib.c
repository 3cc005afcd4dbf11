/* native-lib: the page addresses of MainActivity, in the base64 form that its callers decode.
 * Placeholder pages on the app's own host: home, more apps, privacy and contact. */
#include <jni.h>

JNIEXPORT jstring JNICALL
Java_app_brirelin_com_activities_MainActivity_MainAppKey(JNIEnv *env, jclass clazz) {
    return (*env)->NewStringUTF(env, "aHR0cHM6Ly9icmlyZWxpbi5jb20v");
}

JNIEXPORT jstring JNICALL
Java_app_brirelin_com_activities_MainActivity_MoreAppKey(JNIEnv *env, jobject thiz) {
    return (*env)->NewStringUTF(env, "aHR0cHM6Ly9icmlyZWxpbi5jb20vbW9yZS1hcHBz");
}

JNIEXPORT jstring JNICALL
Java_app_brirelin_com_activities_MainActivity_PravicyKey(JNIEnv *env, jobject thiz) {
    return (*env)->NewStringUTF(env, "aHR0cHM6Ly9icmlyZWxpbi5jb20vcHJpdmFjeQ==");
}

JNIEXPORT jstring JNICALL
Java_app_brirelin_com_activities_MainActivity_ContactKey(JNIEnv *env, jobject thiz) {
    return (*env)->NewStringUTF(env, "aHR0cHM6Ly9icmlyZWxpbi5jb20vY29udGFjdA==");
}
