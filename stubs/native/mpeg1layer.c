/*
 * Stand-in for the emulator's native MPEG-1 decoder and renderer, behind the native methods of
 * com.sun.mmedia.JavaMPEG1Player2. Nothing is decoded: the clip comes in on a loopback socket,
 * its sequence header gives the size and frame rate and its pictures the duration; a clock runs
 * the media time and sends END_OF_MEDIA (-1) and STOPPED_AT_TIME (-2) back on the socket; the
 * renderer prints what it would draw; snapshots are blank mid-grey frames.
 * Times are in microseconds, but where a method's name says milliseconds.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <sys/socket.h>

#define J(type, name, ...) JNIEXPORT type JNICALL \
    Java_com_sun_mmedia_JavaMPEG1Player2_##name(JNIEnv *env, jclass cls, ##__VA_ARGS__)
#define NO_STOP INT64_MAX
#define MIN_RATE 50000
#define MAX_RATE 200000

typedef struct player {
    int id, lsock, sock, closing, done, realized, frames, running, muted, level, rate, visible;
    int width, height, bounds[8];
    double fps;
    int64_t expect, len, cap, dur, base, since, stop;
    unsigned char *data;
    pthread_t thread;
    pthread_mutex_t mu;
    pthread_cond_t cv;
    struct player *next;
} player;

static player *players;
static pthread_mutex_t players_mu = PTHREAD_MUTEX_INITIALIZER;

static player *find(int id) {
    player *p;
    pthread_mutex_lock(&players_mu);
    for (p = players; p && p->id != id; p = p->next);
    pthread_mutex_unlock(&players_mu);
    return p;
}

static int64_t now(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec * 1000000LL + t.tv_nsec / 1000;
}

/* The clock runs at rate/100000 of real time from base, set at since. */
static int64_t media(player *p) {
    int64_t t = p->running ? p->base + (now() - p->since) * p->rate / 100000 : p->base;
    return t > p->dur ? p->dur : t;
}

static void set_media(player *p, int64_t t) {
    p->base = t < 0 ? 0 : t > p->dur ? p->dur : t;
    p->since = now();
}

static int frame_at(player *p, int64_t t) {
    int f = (int) (t * p->fps / 1000000 + 1e-6);
    return f >= p->frames ? p->frames - 1 : f < 0 ? 0 : f;
}

static int64_t time_of(int f, player *p) {
    f = f >= p->frames ? p->frames - 1 : f < 0 ? 0 : f;
    return (int64_t) (f * 1000000 / p->fps);
}

/* An event is an int code and a long media time, big-endian. */
static void event(player *p, int code, int64_t t) {
    unsigned char m[12];
    int i;
    for (i = 0; i < 4; i++) m[i] = (unsigned char) (code >> (24 - 8 * i));
    for (i = 0; i < 8; i++) m[4 + i] = (unsigned char) (t >> (56 - 8 * i));
    send(p->sock, m, sizeof m, MSG_NOSIGNAL);
}

/* Reads the clip (expect bytes or up to the end of the stream), then runs the clock. */
static void *run(void *arg) {
    player *p = arg;
    int s = accept(p->lsock, NULL, NULL);
    pthread_mutex_lock(&p->mu);
    p->sock = s;
    if (p->closing && s >= 0) shutdown(s, SHUT_RDWR);
    pthread_mutex_unlock(&p->mu);
    while (s >= 0 && p->len < p->expect) {
        ssize_t n;
        if (p->len == p->cap) {
            p->cap = p->cap ? 2 * p->cap : 65536;
            p->data = realloc(p->data, p->cap);
        }
        n = recv(s, p->data + p->len, p->cap - p->len, 0);
        if (n <= 0) break;
        p->len += n;
    }
    pthread_mutex_lock(&p->mu);
    p->done = 1;
    pthread_cond_broadcast(&p->cv);
    while (!p->closing) {
        int64_t t = media(p);
        if (p->running && t >= p->stop) {
            p->running = 0;
            set_media(p, p->stop);
            p->stop = NO_STOP;
            event(p, -2, p->base);
        } else if (p->running && t >= p->dur) {
            p->running = 0;
            set_media(p, p->dur);
            event(p, -1, p->dur);
        }
        pthread_mutex_unlock(&p->mu);
        usleep(2000);
        pthread_mutex_lock(&p->mu);
    }
    pthread_mutex_unlock(&p->mu);
    return NULL;
}

/* Frees the player at any point: the sockets are shut down so that its thread wakes. The struct
 * itself stays allocated, so a call racing the close still reads valid memory. */
static void close_player(int id) {
    player *p, **pp;
    pthread_mutex_lock(&players_mu);
    for (pp = &players; *pp && (*pp)->id != id; pp = &(*pp)->next);
    p = *pp;
    if (p) *pp = p->next;
    pthread_mutex_unlock(&players_mu);
    if (!p) return;
    pthread_mutex_lock(&p->mu);
    p->closing = 1;
    p->running = 0;
    shutdown(p->lsock, SHUT_RDWR);
    if (p->sock >= 0) shutdown(p->sock, SHUT_RDWR);
    pthread_mutex_unlock(&p->mu);
    pthread_join(p->thread, NULL);
    close(p->lsock);
    if (p->sock >= 0) close(p->sock);
    free(p->data);
    p->data = NULL;
}

J(jint, nOpen, jint id, jstring contentType, jlong contentLength, jint bufferSize) {
    struct sockaddr_in a;
    socklen_t n = sizeof a;
    player *p = calloc(1, sizeof *p);
    close_player(id);
    p->id = id;
    p->expect = contentLength;
    p->sock = -1;
    p->level = 100;
    p->rate = 100000;
    p->stop = NO_STOP;
    pthread_mutex_init(&p->mu, NULL);
    pthread_cond_init(&p->cv, NULL);
    memset(&a, 0, sizeof a);
    a.sin_family = AF_INET;
    a.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
    p->lsock = socket(AF_INET, SOCK_STREAM, 0);
    if (bind(p->lsock, (struct sockaddr *) &a, sizeof a) || listen(p->lsock, 1)
            || getsockname(p->lsock, (struct sockaddr *) &a, &n)) {
        close(p->lsock);
        free(p);
        return -1;
    }
    pthread_create(&p->thread, NULL, run, p);
    pthread_mutex_lock(&players_mu);
    p->next = players;
    players = p;
    pthread_mutex_unlock(&players_mu);
    return ntohs(a.sin_port);
}

J(jboolean, nInit, jint id) { return find(id) != NULL; }
J(jboolean, nPrefetch, jint id) { return find(id) != NULL; }

/* Waits for the clip; false when it has no sequence header. */
J(jboolean, nRealize, jint id) {
    static const double rates[] = {0, 24000 / 1001.0, 24, 25, 30000 / 1001.0, 30, 50, 60000 / 1001.0, 60};
    player *p = find(id);
    int64_t i;
    if (!p) return JNI_FALSE;
    pthread_mutex_lock(&p->mu);
    while (!p->done) pthread_cond_wait(&p->cv, &p->mu);
    p->frames = 0;
    for (i = 0; i + 3 < p->len; i++) {
        unsigned char *d = p->data + i;
        if (d[0] || d[1] || d[2] != 1) continue;
        if (d[3] == 0xB3 && !p->fps && i + 7 < p->len && (d[7] & 15) >= 1 && (d[7] & 15) <= 8) {
            p->width = d[4] << 4 | d[5] >> 4;
            p->height = (d[5] & 15) << 8 | d[6];
            p->fps = rates[d[7] & 15];
        } else if (d[3] == 0 && p->fps) {
            p->frames++;
        }
    }
    p->realized = p->fps > 0;
    if (p->realized) p->dur = (int64_t) (p->frames * 1000000 / p->fps);
    pthread_mutex_unlock(&p->mu);
    return p->realized;
}

J(jboolean, nStart, jint id) {
    player *p = find(id);
    if (!p || !p->realized) return JNI_FALSE;
    pthread_mutex_lock(&p->mu);
    set_media(p, media(p) >= p->dur ? 0 : media(p));
    p->running = 1;
    pthread_mutex_unlock(&p->mu);
    return JNI_TRUE;
}

J(jboolean, nStop, jint id) {
    player *p = find(id);
    if (!p) return JNI_FALSE;
    pthread_mutex_lock(&p->mu);
    set_media(p, media(p));
    p->running = 0;
    pthread_mutex_unlock(&p->mu);
    return JNI_TRUE;
}

J(jboolean, nDeallocate, jint id) {
    return Java_com_sun_mmedia_JavaMPEG1Player2_nStop(env, cls, id);
}

J(jboolean, nClose, jint id) {
    close_player(id);
    return JNI_TRUE;
}

J(jint, nSetMediaTimeMilliSeconds, jint id, jlong t) {
    player *p = find(id);
    if (!p) return -1;
    pthread_mutex_lock(&p->mu);
    set_media(p, t);
    pthread_mutex_unlock(&p->mu);
    return (jint) (p->base / 1000);
}

J(jint, nGetMediaTimeMilliSeconds, jint id) {
    player *p = find(id);
    int64_t t;
    if (!p) return -1;
    pthread_mutex_lock(&p->mu);
    t = media(p);
    pthread_mutex_unlock(&p->mu);
    return (jint) (t / 1000);
}

J(jint, nGetDurationMilliSeconds, jint id) {
    player *p = find(id);
    return p && p->realized ? (jint) (p->dur / 1000) : -1;
}

J(jboolean, nSetStopTime, jint id, jlong t) {
    player *p = find(id);
    if (!p) return JNI_FALSE;
    pthread_mutex_lock(&p->mu);
    p->stop = t;
    pthread_mutex_unlock(&p->mu);
    return JNI_TRUE;
}

J(jint, nSeek, jint id, jint frame) {
    player *p = find(id);
    if (!p || !p->realized) return -1;
    pthread_mutex_lock(&p->mu);
    set_media(p, time_of(frame, p));
    pthread_mutex_unlock(&p->mu);
    return frame_at(p, p->base);
}

J(jint, nSkip, jint id, jint frames) {
    player *p = find(id);
    int from;
    if (!p || !p->realized) return 0;
    pthread_mutex_lock(&p->mu);
    from = frame_at(p, media(p));
    set_media(p, time_of(from + frames, p));
    pthread_mutex_unlock(&p->mu);
    return frame_at(p, p->base) - from;
}

J(jint, nMapFrameToTimeMilliSec, jint id, jint frame) {
    player *p = find(id);
    return p && p->realized ? (jint) (time_of(frame, p) / 1000) : -1;
}

J(jint, nMapTimeToFrame, jint id, jlong t) {
    player *p = find(id);
    return p && p->realized ? frame_at(p, t) : -1;
}

J(jint, nSetRate, jint id, jint rate) {
    player *p = find(id);
    if (!p) return 0;
    pthread_mutex_lock(&p->mu);
    set_media(p, media(p));
    p->rate = rate < MIN_RATE ? MIN_RATE : rate > MAX_RATE ? MAX_RATE : rate;
    pthread_mutex_unlock(&p->mu);
    return p->rate;
}

J(jint, nGetRate, jint id) { player *p = find(id); return p ? p->rate : 0; }
J(jint, nGetMaxRate, jint id) { return MAX_RATE; }
J(jint, nGetMinRate, jint id) { return MIN_RATE; }

J(void, nSetMute, jint id, jboolean mute) {
    player *p = find(id);
    if (p) p->muted = mute;
}

J(jboolean, nIsMuted, jint id) { player *p = find(id); return p && p->muted; }

J(jint, nSetLevel, jint id, jint level) {
    player *p = find(id);
    if (!p) return 0;
    p->level = level < 0 ? 0 : level > 100 ? 100 : level;
    return p->level;
}

J(jint, nGetLevel, jint id) { player *p = find(id); return p ? p->level : 0; }

J(jint, nGetWidth, jint id) { player *p = find(id); return p ? p->width : 0; }
J(jint, nGetHeight, jint id) { player *p = find(id); return p ? p->height : 0; }

/* The renderer: one line for what would be drawn now. */
static void show(player *p) {
    int *b = p->bounds;
    printf("video %x: %s src %d,%d %dx%d -> dst %d,%d %dx%d\n", p->id, p->visible ? "visible" : "hidden",
           b[0], b[1], b[2], b[3], b[4], b[5], b[6], b[7]);
    fflush(stdout);
}

J(jboolean, nInitDisplayMode, jint id, jint mode, jstring name) {
    player *p = find(id);
    if (!p) return JNI_FALSE;
    show(p);
    return JNI_TRUE;
}

J(void, nSetVisible, jint id, jboolean visible) {
    player *p = find(id);
    if (!p) return;
    p->visible = visible;
    show(p);
}

J(jint, nSetBounds, jint id, jint sx, jint sy, jint sw, jint sh, jint dx, jint dy, jint dw, jint dh) {
    player *p = find(id);
    int b[8] = {sx, sy, sw, sh, dx, dy, dw, dh};
    if (!p) return 0;
    memcpy(p->bounds, b, sizeof b);
    show(p);
    return 1;
}

/* The screen of MicroEmulator's default device. */
J(jint, nGetScreenWidth) { return 176; }
J(jint, nGetScreenHeight) { return 176; }
J(jint, nGetScreenOffsetX) { return 0; }
J(jint, nGetScreenOffsetY) { return 22; }
J(jint, nGetDisplayWidth) { return 176; }
J(jint, nGetDisplayHeight) { return 220; }

static unsigned char *put(unsigned char *o, uint32_t v, int n) {
    while (n--) *o++ = (unsigned char) (v >> (8 * n));
    return o;
}

static uint32_t crc(const unsigned char *d, size_t n) {
    uint32_t c = 0xFFFFFFFF;
    int k;
    while (n--) {
        c ^= *d++;
        for (k = 0; k < 8; k++) c = (c >> 1) ^ (0xEDB88320 & -(c & 1));
    }
    return ~c;
}

/* An uncompressed RGB PNG: one stored deflate block a row, 63 + (3w + 6)h bytes. */
static size_t png(unsigned char *o0, int w, int h) {
    unsigned char *o = o0, *c;
    uint32_t a = 1, b = 0;
    int x, y, row = 3 * w + 1;
    memcpy(o, "\211PNG\r\n\032\n", 8);
    c = o + 8;
    o = put(c, 13, 4);
    memcpy(o, "IHDR", 4);
    o = put(put(o + 4, w, 4), h, 4);
    memcpy(o, "\010\002\0\0\0", 5);
    o = put(o + 5, crc(c + 4, 17), 4);
    c = o;
    o = put(o, 2 + h * (row + 5) + 4, 4);
    memcpy(o, "IDATx\001", 6);
    o += 6;
    for (y = 0; y < h; y++) {
        *o++ = y == h - 1;
        *o++ = row;
        *o++ = row >> 8;
        *o++ = ~row;
        *o++ = ~row >> 8;
        for (x = 0; x < row; x++) {
            *o = x ? 0x80 : 0;
            a = (a + *o++) % 65521;
            b = (b + a) % 65521;
        }
    }
    o = put(o, b << 16 | a, 4);
    o = put(o, crc(c + 4, o - c - 4), 4);
    c = o;
    o = put(o, 0, 4);
    memcpy(o, "IEND", 4);
    return put(o + 4, crc(c + 4, 4), 4) - o0;
}

/* A baseline greyscale JPEG. Every block of the blank frame is a DC difference of 0 and an end
 * of block, so each Huffman table holds the one symbol 0 as a one-bit code. */
static size_t jpeg(unsigned char *o0, int w, int h, int quality) {
    static const unsigned char luminance[64] = { /* zigzag order */
        16, 11, 12, 14, 12, 10, 16, 14, 13, 14, 18, 17, 16, 19, 24, 40, 26, 24, 22, 22, 24, 49,
        35, 37, 29, 40, 58, 51, 61, 60, 57, 51, 56, 55, 64, 72, 92, 78, 64, 68, 87, 69, 55, 56,
        80, 109, 81, 87, 95, 98, 103, 104, 103, 62, 77, 113, 121, 112, 100, 120, 92, 101, 103, 99};
    unsigned char *o = o0;
    int i, scale = quality < 50 ? 5000 / quality : 200 - 2 * quality;
    size_t bits = 2 * (size_t) ((w + 7) / 8) * ((h + 7) / 8);
    memcpy(o, "\377\330\377\333\0\103\0", 7);
    o += 7;
    for (i = 0; i < 64; i++) {
        int q = (luminance[i] * scale + 50) / 100;
        *o++ = q < 1 ? 1 : q > 255 ? 255 : q;
    }
    memcpy(o, "\377\300\0\013\010", 5);
    o = put(put(o + 5, h, 2), w, 2);
    memcpy(o, "\001\001\021\0\377\304\0\046", 8);
    o += 8;
    for (i = 0; i < 2; i++) {
        *o++ = i << 4;
        *o++ = 1;
        memset(o, 0, 16);
        o += 16;
    }
    memcpy(o, "\377\332\0\010\001\001\0\0\077\0", 10);
    o += 10;
    memset(o, 0, bits / 8);
    o += bits / 8;
    if (bits % 8) *o++ = 0xFF >> (bits % 8);
    memcpy(o, "\377\331", 2);
    return o + 2 - o0;
}

/* Fills the array with a blank frame; 0 when it does not fit. */
J(jint, nGetSnapshot, jint id, jint w, jint h, jint encoding, jint quality, jbyteArray out) {
    size_t n = encoding == 1 ? 63 + (3 * (size_t) w + 6) * h : 200 + (size_t) w * h / 128;
    unsigned char *o = malloc(n);
    n = encoding == 1 ? png(o, w, h) : jpeg(o, w, h, quality);
    if (n > (size_t) (*env)->GetArrayLength(env, out)) n = 0;
    else (*env)->SetByteArrayRegion(env, out, 0, n, (jbyte *) o);
    free(o);
    return n;
}
