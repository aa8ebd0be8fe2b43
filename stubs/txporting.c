/*
 * Stand-in for libtxporting, the native porting library of the set-top box, a device that is not
 * on this machine. It keeps the box's state in memory, prints one "txporting:" line for each call
 * that changes it, and takes its signal from the transport stream file named by TXPORTING_TS.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define SYS(name) JNICALL Java_com_galnovan_idtv_system_DtvSystemImpl_##name
#define TPM(name) JNICALL Java_com_galnovan_idtv_tuner_TunerPortManagerImpl_##name
#define TUNER(name) JNICALL Java_com_galnovan_idtv_tuner_TxTunerImpl_##name
#define AVM(name) JNICALL Java_com_galnovan_idtv_av_DtvAvPortManagerImpl_##name
#define AV(name) JNICALL Java_com_galnovan_idtv_av_TxDtvAvImpl_##name
#define DESM(name) JNICALL Java_com_galnovan_idtv_des_DesPortManagerImpl_##name
#define DES(name) JNICALL Java_com_galnovan_idtv_des_TxDescramblerImpl_##name
#define DMXM(name) JNICALL Java_com_galnovan_idtv_dmx_DmxPortManagerImpl_##name
#define DMX(name) JNICALL Java_com_galnovan_idtv_dmx_TxDemuxImpl_##name
#define LOG(...) (printf("txporting: " __VA_ARGS__), printf("\n"), fflush(stdout))

/* system */

static int up;
static jlong manager_pid = -1;

static jboolean notify(JNIEnv *env, jclass cls, int type)
{
	jobject sys = (*env)->CallStaticObjectMethod(env, cls, (*env)->GetStaticMethodID(env, cls,
			"getInstance", "()Lcom/galnovan/idtv/system/DtvSystemImpl;"));
	(*env)->CallVoidMethod(env, sys, (*env)->GetMethodID(env, cls, "notifyListener", "(III)V"),
			type, (jint) getpid(), 0);
	return JNI_TRUE;
}

jboolean SYS(idtvInit)(JNIEnv *env, jclass cls)
{
	up = 1;
	LOG("dtv up");
	return notify(env, cls, 1);
}

jboolean SYS(idtvTerm)(JNIEnv *env, jclass cls)
{
	if (!up)
		return JNI_FALSE;
	up = 0;
	LOG("dtv terminated");
	return notify(env, cls, 2);
}

jboolean SYS(idtvForceTerm)(JNIEnv *env, jclass cls)
{
	up = 0;
	LOG("dtv force-terminated");
	return notify(env, cls, 3);
}

jboolean SYS(registerSystemManager)(JNIEnv *env, jclass cls, jlong pid)
{
	manager_pid = pid;
	LOG("system manager %lld", (long long) pid);
	return JNI_TRUE;
}

jlong SYS(getResManagerPid)(JNIEnv *env, jclass cls)
{
	return manager_pid;
}

jlong SYS(getCurrentPid)(JNIEnv *env, jclass cls)
{
	return getpid();
}

/* tuners: device 0 takes DVB-C (type 0) and DTMB (type 3), device 1 DTMB alone */

static struct tuner {
	int supported, type, reserved, listen, tuned, locked, params[4];
} tuners[2] = { { 1 << 0 | 1 << 3, 0 }, { 1 << 3, 3 } };

static struct tuner *tuner_of(int id)
{
	return id == 0 || id == 1 ? &tuners[id] : NULL;
}

static int locked(int id)
{
	return tuner_of(id) && tuners[id].locked;
}

jint TPM(tuner_1get_1count)(JNIEnv *env, jobject obj)
{
	return 2;
}

jint TPM(tuner_1reserve)(JNIEnv *env, jobject obj, jint id)
{
	struct tuner *t = tuner_of(id);
	if (!t || t->reserved)
		return -1;
	t->reserved = 1;
	LOG("tuner %d reserved", id);
	return 0;
}

jint TPM(tuner_1release)(JNIEnv *env, jobject obj, jint id)
{
	struct tuner *t = tuner_of(id);
	if (!t || !t->reserved)
		return -1;
	t->reserved = 0;
	LOG("tuner %d released", id);
	return 0;
}

jboolean TUNER(tuner_1isdmdtype_1supported)(JNIEnv *env, jobject obj, jint id, jint type)
{
	return tuner_of(id) && (unsigned) type < 4 && (tuners[id].supported >> type & 1);
}

jint TUNER(tuner_1set_1dmdtype)(JNIEnv *env, jobject obj, jint id, jint type)
{
	if (!TUNER(tuner_1isdmdtype_1supported)(env, obj, id, type))
		return -1;
	tuners[id].type = type;
	LOG("tuner %d demodulator type %d", id, type);
	return 0;
}

static jint tune(JNIEnv *env, jobject obj, int id, int type, int frequency, int p2, int p3)
{
	struct tuner *t = tuner_of(id);
	int params[4] = { type, frequency, p2, p3 };
	if (!t || t->type != type)
		return -1;
	t->tuned = 1;
	t->locked = frequency >= 45000 && frequency <= 870000;
	memcpy(t->params, params, sizeof params);
	LOG("tuner %d tuned, type %d, %d kHz, %d, %d: %s", id, type, frequency, p2, p3,
			t->locked ? "locked" : "not locked");
	if (t->listen)
		(*env)->CallVoidMethod(env, obj, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj),
				"signalStatusChanged", "(I)V"), t->locked);
	return t->locked ? 0 : -1;
}

jint TUNER(tuner_1tune_1c)(JNIEnv *env, jobject obj, jint id, jint frequency, jint symbolRate,
		jint modulation, jint timeout)
{
	return tune(env, obj, id, 0, frequency, symbolRate, modulation);
}

jint TUNER(tuner_1tune_1dtmb)(JNIEnv *env, jobject obj, jint id, jint frequency, jint bandwidth,
		jint timeout)
{
	return tune(env, obj, id, 3, frequency, bandwidth, 0);
}

jint TUNER(tuner_1get_1status)(JNIEnv *env, jobject obj, jint id)
{
	return locked(id);
}

jint TUNER(tuner_1get_1signal_1strength)(JNIEnv *env, jobject obj, jint id)
{
	return locked(id) ? 80 : 0;
}

jint TUNER(tuner_1get_1signal_1quality)(JNIEnv *env, jobject obj, jint id)
{
	return locked(id) ? 90 : 0;
}

jdouble TUNER(tuner_1get_1signal_1ber)(JNIEnv *env, jobject obj, jint id)
{
	return locked(id) ? 0.0 : 1.0;
}

void TUNER(tuner_1listen)(JNIEnv *env, jobject obj, jint id, jboolean enable)
{
	if (!tuner_of(id))
		return;
	tuners[id].listen = enable;
	LOG("tuner %d listening %s", id, enable ? "on" : "off");
}

void TUNER(tuner_1get_1tune_1params)(JNIEnv *env, jobject obj, jint id, jintArray params)
{
	struct tuner *t = tuner_of(id);
	jint p[4] = { 0 };
	if (!t)
		return;
	if (t->tuned)
		memcpy(p, t->params, sizeof p);
	else
		p[0] = t->type;
	(*env)->SetIntArrayRegion(env, params, 0, 4, p);
}

/* one audio/video decoder */

static struct {
	int device, pids[5], playing, video, mute, volume, audio_mode, ratio, standard, stop_mode;
	int match_method, transparency, brightness, contrast, saturation, rect[4];
} av = { -1, .volume = 50, .brightness = 50, .contrast = 50, .saturation = 50,
		.rect = { 0, 0, 1920, 1080 } };

static jint set(int *field, const char *name, int value)
{
	*field = value;
	LOG("av %s %d", name, value);
	return 0;
}

static jint set_level(int *field, const char *name, int value)
{
	return value < 0 || value > 100 ? -1 : set(field, name, value);
}

jint AVM(av_1setup)(JNIEnv *env, jobject obj, jint device, jint source)
{
	return tuner_of(device) ? set(&av.device, "device", device) : -1;
}

jint AV(av_1play)(JNIEnv *env, jobject obj, jint vidPid, jint audPid, jint pcrPid, jint vidType,
		jint audType)
{
	int pids[5] = { vidPid, audPid, pcrPid, vidType, audType };
	memcpy(av.pids, pids, sizeof pids);
	av.playing = 1;
	LOG("av play video pid %d, audio pid %d, pcr pid %d, video type %d, audio type %d", vidPid,
			audPid, pcrPid, vidType, audType);
	return 0;
}

jint AV(av_1stop)(JNIEnv *env, jobject obj)
{
	return set(&av.playing, "playing", 0);
}

jint AV(av_1release)(JNIEnv *env, jobject obj)
{
	av.playing = 0;
	return set(&av.device, "device", -1);
}

jint AV(video_1enable_1output)(JNIEnv *env, jobject obj)
{
	return set(&av.video, "video output", 1);
}

jint AV(video_1disable_1output)(JNIEnv *env, jobject obj)
{
	return set(&av.video, "video output", 0);
}

jint AV(video_1set_1position)(JNIEnv *env, jobject obj, jint x, jint y, jint w, jint h)
{
	int rect[4] = { x, y, w, h };
	memcpy(av.rect, rect, sizeof rect);
	LOG("av video window %d, %d, %d x %d", x, y, w, h);
	return 0;
}

jint AV(audio_1set_1mute)(JNIEnv *env, jobject obj, jboolean flag)
{
	return set(&av.mute, "mute", flag);
}

jint AV(audio_1set_1mode)(JNIEnv *env, jobject obj, jint mode)
{
	return set(&av.audio_mode, "audio mode", mode);
}

jint AV(audio_1set_1volume)(JNIEnv *env, jobject obj, jint volume)
{
	return set_level(&av.volume, "volume", volume);
}

jint AV(video_1set_1ratio_1mode)(JNIEnv *env, jobject obj, jint ratio)
{
	return set(&av.ratio, "ratio mode", ratio);
}

jint AV(video_1set_1output_1standard)(JNIEnv *env, jobject obj, jint standard)
{
	return set(&av.standard, "output standard", standard);
}

jint AV(video_1set_1stop_1mode)(JNIEnv *env, jobject obj, jint mode)
{
	return set(&av.stop_mode, "stop mode", mode);
}

jint AV(video_1set_1output_1match_1method)(JNIEnv *env, jobject obj, jint mode)
{
	return set(&av.match_method, "output match method", mode);
}

jint AV(video_1set_1output_1transparency)(JNIEnv *env, jobject obj, jint transparency)
{
	return set(&av.transparency, "output transparency", transparency);
}

jint AV(video_1set_1output_1brightness)(JNIEnv *env, jobject obj, jint brightness)
{
	return set_level(&av.brightness, "brightness", brightness);
}

jint AV(video_1set_1output_1contrast)(JNIEnv *env, jobject obj, jint contrast)
{
	return set_level(&av.contrast, "contrast", contrast);
}

jint AV(video_1set_1output_1saturation)(JNIEnv *env, jobject obj, jint saturation)
{
	return set_level(&av.saturation, "saturation", saturation);
}

jint AV(video_1get_1output_1brightness)(JNIEnv *env, jobject obj)
{
	return av.brightness;
}

jint AV(video_1get_1output_1contrast)(JNIEnv *env, jobject obj)
{
	return av.contrast;
}

jint AV(video_1get_1output_1saturation)(JNIEnv *env, jobject obj)
{
	return av.saturation;
}

jint AV(video_1get_1display_1size)(JNIEnv *env, jobject obj, jintArray size)
{
	(*env)->SetIntArrayRegion(env, size, 0, 2, av.rect + 2);
	return 0;
}

jint AV(video_1show_1iframe)(JNIEnv *env, jobject obj, jbyteArray data)
{
	LOG("av show iframe of %d bytes", data ? (*env)->GetArrayLength(env, data) : 0);
	return 0;
}

/* descramblers */

static struct {
	int open, device, pid;
} des[8];

jint DESM(des_1open)(JNIEnv *env, jobject obj, jint device, jint pid, jint source)
{
	int h;
	if (!tuner_of(device) || pid < 0 || pid > 0x1FFF)
		return -1;
	for (h = 0; h < 8 && des[h].open; h++)
		;
	if (h == 8)
		return -1;
	des[h].open = 1;
	des[h].device = device;
	des[h].pid = pid;
	LOG("descrambler %d open on device %d, pid %d", h, device, pid);
	return h;
}

jint DESM(des_1close)(JNIEnv *env, jobject obj, jint h)
{
	if (h < 0 || h >= 8 || !des[h].open)
		return -1;
	des[h].open = 0;
	LOG("descrambler %d closed", h);
	return 0;
}

static void hex(JNIEnv *env, jbyteArray key, char *text)
{
	unsigned char b[8];
	(*env)->GetByteArrayRegion(env, key, 0, 8, (jbyte *) b);
	for (int i = 0; i < 8; i++)
		sprintf(text + 2 * i, "%02x", b[i]);
}

jint DES(des_1set_1key)(JNIEnv *env, jobject obj, jint h, jbyteArray odd, jbyteArray even)
{
	char odd_text[17], even_text[17];
	if (h < 0 || h >= 8 || !des[h].open || !odd || !even || (*env)->GetArrayLength(env, odd) != 8
			|| (*env)->GetArrayLength(env, even) != 8)
		return -1;
	hex(env, odd, odd_text);
	hex(env, even, even_text);
	LOG("descrambler %d keys odd %s, even %s", h, odd_text, even_text);
	return 0;
}
