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
