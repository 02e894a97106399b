/*
 * Stand-in for libivn, the VPN engine that com.tornevo.service.AppxService drives (outside code
 * that can't be had). It keeps the settings the service hands it and, once the account and the
 * hosts are set and APPXLIBinit has run, puts the engine's "tunnel up" state message
 * (NOTIFY`TUN-Start, in the format AppxBroadcast parses) on a thread-safe queue that
 * APPXLIBgetBroadcast hands out. It opens no socket and contacts nothing.
 */
#include <jni.h>
#include <pthread.h>
#include <string.h>

#define QUEUE_SIZE 64
#define MESSAGE_SIZE 256

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char queue[QUEUE_SIZE][MESSAGE_SIZE];
static int queue_head, queue_count;
static int account_set, hosts_set;
static long long tun_bytes, udp_bytes;

static void enqueue(const char *message) {
    pthread_mutex_lock(&lock);
    if (queue_count < QUEUE_SIZE) {
        strncpy(queue[(queue_head + queue_count) % QUEUE_SIZE], message, MESSAGE_SIZE - 1);
        queue[(queue_head + queue_count) % QUEUE_SIZE][MESSAGE_SIZE - 1] = 0;
        queue_count++;
    }
    pthread_mutex_unlock(&lock);
}

static int has_text(JNIEnv *env, jstring s) {
    return s != NULL && (*env)->GetStringUTFLength(env, s) > 0;
}

#define NATIVE(ret, name) JNIEXPORT ret JNICALL Java_com_tornevo_service_AppxService_##name

NATIVE(jint, APPXLIBsetSystemMss)(JNIEnv *env, jobject self, jlong ms) { return 0; }

NATIVE(void, APPXLIBsetAppVersion)(JNIEnv *env, jobject self, jstring version) { }

NATIVE(void, APPXLIBsetHttpcCloudAgentEnable)(JNIEnv *env, jobject self, jboolean yes) { }

NATIVE(jint, APPXLIBsetAccountInfo)(JNIEnv *env, jobject self, jstring name, jstring pwd, jint acctype,
                                    jint channel, jint isrouter, jint isfriend) {
    if (!has_text(env, name)) return -1;
    pthread_mutex_lock(&lock);
    account_set = 1;
    pthread_mutex_unlock(&lock);
    return 0;
}

NATIVE(jint, APPXLIBsetHostIp)(JNIEnv *env, jobject self, jstring hostname, jstring hostip) {
    if (!has_text(env, hostname) || !has_text(env, hostip)) return -1;
    pthread_mutex_lock(&lock);
    hosts_set = 1;
    pthread_mutex_unlock(&lock);
    return 0;
}

NATIVE(jint, APPXLIBsetDnsServerInfo)(JNIEnv *env, jobject self, jstring ip) { return has_text(env, ip) ? 0 : -1; }

NATIVE(jint, APPXLIBsetDeviceInfo)(JNIEnv *env, jobject self, jstring id, jstring name, jstring model, jstring version) {
    return 0;
}

NATIVE(jint, APPXLIBsetCloudMaintainUpgradeNtsfServerInfo)(JNIEnv *env, jobject self, jstring cloud, jstring maintain,
                                                          jstring upgrade, jstring ntsf) {
    return 0;
}

NATIVE(jint, APPXLIBinit)(JNIEnv *env, jobject self) {
    int ready;
    pthread_mutex_lock(&lock);
    ready = account_set && hosts_set;
    pthread_mutex_unlock(&lock);
    if (ready) enqueue("NOTIFY`TUN-Start");
    return 1;
}

NATIVE(jint, APPXLIBloop)(JNIEnv *env, jobject self) { return 0; }

NATIVE(jint, APPXLIBexit)(JNIEnv *env, jobject self) { return 0; }

NATIVE(jint, APPXLIBlogout)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    account_set = 0;
    pthread_mutex_unlock(&lock);
    enqueue("ACK`Logout`Ok");
    return 0;
}

NATIVE(jint, APPXLIBtimeOut)(JNIEnv *env, jobject self, jbyteArray data) { return 0; }

NATIVE(jint, APPXLIBrecvUdpPacket)(JNIEnv *env, jobject self, jint srcip, jint dstip, jint srcport, jint dstport,
                                   jbyteArray packet, jint length) {
    pthread_mutex_lock(&lock);
    udp_bytes += length;
    pthread_mutex_unlock(&lock);
    return length;
}

NATIVE(jint, APPXLIBrecvTunPacket)(JNIEnv *env, jobject self, jbyteArray packet, jint length) {
    pthread_mutex_lock(&lock);
    tun_bytes += length;
    pthread_mutex_unlock(&lock);
    return length;
}

/* Writes the next state message into data, leaving room for the terminating 0 the caller adds. */
NATIVE(jint, APPXLIBgetBroadcast)(JNIEnv *env, jobject self, jbyteArray data) {
    char message[MESSAGE_SIZE];
    jsize capacity = (*env)->GetArrayLength(env, data);
    int n = 0;
    pthread_mutex_lock(&lock);
    if (queue_count > 0) {
        strcpy(message, queue[queue_head]);
        queue_head = (queue_head + 1) % QUEUE_SIZE;
        queue_count--;
        n = (int) strlen(message);
    }
    pthread_mutex_unlock(&lock);
    if (n >= capacity) n = capacity - 1;
    if (n > 0) (*env)->SetByteArrayRegion(env, data, 0, n, (const jbyte *) message);
    return n;
}
