/*
 * native-lib: the natives of com.syrerix.mytv.Global. Each get... returns the URL of its endpoint
 * under the base URL of the system property "mytv.server", with Global's code, mac, sn and model
 * URL-encoded in the query; decode64 decodes the base64 that EPG texts travel in.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* Copies a Java string into a new C string ("" for null); the caller frees it. */
static char *c_string(JNIEnv *env, jstring value) {
    const char *chars;
    char *copy;
    if (value == NULL) {
        return strdup("");
    }
    chars = (*env)->GetStringUTFChars(env, value, NULL);
    copy = strdup(chars != NULL ? chars : "");
    if (chars != NULL) {
        (*env)->ReleaseStringUTFChars(env, value, chars);
    }
    return copy;
}

static char *server_base(JNIEnv *env) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty",
                                                      "(Ljava/lang/String;)Ljava/lang/String;");
    jstring key = (*env)->NewStringUTF(env, "mytv.server");
    jstring value = (jstring) (*env)->CallStaticObjectMethod(env, system, getProperty, key);
    return c_string(env, value);
}

static char *global_field(JNIEnv *env, jclass global, const char *name) {
    jfieldID field = (*env)->GetStaticFieldID(env, global, name, "Ljava/lang/String;");
    if (field == NULL) {
        (*env)->ExceptionClear(env);
        return strdup("");
    }
    return c_string(env, (jstring) (*env)->GetStaticObjectField(env, global, field));
}

/* Appends "name=" and the URL-encoded value to out, after a '&' unless out ends the path. */
static void append_param(char *out, const char *name, const char *value) {
    static const char hex[] = "0123456789ABCDEF";
    char *end;
    if (out[strlen(out) - 1] != '?') {
        strcat(out, "&");
    }
    strcat(out, name);
    strcat(out, "=");
    end = out + strlen(out);
    for (; *value; value++) {
        unsigned char c = (unsigned char) *value;
        if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') ||
            c == '-' || c == '_' || c == '.' || c == '~') {
            *end++ = (char) c;
        } else {
            *end++ = '%';
            *end++ = hex[c >> 4];
            *end++ = hex[c & 15];
        }
    }
    *end = '\0';
}

/* Builds base/path?[id_name=id&]code=..&mac=..&sn=..&model=.. */
static jstring endpoint(JNIEnv *env, jclass global, const char *path, const char *id_name, jint id) {
    static const char *names[] = {"code", "mac", "sn", "model"};
    char *base = server_base(env);
    char *values[4];
    size_t size = strlen(base) + strlen(path) + 64;
    char *url;
    jstring result;
    int i;
    for (i = 0; i < 4; i++) {
        values[i] = global_field(env, global, names[i]);
        size += 3 * strlen(values[i]) + 8;
    }
    url = malloc(size);
    snprintf(url, size, "%s%s%s?", base, (*base && base[strlen(base) - 1] != '/') ? "/" : "", path);
    if (id_name != NULL) {
        snprintf(url + strlen(url), size - strlen(url), "%s=%d", id_name, (int) id);
    }
    for (i = 0; i < 4; i++) {
        append_param(url, names[i], values[i]);
        free(values[i]);
    }
    result = (*env)->NewStringUTF(env, url);
    free(url);
    free(base);
    return result;
}

#define ENDPOINT(name, path) \
    JNIEXPORT jstring JNICALL Java_com_syrerix_mytv_Global_##name(JNIEnv *env, jclass global) { \
        return endpoint(env, global, path, NULL, 0); \
    }
#define ENDPOINT_ID(name, path, id_name) \
    JNIEXPORT jstring JNICALL Java_com_syrerix_mytv_Global_##name(JNIEnv *env, jclass global, jint id) { \
        return endpoint(env, global, path, id_name, id); \
    }

ENDPOINT(getLogin, "login")
ENDPOINT(getRestore, "restore")
ENDPOINT(getUpdate, "update")
ENDPOINT(getLatestMovies, "movie/latest")
ENDPOINT(getLatestSeries, "serie/latest")
ENDPOINT(getLiveCategories, "live/categories")
ENDPOINT(getMovieCategories, "movie/categories")
ENDPOINT(getSerieCategories, "serie/categories")
ENDPOINT_ID(getLiveSubCategories, "live/subcategories", "category_id")
ENDPOINT_ID(getMovieSubCategories, "movie/subcategories", "category_id")
ENDPOINT_ID(getSerieSubCategories, "serie/subcategories", "category_id")
ENDPOINT_ID(getLiveStreams, "live/streams", "category_id")
ENDPOINT_ID(getLiveCategoryEpg, "live/category_epg", "category_id")
ENDPOINT_ID(getLiveStreamEpg, "live/epg", "stream_id")
ENDPOINT_ID(getMovieStreams, "movie/streams", "category_id")
ENDPOINT_ID(getSeries, "serie/list", "category_id")
ENDPOINT_ID(getMovieDetails, "movie/info", "vod_id")
ENDPOINT_ID(getSerieDetails, "serie/info", "series_id")

static int base64_value(char c) {
    if (c >= 'A' && c <= 'Z') return c - 'A';
    if (c >= 'a' && c <= 'z') return c - 'a' + 26;
    if (c >= '0' && c <= '9') return c - '0' + 52;
    if (c == '+' || c == '-') return 62;
    if (c == '/' || c == '_') return 63;
    return -1;
}

/* Decodes base64 (padding and other characters are skipped) into a UTF-8 Java string. */
JNIEXPORT jstring JNICALL Java_com_syrerix_mytv_Global_decode64(JNIEnv *env, jclass global, jstring text) {
    char *in;
    unsigned char *out;
    size_t length = 0;
    unsigned int bits = 0;
    int count = 0;
    const char *p;
    jbyteArray bytes;
    jclass string_class;
    jmethodID constructor;
    jstring result;
    if (text == NULL) {
        return NULL;
    }
    in = c_string(env, text);
    out = malloc(strlen(in) + 1);
    for (p = in; *p; p++) {
        int value = base64_value(*p);
        if (value < 0) {
            continue;
        }
        bits = (bits << 6) | (unsigned int) value;
        count += 6;
        if (count >= 8) {
            count -= 8;
            out[length++] = (unsigned char) (bits >> count);
            bits &= (1u << count) - 1;
        }
    }
    bytes = (*env)->NewByteArray(env, (jsize) length);
    (*env)->SetByteArrayRegion(env, bytes, 0, (jsize) length, (const jbyte *) out);
    string_class = (*env)->FindClass(env, "java/lang/String");
    constructor = (*env)->GetMethodID(env, string_class, "<init>", "([BLjava/lang/String;)V");
    result = (jstring) (*env)->NewObject(env, string_class, constructor, bytes, (*env)->NewStringUTF(env, "UTF-8"));
    free(out);
    free(in);
    return result;
}
