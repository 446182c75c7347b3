/* Stand-in for the native emulator cores (libcpce, libcpsp, libcpsx, libcsnes, libcwsc,
 * libemu_{gba,gbc,md,nes}[_neon], libemu_n64, libemu_nds), which are a device this machine lacks.
 * It emulates no console: it keeps the state the app hands to a core (ROM, keys, cheats, options,
 * discs, rewind points) and draws a picture made from the ROM's bytes, the frame count, the keys
 * and the cheats. Built once per class: CORE_CLASS is the JNI class prefix
 * (e.g. com_multi_emulator_emu_core_EmuPCE), CORE_SYSTEM the system code (e.g. "PCE").
 *
 * saveState writes a text file, one field per line:
 *   system <code> / rom <path> / frame <n> / keys <p0> <p1> <p2> <p3> / analog <player 0's 5 ints> /
 *   disc <index> <path> / mcd <path1> <path2> / savedata <path> / cheat <code> (each) /
 *   option <key> <value> (each)
 * loadState reads back frame, keys and analog (the machine state); the rest is there to be read. */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define JNAME2(c, m) Java_##c##_##m
#define JNAME(c, m) JNAME2(c, m)
#define FN(type, m) JNIEXPORT type JNICALL JNAME(CORE_CLASS, m)

#define ROM_MAX (1 << 20)
#define SOUND_SIZE 1470
#define MAX_CHEATS 256
#define MAX_OPTIONS 128

struct point { long frame; int keys[4]; };

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static unsigned char *rom;
static long rom_len;
static char rom_path[1024], save_path[1024], disc_path[1024], mcd[2][1024];
static int disc_index, disc_count = 1;
static long frame, shown;
static int keys[4], analog[4][5];
static char *cheats[MAX_CHEATS];
static int ncheats;
static unsigned cheat_sum;
static char opt_key[MAX_OPTIONS][64], opt_val[MAX_OPTIONS][512];
static int noptions;
static struct point *points;
static int npoints, max_points, step = 1, recording, preview;
static int paused;
static double speed = 1.0, fps_now = -1.0;
static long fps_frames;
static struct timespec fps_since;

/* current picture and per-system maxima, independent of the ROM */
static void sizes(int *w, int *h, int *mw, int *mh)
{
	static const struct { const char *sys; int w, h, mw, mh; } t[] = {
		{"GBA", 240, 160, 240, 160}, {"GBC", 160, 144, 256, 224}, {"MD", 320, 224, 320, 240},
		{"N64", 320, 240, 640, 480}, {"NDS", 256, 384, 256, 384}, {"NES", 256, 240, 256, 240},
		{"PCE", 256, 240, 512, 256}, {"PSP", 480, 272, 480, 272}, {"PSX", 320, 240, 640, 512},
		{"SNES", 256, 224, 512, 478}, {"WSC", 224, 144, 224, 144}};
	int i = 0;
	while (i < 10 && strcmp(t[i].sys, CORE_SYSTEM) != 0)
		i++;
	*w = t[i].w; *h = t[i].h; *mw = t[i].mw; *mh = t[i].mh;
}

static void copy(JNIEnv *env, jstring s, char *dst, size_t n)
{
	const char *c;
	dst[0] = 0;
	if (s == NULL)
		return;
	c = (*env)->GetStringUTFChars(env, s, NULL);
	snprintf(dst, n, "%s", c);
	(*env)->ReleaseStringUTFChars(env, s, c);
}

static unsigned short pixel(int x, int y, int w)
{
	unsigned b = rom_len ? rom[((unsigned long)y * w + x) % rom_len] : 0;
	return (unsigned short)(((b << 8) | b) ^ ((x + shown) & 0xff) ^ ((y + shown) << 8)
		^ (((unsigned)keys[0] | (unsigned)keys[1] << 16) * 0x9e37u) ^ cheat_sum);
}

/* draws rows from..to-1 of the current picture into a direct buffer, within its capacity */
static void draw(JNIEnv *env, jobject buf, int from, int to)
{
	int w, h, mw, mh, x, y;
	unsigned short *dst = buf ? (*env)->GetDirectBufferAddress(env, buf) : NULL;
	long cap = buf ? (*env)->GetDirectBufferCapacity(env, buf) / 2 : 0;
	if (dst == NULL)
		return;
	sizes(&w, &h, &mw, &mh);
	for (y = from; y < to; y++)
		for (x = 0; x < w && (long)(y - from) * w + x < cap; x++)
			dst[(y - from) * w + x] = pixel(x, y, w);
}

static void clear_cheats(void)
{
	while (ncheats > 0)
		free(cheats[--ncheats]);
	cheat_sum = 0;
}

/* the state is static, so there is nothing to set up */
FN(void, create)(JNIEnv *env, jclass cls)
{
}

FN(void, destroy)(JNIEnv *env, jclass cls)
{
	pthread_mutex_lock(&lock);
	free(rom);
	rom = NULL;
	rom_len = 0;
	rom_path[0] = 0;
	frame = shown = 0;
	clear_cheats();
	free(points);
	points = NULL;
	npoints = max_points = recording = preview = paused = 0;
	pthread_mutex_unlock(&lock);
}

FN(void, setOption)(JNIEnv *env, jclass cls, jstring key, jstring value)
{
	char k[64];
	int i;
	copy(env, key, k, sizeof k);
	pthread_mutex_lock(&lock);
	for (i = 0; i < noptions && strcmp(opt_key[i], k) != 0; i++)
		;
	if (i < MAX_OPTIONS) {
		strcpy(opt_key[i], k);
		copy(env, value, opt_val[i], sizeof opt_val[i]);
		if (i == noptions)
			noptions++;
	}
	pthread_mutex_unlock(&lock);
}

FN(jboolean, startBios)(JNIEnv *env, jclass cls)
{
	return JNI_TRUE;
}

FN(jboolean, loadRom)(JNIEnv *env, jclass cls, jstring path)
{
	char p[1024], line[1024];
	FILE *f;
	copy(env, path, p, sizeof p);
	f = fopen(p, "rb");
	if (f == NULL)
		return JNI_FALSE;
	pthread_mutex_lock(&lock);
	free(rom);
	rom = malloc(ROM_MAX);
	rom_len = (long)fread(rom, 1, ROM_MAX, f);
	strcpy(rom_path, p);
	frame = shown = 0;
	/* a playlist names one disc per line */
	disc_count = 1;
	if (strlen(p) > 4 && strcmp(p + strlen(p) - 4, ".m3u") == 0) {
		rewind(f);
		for (disc_count = 0; fgets(line, sizeof line, f) != NULL; )
			if (line[0] != '#' && line[0] > ' ')
				disc_count++;
		if (disc_count < 1)
			disc_count = 1;
	}
	pthread_mutex_unlock(&lock);
	fclose(f);
	return JNI_TRUE;
}

FN(jboolean, checkRom)(JNIEnv *env, jclass cls, jstring path)
{
	char p[1024];
	FILE *f;
	copy(env, path, p, sizeof p);
	f = fopen(p, "rb");
	if (f == NULL)
		return JNI_FALSE;
	fclose(f);
	return JNI_TRUE;
}

FN(void, saveState)(JNIEnv *env, jclass cls, jstring path)
{
	char p[1024];
	FILE *f;
	int i;
	copy(env, path, p, sizeof p);
	f = fopen(p, "w");
	if (f == NULL)
		return;
	pthread_mutex_lock(&lock);
	fprintf(f, "system %s\nrom %s\nframe %ld\nkeys %d %d %d %d\nanalog %d %d %d %d %d\n",
		CORE_SYSTEM, rom_path, frame, keys[0], keys[1], keys[2], keys[3],
		analog[0][0], analog[0][1], analog[0][2], analog[0][3], analog[0][4]);
	fprintf(f, "disc %d %s\nmcd %s %s\nsavedata %s\n", disc_index, disc_path, mcd[0], mcd[1], save_path);
	for (i = 0; i < ncheats; i++)
		fprintf(f, "cheat %s\n", cheats[i]);
	for (i = 0; i < noptions; i++)
		fprintf(f, "option %s %s\n", opt_key[i], opt_val[i]);
	pthread_mutex_unlock(&lock);
	fclose(f);
}

FN(void, loadState)(JNIEnv *env, jclass cls, jstring path)
{
	char p[1024], line[1024];
	FILE *f;
	copy(env, path, p, sizeof p);
	f = fopen(p, "r");
	if (f == NULL)
		return;
	pthread_mutex_lock(&lock);
	while (fgets(line, sizeof line, f) != NULL) {
		sscanf(line, "frame %ld", &frame);
		sscanf(line, "keys %d %d %d %d", &keys[0], &keys[1], &keys[2], &keys[3]);
		sscanf(line, "analog %d %d %d %d %d", &analog[0][0], &analog[0][1], &analog[0][2], &analog[0][3], &analog[0][4]);
	}
	shown = frame;
	pthread_mutex_unlock(&lock);
	fclose(f);
}

FN(void, setRomSaveDataFile)(JNIEnv *env, jclass cls, jstring path)
{
	pthread_mutex_lock(&lock);
	copy(env, path, save_path, sizeof save_path);
	pthread_mutex_unlock(&lock);
}

FN(void, onResume)(JNIEnv *env, jclass cls)
{
	pthread_mutex_lock(&lock);
	paused = 0;
	pthread_mutex_unlock(&lock);
}

FN(void, onPause)(JNIEnv *env, jclass cls)
{
	pthread_mutex_lock(&lock);
	paused = 1;
	pthread_mutex_unlock(&lock);
}

FN(jboolean, run)(JNIEnv *env, jclass cls, jobject buf, jshortArray sound)
{
	int w, h, mw, mh, i, n;
	jshort s[SOUND_SIZE];
	double sec;
	struct timespec ts;
	pthread_mutex_lock(&lock);
	sizes(&w, &h, &mw, &mh);
	shown = frame;
	draw(env, buf, 0, h);
	if (sound != NULL) {
		n = (*env)->GetArrayLength(env, sound);
		if (n > SOUND_SIZE)
			n = SOUND_SIZE;
		for (i = 0; i < n; i++)
			s[i] = rom_len ? (jshort)((rom[(frame * SOUND_SIZE + i) % rom_len] - 128) * 64) : 0;
		(*env)->SetShortArrayRegion(env, sound, 0, n, s);
	}
	/* a preview shows the restored point without moving on */
	if (!preview) {
		frame++;
		if (recording && frame % step == 0) {
			if (npoints == max_points) {
				memmove(points, points + 1, (max_points - 1) * sizeof *points);
				npoints--;
			}
			points[npoints].frame = frame;
			memcpy(points[npoints].keys, keys, sizeof keys);
			npoints++;
		}
	}
	sec = 1.0 / (60.0 * speed);
	pthread_mutex_unlock(&lock);
	ts.tv_sec = (time_t)sec;
	ts.tv_nsec = (long)((sec - ts.tv_sec) * 1e9);
	nanosleep(&ts, NULL);
	return JNI_TRUE;
}

FN(void, getSubImage)(JNIEnv *env, jclass cls, jobject buf)
{
	int w, h, mw, mh;
	pthread_mutex_lock(&lock);
	sizes(&w, &h, &mw, &mh);
	draw(env, buf, h / 2, h);
	pthread_mutex_unlock(&lock);
}

FN(jint, getSoundRate)(JNIEnv *env, jclass cls)
{
	return 44100;
}

FN(jint, getSoundBufferSize)(JNIEnv *env, jclass cls)
{
	return SOUND_SIZE;
}

FN(jdouble, getFpsNow)(JNIEnv *env, jclass cls)
{
	double fps;
	pthread_mutex_lock(&lock);
	fps = fps_now;
	pthread_mutex_unlock(&lock);
	return fps;
}

FN(jdouble, getFpsTarget)(JNIEnv *env, jclass cls)
{
	double fps;
	pthread_mutex_lock(&lock);
	fps = 60.0 * speed;
	pthread_mutex_unlock(&lock);
	return fps;
}

FN(void, setPlaySpeed)(JNIEnv *env, jclass cls, jdouble s)
{
	pthread_mutex_lock(&lock);
	speed = s > 0 ? s : 1.0;
	pthread_mutex_unlock(&lock);
}

/* measures frames per second over at least one second */
FN(void, endFrame)(JNIEnv *env, jclass cls)
{
	struct timespec now;
	double t;
	clock_gettime(CLOCK_MONOTONIC, &now);
	pthread_mutex_lock(&lock);
	if (fps_frames++ == 0)
		fps_since = now;
	t = (now.tv_sec - fps_since.tv_sec) + (now.tv_nsec - fps_since.tv_nsec) / 1e9;
	if (t >= 1.0) {
		fps_now = (fps_frames - 1) / t;
		fps_frames = 1;
		fps_since = now;
	}
	pthread_mutex_unlock(&lock);
}

FN(void, setKeyState)(JNIEnv *env, jclass cls, jint player, jint mask)
{
	pthread_mutex_lock(&lock);
	if (player >= 0 && player < 4)
		keys[player] = mask;
	pthread_mutex_unlock(&lock);
}

FN(void, inputAnalogStick)(JNIEnv *env, jclass cls, jint id, jint x, jint y, jint deadzone_x, jint deadzone_y)
{
	pthread_mutex_lock(&lock);
	if (id >= 0 && id < 4) {
		analog[id][0] = id; analog[id][1] = x; analog[id][2] = y; analog[id][3] = deadzone_x; analog[id][4] = deadzone_y;
	}
	pthread_mutex_unlock(&lock);
}

FN(void, resetAllCheatCode)(JNIEnv *env, jclass cls)
{
	pthread_mutex_lock(&lock);
	clear_cheats();
	pthread_mutex_unlock(&lock);
}

FN(void, setCheatCode)(JNIEnv *env, jclass cls, jstring code)
{
	char c[512];
	int i;
	copy(env, code, c, sizeof c);
	pthread_mutex_lock(&lock);
	if (ncheats < MAX_CHEATS) {
		cheats[ncheats++] = strdup(c);
		for (i = 0; c[i]; i++)
			cheat_sum = cheat_sum * 31 + (unsigned char)c[i];
	}
	pthread_mutex_unlock(&lock);
}

/* A cheat line is hex digits with the separators ' ' ':' '-' '+' '?', plus the letters of the
 * system's other code form: Game Genie on NES and MD, CWCheat's "_L 0x..." on PSP. */
FN(jstring, checkCheatCode)(JNIEnv *env, jclass cls, jstring line)
{
	const char *letters = strcmp(CORE_SYSTEM, "NES") == 0 ? "APZLGITYEOXUKSVN"
		: strcmp(CORE_SYSTEM, "MD") == 0 ? "ABCDEFGHJKLMNPRSTVWXYZ"
		: strcmp(CORE_SYSTEM, "PSP") == 0 ? "_LX" : "";
	char c[512], *s = c, *e;
	int chars = 0;
	copy(env, line, c, sizeof c);
	while (*s != 0 && (unsigned char)*s <= ' ')
		s++;
	e = s + strlen(s);
	while (e > s && (unsigned char)e[-1] <= ' ')
		*--e = 0;
	for (e = s; *e != 0; e++) {
		int u = *e >= 'a' && *e <= 'z' ? *e - 32 : *e;
		if ((u >= '0' && u <= '9') || (u >= 'A' && u <= 'F') || strchr(letters, u) != NULL)
			chars++;
		else if (strchr(" :-+?", u) == NULL)
			return (*env)->NewStringUTF(env, "");
	}
	return (*env)->NewStringUTF(env, chars > 0 ? s : "");
}

FN(void, enterPlayBackPreview)(JNIEnv *env, jclass cls, jboolean on)
{
	pthread_mutex_lock(&lock);
	preview = on;
	pthread_mutex_unlock(&lock);
}

/* n = 0 is the newest point */
FN(void, loadPlayBackState)(JNIEnv *env, jclass cls, jint n)
{
	pthread_mutex_lock(&lock);
	if (n >= 0 && n < npoints) {
		frame = points[npoints - 1 - n].frame;
		memcpy(keys, points[npoints - 1 - n].keys, sizeof keys);
	}
	pthread_mutex_unlock(&lock);
}

FN(void, setPlayBackStateSave)(JNIEnv *env, jclass cls, jboolean record, jint frame_step, jint max_num, jstring path)
{
	pthread_mutex_lock(&lock);
	free(points);
	points = NULL;
	npoints = 0;
	recording = record && max_num > 0;
	max_points = recording ? max_num : 0;
	step = frame_step > 0 ? frame_step : 1;
	if (recording)
		points = malloc(max_points * sizeof *points);
	pthread_mutex_unlock(&lock);
}

FN(jint, getPlayBackStateNum)(JNIEnv *env, jclass cls)
{
	int n;
	pthread_mutex_lock(&lock);
	n = npoints;
	pthread_mutex_unlock(&lock);
	return n;
}

FN(void, reset)(JNIEnv *env, jclass cls)
{
	pthread_mutex_lock(&lock);
	frame = shown = 0;
	pthread_mutex_unlock(&lock);
}

FN(jint, getWidth)(JNIEnv *env, jclass cls)
{
	int w, h, mw, mh;
	sizes(&w, &h, &mw, &mh);
	return w;
}

FN(jint, getHeight)(JNIEnv *env, jclass cls)
{
	int w, h, mw, mh;
	sizes(&w, &h, &mw, &mh);
	return h;
}

FN(jint, getMaxWidth)(JNIEnv *env, jclass cls)
{
	int w, h, mw, mh;
	sizes(&w, &h, &mw, &mh);
	return mw;
}

FN(jint, getMaxHeight)(JNIEnv *env, jclass cls)
{
	int w, h, mw, mh;
	sizes(&w, &h, &mw, &mh);
	return mh;
}

/* the picture in the buffer (getWidth x getHeight, RGB565) into the Bitmap, via Bitmap.setPixels */
FN(jboolean, getBitmapByTexure)(JNIEnv *env, jclass cls, jobject bitmap, jobject buf)
{
	jclass bc = (*env)->GetObjectClass(env, bitmap);
	unsigned short *src = (*env)->GetDirectBufferAddress(env, buf);
	long cap = (*env)->GetDirectBufferCapacity(env, buf) / 2;
	int w, h, mw, mh, bw, bh, i;
	jint *px;
	jintArray arr;
	if (src == NULL)
		return JNI_FALSE;
	sizes(&w, &h, &mw, &mh);
	bw = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bc, "getWidth", "()I"));
	bh = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bc, "getHeight", "()I"));
	if (w > bw)
		w = bw;
	if (h > bh)
		h = bh;
	if ((long)w * h > cap)
		h = cap / w;
	px = malloc(sizeof *px * w * h);
	for (i = 0; i < w * h; i++) {
		unsigned p = src[i], r = p >> 11, g = (p >> 5) & 63, b = p & 31;
		px[i] = (jint)(0xff000000u | (r << 3 | r >> 2) << 16 | (g << 2 | g >> 4) << 8 | (b << 3 | b >> 2));
	}
	arr = (*env)->NewIntArray(env, w * h);
	(*env)->SetIntArrayRegion(env, arr, 0, w * h, px);
	free(px);
	(*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, bc, "setPixels", "([IIIIIII)V"), arr, 0, w, 0, 0, w, h);
	return JNI_TRUE;
}

FN(jint, getDiskNumImages)(JNIEnv *env, jclass cls)
{
	int n;
	pthread_mutex_lock(&lock);
	n = disc_count;
	pthread_mutex_unlock(&lock);
	return n;
}

/* a null path changes by index, index -1 by path */
FN(jboolean, changeDisk)(JNIEnv *env, jclass cls, jstring path, jint index)
{
	pthread_mutex_lock(&lock);
	copy(env, path, disc_path, sizeof disc_path);
	disc_index = index;
	pthread_mutex_unlock(&lock);
	return JNI_TRUE;
}

FN(void, loadMcds)(JNIEnv *env, jclass cls, jstring m1, jstring m2)
{
	pthread_mutex_lock(&lock);
	copy(env, m1, mcd[0], sizeof mcd[0]);
	copy(env, m2, mcd[1], sizeof mcd[1]);
	pthread_mutex_unlock(&lock);
}
