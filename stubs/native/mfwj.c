/*
 * STAND-IN for the bridge's native library (loaded by JavaNativeLoader): MessageHandler's,
 * sysmsg's and LifeCycle's native methods, forwarded to the stand-in framework in Java.
 */
#define STANDIN "net/calvero/workspace/windowsagent/host/Framework"
#include "forward.h"

#define MH(n) Java_net_calvero_workspace_windowsagent_orchestrator_MessageHandler_##n
#define BIN "Ljava/nio/ByteBuffer;" ORCH "binaryResp;"
#define FRAG ORCH "IResponseFragment;Ljava/lang/Object;"

JNIEXPORT void JNICALL MH(PostMsg)(JNIEnv *env, jclass c, jstring q, jstring h, jobject b, jstring n)
{
    FORWARD_VOID("PostMsg", "(" S S PB S ")V", q, h, b, n);
}

JNIEXPORT jint JNICALL MH(SendMsg__Ljava_lang_String_2Ljava_lang_String_2Lnet_calvero_workspace_windowsagent_orchestrator_PropertyBag_2Lnet_calvero_workspace_windowsagent_orchestrator_PropertyBag_2Ljava_lang_String_2)
    (JNIEnv *env, jclass c, jstring q, jstring h, jobject b, jobject r, jstring n)
{
    FORWARD(Int, "SendMsg", "(" S S PB PB S ")I", q, h, b, r, n);
}

JNIEXPORT jint JNICALL MH(SendMsg__Ljava_lang_String_2Ljava_lang_String_2Lnet_calvero_workspace_windowsagent_orchestrator_PropertyBag_2Lnet_calvero_workspace_windowsagent_orchestrator_PropertyBag_2Ljava_nio_ByteBuffer_2Lnet_calvero_workspace_windowsagent_orchestrator_binaryResp_2Ljava_lang_String_2)
    (JNIEnv *env, jclass c, jstring q, jstring h, jobject b, jobject r, jobject in, jobject out, jstring n)
{
    FORWARD(Int, "SendMsg", "(" S S PB PB BIN S ")I", q, h, b, r, in, out, n);
}

JNIEXPORT jint JNICALL MH(SendMsg__Ljava_lang_String_2Ljava_lang_String_2Lnet_calvero_workspace_windowsagent_orchestrator_PropertyBag_2Lnet_calvero_workspace_windowsagent_orchestrator_PropertyBag_2Lnet_calvero_workspace_windowsagent_orchestrator_IResponseFragment_2Ljava_lang_Object_2Ljava_lang_String_2)
    (JNIEnv *env, jclass c, jstring q, jstring h, jobject b, jobject r, jobject f, jobject ctx, jstring n)
{
    FORWARD(Int, "SendMsg", "(" S S PB PB FRAG S ")I", q, h, b, r, f, ctx, n);
}

JNIEXPORT void JNICALL MH(BroadcastMsg)(JNIEnv *env, jclass c, jstring ec, jstring en, jobject b, jstring n)
{
    FORWARD_VOID("BroadcastMsg", "(" S S PB S ")V", ec, en, b, n);
}

JNIEXPORT jboolean JNICALL MH(connectWSNM__)(JNIEnv *env, jclass c)
{
    FORWARD(Boolean, "connectWSNM", "()Z");
}

JNIEXPORT jboolean JNICALL MH(connectWSWC)(JNIEnv *env, jclass c)
{
    FORWARD(Boolean, "connectWSWC", "()Z");
}

JNIEXPORT jboolean JNICALL MH(connectWSNM__Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2)
    (JNIEnv *env, jclass c, jstring s1, jstring s2, jstring s3, jstring s4)
{
    FORWARD(Boolean, "connectWSNM", "(" S S S S ")Z", s1, s2, s3, s4);
}

JNIEXPORT jboolean JNICALL MH(startServiceNative)(JNIEnv *env, jclass c, jstring name, jstring cls, jclass ref)
{
    FORWARD(Boolean, "startServiceNative", "(" S S "Ljava/lang/Class;)Z", name, cls, ref);
}

JNIEXPORT void JNICALL MH(bridgeShutdown)(JNIEnv *env, jclass c)
{
    FORWARD_VOID("bridgeShutdown", "()V");
}

JNIEXPORT jlong JNICALL MH(connectChannel)(JNIEnv *env, jclass c, jstring server, jstring pkg, jobject params)
{
    FORWARD(Long, "connectChannel", "(" S S PB ")J", server, pkg, params);
}

JNIEXPORT void JNICALL MH(closeChannel)(JNIEnv *env, jclass c, jlong handle)
{
    FORWARD_VOID("closeChannel", "(J)V", handle);
}

JNIEXPORT void JNICALL MH(PostChannelMsg)(JNIEnv *env, jclass c, jlong ch, jstring q, jstring h, jobject b, jstring n)
{
    FORWARD_VOID("PostChannelMsg", "(J" S S PB S ")V", ch, q, h, b, n);
}

JNIEXPORT jint JNICALL MH(SendChannelMsg__JLjava_lang_String_2Ljava_lang_String_2Lnet_calvero_workspace_windowsagent_orchestrator_PropertyBag_2Lnet_calvero_workspace_windowsagent_orchestrator_PropertyBag_2Ljava_lang_String_2)
    (JNIEnv *env, jclass c, jlong ch, jstring q, jstring h, jobject b, jobject r, jstring n)
{
    FORWARD(Int, "SendChannelMsg", "(J" S S PB PB S ")I", ch, q, h, b, r, n);
}

JNIEXPORT jint JNICALL MH(SendChannelMsg__JLjava_lang_String_2Ljava_lang_String_2Lnet_calvero_workspace_windowsagent_orchestrator_PropertyBag_2Lnet_calvero_workspace_windowsagent_orchestrator_PropertyBag_2Ljava_nio_ByteBuffer_2Lnet_calvero_workspace_windowsagent_orchestrator_binaryResp_2Ljava_lang_String_2)
    (JNIEnv *env, jclass c, jlong ch, jstring q, jstring h, jobject b, jobject r, jobject in, jobject out, jstring n)
{
    FORWARD(Int, "SendChannelMsg", "(J" S S PB PB BIN S ")I", ch, q, h, b, r, in, out, n);
}

JNIEXPORT jint JNICALL MH(SendChannelMsg__JLjava_lang_String_2Ljava_lang_String_2Lnet_calvero_workspace_windowsagent_orchestrator_PropertyBag_2Lnet_calvero_workspace_windowsagent_orchestrator_PropertyBag_2Lnet_calvero_workspace_windowsagent_orchestrator_IResponseFragment_2Ljava_lang_Object_2Ljava_lang_String_2)
    (JNIEnv *env, jclass c, jlong ch, jstring q, jstring h, jobject b, jobject r, jobject f, jobject ctx, jstring n)
{
    FORWARD(Int, "SendChannelMsg", "(J" S S PB PB FRAG S ")I", ch, q, h, b, r, f, ctx, n);
}

/* sysmsg: each level is one call of Framework.sysmsg(level, text, ndc). */
#define SYSMSG(fn, level) \
JNIEXPORT void JNICALL Java_net_calvero_workspace_windowsagent_orchestrator_sysmsg_##fn \
    (JNIEnv *env, jclass c, jstring text, jstring ndc) \
{ \
    FORWARD_VOID("sysmsg", "(" S S S ")V", (*env)->NewStringUTF(env, level), text, ndc); \
}
SYSMSG(fatalerror, "FATAL")
SYSMSG(error, "ERROR")
SYSMSG(event, "EVENT")
SYSMSG(log, "LOG")
SYSMSG(trace, "TRACE")

JNIEXPORT void JNICALL Java_net_calvero_workspace_windowsagent_orchestrator_LifeCycle_serviceReady
    (JNIEnv *env, jclass c, jstring name)
{
    FORWARD_VOID("serviceReady", "(" S ")V", name);
}

JNIEXPORT void JNICALL Java_net_calvero_workspace_windowsagent_orchestrator_LifeCycle_servicePulse
    (JNIEnv *env, jclass c, jstring name)
{
    FORWARD_VOID("servicePulse", "(" S ")V", name);
}
