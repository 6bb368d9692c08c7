/*
 * A stand-in for the maker's JNI library SegMerge (libSegMerge.so), which can't be had.
 * SegMergeWrapper.Init loads Debian's friso segmenter (libfriso, /etc/friso/friso.ini) and
 * says whether it did; its arguments are not used. SegMergeWrapper.SegMerge joins
 * neighbouring parts whose joined text is a word of friso's CJK lexicon (longest join first)
 * and hands the other parts back as they are. Returns null when friso can't be loaded.
 */
#include "friso_jni.h"

#define MAX_WORD 64 /* bytes; friso's own token limit */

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
