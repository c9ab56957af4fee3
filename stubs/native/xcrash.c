/*
 * Stand-in for the native crash library "xcrash" (libxcrash.so) that
 * com.dc.angry.inner.log.crash.NativeHandler loads with System.loadLibrary("xcrash").
 *
 * It implements every native method NativeHandler declares, in plain C for the build machine:
 * - nativeInit keeps the crash log directory, process name and app version; it installs no signal
 *   handlers and captures no ANRs.
 * - nativeLogInit keeps the log directory (and the pending directory and size limit, which the
 *   Java CacheLogWriter handles itself).
 * - nativeLog appends to <log dir>/<type>-<yyyy_MM_dd> (local date), the file that
 *   inner/log/writer/CacheLogWriter.java reads; a String is written as UTF-8, bytes as they are.
 * - nativeLogFlush has nothing to flush: each write opens, appends and closes the file.
 * - nativeNotifyJavaCrashed does nothing (there are no native threads to dump).
 * - nativeTestCrash writes the ".native.xcrash" tombstone a test crash would leave in the crash
 *   log directory, but does not crash the process.
 * Every call returns 0 on success and -1 on failure.
 */
#define _GNU_SOURCE
#include <jni.h>

#include <errno.h>
#include <fcntl.h>
#include <limits.h>
#include <pthread.h>
#include <stdio.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/time.h>
#include <time.h>
#include <unistd.h>

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static char g_crash_dir[PATH_MAX];
static char g_log_dir[PATH_MAX];
static char g_pending_dir[PATH_MAX];
static char g_process_name[256];
static char g_app_version[128];
static long long g_max_file_size;

/* Copies a Java string into buf; an empty string for null. */
static void copy_jstring(JNIEnv *env, jstring s, char *buf, size_t size)
{
    buf[0] = '\0';
    if (s == NULL) return;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    if (c == NULL) return;
    snprintf(buf, size, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
}

/* mkdir -p */
static int make_dirs(const char *path)
{
    char tmp[PATH_MAX];
    snprintf(tmp, sizeof(tmp), "%s", path);
    for (char *p = tmp + 1; *p; p++) {
        if (*p == '/') {
            *p = '\0';
            if (mkdir(tmp, 0755) != 0 && errno != EEXIST) return -1;
            *p = '/';
        }
    }
    if (mkdir(tmp, 0755) != 0 && errno != EEXIST) return -1;
    return 0;
}

static int append_bytes(const char *path, const void *data, size_t len)
{
    int fd = open(path, O_WRONLY | O_CREAT | O_APPEND | O_CLOEXEC, 0644);
    if (fd < 0) return -1;
    const char *p = (const char *)data;
    while (len > 0) {
        ssize_t n = write(fd, p, len);
        if (n < 0) {
            if (errno == EINTR) continue;
            close(fd);
            return -1;
        }
        p += n;
        len -= (size_t)n;
    }
    close(fd);
    return 0;
}

/* <log dir>/<type>-<yyyy_MM_dd> */
static int log_file_path(JNIEnv *env, jstring type, char *buf, size_t size)
{
    char type_buf[256];
    char day[16];
    time_t now = time(NULL);
    struct tm tm;

    if (g_log_dir[0] == '\0' || type == NULL) return -1;
    copy_jstring(env, type, type_buf, sizeof(type_buf));
    localtime_r(&now, &tm);
    strftime(day, sizeof(day), "%Y_%m_%d", &tm);
    snprintf(buf, size, "%s/%s-%s", g_log_dir, type_buf, day);
    return 0;
}

static int write_log(JNIEnv *env, jstring type, const void *data, size_t len)
{
    char path[PATH_MAX];
    int ret;

    pthread_mutex_lock(&g_lock);
    ret = log_file_path(env, type, path, sizeof(path));
    if (ret == 0) ret = append_bytes(path, data, len);
    pthread_mutex_unlock(&g_lock);
    return ret;
}

static jint log_bytes(JNIEnv *env, jstring output, jbyteArray msg)
{
    if (msg == NULL) return -1;
    jsize len = (*env)->GetArrayLength(env, msg);
    jbyte *bytes = (*env)->GetByteArrayElements(env, msg, NULL);
    if (bytes == NULL) return -1;
    int ret = write_log(env, output, bytes, (size_t)len);
    (*env)->ReleaseByteArrayElements(env, msg, bytes, JNI_ABORT);
    return ret;
}

JNIEXPORT jint JNICALL
Java_com_dc_angry_inner_log_crash_NativeHandler_nativeInit(
        JNIEnv *env, jclass clazz,
        jint api_level, jstring os_version, jstring abi_list, jstring manufacturer, jstring brand,
        jstring model, jstring build_fingerprint, jstring process_name, jstring app_version,
        jstring app_id, jstring crash_log_path, jboolean enable_java_crash_handler,
        jboolean enable_native_crash_handler, jint max_stack_frames, jint max_mini_tombstones,
        jint max_logcat_lines, jboolean enable_dump_registry, jboolean enable_dump_network_info,
        jboolean enable_dump_meminfo, jboolean enable_dump_fds, jboolean enable_dump_all_threads,
        jint max_all_threads_to_dump, jobjectArray ignored_thread_name_prefixes,
        jboolean disallow_other_processes, jboolean enable_anr, jint logcat_main_system_events,
        jint logcat_thread_lines, jint dump_fds_lines, jboolean enable_dump_app_info,
        jboolean enable_dump_system_props)
{
    int ret;

    pthread_mutex_lock(&g_lock);
    copy_jstring(env, crash_log_path, g_crash_dir, sizeof(g_crash_dir));
    copy_jstring(env, process_name, g_process_name, sizeof(g_process_name));
    copy_jstring(env, app_version, g_app_version, sizeof(g_app_version));
    ret = (g_crash_dir[0] != '\0' && make_dirs(g_crash_dir) == 0) ? 0 : -1;
    pthread_mutex_unlock(&g_lock);
    return ret;
}

JNIEXPORT jint JNICALL
Java_com_dc_angry_inner_log_crash_NativeHandler_nativeLogInit(
        JNIEnv *env, jclass clazz, jstring log_path, jstring pending_path, jlong max_file_size)
{
    int ret;

    pthread_mutex_lock(&g_lock);
    copy_jstring(env, log_path, g_log_dir, sizeof(g_log_dir));
    copy_jstring(env, pending_path, g_pending_dir, sizeof(g_pending_dir));
    g_max_file_size = max_file_size;
    ret = (g_log_dir[0] != '\0' && make_dirs(g_log_dir) == 0) ? 0 : -1;
    if (ret == 0 && g_pending_dir[0] != '\0') ret = make_dirs(g_pending_dir);
    pthread_mutex_unlock(&g_lock);
    return ret;
}

/* nativeLog(String, String): the message as UTF-8 (String.getBytes("UTF-8")). */
JNIEXPORT jint JNICALL
Java_com_dc_angry_inner_log_crash_NativeHandler_nativeLog__Ljava_lang_String_2Ljava_lang_String_2(
        JNIEnv *env, jclass clazz, jstring output, jstring msg)
{
    if (msg == NULL) return -1;
    jclass string_class = (*env)->GetObjectClass(env, msg);
    jmethodID get_bytes = (*env)->GetMethodID(env, string_class, "getBytes", "(Ljava/lang/String;)[B");
    jstring charset = (*env)->NewStringUTF(env, "UTF-8");
    if (get_bytes == NULL || charset == NULL) return -1;
    jbyteArray bytes = (jbyteArray)(*env)->CallObjectMethod(env, msg, get_bytes, charset);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return -1;
    }
    jint ret = log_bytes(env, output, bytes);
    (*env)->DeleteLocalRef(env, bytes);
    (*env)->DeleteLocalRef(env, charset);
    (*env)->DeleteLocalRef(env, string_class);
    return ret;
}

/* nativeLog(String, byte[]) */
JNIEXPORT jint JNICALL
Java_com_dc_angry_inner_log_crash_NativeHandler_nativeLog__Ljava_lang_String_2_3B(
        JNIEnv *env, jclass clazz, jstring output, jbyteArray msg)
{
    return log_bytes(env, output, msg);
}

JNIEXPORT jint JNICALL
Java_com_dc_angry_inner_log_crash_NativeHandler_nativeLogFlush(JNIEnv *env, jclass clazz)
{
    return 0;
}

JNIEXPORT void JNICALL
Java_com_dc_angry_inner_log_crash_NativeHandler_nativeNotifyJavaCrashed(JNIEnv *env, jclass clazz)
{
}

JNIEXPORT void JNICALL
Java_com_dc_angry_inner_log_crash_NativeHandler_nativeTestCrash(JNIEnv *env, jclass clazz, jint sig_quit)
{
    char path[PATH_MAX];
    char content[1024];
    char when[64];
    struct timeval tv;
    struct tm tm;

    pthread_mutex_lock(&g_lock);
    if (g_crash_dir[0] == '\0') {
        pthread_mutex_unlock(&g_lock);
        return;
    }
    gettimeofday(&tv, NULL);
    localtime_r(&tv.tv_sec, &tm);
    strftime(when, sizeof(when), "%Y-%m-%dT%H:%M:%S%z", &tm);
    snprintf(path, sizeof(path), "%s/tombstone_%020lld_%s__%s.native.xcrash", g_crash_dir,
             (long long)tv.tv_sec * 1000000LL + tv.tv_usec, g_app_version, g_process_name);
    snprintf(content, sizeof(content),
             "*** *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***\n"
             "Tombstone maker: 'xcrash stand-in'\n"
             "Crash type: 'native'\n"
             "Crash time: '%s'\n"
             "App version: '%s'\n"
             "pid: %d, tid: %d  >>> %s <<<\n\n"
             "signal %d (%s), test crash (the process was not stopped)\n\n",
             when, g_app_version, (int)getpid(), (int)gettid(), g_process_name,
             sig_quit ? 3 : 6, sig_quit ? "SIGQUIT" : "SIGABRT");
    append_bytes(path, content, strlen(content));
    pthread_mutex_unlock(&g_lock);
}
