/*
 * Stand-in for the traitementImage JNI library of lantanix.images2.Photo_Utils2.
 * incrusteImage(photo, output, banner): draws the banner image over the top-left corner of the
 * photo and writes the result to output as a JPEG (quality 90). The images are decoded, drawn
 * and encoded through android.graphics (BitmapFactory, Canvas, Bitmap.compress), called back
 * through JNI. Returns 0 on success, -1 when an image can't be read or the output written.
 */
#include <jni.h>

static int failed(JNIEnv *env) {
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return 1;
    }
    return 0;
}

static jobject decode(JNIEnv *env, jstring path, int mutable) {
    jclass factory = (*env)->FindClass(env, "android/graphics/BitmapFactory");
    jclass options_cls = (*env)->FindClass(env, "android/graphics/BitmapFactory$Options");
    jobject options = (*env)->NewObject(env, options_cls, (*env)->GetMethodID(env, options_cls, "<init>", "()V"));
    jmethodID decode_file = (*env)->GetStaticMethodID(env, factory, "decodeFile",
            "(Ljava/lang/String;Landroid/graphics/BitmapFactory$Options;)Landroid/graphics/Bitmap;");
    (*env)->SetBooleanField(env, options, (*env)->GetFieldID(env, options_cls, "inMutable", "Z"),
            mutable ? JNI_TRUE : JNI_FALSE);
    jobject bitmap = (*env)->CallStaticObjectMethod(env, factory, decode_file, path, options);
    return failed(env) ? NULL : bitmap;
}

JNIEXPORT jint JNICALL Java_lantanix_images2_Photo_1Utils2_incrusteImage(JNIEnv *env, jclass cls,
        jstring photo_path, jstring output_path, jstring banner_path) {
    jobject photo = decode(env, photo_path, 1);
    jobject banner = decode(env, banner_path, 0);
    if (photo == NULL || banner == NULL) return -1;

    jclass canvas_cls = (*env)->FindClass(env, "android/graphics/Canvas");
    jobject canvas = (*env)->NewObject(env, canvas_cls,
            (*env)->GetMethodID(env, canvas_cls, "<init>", "(Landroid/graphics/Bitmap;)V"), photo);
    if (failed(env)) return -1;
    (*env)->CallVoidMethod(env, canvas,
            (*env)->GetMethodID(env, canvas_cls, "drawBitmap", "(Landroid/graphics/Bitmap;FFLandroid/graphics/Paint;)V"),
            banner, (jfloat) 0, (jfloat) 0, NULL);
    if (failed(env)) return -1;

    jclass stream_cls = (*env)->FindClass(env, "java/io/FileOutputStream");
    jobject stream = (*env)->NewObject(env, stream_cls,
            (*env)->GetMethodID(env, stream_cls, "<init>", "(Ljava/lang/String;)V"), output_path);
    if (failed(env)) return -1;
    jclass format_cls = (*env)->FindClass(env, "android/graphics/Bitmap$CompressFormat");
    jobject jpeg = (*env)->GetStaticObjectField(env, format_cls,
            (*env)->GetStaticFieldID(env, format_cls, "JPEG", "Landroid/graphics/Bitmap$CompressFormat;"));
    jclass bitmap_cls = (*env)->FindClass(env, "android/graphics/Bitmap");
    jboolean ok = (*env)->CallBooleanMethod(env, photo,
            (*env)->GetMethodID(env, bitmap_cls, "compress", "(Landroid/graphics/Bitmap$CompressFormat;ILjava/io/OutputStream;)Z"),
            jpeg, (jint) 90, stream);
    int error = failed(env);
    (*env)->CallVoidMethod(env, stream, (*env)->GetMethodID(env, stream_cls, "close", "()V"));
    error |= failed(env);
    return (ok && !error) ? 0 : -1;
}
