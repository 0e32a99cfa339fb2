/*
 * libSensorsRecordIF: the native side of jni/JNISupport and SensorsRecordIF.
 */
#include <jni.h>

/* JNISupport.Initialize(): native set-up at application start; 0 when the library is ready. */
JNIEXPORT jint JNICALL
Java_com_dalratix_jp_dataviewer_jni_JNISupport_Initialize(JNIEnv *env, jobject self)
{
    (void)env;
    (void)self;
    return 0;
}
