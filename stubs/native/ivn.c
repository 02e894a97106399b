/*
 * Stand-in for libivn, the VPN engine that com.tornevo.service.AppxService drives (outside code
 * that can't be had). It keeps the settings the service hands it and, once the account and the
 * hosts are set, APPXLIBinit logs in to the cloud server that the service names ("ip:port", as
 * the backend gives it): one line "LOGIN`account`device". Each line the server sends back is a
 * state message in the format AppxBroadcast parses (NOTIFY`TUN-Start when the tunnel is up,
 * NOTIFY`offline when the server takes the device off); it goes on a thread-safe queue that
 * APPXLIBgetBroadcast hands out. A server that can't be reached leaves the engine silent.
 * It contacts nothing else.
 */
#include <jni.h>
#include <arpa/inet.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

#define QUEUE_SIZE 64
#define MESSAGE_SIZE 256

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char queue[QUEUE_SIZE][MESSAGE_SIZE];
static int queue_head, queue_count;
static int account_set, hosts_set;
static long long tun_bytes, udp_bytes;
static char account[MESSAGE_SIZE], device[MESSAGE_SIZE], cloud_server[MESSAGE_SIZE];
static int cloud_fd = -1;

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

static void keep(JNIEnv *env, jstring s, char *to) {
    const char *text = s == NULL ? NULL : (*env)->GetStringUTFChars(env, s, NULL);
    pthread_mutex_lock(&lock);
    strncpy(to, text == NULL ? "" : text, MESSAGE_SIZE - 1);
    pthread_mutex_unlock(&lock);
    if (text != NULL) (*env)->ReleaseStringUTFChars(env, s, text);
}

/* Ends the session with the cloud server, if one is open (its thread then closes it). */
static void leave_cloud(void) {
    if (cloud_fd >= 0) shutdown(cloud_fd, SHUT_RDWR);
}

/* One session with the cloud server: log in, then queue each line it sends until it hangs up. */
static void *cloud_session(void *unused) {
    char login[3 * MESSAGE_SIZE + 16], line[MESSAGE_SIZE], c;
    struct sockaddr_in addr;
    int n = 0, fd = socket(AF_INET, SOCK_STREAM, 0), reachable;
    char *port;
    memset(&addr, 0, sizeof addr);
    addr.sin_family = AF_INET;
    pthread_mutex_lock(&lock);
    port = strrchr(cloud_server, ':');
    if (port != NULL) *port = 0;
    reachable = port != NULL && inet_pton(AF_INET, cloud_server, &addr.sin_addr) == 1;
    if (port != NULL) {
        *port = ':';
        addr.sin_port = htons((unsigned short) atoi(port + 1));
    }
    snprintf(login, sizeof login, "LOGIN`%s`%s\n", account, device);
    leave_cloud();
    cloud_fd = fd;
    pthread_mutex_unlock(&lock);
    if (reachable && connect(fd, (struct sockaddr *) &addr, sizeof addr) == 0
            && send(fd, login, strlen(login), 0) == (ssize_t) strlen(login)) {
        while (recv(fd, &c, 1, 0) == 1) {
            if (c != '\n') {
                if (n < MESSAGE_SIZE - 1) line[n++] = c;
                continue;
            }
            line[n] = 0;
            enqueue(line);
            n = 0;
        }
    }
    pthread_mutex_lock(&lock);
    if (cloud_fd == fd) cloud_fd = -1;
    close(fd);
    pthread_mutex_unlock(&lock);
    return NULL;
}

#define NATIVE(ret, name) JNIEXPORT ret JNICALL Java_com_tornevo_service_AppxService_##name

NATIVE(jint, APPXLIBsetSystemMss)(JNIEnv *env, jobject self, jlong ms) { return 0; }

NATIVE(void, APPXLIBsetAppVersion)(JNIEnv *env, jobject self, jstring version) { }

NATIVE(void, APPXLIBsetHttpcCloudAgentEnable)(JNIEnv *env, jobject self, jboolean yes) { }

NATIVE(jint, APPXLIBsetAccountInfo)(JNIEnv *env, jobject self, jstring name, jstring pwd, jint acctype,
                                    jint channel, jint isrouter, jint isfriend) {
    if (!has_text(env, name)) return -1;
    keep(env, name, account);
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
    keep(env, id, device);
    return 0;
}

NATIVE(jint, APPXLIBsetCloudMaintainUpgradeNtsfServerInfo)(JNIEnv *env, jobject self, jstring cloud, jstring maintain,
                                                          jstring upgrade, jstring ntsf) {
    keep(env, cloud, cloud_server);
    return 0;
}

NATIVE(jint, APPXLIBinit)(JNIEnv *env, jobject self) {
    int ready;
    pthread_mutex_lock(&lock);
    ready = account_set && hosts_set;
    pthread_mutex_unlock(&lock);
    if (ready) {
        pthread_t session;
        if (pthread_create(&session, NULL, cloud_session, NULL) == 0) pthread_detach(session);
    }
    return 1;
}

NATIVE(jint, APPXLIBloop)(JNIEnv *env, jobject self) { return 0; }

NATIVE(jint, APPXLIBexit)(JNIEnv *env, jobject self) { return 0; }

NATIVE(jint, APPXLIBlogout)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    account_set = 0;
    leave_cloud();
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
