/*
 * Shared by the JNI stand-ins OsifyLib.c and SegMerge.c: loads Debian's friso segmenter once
 * (/etc/friso/friso.ini, with its synonyms and its secondary split of Latin words switched off,
 * so that only the text's own words come back) and passes text between Java and C as real UTF-8.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <friso/friso.h>

static friso_t friso;
static friso_config_t config;
static pthread_once_t once = PTHREAD_ONCE_INIT;

static void load(void) {
    friso_t f = friso_new();
    friso_config_t c = friso_new_config();
    if (friso_init_from_ifile(f, c, "/etc/friso/friso.ini") == 1) {
        c->add_syn = 0;
        c->en_sseg = 0;
        friso = f;
        config = c;
    } else {
        friso_free_config(c);
        friso_free(f);
    }
}

/* Java strings cross as real UTF-8, not JNI's modified UTF-8. */
static char *to_utf8(JNIEnv *env, jstring s) {
    jclass cls = (*env)->GetObjectClass(env, s);
    jmethodID getBytes = (*env)->GetMethodID(env, cls, "getBytes", "(Ljava/lang/String;)[B");
    jstring utf8 = (*env)->NewStringUTF(env, "UTF-8");
    jbyteArray bytes = (*env)->CallObjectMethod(env, s, getBytes, utf8);
    jsize n = (*env)->GetArrayLength(env, bytes);
    char *out = malloc(n + 1);
    (*env)->GetByteArrayRegion(env, bytes, 0, n, (jbyte *) out);
    out[n] = '\0';
    (*env)->DeleteLocalRef(env, bytes);
    (*env)->DeleteLocalRef(env, utf8);
    (*env)->DeleteLocalRef(env, cls);
    return out;
}

static jstring from_utf8(JNIEnv *env, const char *s) {
    jclass cls = (*env)->FindClass(env, "java/lang/String");
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "([BLjava/lang/String;)V");
    jsize n = (jsize) strlen(s);
    jbyteArray bytes = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, bytes, 0, n, (const jbyte *) s);
    jstring utf8 = (*env)->NewStringUTF(env, "UTF-8");
    jstring out = (*env)->NewObject(env, cls, ctor, bytes, utf8);
    (*env)->DeleteLocalRef(env, utf8);
    (*env)->DeleteLocalRef(env, bytes);
    (*env)->DeleteLocalRef(env, cls);
    return out;
}
