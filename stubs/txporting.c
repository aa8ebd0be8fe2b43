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

/* demux channels and section filters; a filter matches up to FILTER_BYTES bytes */

#define CHANNELS 16
#define FILTERS 32
#define FILTER_BYTES 16

static struct channel {
	int used, device, pid, crc, repeat, running;
	long pos;
	jobject demux;
} channels[CHANNELS];

static struct filter {
	int used, on, channel, length;
	unsigned char match[FILTER_BYTES], mask[FILTER_BYTES];
} filters[FILTERS];

static struct channel *channel_of(int id)
{
	return id >= 0 && id < CHANNELS && channels[id].used ? &channels[id] : NULL;
}

static struct filter *filter_of(int id)
{
	return id >= 0 && id < FILTERS && filters[id].used ? &filters[id] : NULL;
}

static int passes(int id, const unsigned char *section, int length)
{
	int attached = 0;
	for (int f = 0; f < FILTERS; f++) {
		struct filter *ft = &filters[f];
		int i = 0;
		if (!ft->used || ft->channel != id)
			continue;
		attached = 1;
		while (i < ft->length && i < length && !((section[i] ^ ft->match[i]) & ft->mask[i]))
			i++;
		if (ft->on && i == ft->length)
			return 1;
	}
	return !attached;
}

/* Copies the next section after packet *pos that the channel passes, and returns its length. */
static int next_section(int id, long *pos, unsigned char *section)
{
	struct channel *c = &channels[id];
	const char *path = getenv("TXPORTING_TS");
	FILE *ts = path && locked(c->device) ? fopen(path, "rb") : NULL;
	unsigned char p[188];
	int n = 0;
	if (!ts)
		return 0;
	fseek(ts, *pos * 188, SEEK_SET);
	while (fread(p, 188, 1, ts) == 1) {
		int start = 4 + (p[3] & 0x20 ? 1 + p[4] : 0);
		++*pos;
		if (p[0] != 0x47 || !(p[1] & 0x40) || ((p[1] & 0x1F) << 8 | p[2]) != c->pid
				|| !(p[3] & 0x10) || start >= 188 || (start += 1 + p[start]) + 3 > 188)
			continue;
		n = 3 + ((p[start + 1] & 0x0F) << 8 | p[start + 2]);
		if (start + n <= 188 && passes(id, p + start, n)) {
			memcpy(section, p + start, n);
			break;
		}
		n = 0;
	}
	fclose(ts);
	return n;
}

jint DMXM(demuxAlloc)(JNIEnv *env, jobject obj, jint device, jint type, jboolean crc, jint repeat)
{
	for (int id = 0; tuner_of(device) && id < CHANNELS; id++)
		if (!channels[id].used) {
			struct channel c = { 1, device, -1, crc, repeat };
			channels[id] = c;
			LOG("demux %d open on device %d", id, device);
			return id;
		}
	return -1;
}

jint DMX(demuxFree)(JNIEnv *env, jobject obj, jint id)
{
	struct channel *c = channel_of(id);
	if (!c)
		return -1;
	for (int f = 0; f < FILTERS; f++)
		if (filters[f].channel == id)
			filters[f].channel = -1;
	if (c->demux)
		(*env)->DeleteGlobalRef(env, c->demux);
	memset(c, 0, sizeof *c);
	LOG("demux %d freed", id);
	return 0;
}

jint DMX(demuxSetPid)(JNIEnv *env, jobject obj, jint id, jint pid)
{
	if (!channel_of(id) || pid < 0 || pid > 0x1FFF)
		return -1;
	channels[id].pid = pid;
	LOG("demux %d pid %d", id, pid);
	return 0;
}

jint DMX(demuxSetCrcCheck)(JNIEnv *env, jobject obj, jint id, jboolean check)
{
	if (!channel_of(id))
		return -1;
	channels[id].crc = check;
	LOG("demux %d crc check %d", id, check);
	return 0;
}

jint DMX(demuxSetRepeatMode)(JNIEnv *env, jobject obj, jint id, jint mode)
{
	if (!channel_of(id))
		return -1;
	channels[id].repeat = mode;
	LOG("demux %d repeat mode %d", id, mode);
	return 0;
}

jint DMX(demuxGetInfo)(JNIEnv *env, jobject obj, jint id, jintArray info)
{
	struct channel *c = channel_of(id);
	jint values[4];
	jsize n = (*env)->GetArrayLength(env, info);
	if (!c)
		return -1;
	values[0] = c->pid;
	values[1] = c->crc;
	values[2] = c->repeat;
	values[3] = 0;
	for (int f = 0; f < FILTERS; f++)
		values[3] += filters[f].used && filters[f].channel == id;
	(*env)->SetIntArrayRegion(env, info, 0, n < 4 ? n : 4, values);
	return 0;
}

jint DMX(demuxControl)(JNIEnv *env, jobject obj, jint id, jint action)
{
	struct channel *c = channel_of(id);
	unsigned char section[188];
	long pos = 0;
	int n;
	jmethodID event;
	if (!c || (action != 0 && action != 1))
		return -1;
	c->running = action;
	LOG("demux %d %s", id, action ? "started" : "stopped");
	if (!action || !c->demux)
		return 0;
	event = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, c->demux), "dataEvent", "([BI)V");
	while (!(*env)->ExceptionCheck(env) && (n = next_section(id, &pos, section)) > 0) {
		jbyteArray data = (*env)->NewByteArray(env, n);
		(*env)->SetByteArrayRegion(env, data, 0, n, (jbyte *) section);
		(*env)->CallVoidMethod(env, c->demux, event, data, 0);
		(*env)->DeleteLocalRef(env, data);
	}
	return 0;
}

jint DMX(demuxGetStatus)(JNIEnv *env, jobject obj, jint id)
{
	return channel_of(id) ? channels[id].running : -1;
}

jint DMX(demuxReadData)(JNIEnv *env, jobject obj, jint id, jbyteArray buf)
{
	struct channel *c = channel_of(id);
	unsigned char section[188];
	int n;
	if (!c || !c->running)
		return -1;
	n = next_section(id, &c->pos, section);
	if (n > (*env)->GetArrayLength(env, buf))
		n = (*env)->GetArrayLength(env, buf);
	(*env)->SetByteArrayRegion(env, buf, 0, n, (jbyte *) section);
	return n;
}

jint DMX(demuxFilterAlloc)(JNIEnv *env, jobject obj, jbyteArray match, jbyteArray mask)
{
	jsize n = match && mask ? (*env)->GetArrayLength(env, match) : -1;
	if (n < 0 || n > FILTER_BYTES || n != (*env)->GetArrayLength(env, mask))
		return -1;
	for (int f = 0; f < FILTERS; f++)
		if (!filters[f].used) {
			struct filter ft = { 1, 1, -1, n };
			(*env)->GetByteArrayRegion(env, match, 0, n, (jbyte *) ft.match);
			(*env)->GetByteArrayRegion(env, mask, 0, n, (jbyte *) ft.mask);
			filters[f] = ft;
			LOG("filter %d allocated", f);
			return f;
		}
	return -1;
}

jint DMX(demuxFilterFree)(JNIEnv *env, jobject obj, jint filter)
{
	if (!filter_of(filter))
		return -1;
	memset(&filters[filter], 0, sizeof filters[filter]);
	LOG("filter %d freed", filter);
	return 0;
}

jint DMX(demuxAddFilter)(JNIEnv *env, jobject obj, jint id, jint filter)
{
	if (!channel_of(id) || !filter_of(filter))
		return -1;
	filters[filter].channel = id;
	LOG("filter %d attached to demux %d", filter, id);
	return 0;
}

jint DMX(demuxRemoveFilter)(JNIEnv *env, jobject obj, jint id, jint filter)
{
	if (!channel_of(id) || !filter_of(filter) || filters[filter].channel != id)
		return -1;
	filters[filter].channel = -1;
	LOG("filter %d removed from demux %d", filter, id);
	return 0;
}

jint DMX(demuxControlFilter)(JNIEnv *env, jobject obj, jint filter, jint action)
{
	if (!filter_of(filter) || (action != 0 && action != 1))
		return -1;
	filters[filter].on = action;
	LOG("filter %d %s", filter, action ? "on" : "off");
	return 0;
}

jint DMX(demuxRegisterListener)(JNIEnv *env, jobject obj, jint id)
{
	struct channel *c = channel_of(id);
	if (!c)
		return -1;
	if (c->demux)
		(*env)->DeleteGlobalRef(env, c->demux);
	c->demux = (*env)->NewGlobalRef(env, obj);
	LOG("demux %d listener registered", id);
	return 0;
}
