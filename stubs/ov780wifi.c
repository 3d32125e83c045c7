/*
 * Stand-in for the camera SDK libov780wifi and the cameras behind it, which cannot be had here.
 * It answers every native method of com.ov.omniwificam.OVWIFICamJNI from a cameras file and from
 * what the app sent it. The file's path comes from the Java system property ov780wifi.cameras or
 * the environment variable OV780WIFI_CAMERAS; it is read again on every discovery poll. One
 * camera a line, fields separated by blanks ('#' starts a comment):
 *   mac name host:port firmware width height framerate bitrate remote newcarctrl user password
 *   resolutions framerates bitrates flipmirror
 * e.g. 00:1a:2b:3c:4d:01 Garden 127.0.0.2:80 1.0.3 640 480 30 2000 0 0 - - 320x240,640x480
 *      30,15,5 4000,2000 0-3
 * A user of '-' means the camera asks no login. Every command is appended to the log file named
 * by ov780wifi.log or OV780WIFI_LOG, when one is set.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define MAX_CAM 64
#define MAX_LIST 16
#define MAX_CH 4

typedef struct {
	long long mac;
	char name[64], host[128], fw[32], user[64], pw[64];
	int port, width, height, fps, bitrate, remote, newcarctrl;
	int res[MAX_LIST], nres, fpsl[MAX_LIST], nfps, br[MAX_LIST], nbr;
	int fm_min, fm_max;
	int info_ready;
} cam_t;

typedef struct {
	int running;
	long long mac;
	int width, height, fps, bitrate, zoom, flipmirror, gain, exposure, led, duplex;
	long car_cmds, audio_calls, audio_bytes;
	char status[256];
	int changed;
	FILE *rec;
	long rec_movi;
	int rec_fps;
} chan_t;

static cam_t cams[MAX_CAM];
static int ncams = -1, cursor_idx, updated;
static chan_t chans[MAX_CH];
static char db_dir[512];
static jobject callback_obj;

/* ---------- helpers ---------- */

static int get_setting(JNIEnv *env, const char *prop, const char *envname, char *out, size_t n)
{
	jclass sys = (*env)->FindClass(env, "java/lang/System");
	jmethodID gp = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
	jstring key = (*env)->NewStringUTF(env, prop);
	jstring val = (jstring)(*env)->CallStaticObjectMethod(env, sys, gp, key);
	out[0] = 0;
	if (val != NULL) {
		const char *s = (*env)->GetStringUTFChars(env, val, NULL);
		snprintf(out, n, "%s", s);
		(*env)->ReleaseStringUTFChars(env, val, s);
	} else if (getenv(envname) != NULL) {
		snprintf(out, n, "%s", getenv(envname));
	}
	return out[0] != 0;
}

static void logf_(JNIEnv *env, const char *fmt, ...)
{
	char path[512];
	va_list ap;
	FILE *f;
	if (!get_setting(env, "ov780wifi.log", "OV780WIFI_LOG", path, sizeof path))
		return;
	f = fopen(path, "a");
	if (f == NULL)
		return;
	va_start(ap, fmt);
	vfprintf(f, fmt, ap);
	va_end(ap);
	fputc('\n', f);
	fclose(f);
}

static void set_status(JNIEnv *env, int ch, const char *fmt, ...)
{
	va_list ap;
	va_start(ap, fmt);
	vsnprintf(chans[ch].status, sizeof chans[ch].status, fmt, ap);
	va_end(ap);
	chans[ch].changed = 1;
	logf_(env, "ch%d %s", ch, chans[ch].status);
}

static int parse_list(const char *s, int *out, int packed)
{
	int n = 0;
	char buf[256], *tok, *save;
	snprintf(buf, sizeof buf, "%s", s);
	for (tok = strtok_r(buf, ",", &save); tok && n < MAX_LIST; tok = strtok_r(NULL, ",", &save)) {
		int w, h;
		if (packed && sscanf(tok, "%dx%d", &w, &h) == 2)
			out[n++] = (w << 16) | h;
		else if (!packed)
			out[n++] = atoi(tok);
	}
	return n;
}

static long long parse_mac(const char *s)
{
	unsigned int b[6];
	if (sscanf(s, "%x:%x:%x:%x:%x:%x", &b[0], &b[1], &b[2], &b[3], &b[4], &b[5]) != 6)
		return 0;
	return ((long long)b[0] << 40) | ((long long)b[1] << 32) | ((long long)b[2] << 24) |
	       ((long long)b[3] << 16) | ((long long)b[4] << 8) | b[5];
}

static cam_t *find_cam(long long mac)
{
	int i;
	for (i = 0; i < ncams; i++)
		if (cams[i].mac == mac)
			return &cams[i];
	return NULL;
}

/* Reads the cameras file again; a camera keeps its login state while it stays in the file. */
static void load_cameras(JNIEnv *env)
{
	char path[512], line[1024], hostport[128], res[256], fps[256], br[256], fm[32], mac[32];
	cam_t next[MAX_CAM];
	int n = 0, i;
	FILE *f;
	if (!get_setting(env, "ov780wifi.cameras", "OV780WIFI_CAMERAS", path, sizeof path) ||
	    (f = fopen(path, "r")) == NULL) {
		if (ncams != 0)
			updated = 1;
		ncams = 0;
		return;
	}
	while (n < MAX_CAM && fgets(line, sizeof line, f)) {
		cam_t *c = &next[n];
		char *colon;
		memset(c, 0, sizeof *c);
		if (line[0] == '#' || sscanf(line, "%31s %63s %127s %31s %d %d %d %d %d %d %63s %63s %255s %255s %255s %31s",
				mac, c->name, hostport, c->fw, &c->width, &c->height, &c->fps, &c->bitrate,
				&c->remote, &c->newcarctrl, c->user, c->pw, res, fps, br, fm) != 16)
			continue;
		c->mac = parse_mac(mac);
		colon = strchr(hostport, ':');
		if (c->mac == 0 || colon == NULL)
			continue;
		*colon = 0;
		snprintf(c->host, sizeof c->host, "%s", hostport);
		c->port = atoi(colon + 1);
		c->nres = parse_list(res, c->res, 1);
		c->nfps = parse_list(fps, c->fpsl, 0);
		c->nbr = parse_list(br, c->br, 0);
		if (sscanf(fm, "%d-%d", &c->fm_min, &c->fm_max) != 2)
			c->fm_min = c->fm_max = 0;
		n++;
	}
	fclose(f);
	for (i = 0; i < n; i++) {
		cam_t *old = ncams > 0 ? find_cam(next[i].mac) : NULL;
		next[i].info_ready = old ? old->info_ready : 0;
	}
	if (n != ncams || memcmp(next, cams, n * sizeof(cam_t)) != 0)
		updated = 1;
	memcpy(cams, next, n * sizeof(cam_t));
	ncams = n;
}

static void ensure_loaded(JNIEnv *env)
{
	if (ncams < 0)
		load_cameras(env);
}

static int needs_login(const cam_t *c)
{
	return strcmp(c->user, "-") != 0;
}

static void set_field(JNIEnv *env, jobject obj, const char *name, const char *sig, jvalue v)
{
	jclass cls = (*env)->GetObjectClass(env, obj);
	jfieldID fid = (*env)->GetFieldID(env, cls, name, sig);
	if (fid == NULL) {
		(*env)->ExceptionClear(env);
		return;
	}
	switch (sig[0]) {
	case 'I': (*env)->SetIntField(env, obj, fid, v.i); break;
	case 'J': (*env)->SetLongField(env, obj, fid, v.j); break;
	default: (*env)->SetObjectField(env, obj, fid, v.l); break;
	}
}

static void set_int(JNIEnv *env, jobject o, const char *n, int i) { jvalue v; v.i = i; set_field(env, o, n, "I", v); }
static void set_long(JNIEnv *env, jobject o, const char *n, long long j) { jvalue v; v.j = j; set_field(env, o, n, "J", v); }
static void set_str(JNIEnv *env, jobject o, const char *n, const char *s)
{
	jvalue v;
	v.l = (*env)->NewStringUTF(env, s);
	set_field(env, o, n, "Ljava/lang/String;", v);
}

static void set_bytes(JNIEnv *env, jobject o, const char *n, const char *s)
{
	jvalue v;
	jbyteArray a = (*env)->NewByteArray(env, (jsize)strlen(s));
	(*env)->SetByteArrayRegion(env, a, 0, (jsize)strlen(s), (const jbyte *)s);
	v.l = a;
	set_field(env, o, n, "[B", v);
}

static void fill_info(JNIEnv *env, jobject o, const cam_t *c)
{
	char addr[160];
	unsigned int a = 0, b = 0, d = 0, e = 0;
	sscanf(c->host, "%u.%u.%u.%u", &a, &b, &d, &e);
	snprintf(addr, sizeof addr, "%s:%d", c->host, c->port);
	set_long(env, o, "mac", c->mac);
	set_int(env, o, "ip", (int)((a << 24) | (b << 16) | (d << 8) | e));
	set_int(env, o, "port", c->port);
	set_str(env, o, "ipAddr", addr);
	set_bytes(env, o, "devicename", c->name);
	set_str(env, o, "fwver", c->fw);
	set_int(env, o, "online", 1);
	set_int(env, o, "remote", c->remote);
	set_int(env, o, "newcarctrl", c->newcarctrl);
	set_int(env, o, "login_en", needs_login(c));
	set_int(env, o, "info_ready", c->info_ready);
	set_int(env, o, "has_audio", 1);
	set_int(env, o, "audio_imaqt", 0);
	set_int(env, o, "def_width", c->width);
	set_int(env, o, "def_height", c->height);
	set_int(env, o, "def_framerate", c->fps);
	set_int(env, o, "def_bitrate", c->bitrate);
}

static chan_t *chan(int ch)
{
	return (ch >= 0 && ch < MAX_CH) ? &chans[ch] : NULL;
}

static cam_t *chan_cam(int ch)
{
	chan_t *c = chan(ch);
	return (c && c->running) ? find_cam(c->mac) : NULL;
}

/* One RGB565 frame, little-endian: red grows to the right, green downwards, blue by camera and
 * channel. */
static void draw_frame(unsigned char *p, int w, int h, long long mac, int ch)
{
	int x, y, blue = (int)((mac & 0xff) * 7 + ch * 9 + 5) & 31;
	for (y = 0; y < h; y++)
		for (x = 0; x < w; x++) {
			int r = w > 1 ? x * 31 / (w - 1) : 0, g = h > 1 ? y * 63 / (h - 1) : 0;
			unsigned short v = (unsigned short)((r << 11) | (g << 5) | blue);
			*p++ = v & 0xff;
			*p++ = v >> 8;
		}
}

static void put32(FILE *f, unsigned int v)
{
	unsigned char b[4] = { v & 0xff, (v >> 8) & 0xff, (v >> 16) & 0xff, v >> 24 };
	fwrite(b, 1, 4, f);
}

#define JNI(ret, name) JNIEXPORT ret JNICALL Java_com_ov_omniwificam_OVWIFICamJNI_##name

/* ---------- discovery ---------- */

JNI(jint, nativeGetCameraCnt)(JNIEnv *env, jobject thiz)
{
	ensure_loaded(env);
	cursor_idx = 0;
	return ncams;
}

JNI(jint, nativeGetCameraInfo)(JNIEnv *env, jobject thiz, jobject info)
{
	ensure_loaded(env);
	if (cursor_idx >= ncams)
		return 0;
	fill_info(env, info, &cams[cursor_idx++]);
	return 1;
}

JNI(jint, nativeGetCameraInfoByMac)(JNIEnv *env, jobject thiz, jobject info, jlong mac)
{
	cam_t *c;
	ensure_loaded(env);
	c = find_cam(mac);
	if (c == NULL)
		return 0;
	fill_info(env, info, c);
	return 1;
}

JNI(jint, nativeCheckCameraOnline)(JNIEnv *env, jobject thiz)
{
	load_cameras(env);
	return ncams;
}

JNI(jint, nativeCameraUpdated)(JNIEnv *env, jobject thiz)
{
	int u = updated;
	updated = 0;
	return u;
}

JNI(jint, nativeNewstunUpdateOffset)(JNIEnv *env, jobject thiz, jint offset)
{
	load_cameras(env);
	updated = 1;
	logf_(env, "refresh");
	return 0;
}

JNI(jint, nativeRetrieveCameraData)(JNIEnv *env, jobject thiz, jlong mac, jstring user, jstring pw)
{
	cam_t *c;
	ensure_loaded(env);
	c = find_cam(mac);
	if (c == NULL)
		return -1;
	if (!needs_login(c)) {
		c->info_ready = 1;
	} else if (user != NULL && pw != NULL) {
		const char *u = (*env)->GetStringUTFChars(env, user, NULL);
		const char *p = (*env)->GetStringUTFChars(env, pw, NULL);
		c->info_ready = strcmp(u, c->user) == 0 && strcmp(p, c->pw) == 0;
		(*env)->ReleaseStringUTFChars(env, user, u);
		(*env)->ReleaseStringUTFChars(env, pw, p);
	}
	logf_(env, "login %s %s", c->name, c->info_ready ? "ok" : "refused");
	return c->info_ready ? 0 : -1;
}

/* ---------- saved camera records: <dir>/caminfo.txt, "mac<TAB>user<TAB>password" a line ---------- */

JNI(jint, nativeInitDatabase)(JNIEnv *env, jobject thiz, jstring path)
{
	const char *s = (*env)->GetStringUTFChars(env, path, NULL);
	snprintf(db_dir, sizeof db_dir, "%s", s);
	(*env)->ReleaseStringUTFChars(env, path, s);
	return 0;
}

static jstring get_str_field(JNIEnv *env, jobject o, const char *name)
{
	jclass cls = (*env)->GetObjectClass(env, o);
	return (jstring)(*env)->GetObjectField(env, o, (*env)->GetFieldID(env, cls, name, "Ljava/lang/String;"));
}

JNI(jint, nativeInsertCamInfoTable)(JNIEnv *env, jobject thiz, jobject table)
{
	char path[600], tmp[610], line[512];
	long long mac = (*env)->GetLongField(env, table, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, table), "mac", "J"));
	jstring ju = get_str_field(env, table, "username"), jp = get_str_field(env, table, "password");
	const char *u, *p;
	FILE *in, *out;
	if (db_dir[0] == 0 || ju == NULL || jp == NULL)
		return -1;
	snprintf(path, sizeof path, "%s/caminfo.txt", db_dir);
	snprintf(tmp, sizeof tmp, "%s.new", path);
	if ((out = fopen(tmp, "w")) == NULL)
		return -1;
	if ((in = fopen(path, "r")) != NULL) {
		while (fgets(line, sizeof line, in))
			if (strtoll(line, NULL, 10) != mac)
				fputs(line, out);
		fclose(in);
	}
	u = (*env)->GetStringUTFChars(env, ju, NULL);
	p = (*env)->GetStringUTFChars(env, jp, NULL);
	fprintf(out, "%lld\t%s\t%s\n", mac, u, p);
	(*env)->ReleaseStringUTFChars(env, ju, u);
	(*env)->ReleaseStringUTFChars(env, jp, p);
	fclose(out);
	return rename(tmp, path);
}

JNI(jint, nativeQueryCamInfoTable)(JNIEnv *env, jobject thiz, jlong mac, jobject table)
{
	char path[600], line[512], user[256], pw[256];
	FILE *in;
	if (db_dir[0] == 0)
		return 0;
	snprintf(path, sizeof path, "%s/caminfo.txt", db_dir);
	if ((in = fopen(path, "r")) == NULL)
		return 0;
	while (fgets(line, sizeof line, in)) {
		long long m;
		if (sscanf(line, "%lld\t%255[^\t]\t%255[^\n]", &m, user, pw) == 3 && m == mac) {
			fclose(in);
			set_long(env, table, "mac", mac);
			set_str(env, table, "username", user);
			set_str(env, table, "password", pw);
			return 1;
		}
	}
	fclose(in);
	return 0;
}

/* ---------- stream ---------- */

JNI(jint, nativeStartByMac)(JNIEnv *env, jobject thiz, jlong mac, jint ch)
{
	chan_t *c = chan(ch);
	cam_t *cam;
	if (c == NULL)
		return -1;
	load_cameras(env);
	cam = find_cam(mac);
	if (cam == NULL || (needs_login(cam) && !cam->info_ready)) {
		logf_(env, "ch%d start refused", ch);
		return -1;
	}
	c->running = 1;
	c->mac = mac;
	set_status(env, ch, "Connected to %s", cam->name);
	(*env)->CallVoidMethod(env, thiz, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), "frameReady", "(I)V"), ch);
	return 0;
}

static void stop_recording(JNIEnv *env, int ch)
{
	chan_t *c = &chans[ch];
	long end;
	unsigned int size = (unsigned int)(c->width * c->height * 2);
	unsigned char *frame;
	if (c->rec == NULL)
		return;
	frame = malloc(size ? size : 1);
	draw_frame(frame, c->width, c->height, c->mac, ch);
	fwrite("00db", 1, 4, c->rec);
	put32(c->rec, size);
	fwrite(frame, 1, size, c->rec);
	free(frame);
	end = ftell(c->rec);
	fseek(c->rec, 4, SEEK_SET);
	put32(c->rec, (unsigned int)(end - 8));
	fseek(c->rec, c->rec_movi - 4, SEEK_SET);
	put32(c->rec, (unsigned int)(end - c->rec_movi));
	fclose(c->rec);
	c->rec = NULL;
	logf_(env, "ch%d record stop", ch);
}

JNI(jint, nativeStopCamera2)(JNIEnv *env, jobject thiz, jint ch)
{
	if (chan(ch) == NULL)
		return -1;
	chans[ch].running = 0;
	set_status(env, ch, "Camera stopped");
	return 0;
}

JNI(jint, nativeExit2)(JNIEnv *env, jobject thiz, jint ch)
{
	if (chan(ch) == NULL)
		return -1;
	stop_recording(env, ch);
	chans[ch].running = 0;
	logf_(env, "ch%d exit", ch);
	return 0;
}

/* 1 once, when the camera of a running channel has left the cameras file. */
JNI(jint, nativelinklost2)(JNIEnv *env, jobject thiz, jint ch)
{
	chan_t *c = chan(ch);
	if (c == NULL || !c->running)
		return 0;
	load_cameras(env);
	if (find_cam(c->mac) != NULL)
		return 0;
	c->running = 0;
	set_status(env, ch, "Link lost");
	return 1;
}

JNI(jint, nativeGetVBuffer)(JNIEnv *env, jobject thiz, jint ch, jbyteArray buf, jint offset, jint w, jint h)
{
	cam_t *cam = chan_cam(ch);
	jbyte *p;
	if (cam == NULL || w <= 0 || h <= 0 || offset < 0 ||
	    (*env)->GetArrayLength(env, buf) < offset + w * h * 2)
		return -1;
	p = (*env)->GetByteArrayElements(env, buf, NULL);
	draw_frame((unsigned char *)p + offset, w, h, cam->mac, ch);
	(*env)->ReleaseByteArrayElements(env, buf, p, 0);
	return w * h * 2;
}

JNI(jint, nativeStringChanged2)(JNIEnv *env, jobject thiz, jint ch)
{
	return chan(ch) ? chans[ch].changed : 0;
}

JNI(jstring, nativeGetString2)(JNIEnv *env, jobject thiz, jint ch)
{
	if (chan(ch) == NULL)
		return NULL;
	chans[ch].changed = 0;
	return (*env)->NewStringUTF(env, chans[ch].status);
}

/* ---------- capabilities: type 0 resolution, 1 frame rate, 2 bit rate ---------- */

JNI(jint, nativeAllinfoDone2)(JNIEnv *env, jobject thiz, jint ch)
{
	return chan_cam(ch) != NULL;
}

JNI(jint, nativeAllinfoGetCnt)(JNIEnv *env, jobject thiz, jint ch, jint type)
{
	cam_t *c = chan_cam(ch);
	if (c == NULL)
		return 0;
	return type == 0 ? c->nres : type == 1 ? c->nfps : type == 2 ? c->nbr : 0;
}

JNI(jint, nativeAllinfoGetList)(JNIEnv *env, jobject thiz, jint ch, jint type, jint idx)
{
	cam_t *c = chan_cam(ch);
	if (c == NULL || idx < 0)
		return 0;
	if (type == 0 && idx < c->nres) return c->res[idx];
	if (type == 1 && idx < c->nfps) return c->fpsl[idx];
	if (type == 2 && idx < c->nbr) return c->br[idx];
	return 0;
}

JNI(jint, nativeAllinfoGetDef)(JNIEnv *env, jobject thiz, jint ch, jint type)
{
	cam_t *c = chan_cam(ch);
	if (c == NULL)
		return 0;
	return type == 0 ? (c->width << 16 | c->height) : type == 1 ? c->fps : type == 2 ? c->bitrate : 0;
}

/* type 32: flip/mirror range, min in bits 24-31 and max in bits 16-23 */
JNI(jint, nativeAllinfoGetEffect)(JNIEnv *env, jobject thiz, jint ch, jint type)
{
	cam_t *c = chan_cam(ch);
	if (c == NULL || type != 32)
		return 0;
	return (c->fm_min << 24) | (c->fm_max << 16);
}

/* ---------- settings ---------- */

JNI(jint, nativeSetRes2)(JNIEnv *env, jobject thiz, jint w, jint h, jint ch)
{
	if (chan(ch) == NULL) return -1;
	chans[ch].width = w;
	chans[ch].height = h;
	set_status(env, ch, "Resolution %d*%d", w, h);
	return 0;
}

JNI(jint, nativeSetFrmrate2)(JNIEnv *env, jobject thiz, jint v, jint ch)
{
	if (chan(ch) == NULL) return -1;
	chans[ch].fps = v;
	set_status(env, ch, "Frame rate %d", v);
	return 0;
}

JNI(jint, nativeSetBitrate2)(JNIEnv *env, jobject thiz, jint v, jint ch)
{
	if (chan(ch) == NULL) return -1;
	chans[ch].bitrate = v;
	set_status(env, ch, "Bit rate %d", v);
	return 0;
}

JNI(jint, nativeSetZoom2)(JNIEnv *env, jobject thiz, jint v, jint ch)
{
	if (chan(ch) == NULL) return -1;
	chans[ch].zoom = v;
	set_status(env, ch, "Zoom %d", v);
	return 0;
}

JNI(jint, nativeSetFlipmirror2)(JNIEnv *env, jobject thiz, jint v, jint ch)
{
	if (chan(ch) == NULL) return -1;
	chans[ch].flipmirror = v;
	set_status(env, ch, "Flip/mirror %d", v);
	return 0;
}

JNI(jint, nativeSetGain2)(JNIEnv *env, jobject thiz, jint v, jint ch)
{
	if (chan(ch) == NULL) return -1;
	chans[ch].gain = v;
	set_status(env, ch, "Gain %d", v);
	return 0;
}

/* 0 is automatic exposure, anything else a manual exposure value */
JNI(jint, nativeSetAECtrl2)(JNIEnv *env, jobject thiz, jint v, jint ch)
{
	if (chan(ch) == NULL) return -1;
	chans[ch].exposure = v;
	if (v == 0)
		set_status(env, ch, "AEC auto");
	else
		set_status(env, ch, "Exposure %d", v);
	return 0;
}

JNI(jint, nativeGenJavaCallBack)(JNIEnv *env, jobject thiz, jobject receiver)
{
	if (callback_obj != NULL)
		(*env)->DeleteGlobalRef(env, callback_obj);
	callback_obj = receiver ? (*env)->NewGlobalRef(env, receiver) : NULL;
	return 0;
}

/* The camera echoes the LED mask it has set to the registered receiver. */
JNI(jint, nativeSetLEDCtrl)(JNIEnv *env, jobject thiz, jint ch, jint mask)
{
	jmethodID mid;
	if (chan(ch) == NULL) return -1;
	chans[ch].led = mask;
	logf_(env, "ch%d led 0x%02x", ch, mask);
	if (callback_obj == NULL)
		return 0;
	mid = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, callback_obj), "receiveLedStatus", "(I)V");
	if (mid == NULL) {
		(*env)->ExceptionClear(env);
		return 0;
	}
	(*env)->CallVoidMethod(env, callback_obj, mid, mask);
	return 0;
}

JNI(jint, nativeSetNewCarCtrl)(JNIEnv *env, jobject thiz, jint ch, jint y, jint x)
{
	if (chan(ch) == NULL) return -1;
	chans[ch].car_cmds++;
	set_status(env, ch, "Car %d,%d (#%ld)", y, x, chans[ch].car_cmds);
	return 0;
}

/* ---------- audio ---------- */

JNI(jint, nativeSetDuplexAudio)(JNIEnv *env, jobject thiz, jint ch, jint mode)
{
	if (chan(ch) == NULL) return -1;
	if (mode != 2 && chans[ch].duplex == 2)
		logf_(env, "ch%d talk sent %ld blocks, %ld bytes", ch, chans[ch].audio_calls, chans[ch].audio_bytes);
	chans[ch].duplex = mode;
	chans[ch].audio_calls = chans[ch].audio_bytes = 0;
	logf_(env, "ch%d duplex %d", ch, mode);
	return 0;
}

JNI(jint, nativeAudioEncInit)(JNIEnv *env, jobject thiz, jint imaqt)
{
	logf_(env, "audio encoder %s", imaqt ? "ima-qt" : "ima");
	return 0;
}

JNI(jint, nativeAudioEnc)(JNIEnv *env, jobject thiz, jint ch, jbyteArray pcm, jint size, jint imaqt)
{
	if (chan(ch) == NULL || chans[ch].duplex != 2) return -1;
	chans[ch].audio_calls++;
	chans[ch].audio_bytes += size;
	return size / 4;
}

JNI(jint, nativeAudioDecodeInit)(JNIEnv *env, jobject thiz, jint imaqt)
{
	return 0;
}

/* ---------- recording: <path>.avi, a RIFF AVI file holding the frames at stop ---------- */

JNI(jint, localsaveinit2)(JNIEnv *env, jobject thiz, jint fps, jint ch)
{
	if (chan(ch) == NULL) return -1;
	chans[ch].rec_fps = fps;
	return 0;
}

JNI(jint, localsavestart2)(JNIEnv *env, jobject thiz, jstring jpath, jint ch)
{
	chan_t *c = chan(ch);
	char path[600];
	const char *s;
	int fps;
	if (c == NULL) return -1;
	stop_recording(env, ch);
	s = (*env)->GetStringUTFChars(env, jpath, NULL);
	snprintf(path, sizeof path, "%s.avi", s);
	(*env)->ReleaseStringUTFChars(env, jpath, s);
	if ((c->rec = fopen(path, "wb")) == NULL) {
		logf_(env, "ch%d record failed %s", ch, path);
		return -1;
	}
	fps = c->rec_fps > 0 ? c->rec_fps : (c->fps > 0 ? c->fps : 30);
	fwrite("RIFF", 1, 4, c->rec); put32(c->rec, 0); fwrite("AVI ", 1, 4, c->rec);
	fwrite("LIST", 1, 4, c->rec); put32(c->rec, 4 + 8 + 56); fwrite("hdrl", 1, 4, c->rec);
	fwrite("avih", 1, 4, c->rec); put32(c->rec, 56);
	put32(c->rec, 1000000 / fps); put32(c->rec, 0); put32(c->rec, 0); put32(c->rec, 0);
	put32(c->rec, 1); put32(c->rec, 0); put32(c->rec, 1); put32(c->rec, 0);
	put32(c->rec, c->width); put32(c->rec, c->height);
	put32(c->rec, 0); put32(c->rec, 0); put32(c->rec, 0); put32(c->rec, 0);
	fwrite("LIST", 1, 4, c->rec); put32(c->rec, 0); fwrite("movi", 1, 4, c->rec);
	c->rec_movi = ftell(c->rec) - 4;
	logf_(env, "ch%d record %s at %d fps", ch, path, fps);
	return 0;
}

JNI(jint, localsavestop2)(JNIEnv *env, jobject thiz, jint ch)
{
	if (chan(ch) == NULL) return -1;
	stop_recording(env, ch);
	return 0;
}
