/*
 * A stand-in for the maker's JNI library OsifyLib (libOsifyLib.so), which can't be had.
 * FrisoWrapper.getSegedStrings hands the text on to Debian's friso segmenter (libfriso,
 * lexicon and settings from /etc/friso/friso.ini) and returns its words in order, punctuation
 * included, each as the piece of the given text that friso found it in, so case and full-width
 * forms stay as written. Friso drops spaces and characters outside the BMP, such as emoji.
 * The AssetManager, replace and dataDir arguments are not used.
 * Returns null when friso can't be loaded.
 */
#include "friso_jni.h"

/*
 * The token's piece of text: from its offset, as many characters as its converted word has
 * (friso's conversions, to half-width and lower case, keep one character for one; its rlen is
 * wrong for punctuation).
 */
static char *piece(const char *text, friso_token_t token) {
    const char *start = text + token->offset, *end = start;
    size_t chars = 0;
    for (const char *w = token->word; *w; w++)
        if ((*w & 0xC0) != 0x80) chars++;
    while (chars-- > 0 && *end) {
        do end++; while ((*end & 0xC0) == 0x80);
    }
    return strndup(start, end - start);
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
        words[count++] = piece(text, task->token);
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
