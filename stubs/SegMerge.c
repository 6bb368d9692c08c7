/*
 * A stand-in for the maker's JNI library SegMerge (libSegMerge.so), which can't be had.
 * SegMergeWrapper.Init loads Debian's friso segmenter (libfriso, /etc/friso/friso.ini) and
 * says whether it did; its arguments are not used. SegMergeWrapper.SegMerge joins
 * neighbouring parts whose joined text is a word of friso's CJK lexicon (longest join first)
 * and hands the other parts back as they are. Returns null when friso can't be loaded.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <friso/friso.h>

#define MAX_WORD 64 /* bytes; friso's own token limit */

static friso_t friso;
static pthread_once_t once = PTHREAD_ONCE_INIT;

static void load(void) {
    friso_t f = friso_new();
    friso_config_t c = friso_new_config();
    if (friso_init_from_ifile(f, c, "/etc/friso/friso.ini") == 1) {
        friso = f;
    } else {
        friso_free_config(c);
        friso_free(f);
    }
}

/* Java strings cross as real UTF-8 (not JNI's modified UTF-8), so non-BMP characters survive. */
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

JNIEXPORT jboolean JNICALL
Java_com_symevia_nnpredict_Friso_SegMergeWrapper_Init(JNIEnv *env, jobject self,
        jobject assetManager, jboolean replace, jstring dataDir, jstring confPath) {
    pthread_once(&once, load);
    return friso != NULL;
}

JNIEXPORT jobject JNICALL
Java_com_symevia_nnpredict_Friso_SegMergeWrapper_SegMerge(JNIEnv *env, jobject self, jobject parts) {
    pthread_once(&once, load);
    if (friso == NULL || parts == NULL) return NULL;
    jclass listClass = (*env)->FindClass(env, "java/util/List");
    jmethodID size = (*env)->GetMethodID(env, listClass, "size", "()I");
    jmethodID get = (*env)->GetMethodID(env, listClass, "get", "(I)Ljava/lang/Object;");
    jclass arrayListClass = (*env)->FindClass(env, "java/util/ArrayList");
    jmethodID ctor = (*env)->GetMethodID(env, arrayListClass, "<init>", "()V");
    jmethodID add = (*env)->GetMethodID(env, arrayListClass, "add", "(Ljava/lang/Object;)Z");

    jint n = (*env)->CallIntMethod(env, parts, size);
    char **text = calloc(n ? n : 1, sizeof *text);
    for (jint i = 0; i < n; i++) {
        jstring part = (*env)->CallObjectMethod(env, parts, get, i);
        text[i] = part ? to_utf8(env, part) : strdup("");
        (*env)->DeleteLocalRef(env, part);
    }

    jobject result = (*env)->NewObject(env, arrayListClass, ctor);
    char joined[MAX_WORD], best[MAX_WORD];
    for (jint i = 0, last; i < n; i = last + 1) {
        /* the furthest j such that parts i..j join into a lexicon word */
        last = i;
        strcpy(joined, "");
        for (jint j = i; j < n && strlen(joined) + strlen(text[j]) < MAX_WORD; j++) {
            strcat(joined, text[j]);
            if (j > i && friso_dic_match(friso->dic, __LEX_CJK_WORDS__, joined)) {
                last = j;
                strcpy(best, joined);
            }
        }
        jobject word = last == i ? (*env)->CallObjectMethod(env, parts, get, i) : from_utf8(env, best);
        (*env)->CallBooleanMethod(env, result, add, word);
        (*env)->DeleteLocalRef(env, word);
    }
    for (jint i = 0; i < n; i++) free(text[i]);
    free(text);
    return result;
}
