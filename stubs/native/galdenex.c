/*
 * Stand-in for the native core libgaldenex (a GLES3 map and radio engine that is not part of this
 * repository and is not rebuilt). It holds every native method MainActivity declares, prints one
 * line per call with its arguments through System.out, and keeps plain state:
 * - the fixes handed to nativeGps, answered by nativeExportData as a GPX track;
 * - the layer paths handed to nativeOpenLayer, written with the fixes by nativeSave to
 *   <dataDir>/world.txt and dropped by nativeShutdown;
 * - the host requests answered by nativeFrame, set by the caller through the system property
 *   "galdenex.frame" (read once each time it is set, then cleared): bits 16 and 1 stay until the
 *   next value, bits 2, 4 and 8 are answered once. nativeBack answers true while bit 1 (keyboard)
 *   is held, and drops it; else false.
 * It draws nothing.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define STATEFUL (16 | 1)

typedef struct { double lat, lon; float accuracy, speed, bearing; } Fix;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static Fix *fixes;
static int fixCount, fixCap;
static char **layers;
static int layerCount;
static char dataDir[4096];
static int held;

static void say(JNIEnv *env, const char *fmt, ...) {
	char line[8192];
	va_list ap;
	va_start(ap, fmt);
	vsnprintf(line, sizeof line, fmt, ap);
	va_end(ap);
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jobject out = (*env)->GetStaticObjectField(env, system,
			(*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;"));
	jclass stream = (*env)->GetObjectClass(env, out);
	jstring text = (*env)->NewStringUTF(env, line);
	(*env)->CallVoidMethod(env, out, (*env)->GetMethodID(env, stream, "println", "(Ljava/lang/String;)V"), text);
	(*env)->DeleteLocalRef(env, text);
}

/* Copies a Java string into buf (empty for null). */
static const char *chars(JNIEnv *env, jstring s, char *buf, size_t size) {
	buf[0] = 0;
	if (s != NULL) {
		const char *c = (*env)->GetStringUTFChars(env, s, NULL);
		snprintf(buf, size, "%s", c);
		(*env)->ReleaseStringUTFChars(env, s, c);
	}
	return buf;
}

#define FN(ret, name) JNIEXPORT ret JNICALL Java_id_galdenex_app_MainActivity_##name

FN(void, nativeInit)(JNIEnv *env, jclass c, jstring data, jstring lib, jobject assets, jfloat density, jstring drop) {
	char l[4096], d[4096];
	pthread_mutex_lock(&lock);
	chars(env, data, dataDir, sizeof dataDir);
	pthread_mutex_unlock(&lock);
	say(env, "galdenex: nativeInit(%s, %s, %s, %.2f, %s)", dataDir, chars(env, lib, l, sizeof l),
			assets != NULL ? "assets" : "null", density, chars(env, drop, d, sizeof d));
}

FN(void, nativeSurfaceCreated)(JNIEnv *env, jclass c) { say(env, "galdenex: nativeSurfaceCreated()"); }
FN(void, nativeResize)(JNIEnv *env, jclass c, jint w, jint h) { say(env, "galdenex: nativeResize(%d, %d)", w, h); }
FN(void, nativeTouch)(JNIEnv *env, jclass c, jint act, jfloat x, jfloat y) {
	say(env, "galdenex: nativeTouch(%d, %.1f, %.1f)", act, x, y);
}
FN(void, nativeText)(JNIEnv *env, jclass c, jstring s) {
	char t[4096];
	say(env, "galdenex: nativeText(%s)", chars(env, s, t, sizeof t));
}
FN(void, nativeKey)(JNIEnv *env, jclass c, jint code) { say(env, "galdenex: nativeKey(%d)", code); }
FN(void, nativePinch)(JNIEnv *env, jclass c, jfloat f, jfloat x, jfloat y) {
	say(env, "galdenex: nativePinch(%.3f, %.1f, %.1f)", f, x, y);
}
FN(void, nativeLongPress)(JNIEnv *env, jclass c, jfloat x, jfloat y) {
	say(env, "galdenex: nativeLongPress(%.1f, %.1f)", x, y);
}
FN(void, nativeTwoFingers)(JNIEnv *env, jclass c, jfloat angle, jfloat panY, jfloat x, jfloat y) {
	say(env, "galdenex: nativeTwoFingers(%.3f, %.1f, %.1f, %.1f)", angle, panY, x, y);
}
FN(void, nativeTwoFingersUp)(JNIEnv *env, jclass c) { say(env, "galdenex: nativeTwoFingersUp()"); }
FN(void, nativeCompass)(JNIEnv *env, jclass c, jfloat az) { say(env, "galdenex: nativeCompass(%.1f)", az); }

FN(void, nativeOpenLayer)(JNIEnv *env, jclass c, jstring path) {
	char p[4096];
	chars(env, path, p, sizeof p);
	pthread_mutex_lock(&lock);
	layers = realloc(layers, (layerCount + 1) * sizeof *layers);
	layers[layerCount++] = strdup(p);
	pthread_mutex_unlock(&lock);
	say(env, "galdenex: nativeOpenLayer(%s)", p);
}

FN(void, nativeGps)(JNIEnv *env, jclass c, jdouble lat, jdouble lon, jfloat accuracy, jfloat speed, jfloat bearing) {
	pthread_mutex_lock(&lock);
	if (fixCount == fixCap) fixes = realloc(fixes, (fixCap = fixCap ? fixCap * 2 : 64) * sizeof *fixes);
	fixes[fixCount++] = (Fix) { lat, lon, accuracy, speed, bearing };
	pthread_mutex_unlock(&lock);
	say(env, "galdenex: nativeGps(%.6f, %.6f, %.1f, %.1f, %.1f)", lat, lon, accuracy, speed, bearing);
}

FN(jstring, nativeExportData)(JNIEnv *env, jclass c) {
	pthread_mutex_lock(&lock);
	size_t size = 512 + (size_t) fixCount * 160, n = 0;
	char *gpx = malloc(size);
	n += snprintf(gpx + n, size - n, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			"<gpx version=\"1.1\" creator=\"galdenex\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n"
			"<trk><name>route</name><trkseg>\n");
	for (int i = 0; i < fixCount; i++)
		n += snprintf(gpx + n, size - n, "<trkpt lat=\"%.7f\" lon=\"%.7f\"><hdop>%.1f</hdop></trkpt>\n",
				fixes[i].lat, fixes[i].lon, fixes[i].accuracy);
	snprintf(gpx + n, size - n, "</trkseg></trk>\n</gpx>\n");
	int count = fixCount;
	pthread_mutex_unlock(&lock);
	say(env, "galdenex: nativeExportData() -> %d points", count);
	jstring s = (*env)->NewStringUTF(env, gpx);
	free(gpx);
	return s;
}

FN(void, nativeSave)(JNIEnv *env, jclass c) {
	char path[4200];
	pthread_mutex_lock(&lock);
	snprintf(path, sizeof path, "%s/world.txt", dataDir);
	FILE *f = dataDir[0] ? fopen(path, "w") : NULL;
	if (f != NULL) {
		for (int i = 0; i < layerCount; i++) fprintf(f, "layer %s\n", layers[i]);
		for (int i = 0; i < fixCount; i++) fprintf(f, "fix %.7f %.7f\n", fixes[i].lat, fixes[i].lon);
		fclose(f);
	}
	pthread_mutex_unlock(&lock);
	say(env, "galdenex: nativeSave() -> %s", f != NULL ? path : "not saved");
}

FN(void, nativeShutdown)(JNIEnv *env, jclass c) {
	pthread_mutex_lock(&lock);
	for (int i = 0; i < layerCount; i++) free(layers[i]);
	free(layers); free(fixes);
	layers = NULL; fixes = NULL;
	layerCount = fixCount = fixCap = held = 0;
	pthread_mutex_unlock(&lock);
	say(env, "galdenex: nativeShutdown()");
}

FN(jint, nativeFrame)(JNIEnv *env, jclass c) {
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jstring key = (*env)->NewStringUTF(env, "galdenex.frame");
	jstring value = (*env)->CallStaticObjectMethod(env, system,
			(*env)->GetStaticMethodID(env, system, "clearProperty", "(Ljava/lang/String;)Ljava/lang/String;"), key);
	char v[32];
	pthread_mutex_lock(&lock);
	if (value != NULL) held = atoi(chars(env, value, v, sizeof v));
	int flags = held;
	held &= STATEFUL;
	pthread_mutex_unlock(&lock);
	say(env, "galdenex: nativeFrame() -> %d", flags);
	return flags;
}

FN(jboolean, nativeBack)(JNIEnv *env, jclass c) {
	pthread_mutex_lock(&lock);
	int keyboard = held & 1;
	held &= ~1;
	pthread_mutex_unlock(&lock);
	say(env, "galdenex: nativeBack() -> %s", keyboard ? "true" : "false");
	return keyboard ? JNI_TRUE : JNI_FALSE;
}
