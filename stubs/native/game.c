/*
 * Stand-in for the native game library "game" (engine, renderer and levels are not part of this
 * tree and are not rebuilt here). It implements every native method of JNILib plainly: each call
 * appends one line with its name and arguments to a log buffer and prints it to stdout, so the
 * Java side's calls into the game can be read back through get_log_view_text().
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FN(name) JNICALL Java_com_dalletor_hexblockspuzzle_JNILib_##name

static pthread_mutex_t log_lock = PTHREAD_MUTEX_INITIALIZER;
static char *log_text;
static size_t log_len, log_cap;
static int frames;

static void append(const char *line)
{
    size_t n = strlen(line);
    pthread_mutex_lock(&log_lock);
    if (log_len + n + 2 > log_cap) {
        log_cap = (log_len + n + 2) * 2;
        log_text = realloc(log_text, log_cap);
    }
    memcpy(log_text + log_len, line, n);
    log_len += n;
    log_text[log_len++] = '\n';
    log_text[log_len] = 0;
    pthread_mutex_unlock(&log_lock);
    printf("[game] %s\n", line);
    fflush(stdout);
}

static void log_call(const char *fmt, ...)
{
    char line[1024];
    va_list args;
    va_start(args, fmt);
    vsnprintf(line, sizeof line, fmt, args);
    va_end(args);
    append(line);
}

/* A Java string as UTF-8 in buf ("null" for null). */
static const char *str(JNIEnv *env, jstring s, char *buf, size_t size)
{
    if (s == NULL)
        return "null";
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(buf, size, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    return buf;
}

JNIEXPORT jint FN(init)(JNIEnv *env, jclass c, jint api, jobject am, jstring path, jstring runPath,
                        jstring locale, jint dpi, jstring android_id, jfloat horDpi, jint bits)
{
    char a[512], b[512], l[64], s[256];
    log_call("init(%d, %s, %s, %s, %d, %s, %g, %d)", api, str(env, path, a, sizeof a), str(env, runPath, b, sizeof b),
         str(env, locale, l, sizeof l), dpi, str(env, android_id, s, sizeof s), horDpi, bits);
    return 0;
}

/* The stage rises with the frames stepped, as a loading game's would: 6 after 30 frames. */
JNIEXPORT jint FN(step)(JNIEnv *env, jclass c)
{
    frames++;
    log_call("step() frame %d", frames);
    return frames / 5 < 10 ? frames / 5 : 10;
}

JNIEXPORT jint FN(getFrameCount)(JNIEnv *env, jclass c)
{
    log_call("getFrameCount() = %d", frames);
    return frames;
}

#define LOG_STRINGS2(name, p1, p2)                                                    \
    JNIEXPORT void FN(name)(JNIEnv *env, jclass c, jstring p1, jstring p2)            \
    {                                                                                 \
        char x[512], y[512];                                                          \
        log_call(#name "(%s, %s)", str(env, p1, x, sizeof x), str(env, p2, y, sizeof y)); \
    }
LOG_STRINGS2(onSkuDetails, price, currency)

JNIEXPORT void FN(onItem)(JNIEnv *env, jclass c, jstring itemId, jint howMuch)
{
    char x[256];
    log_call("onItem(%s, %d)", str(env, itemId, x, sizeof x), howMuch);
}

JNIEXPORT void FN(achievementReportedCallback)(JNIEnv *env, jclass c, jstring id, jint result)
{
    char x[256];
    log_call("achievementReportedCallback(%s, %d)", str(env, id, x, sizeof x), result);
}

#define LOG_STRING(name)                                     \
    JNIEXPORT void FN(name)(JNIEnv *env, jclass c, jstring s) \
    {                                                        \
        char x[1000];                                        \
        log_call(#name "(%s)", str(env, s, x, sizeof x));        \
    }
LOG_STRING(onTextURLComplete)

JNIEXPORT void FN(add_1to_1log_1view)(JNIEnv *env, jclass c, jstring line)
{
    char x[1000];
    append(str(env, line, x, sizeof x));
}

JNIEXPORT jstring FN(get_1log_1view_1text)(JNIEnv *env, jclass c)
{
    pthread_mutex_lock(&log_lock);
    jstring text = (*env)->NewStringUTF(env, log_text ? log_text : "");
    pthread_mutex_unlock(&log_lock);
    return text;
}

#define LOG_INT(name)                                     \
    JNIEXPORT void FN(name)(JNIEnv *env, jclass c, jint i) \
    {                                                     \
        log_call(#name "(%d)", i);                            \
    }
LOG_INT(onReward)
LOG_INT(onKeyUp)
LOG_INT(onKeyDown)

#define LOG_INT2(name)                                            \
    JNIEXPORT void FN(name)(JNIEnv *env, jclass c, jint x, jint y) \
    {                                                             \
        log_call(#name "(%d, %d)", x, y);                             \
    }
LOG_INT2(onSurfaceCreated)
LOG_INT2(onSurfaceChanged)

#define LOG_TOUCH(name)                                                      \
    JNIEXPORT void FN(name)(JNIEnv *env, jclass c, jfloat x, jfloat y, jint i) \
    {                                                                        \
        log_call(#name "(%g, %g, %d)", x, y, i);                                 \
    }
LOG_TOUCH(onTouchMove)
LOG_TOUCH(onTouchBegin)
LOG_TOUCH(onTouchEnd)

#define LOG_VOID(name)                           \
    JNIEXPORT void FN(name)(JNIEnv *env, jclass c) \
    {                                            \
        log_call(#name "()");                        \
    }
LOG_VOID(onClosedInterstitial)
LOG_VOID(forceLoad)
LOG_VOID(onConnectingStarted)
LOG_VOID(onConnectingEnded)
LOG_VOID(onAppPaused)
LOG_VOID(onAppResumed)
LOG_VOID(openAdStart)
LOG_VOID(openAdEnd)
LOG_VOID(fadeoutMusic)
LOG_VOID(fadeinMusic)
LOG_VOID(onGPSLoginAttempt)
LOG_VOID(close)
LOG_VOID(onStallStarted)
LOG_VOID(onStallEnded)
LOG_VOID(fireSplashFadout)

JNIEXPORT void FN(onRemoteDataReceived)(JNIEnv *env, jclass c, jbyteArray data)
{
    char hex[801] = "";
    jsize n = data ? (*env)->GetArrayLength(env, data) : 0;
    jbyte *bytes = data ? (*env)->GetByteArrayElements(env, data, NULL) : NULL;
    for (jsize i = 0; i < n && i < 400; i++)
        sprintf(hex + 2 * i, "%02x", (unsigned char) bytes[i]);
    if (bytes)
        (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    log_call("onRemoteDataReceived(%d bytes: %s)", n, hex);
}

JNIEXPORT jlong FN(getTotalRAMInKbs)(JNIEnv *env, jclass c)
{
    long kb = 0;
    char line[256];
    FILE *f = fopen("/proc/meminfo", "r");
    while (f && fgets(line, sizeof line, f))
        if (sscanf(line, "MemTotal: %ld kB", &kb) == 1)
            break;
    if (f)
        fclose(f);
    log_call("getTotalRAMInKbs() = %ld", kb);
    return kb;
}

JNIEXPORT jint FN(shouldDoSnapshots)(JNIEnv *env, jclass c)
{
    log_call("shouldDoSnapshots()");
    return 1;
}

/* The real library hands out the billing public key here; the stand-in has none to give. */
JNIEXPORT jstring FN(getLevelInfo)(JNIEnv *env, jclass c, jobject am)
{
    log_call("getLevelInfo()");
    return (*env)->NewStringUTF(env, "");
}
