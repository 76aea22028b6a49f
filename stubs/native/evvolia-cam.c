/*
 * Stand-in for the evvolia-cam JNI library loaded by lantanix.CameraKing_V4L2 (a V4L2 USB camera).
 * Two cameras, ids 0 and 1. Each one gives frames of one colour at the size it was created with,
 * encoded as BMP (which BitmapFactory decodes): activatePreview hands one frame to updatePreview
 * and reports state 1 through updateState; takePicture writes a frame to the given path;
 * cleanPictures deletes the pictures taken so far. The dashcam is a flag per camera, keeping the
 * duration given at creation; stubs.devices.UsbCameras.keptSeconds reads it back for the tests.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <stdarg.h>

#define MAX_CAMS 2
#define MAX_PICS 256

typedef struct {
    int created, started, previewing, dashcam;
    int width, height, fps, duration;
} cam_t;

static cam_t cams[MAX_CAMS];
static char *pictures[MAX_PICS];
static int picture_count = 0;

static cam_t *cam(jint id) {
    return (id >= 0 && id < MAX_CAMS) ? &cams[id] : NULL;
}

static void put32(unsigned char *p, uint32_t v) {
    p[0] = v; p[1] = v >> 8; p[2] = v >> 16; p[3] = v >> 24;
}

/* A 24-bit BMP of width x height filled with one colour (blue, green, red by camera id). */
static unsigned char *make_frame(jint id, int width, int height, size_t *size) {
    int row = (width * 3 + 3) & ~3;
    size_t total = 54 + (size_t) row * height;
    unsigned char *bmp = calloc(1, total);
    unsigned char b = id == 0 ? 200 : 40, g = 120, r = id == 0 ? 40 : 200;
    if (bmp == NULL) return NULL;
    bmp[0] = 'B'; bmp[1] = 'M';
    put32(bmp + 2, (uint32_t) total);
    put32(bmp + 10, 54);
    put32(bmp + 14, 40);
    put32(bmp + 18, (uint32_t) width);
    put32(bmp + 22, (uint32_t) height);
    bmp[26] = 1; bmp[28] = 24;
    put32(bmp + 34, (uint32_t) (row * height));
    for (int y = 0; y < height; y++) {
        unsigned char *p = bmp + 54 + (size_t) y * row;
        for (int x = 0; x < width; x++) {
            p[3 * x] = b; p[3 * x + 1] = g; p[3 * x + 2] = r;
        }
    }
    *size = total;
    return bmp;
}

static void call_void(JNIEnv *env, jobject obj, const char *name, const char *sig, ...) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    jmethodID m = (*env)->GetMethodID(env, cls, name, sig);
    va_list args;
    if (m == NULL) return;
    va_start(args, sig);
    (*env)->CallVoidMethodV(env, obj, m, args);
    va_end(args);
}

JNIEXPORT void JNICALL Java_lantanix_CameraKing_1V4L2_createCamera(JNIEnv *env, jobject obj,
        jint id, jint width, jint height, jint fps, jint duration) {
    cam_t *c = cam(id);
    if (c == NULL) return;
    memset(c, 0, sizeof(*c));
    c->created = 1;
    c->width = width > 0 ? width : 640;
    c->height = height > 0 ? height : 480;
    c->fps = fps;
    c->duration = duration;
}

JNIEXPORT void JNICALL Java_lantanix_CameraKing_1V4L2_destroyCamera(JNIEnv *env, jobject obj, jint id) {
    cam_t *c = cam(id);
    if (c != NULL) memset(c, 0, sizeof(*c));
}

JNIEXPORT jint JNICALL Java_lantanix_CameraKing_1V4L2_getVersionDriver(JNIEnv *env, jobject obj) {
    return 1;
}

JNIEXPORT jint JNICALL Java_lantanix_CameraKing_1V4L2_startCamera(JNIEnv *env, jobject obj, jint id) {
    cam_t *c = cam(id);
    if (c == NULL || !c->created) return -1;
    c->started = 1;
    return 0;
}

JNIEXPORT void JNICALL Java_lantanix_CameraKing_1V4L2_stopCamera(JNIEnv *env, jobject obj, jint id) {
    cam_t *c = cam(id);
    if (c == NULL) return;
    c->started = 0;
    c->previewing = 0;
    c->dashcam = 0;
}

JNIEXPORT void JNICALL Java_lantanix_CameraKing_1V4L2_activatePreview(JNIEnv *env, jobject obj, jint id) {
    cam_t *c = cam(id);
    size_t size;
    unsigned char *frame;
    jobject buffer;
    if (c == NULL || !c->created) return;
    c->previewing = 1;
    call_void(env, obj, "updateState", "(I)V", (jint) 1);
    frame = make_frame(id, c->width, c->height, &size);
    if (frame == NULL) return;
    buffer = (*env)->NewDirectByteBuffer(env, frame, (jlong) size);
    call_void(env, obj, "updatePreview", "(Ljava/nio/ByteBuffer;)V", buffer);
}

JNIEXPORT void JNICALL Java_lantanix_CameraKing_1V4L2_deactivatePreview(JNIEnv *env, jobject obj, jint id) {
    cam_t *c = cam(id);
    if (c == NULL) return;
    c->previewing = 0;
    call_void(env, obj, "updateState", "(I)V", (jint) 0);
}

JNIEXPORT void JNICALL Java_lantanix_CameraKing_1V4L2_activateDashcam(JNIEnv *env, jobject obj, jint id) {
    cam_t *c = cam(id);
    if (c != NULL && c->started) c->dashcam = 1;
}

JNIEXPORT void JNICALL Java_lantanix_CameraKing_1V4L2_saveDashcam(JNIEnv *env, jobject obj, jint id) {
    /* The stand-in records no video: a backup keeps nothing. */
}

JNIEXPORT void JNICALL Java_lantanix_CameraKing_1V4L2_deactivateDashcam(JNIEnv *env, jobject obj, jint id) {
    cam_t *c = cam(id);
    if (c != NULL) c->dashcam = 0;
}

JNIEXPORT void JNICALL Java_lantanix_CameraKing_1V4L2_freeByteBuffer(JNIEnv *env, jobject obj, jobject buffer) {
    if (buffer != NULL) free((*env)->GetDirectBufferAddress(env, buffer));
}

JNIEXPORT void JNICALL Java_lantanix_CameraKing_1V4L2_cleanPictures(JNIEnv *env, jclass cls) {
    for (int i = 0; i < picture_count; i++) {
        remove(pictures[i]);
        free(pictures[i]);
    }
    picture_count = 0;
}

JNIEXPORT jintArray JNICALL Java_lantanix_CameraKing_1V4L2_listCameras(JNIEnv *env, jclass cls) {
    jint ids[MAX_CAMS] = {0, 1};
    jintArray result = (*env)->NewIntArray(env, MAX_CAMS);
    (*env)->SetIntArrayRegion(env, result, 0, MAX_CAMS, ids);
    return result;
}

JNIEXPORT void JNICALL Java_lantanix_CameraKing_1V4L2_takePicture(JNIEnv *env, jobject obj, jint id, jstring path) {
    cam_t *c = cam(id);
    const char *file;
    size_t size;
    unsigned char *frame;
    FILE *out;
    if (c == NULL || !c->created || path == NULL) return;
    file = (*env)->GetStringUTFChars(env, path, NULL);
    frame = make_frame(id, c->width, c->height, &size);
    if (frame != NULL && (out = fopen(file, "wb")) != NULL) {
        fwrite(frame, 1, size, out);
        fclose(out);
        if (picture_count < MAX_PICS) pictures[picture_count++] = strdup(file);
    }
    free(frame);
    (*env)->ReleaseStringUTFChars(env, path, file);
}

/* stubs.devices.UsbCameras: seconds of video the camera's dashcam keeps (0 while it is off). */
JNIEXPORT jint JNICALL Java_stubs_devices_UsbCameras_keptSeconds(JNIEnv *env, jclass cls, jint id) {
    cam_t *c = cam(id);
    return (c != NULL && c->dashcam) ? c->duration : 0;
}
