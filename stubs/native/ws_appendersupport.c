/*
 * STAND-IN for ws_appendersupport, the agent's native log writer: WSAppenderNative's native
 * methods, forwarded to the stand-in LogWriter in Java.
 */
#define STANDIN "net/calvero/workspace/windowsagent/host/LogWriter"
#include "forward.h"

#define WA(n) Java_net_calvero_workspace_windowsagent_appender_WSAppenderNative_##n

JNIEXPORT void JNICALL WA(init)(JNIEnv *env, jclass c)
{
    FORWARD_VOID("init", "()V");
}

JNIEXPORT void JNICALL WA(log)(JNIEnv *env, jclass c, jint level, jstring source, jstring logger, jstring thread,
    jstring message, jstring stack)
{
    FORWARD_VOID("log", "(I" S S S S S ")V", level, source, logger, thread, message, stack);
}

JNIEXPORT void JNICALL WA(exit)(JNIEnv *env, jclass c)
{
    FORWARD_VOID("exit", "()V");
}
