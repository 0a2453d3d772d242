/*
 * Stand-in for the native library owned_rtc_jni, the product's real-time media engine, which no package serves.
 * An echo room: one remote peer, "echo", sends back every frame it receives; all it returns is computed from the
 * calls it gets. A room's struct is never freed, so a call still inside it stays safe after close.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/utsname.h>
#include <time.h>

#define FRAME 960
#define KEPT 50 /* about one second of echoed frames */
#define EVENTS 64
#define ROOM room *r = (room *)(intptr_t)handle

typedef struct {
	pthread_mutex_t lock;
	pthread_cond_t changed;
	int open, muted, event_head, event_count, frame_head, frame_count;
	const char *state;
	char *events[EVENTS];
	short *frames;
	long sent, received, played;
} room;

static pthread_mutex_t rooms_lock = PTHREAD_MUTEX_INITIALIZER;
static int rooms_open;

static jstring text(JNIEnv *env, const char *format, ...) {
	char value[256];
	va_list args;
	va_start(args, format);
	vsnprintf(value, sizeof value, format, args);
	va_end(args);
	return (*env)->NewStringUTF(env, value);
}

/* Called with the room locked; an event is dropped while the queue is full. */
static void queue(room *r, const char *event) {
	if (r->event_count == EVENTS) return;
	r->events[(r->event_head + r->event_count++) % EVENTS] = strdup(event);
	pthread_cond_broadcast(&r->changed);
}

static void state(room *r, const char *value) {
	char event[96];
	snprintf(event, sizeof event, "{\"type\":\"connectionStateChanged\",\"state\":\"%s\"}", r->state = value);
	queue(r, event);
}

/* Waits on the room for up to ms; the caller checks its condition again. */
static void wait_ms(room *r, long ms) {
	struct timespec until;
	clock_gettime(CLOCK_REALTIME, &until);
	until.tv_nsec += ms * 1000000L;
	until.tv_sec += until.tv_nsec / 1000000000L;
	until.tv_nsec %= 1000000000L;
	pthread_cond_timedwait(&r->changed, &r->lock, &until);
}

static void count_rooms(int change) {
	pthread_mutex_lock(&rooms_lock);
	rooms_open += change;
	pthread_mutex_unlock(&rooms_lock);
}

JNIEXPORT jstring JNICALL Java_com_weldelio_NativeBridge_diagnostics(JNIEnv *env, jclass cls) {
	struct utsname machine;
	uname(&machine);
	pthread_mutex_lock(&rooms_lock);
	jstring result = text(env, "{\"engine\":\"owned_rtc_jni stand-in (echo room)\",\"arch\":\"%s\",\"openRooms\":%d}", machine.machine, rooms_open);
	pthread_mutex_unlock(&rooms_lock);
	return result;
}

JNIEXPORT jlong JNICALL Java_com_weldelio_NativeBridge_create(JNIEnv *env, jclass cls) {
	room *r = calloc(1, sizeof(room));
	if (!r || !(r->frames = malloc(sizeof(short) * FRAME * KEPT))) return free(r), 0;
	pthread_mutex_init(&r->lock, NULL);
	pthread_cond_init(&r->changed, NULL);
	r->open = 1;
	r->state = "disconnected";
	count_rooms(1);
	return (jlong)(intptr_t)r;
}

JNIEXPORT jstring JNICALL Java_com_weldelio_NativeBridge_connect(JNIEnv *env, jclass cls, jlong handle, jstring url, jstring token, jstring options) {
	ROOM;
	const char *address = (*env)->GetStringUTFChars(env, url, NULL), *settings = (*env)->GetStringUTFChars(env, options, NULL);
	const char *error = NULL, *schemes[] = {"http://", "https://", "ws://", "wss://"}, *bitrate = strstr(settings, "\"maxBitrate\":");
	char event[64];
	int known = 0;
	for (int i = 0; i < 4; i++) known |= strncasecmp(address, schemes[i], strlen(schemes[i])) == 0;
	snprintf(event, sizeof event, "{\"type\":\"quality\",\"bitrate\":%ld}", bitrate ? strtol(bitrate + 13, NULL, 10) : 0L);
	pthread_mutex_lock(&r->lock);
	if (!r->open) error = "Room is closed";
	else if ((*env)->GetStringLength(env, token) == 0) error = "Missing access token";
	else if (!known) error = "Unsupported URL scheme; use http, https, ws or wss";
	else {
		state(r, "connected");
		queue(r, "{\"type\":\"participant_joined\",\"identity\":\"echo\"}");
		queue(r, event);
	}
	pthread_mutex_unlock(&r->lock);
	(*env)->ReleaseStringUTFChars(env, url, address);
	(*env)->ReleaseStringUTFChars(env, options, settings);
	return error ? (*env)->NewStringUTF(env, error) : NULL;
}

JNIEXPORT void JNICALL Java_com_weldelio_NativeBridge_reconnect(JNIEnv *env, jclass cls, jlong handle) {
	ROOM;
	if (!r) return;
	pthread_mutex_lock(&r->lock);
	if (r->open && strcmp(r->state, "connected") == 0) {
		state(r, "reconnecting");
		queue(r, "{\"type\":\"participant_left\",\"identity\":\"echo\"}");
		state(r, "connected");
		queue(r, "{\"type\":\"participant_joined\",\"identity\":\"echo\"}");
	}
	pthread_mutex_unlock(&r->lock);
}

/* The echo peer mirrors a change of mute. */
JNIEXPORT void JNICALL Java_com_weldelio_NativeBridge_mute(JNIEnv *env, jclass cls, jlong handle, jboolean muted) {
	ROOM;
	if (!r) return;
	pthread_mutex_lock(&r->lock);
	if (r->open && r->muted != !!muted) queue(r, muted ? "{\"type\":\"muted\",\"identity\":\"echo\",\"muted\":true}" : "{\"type\":\"muted\",\"identity\":\"echo\",\"muted\":false}");
	r->muted = !!muted;
	pthread_mutex_unlock(&r->lock);
}

JNIEXPORT jstring JNICALL Java_com_weldelio_NativeBridge_poll(JNIEnv *env, jclass cls, jlong handle) {
	ROOM;
	char *event = NULL;
	if (!r) return NULL;
	pthread_mutex_lock(&r->lock);
	if (r->open && r->event_count == 0) wait_ms(r, 100);
	if (r->open && r->event_count > 0) {
		event = r->events[r->event_head];
		r->event_head = (r->event_head + 1) % EVENTS;
		r->event_count--;
	}
	pthread_mutex_unlock(&r->lock);
	jstring result = event ? (*env)->NewStringUTF(env, event) : NULL;
	free(event);
	return result;
}

JNIEXPORT jint JNICALL Java_com_weldelio_NativeBridge_write(JNIEnv *env, jclass cls, jlong handle, jshortArray pcm) {
	ROOM;
	jsize length = (*env)->GetArrayLength(env, pcm);
	char event[96];
	int written = 0;
	if (!r) return 0;
	snprintf(event, sizeof event, "{\"type\":\"error\",\"error\":\"A frame is %d samples, not %d\"}", FRAME, (int)length);
	pthread_mutex_lock(&r->lock);
	int connected = r->open && strcmp(r->state, "connected") == 0;
	if (connected && length != FRAME) queue(r, event);
	else if (connected) {
		written = FRAME;
		if (!r->muted) {
			/* The oldest echoed frame makes room once a second's worth is kept. */
			if (r->frame_count == KEPT) r->frame_head = (r->frame_head + 1) % KEPT, r->frame_count--;
			(*env)->GetShortArrayRegion(env, pcm, 0, FRAME, r->frames + FRAME * ((r->frame_head + r->frame_count++) % KEPT));
			r->sent++;
			r->received++;
			pthread_cond_broadcast(&r->changed);
		}
	}
	pthread_mutex_unlock(&r->lock);
	return written;
}

JNIEXPORT jint JNICALL Java_com_weldelio_NativeBridge_read(JNIEnv *env, jclass cls, jlong handle, jshortArray pcm) {
	ROOM;
	int read = 0;
	if (!r || (*env)->GetArrayLength(env, pcm) < FRAME) return 0;
	pthread_mutex_lock(&r->lock);
	if (r->open && r->frame_count == 0) wait_ms(r, 20);
	if (r->open && r->frame_count > 0) {
		(*env)->SetShortArrayRegion(env, pcm, 0, FRAME, r->frames + FRAME * r->frame_head);
		r->frame_head = (r->frame_head + 1) % KEPT;
		r->frame_count--;
		r->played++;
		read = FRAME;
	}
	pthread_mutex_unlock(&r->lock);
	return read;
}

JNIEXPORT jstring JNICALL Java_com_weldelio_NativeBridge_stats(JNIEnv *env, jclass cls, jlong handle) {
	ROOM;
	room closed = {.state = "disconnected"};
	if (r) pthread_mutex_lock(&r->lock);
	else r = &closed;
	jstring result = text(env, "{\"State\":\"%s\",\"Media\":{\"Sent\":%ld,\"Received\":%ld},\"Playout\":{\"Played\":%ld}}", r->state, r->sent, r->received, r->played);
	if (r != &closed) pthread_mutex_unlock(&r->lock);
	return result;
}

JNIEXPORT void JNICALL Java_com_weldelio_NativeBridge_close(JNIEnv *env, jclass cls, jlong handle) {
	ROOM;
	if (!r) return;
	pthread_mutex_lock(&r->lock);
	int was_open = r->open;
	if (was_open) {
		r->open = 0;
		r->state = "disconnected";
		while (r->event_count > 0) free(r->events[r->event_head]), r->event_head = (r->event_head + 1) % EVENTS, r->event_count--;
		free(r->frames);
		r->frames = NULL;
		pthread_cond_broadcast(&r->changed);
	}
	pthread_mutex_unlock(&r->lock);
	if (was_open) count_rooms(-1);
}
