/*
 * STAND-IN for the native VoIP engine libJavaVoipCommonCodebaseItf.
 *
 * The real engine (a VoIP protocol stack with codecs that talks to the service's servers and
 * signs users in) can't be had here. This plain JNI library only lets the Java side run: it
 * signs in with whatever account it is given, starts calls and sessions without sending
 * anything, and never rings or connects by itself; those engine events are played by calling
 * the public callbacks of CJavaVoipCommonCodebaseItf.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <pthread.h>
#include <string.h>
#include <unistd.h>

#define USER_STATE_LOGGED_ON      5
#define USER_STATE_NO_INTERNET    9
#define CONNECTION_TYPE_TCP       0
#define INTERNET_TYPE_NO_INTERNET 3

static pthread_mutex_t g_lock = PTHREAD_RECURSIVE_MUTEX_INITIALIZER_NP;

/* The CJavaVoipCommonCodebaseItf object, kept from Init for the calls back into Java. */
static jobject g_itf = NULL;
/* Whether the engine holds an account to sign in with. */
static int g_hasAccount = 0;
static jint g_nextReference = 1000;

/* What the set...Result natives are given. */
static jobject g_settingValue, g_uniqueNr, g_userName, g_password, g_applicationDescription;
static jobject g_proxySslNames, g_proxyAddresses, g_proxyPorts, g_wellKnownAddresses, g_wellKnownPorts;
static jint g_applicationInfo[5], g_proxyCount, g_wellKnownCount;
static jobject g_contactNames, g_contactNumbers;
static jint g_contactCount;
static jboolean g_microphoneMuted;

static void keep(JNIEnv *env, jobject *slot, jobject value)
{
	if (*slot != NULL) (*env)->DeleteGlobalRef(env, *slot);
	*slot = value != NULL ? (*env)->NewGlobalRef(env, value) : NULL;
}

static jint nextReference(void)
{
	pthread_mutex_lock(&g_lock);
	jint reference = g_nextReference++;
	pthread_mutex_unlock(&g_lock);
	return reference;
}

static void setReference(JNIEnv *env, jobject thiz)
{
	jclass cls = (*env)->GetObjectClass(env, thiz);
	(*env)->SetIntField(env, thiz, (*env)->GetFieldID(env, cls, "m_iSystemReference", "I"), nextReference());
}

static jint callItfInt(JNIEnv *env, const char *name)
{
	jclass cls = (*env)->GetObjectClass(env, g_itf);
	return (*env)->CallIntMethod(env, g_itf, (*env)->GetMethodID(env, cls, name, "()I"));
}

/* Reports the logon with the held account: LoggedOn, or NoInternet when the app has none. */
static void reportLogon(JNIEnv *env)
{
	if (g_itf == NULL || !g_hasAccount) return;
	jclass cls = (*env)->GetObjectClass(env, g_itf);
	int loggedOn = callItfInt(env, "UserAccountGetConnectionType") != INTERNET_TYPE_NO_INTERNET;
	(*env)->CallVoidMethod(env, g_itf, (*env)->GetMethodID(env, cls, "UserAccountUserLogonResult", "(II)V"),
	                       CONNECTION_TYPE_TCP, loggedOn ? USER_STATE_LOGGED_ON : USER_STATE_NO_INTERNET);
	if (loggedOn && !(*env)->ExceptionCheck(env))
	{
		/* A new account has no credit */
		(*env)->CallVoidMethod(env, g_itf, (*env)->GetMethodID(env, cls, "UserAccountUserBalanceInformationString", "(FLjava/lang/String;)V"),
		                       0.0f, (*env)->NewStringUTF(env, "EUR"));
	}
}

static JavaVM *g_vm = NULL;

static void *reconnectThread(void *unused)
{
	JNIEnv *env;
	usleep(100000);
	if ((*g_vm)->AttachCurrentThread(g_vm, (void **)&env, NULL) != JNI_OK) return NULL;
	reportLogon(env);
	if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
	(*g_vm)->DetachCurrentThread(g_vm);
	return NULL;
}

/* A reconnect signs in again a little later, on the engine's own thread */
static void reconnect(JNIEnv *env)
{
	pthread_t thread;
	(*env)->GetJavaVM(env, &g_vm);
	if (pthread_create(&thread, NULL, reconnectThread, NULL) == 0) pthread_detach(thread);
}

static jbyteArray emptyKey(JNIEnv *env)
{
	return (*env)->NewByteArray(env, 0);
}

/* CLock */

JNIEXPORT void JNICALL Java_solredor_JavaVoipCommonCodebaseItf_CLock_Lock(JNIEnv *env, jobject thiz)
{
	pthread_mutex_lock(&g_lock);
}

JNIEXPORT void JNICALL Java_solredor_JavaVoipCommonCodebaseItf_CLock_Unlock(JNIEnv *env, jobject thiz)
{
	pthread_mutex_unlock(&g_lock);
}

/* CJavaVoipCommonCodebaseItf */

JNIEXPORT jint JNICALL Java_solredor_JavaVoipCommonCodebaseItf_CJavaVoipCommonCodebaseItf_Init(JNIEnv *env, jobject thiz)
{
	keep(env, &g_itf, thiz);
	g_hasAccount = 0;
	/* Sign in with the stored account, as the engine does at start */
	jclass cls = (*env)->GetObjectClass(env, thiz);
	(*env)->CallBooleanMethod(env, thiz, (*env)->GetMethodID(env, cls, "ConfigurationStorageGetUserAccount", "([B)Z"), emptyKey(env));
	if (!(*env)->ExceptionCheck(env)) reportLogon(env);
	return 0;
}

JNIEXPORT jint JNICALL Java_solredor_JavaVoipCommonCodebaseItf_CJavaVoipCommonCodebaseItf_Exit(JNIEnv *env, jobject thiz)
{
	g_hasAccount = 0;
	return 0;
}

JNIEXPORT void JNICALL Java_solredor_JavaVoipCommonCodebaseItf_CJavaVoipCommonCodebaseItf_setConfigurationStorageSettingGetResult(JNIEnv *env, jobject thiz, jstring value)
{
	keep(env, &g_settingValue, value);
}

JNIEXPORT void JNICALL Java_solredor_JavaVoipCommonCodebaseItf_CJavaVoipCommonCodebaseItf_setConfigurationStorageGetUniqueNrResult(JNIEnv *env, jobject thiz, jstring number)
{
	keep(env, &g_uniqueNr, number);
}

JNIEXPORT void JNICALL Java_solredor_JavaVoipCommonCodebaseItf_CJavaVoipCommonCodebaseItf_setConfigurationStorageGetUserAccountResult(JNIEnv *env, jobject thiz, jstring userName, jstring password)
{
	keep(env, &g_userName, userName);
	keep(env, &g_password, password);
	g_hasAccount = 1;
}

JNIEXPORT void JNICALL Java_solredor_JavaVoipCommonCodebaseItf_CJavaVoipCommonCodebaseItf_setConfigurationStorageGetApplicationInfoResult(JNIEnv *env, jobject thiz,
		jint applicationType, jint platform, jint major, jint minor, jint build, jstring description)
{
	jint info[5] = { applicationType, platform, major, minor, build };
	memcpy(g_applicationInfo, info, sizeof(info));
	keep(env, &g_applicationDescription, description);
}

JNIEXPORT void JNICALL Java_solredor_JavaVoipCommonCodebaseItf_CJavaVoipCommonCodebaseItf_setConfigurationStorageLoadProxyIpAddressArrayResult(JNIEnv *env, jobject thiz,
		jobjectArray sslServiceNames, jobjectArray ipAddresses, jintArray ports, jint count)
{
	keep(env, &g_proxySslNames, sslServiceNames);
	keep(env, &g_proxyAddresses, ipAddresses);
	keep(env, &g_proxyPorts, ports);
	g_proxyCount = count;
}

JNIEXPORT void JNICALL Java_solredor_JavaVoipCommonCodebaseItf_CJavaVoipCommonCodebaseItf_setConfigurationStorageLoadWellKnownIpAddressArrayResult(JNIEnv *env, jobject thiz,
		jobjectArray ipAddresses, jintArray ports, jint count)
{
	keep(env, &g_wellKnownAddresses, ipAddresses);
	keep(env, &g_wellKnownPorts, ports);
	g_wellKnownCount = count;
}

/* UserAccount */

JNIEXPORT void JNICALL Java_solredor_JavaVoipCommonCodebaseItf_UserAccount_UserAccount_Init(JNIEnv *env, jobject thiz)
{
}

JNIEXPORT jint JNICALL Java_solredor_JavaVoipCommonCodebaseItf_UserAccount_UserAccount_SetUserAccount(JNIEnv *env, jobject thiz, jstring userName, jstring password)
{
	if (g_itf == NULL) return 1;
	keep(env, &g_userName, userName);
	keep(env, &g_password, password);
	g_hasAccount = 1;
	jclass cls = (*env)->GetObjectClass(env, g_itf);
	(*env)->CallBooleanMethod(env, g_itf, (*env)->GetMethodID(env, cls, "ConfigurationStorageStoreUserAccount", "([BLjava/lang/String;Ljava/lang/String;)Z"),
	                          emptyKey(env), userName, password);
	if (!(*env)->ExceptionCheck(env)) reportLogon(env);
	return 0;
}

JNIEXPORT jboolean JNICALL Java_solredor_JavaVoipCommonCodebaseItf_UserAccount_UserAccount_GetWxxProductNr(JNIEnv *env, jobject thiz)
{
	if (g_itf == NULL) return JNI_FALSE;
	jint product = callItfInt(env, "UserAccountGetWxxProductNumber");
	if (product < 0) return JNI_FALSE;
	jclass cls = (*env)->GetObjectClass(env, thiz);
	(*env)->SetIntField(env, thiz, (*env)->GetFieldID(env, cls, "m_iOutputArgWxxProductNr", "I"), product);
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_solredor_JavaVoipCommonCodebaseItf_UserAccount_UserAccount_IsContactRegistered(JNIEnv *env, jobject thiz, jstring contact)
{
	return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_solredor_JavaVoipCommonCodebaseItf_UserAccount_UserAccount_SetContactList(JNIEnv *env, jobject thiz, jobjectArray names, jobjectArray numbers, jint count)
{
	keep(env, &g_contactNames, names);
	keep(env, &g_contactNumbers, numbers);
	g_contactCount = count;
}

/* Connections */

JNIEXPORT jint JNICALL Java_solredor_JavaVoipCommonCodebaseItf_Connections_Connections_Init(JNIEnv *env, jobject thiz)
{
	return 0;
}

JNIEXPORT void JNICALL Java_solredor_JavaVoipCommonCodebaseItf_Connections_Connections_ReconnectRequest(JNIEnv *env, jobject thiz)
{
	reconnect(env);
}

JNIEXPORT void JNICALL Java_solredor_JavaVoipCommonCodebaseItf_Connections_Connections_SetFastReconnect(JNIEnv *env, jobject thiz)
{
	reconnect(env);
}

JNIEXPORT void JNICALL Java_solredor_JavaVoipCommonCodebaseItf_Connections_Connections_ConnectionResultTcpSslConnectionConnected(JNIEnv *env, jobject thiz, jint id)
{
}

JNIEXPORT void JNICALL Java_solredor_JavaVoipCommonCodebaseItf_Connections_Connections_ConnectionResultTcpSslConnectionData(JNIEnv *env, jobject thiz, jint id, jbyteArray data, jint length)
{
}

JNIEXPORT void JNICALL Java_solredor_JavaVoipCommonCodebaseItf_Connections_Connections_ConnectionResultTcpSslConnectionClosed(JNIEnv *env, jobject thiz, jint id, jint reason)
{
}

JNIEXPORT void JNICALL Java_solredor_JavaVoipCommonCodebaseItf_Connections_Connections_ConnectionResultTcpSslConnectionError(JNIEnv *env, jobject thiz, jint id, jint error, jint subError)
{
}

JNIEXPORT void JNICALL Java_solredor_JavaVoipCommonCodebaseItf_Connections_Connections_ConnectionResultUdpConnectionData(JNIEnv *env, jobject thiz, jint id, jbyteArray data, jint length)
{
}

JNIEXPORT void JNICALL Java_solredor_JavaVoipCommonCodebaseItf_Connections_Connections_DnsQueryResultError(JNIEnv *env, jobject thiz, jint id, jstring error)
{
}

JNIEXPORT void JNICALL Java_solredor_JavaVoipCommonCodebaseItf_Connections_Connections_DnsQueryResultOk(JNIEnv *env, jobject thiz, jint id, jstring hostName, jstring ipAddress)
{
}

/* CallControl */

JNIEXPORT jint JNICALL Java_solredor_JavaVoipCommonCodebaseItf_CallControl_CallControl_Init(JNIEnv *env, jobject thiz)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_solredor_JavaVoipCommonCodebaseItf_CallControl_CallControl_StartCall(JNIEnv *env, jobject thiz, jstring number)
{
	setReference(env, thiz);
	return 0;
}

JNIEXPORT jint JNICALL Java_solredor_JavaVoipCommonCodebaseItf_CallControl_CallControl_EndCall(JNIEnv *env, jobject thiz, jint reference)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_solredor_JavaVoipCommonCodebaseItf_CallControl_CallControl_SendDtmf(JNIEnv *env, jobject thiz, jint reference, jstring dtmf)
{
	return 0;
}

/* P2P */

JNIEXPORT jint JNICALL Java_solredor_JavaVoipCommonCodebaseItf_P2P_P2P_Init(JNIEnv *env, jobject thiz)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_solredor_JavaVoipCommonCodebaseItf_P2P_P2P_StartCallSession(JNIEnv *env, jobject thiz, jstring number, jstring information)
{
	setReference(env, thiz);
	return 0;
}

JNIEXPORT jint JNICALL Java_solredor_JavaVoipCommonCodebaseItf_P2P_P2P_AcceptSession(JNIEnv *env, jobject thiz, jint reference, jstring information)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_solredor_JavaVoipCommonCodebaseItf_P2P_P2P_RejectSession(JNIEnv *env, jobject thiz, jint reference, jstring information)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_solredor_JavaVoipCommonCodebaseItf_P2P_P2P_EndSession(JNIEnv *env, jobject thiz, jint reference, jstring information)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_solredor_JavaVoipCommonCodebaseItf_P2P_P2P_EndSessionWithResult(JNIEnv *env, jobject thiz, jint reference, jint callResult, jstring information)
{
	return 0;
}

/* Media */

JNIEXPORT jint JNICALL Java_solredor_JavaVoipCommonCodebaseItf_Media_Media_Init(JNIEnv *env, jobject thiz)
{
	return 0;
}

JNIEXPORT void JNICALL Java_solredor_JavaVoipCommonCodebaseItf_Media_Media_MuteMicrophone(JNIEnv *env, jobject thiz, jboolean mute)
{
	g_microphoneMuted = mute;
}

JNIEXPORT jint JNICALL Java_solredor_JavaVoipCommonCodebaseItf_Media_Media_MicrophoneData(JNIEnv *env, jobject thiz, jshortArray samples, jint count)
{
	return 0;
}

JNIEXPORT void JNICALL Java_solredor_JavaVoipCommonCodebaseItf_Media_Media_GetSamplesForPlayer(JNIEnv *env, jobject thiz, jint needed, jshortArray buffer)
{
	jsize length = (*env)->GetArrayLength(env, buffer);
	jsize count = needed < length ? needed : length;
	jshort *samples = (*env)->GetShortArrayElements(env, buffer, NULL);
	memset(samples, 0, count * sizeof(jshort));
	(*env)->ReleaseShortArrayElements(env, buffer, samples, 0);
}

JNIEXPORT void JNICALL Java_solredor_JavaVoipCommonCodebaseItf_Media_Media_SpeakerBufferPlayedEmptyDetected(JNIEnv *env, jobject thiz)
{
}
