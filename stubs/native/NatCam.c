/*
 * Stand-in for libNatCam, NatCam's native half (the renderer that uploads preview frames and photos
 * for Unity). No renderer is rebuilt here: each call is taken and what it received is reported, one
 * line each, on Java's System.out.
 */
#include <jni.h>
#include <stdio.h>

static void report (JNIEnv *env, const char *line) {
    char shown[300];
    snprintf(shown, sizeof shown, "libNatCam stand-in: %s", line);
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jobject console = (*env)->GetStaticObjectField(env, system,
            (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;"));
    jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, console), "println", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, console, println, (*env)->NewStringUTF(env, shown));
}

JNIEXPORT void JNICALL Java_com_pelmeria_natcam_NatCam_OnFrame (JNIEnv *env, jclass cls, jbyteArray buffer,
        jint width, jint height, jint rotation, jboolean mirrored, jboolean isFirst) {
    char line[256];
    jsize length = buffer != NULL ? (*env)->GetArrayLength(env, buffer) : -1;
    snprintf(line, sizeof line, "OnFrame %dx%d rotation=%d mirrored=%s first=%s bytes=%d",
             width, height, rotation, mirrored ? "true" : "false", isFirst ? "true" : "false", length);
    report(env, line);
}

JNIEXPORT void JNICALL Java_com_pelmeria_natcam_NatCam_OnPhoto (JNIEnv *env, jclass cls, jobject image,
        jint rotation, jboolean mirrored) {
    char line[256];
    int width = -1, height = -1;
    if (image != NULL) {
        jclass bitmap = (*env)->GetObjectClass(env, image);
        width = (*env)->CallIntMethod(env, image, (*env)->GetMethodID(env, bitmap, "getWidth", "()I"));
        height = (*env)->CallIntMethod(env, image, (*env)->GetMethodID(env, bitmap, "getHeight", "()I"));
    }
    snprintf(line, sizeof line, "OnPhoto %dx%d rotation=%d mirrored=%s", width, height, rotation,
             mirrored ? "true" : "false");
    report(env, line);
}

JNIEXPORT void JNICALL Java_com_pelmeria_natcam_NatCam_Release (JNIEnv *env, jclass cls) {
    report(env, "Release");
}
