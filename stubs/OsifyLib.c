/*
 * A stand-in for the maker's JNI library OsifyLib (libOsifyLib.so), which can't be had.
 * FrisoWrapper.getSegedStrings hands the text on to Debian's friso segmenter (libfriso,
 * lexicon and settings from /etc/friso/friso.ini) and returns its words in order,
 * punctuation included. The AssetManager, replace and dataDir arguments are not used.
 * Returns null when friso can't be loaded.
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
        friso = f;
        config = c;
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

JNIEXPORT jobjectArray JNICALL
Java_com_symevia_nnpredict_Friso_FrisoWrapper_getSegedStrings(JNIEnv *env, jobject self,
        jobject assetManager, jboolean replace, jstring dataDir, jstring str) {
    pthread_once(&once, load);
    if (friso == NULL || str == NULL) return NULL;
    char *text = to_utf8(env, str);

    size_t count = 0, cap = 16;
    char **words = malloc(cap * sizeof *words);
    friso_task_t task = friso_new_task();
    friso_set_text(task, text);
    while (config->next_token(friso, config, task) != NULL) {
        if (count == cap) words = realloc(words, (cap *= 2) * sizeof *words);
        words[count++] = strdup(task->token->word);
    }
    friso_free_task(task);
    free(text);

    jclass stringClass = (*env)->FindClass(env, "java/lang/String");
    jobjectArray result = (*env)->NewObjectArray(env, (jsize) count, stringClass, NULL);
    for (size_t i = 0; i < count; i++) {
        jstring word = from_utf8(env, words[i]);
        (*env)->SetObjectArrayElement(env, result, (jsize) i, word);
        (*env)->DeleteLocalRef(env, word);
        free(words[i]);
    }
    free(words);
    return result;
}
