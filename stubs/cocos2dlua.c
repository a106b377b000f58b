/* Stand-in for the engine's native library libcocos2dlua: logs, through android.util.Log, what it was asked. */
#include <jni.h>
#include <stdio.h>

static void say(JNIEnv *env, const char *what, jstring arg) {
    char text[1024];
    const char *s = arg ? (*env)->GetStringUTFChars(env, arg, NULL) : "";
    snprintf(text, sizeof text, arg ? "%s %s" : "%s", what, s);
    if (arg) (*env)->ReleaseStringUTFChars(env, arg, s);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, i, (*env)->NewStringUTF(env, "cocos2dlua"), (*env)->NewStringUTF(env, text));
}

JNIEXPORT void JNICALL Java_com_fenrotix_TowerGame_TowerGame_updateFile(JNIEnv *env, jclass cls) {
    say(env, "updateFile", NULL);
}

JNIEXPORT void JNICALL Java_com_fenrotix_TowerGame_TowerGame_downloadActivity(JNIEnv *env, jclass cls, jstring fileName) {
    say(env, "downloadActivity", fileName);
}
