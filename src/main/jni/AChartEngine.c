/*
 * libAChartEngine: the native path builder of org.achartengine.chart.SquareWaveLineChart.
 *
 * drawPathJni fills the given android.graphics.Path with a square wave through the points
 * (xs[i], ys[i]): from each point it runs horizontally to the next x at the old y, then
 * vertically to the new y. Runs of equal y become one horizontal segment. The canvas height and
 * width are not needed to build the path. When circular is set, the path is closed.
 */
#include <jni.h>

JNIEXPORT void JNICALL
Java_org_achartengine_chart_SquareWaveLineChart_drawPathJni(JNIEnv *env, jobject thiz,
        jfloatArray pointsX, jfloatArray pointsY, jint height, jint width, jboolean circular,
        jobject path)
{
    jsize count = (*env)->GetArrayLength(env, pointsX);
    if ((*env)->GetArrayLength(env, pointsY) < count) {
        count = (*env)->GetArrayLength(env, pointsY);
    }
    if (count < 1) {
        return;
    }
    jclass pathClass = (*env)->GetObjectClass(env, path);
    jmethodID moveTo = (*env)->GetMethodID(env, pathClass, "moveTo", "(FF)V");
    jmethodID lineTo = (*env)->GetMethodID(env, pathClass, "lineTo", "(FF)V");
    jmethodID close = (*env)->GetMethodID(env, pathClass, "close", "()V");
    if (moveTo == NULL || lineTo == NULL || close == NULL) {
        return;
    }
    jfloat *xs = (*env)->GetFloatArrayElements(env, pointsX, NULL);
    jfloat *ys = (*env)->GetFloatArrayElements(env, pointsY, NULL);

    jfloat y = ys[0];
    (*env)->CallVoidMethod(env, path, moveTo, xs[0], y);
    for (jsize i = 1; i < count; i++) {
        if (ys[i] != y) {
            (*env)->CallVoidMethod(env, path, lineTo, xs[i], y);
            y = ys[i];
            (*env)->CallVoidMethod(env, path, lineTo, xs[i], y);
        }
    }
    (*env)->CallVoidMethod(env, path, lineTo, xs[count - 1], y);
    if (circular) {
        (*env)->CallVoidMethod(env, path, close);
    }

    (*env)->ReleaseFloatArrayElements(env, pointsX, xs, JNI_ABORT);
    (*env)->ReleaseFloatArrayElements(env, pointsY, ys, JNI_ABORT);
}
