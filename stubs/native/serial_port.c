/*
 * Stand-in for the JNI library "serial_port" (framework.implementation.transport.serialapi.SerialPort):
 * opens the named device path (a real tty or the pseudo-terminal of stubs.PseudoTerminal),
 * puts it in raw mode at the given baud rate (termios) and closes it.
 * Also holds stubs.PseudoTerminal.openMaster, which makes a pseudo-terminal for tests to attach
 * a stand-in device where the app opens its serial port.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <fcntl.h>
#include <stdlib.h>
#include <termios.h>
#include <unistd.h>

static speed_t to_speed(jint baudrate) {
    switch (baudrate) {
    case 1200: return B1200;
    case 2400: return B2400;
    case 4800: return B4800;
    case 9600: return B9600;
    case 19200: return B19200;
    case 38400: return B38400;
    case 57600: return B57600;
    case 115200: return B115200;
    case 230400: return B230400;
    default: return B0;
    }
}

static void make_raw(int fd, speed_t speed) {
    struct termios cfg;
    if (tcgetattr(fd, &cfg) == 0) {
        cfmakeraw(&cfg);
        if (speed != B0) {
            cfsetispeed(&cfg, speed);
            cfsetospeed(&cfg, speed);
        }
        tcsetattr(fd, TCSANOW, &cfg);
    }
}

/* Wraps fd into a new java.io.FileDescriptor. */
static jobject new_descriptor(JNIEnv *env, int fd) {
    jclass cls = (*env)->FindClass(env, "java/io/FileDescriptor");
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "()V");
    jfieldID field = (*env)->GetFieldID(env, cls, "fd", "I");
    jobject obj = (*env)->NewObject(env, cls, ctor);
    (*env)->SetIntField(env, obj, field, fd);
    return obj;
}

JNIEXPORT jobject JNICALL
Java_framework_implementation_transport_serialapi_SerialPort_open(JNIEnv *env, jobject self,
        jstring path, jint baudrate, jint flags) {
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    int fd = open(name, O_RDWR | O_NOCTTY | flags);
    (*env)->ReleaseStringUTFChars(env, path, name);
    if (fd < 0)
        return NULL;
    make_raw(fd, to_speed(baudrate));
    return new_descriptor(env, fd);
}

JNIEXPORT void JNICALL
Java_framework_implementation_transport_serialapi_SerialPort_close(JNIEnv *env, jobject self) {
    jclass cls = (*env)->GetObjectClass(env, self);
    jfieldID fdField = (*env)->GetFieldID(env, cls, "mFd", "Ljava/io/FileDescriptor;");
    jobject descriptor = (*env)->GetObjectField(env, self, fdField);
    if (descriptor == NULL)
        return;
    jclass fdCls = (*env)->FindClass(env, "java/io/FileDescriptor");
    jfieldID intField = (*env)->GetFieldID(env, fdCls, "fd", "I");
    int fd = (*env)->GetIntField(env, descriptor, intField);
    if (fd >= 0)
        close(fd);
}

/* stubs.PseudoTerminal: opens a pty master in raw mode, stores it in holder, returns the slave path. */
JNIEXPORT jstring JNICALL
Java_stubs_PseudoTerminal_openMaster(JNIEnv *env, jclass cls, jobject holder) {
    int fd = posix_openpt(O_RDWR | O_NOCTTY);
    if (fd < 0 || grantpt(fd) != 0 || unlockpt(fd) != 0)
        return NULL;
    make_raw(fd, B0);
    jclass fdCls = (*env)->FindClass(env, "java/io/FileDescriptor");
    jfieldID intField = (*env)->GetFieldID(env, fdCls, "fd", "I");
    (*env)->SetIntField(env, holder, intField, fd);
    return (*env)->NewStringUTF(env, ptsname(fd));
}
