/*
 * STAND-IN for the registry library of WSPropertiesNative: its native methods, forwarded to the
 * stand-in Registry in Java.
 */
#define STANDIN "net/calvero/workspace/windowsagent/host/Registry"
#include "forward.h"

#define WP(n) Java_net_calvero_workspace_windowsagent_properties_WSPropertiesNative_##n

JNIEXPORT jboolean JNICALL WP(flushToDisk)(JNIEnv *env, jclass c, jstring root)
{
    FORWARD(Boolean, "flushToDisk", "(" S ")Z", root);
}

JNIEXPORT jstring JNICALL WP(getProperty)(JNIEnv *env, jclass c, jstring root, jstring name, jstring def, jboolean policies)
{
    FORWARD(Object, "getProperty", "(" S S S "Z)" S, root, name, def, policies);
}

JNIEXPORT jstring JNICALL WP(getPropertyEx)(JNIEnv *env, jclass c, jstring root, jstring name, jstring def, jboolean policies)
{
    FORWARD(Object, "getPropertyEx", "(" S S S "Z)" S, root, name, def, policies);
}

JNIEXPORT jboolean JNICALL WP(setProperty)(JNIEnv *env, jclass c, jstring root, jstring name, jstring value)
{
    FORWARD(Boolean, "setProperty", "(" S S S ")Z", root, name, value);
}
