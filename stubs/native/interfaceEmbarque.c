/*
 * Stand-in for the direction-of-travel library libinterfaceEmbarque.so (JNI of
 * calcul.sens.InterfaceEmbarque). csCalculSens fills Info_Sens from Info_Gps and Info_Pk:
 *   pk_sens 5 (HT) when the position is off the road (hors_trace != 0);
 *   otherwise, moving (vitesse >= SPEED_MIN km/h): 1 (S1) when the GPS heading is within 90
 *   degrees of the heading of the PK vector, else 2 (S2) - pk_type_calc_sens 1 (cap);
 *   slow on the same road as the previous call: the previous direction is kept - type 3;
 *   slow elsewhere: the side of the road, pk_ecart > 0 gives 1, else 2 - type 2 (ecart).
 * The reference fields keep the PK of the call.
 */
#include <jni.h>
#include <stdlib.h>

#define VERSION_ALGO_SENS 1
#define SPEED_MIN 10

static jint getInt(JNIEnv *env, jobject o, const char *name) {
    jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, "I");
    return (*env)->GetIntField(env, o, f);
}

static void setInt(JNIEnv *env, jobject o, const char *name, jint value) {
    jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, "I");
    (*env)->SetIntField(env, o, f, value);
}

JNIEXPORT jint JNICALL Java_calcul_sens_InterfaceEmbarque_csCalculSens(JNIEnv *env, jobject self,
        jobject gps, jobject pk, jobject sens) {
    if (gps == NULL || pk == NULL || sens == NULL) {
        return -1;
    }
    jint speed = getInt(env, gps, "vitesse");
    jint cap = getInt(env, gps, "cap");
    jint route = getInt(env, pk, "pk_route");
    jint capVector = getInt(env, pk, "pk_cap_vecteur");
    jfieldID ecartField = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, pk), "pk_ecart", "F");
    jfloat ecart = (*env)->GetFloatField(env, pk, ecartField);

    int gap = abs(((cap - capVector) % 360 + 360) % 360);
    if (gap > 180) {
        gap = 360 - gap;
    }
    int sensCap = gap <= 90 ? 1 : 2;
    int previous = getInt(env, sens, "pk_sens");
    int result;
    int type;
    if (getInt(env, pk, "hors_trace") != 0) {
        result = 5;
        type = 0;
    } else if (speed >= SPEED_MIN) {
        result = sensCap;
        type = 1;
    } else if ((previous == 1 || previous == 2) && getInt(env, sens, "pk_route_reference") == route) {
        result = previous;
        type = 3;
    } else {
        result = ecart > 0 ? 1 : 2;
        type = 2;
    }
    setInt(env, sens, "pk_sens", result);
    setInt(env, sens, "pk_sens_cap", sensCap);
    setInt(env, sens, "pk_km_reference", getInt(env, pk, "pk_km"));
    setInt(env, sens, "pk_metres_reference", getInt(env, pk, "pk_metres"));
    setInt(env, sens, "pk_route_reference", route);
    setInt(env, sens, "calc_sens", type);
    setInt(env, sens, "pk_type_calc_sens", type);
    return 0;
}

JNIEXPORT jint JNICALL Java_calcul_sens_InterfaceEmbarque_getVersionAlgoSens(JNIEnv *env, jobject self) {
    return VERSION_ALGO_SENS;
}
