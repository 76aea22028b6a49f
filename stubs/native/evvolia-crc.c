/*
 * Stand-in for the evvolia-crc JNI library loaded by calcul.classes.CRCCalculator:
 * the CRC-8 (polynomial x^8+x^2+x+1, 0x07, initial value 0) of the first dataSize characters
 * of the message, as the temperature sensor frames carry it after '*'.
 */
#include <jni.h>

JNIEXPORT jint JNICALL Java_calcul_classes_CRCCalculator_computeCRC8(JNIEnv *env, jclass cls,
        jstring message, jint dataSize) {
    const char *text = (*env)->GetStringUTFChars(env, message, NULL);
    unsigned char crc = 0;
    if (text == NULL) {
        return 0;
    }
    for (jint i = 0; i < dataSize && text[i] != '\0'; i++) {
        crc ^= (unsigned char) text[i];
        for (int bit = 0; bit < 8; bit++) {
            crc = (crc & 0x80) ? (unsigned char) ((crc << 1) ^ 0x07) : (unsigned char) (crc << 1);
        }
    }
    (*env)->ReleaseStringUTFChars(env, message, text);
    return crc;
}
