/*
 * STAND-IN: the JNI side of the stand-in host that stubs/ builds in place of the agent's native
 * libraries, which these machines lack. Each native method is a small function that forwards its
 * arguments to the static Java method of the same name in the stand-in class STANDIN.
 */
#include <jni.h>

#define S "Ljava/lang/String;"
#define ORCH "Lnet/calvero/workspace/windowsagent/orchestrator/"
#define PB ORCH "PropertyBag;"

static jclass standin(JNIEnv *env)
{
    static jclass cls = NULL;
    if (cls == NULL) {
        jclass local = (*env)->FindClass(env, STANDIN);
        if (local == NULL) {
            return NULL; /* NoClassDefFoundError is pending */
        }
        cls = (*env)->NewGlobalRef(env, local);
    }
    return cls;
}

static jmethodID method(JNIEnv *env, const char *name, const char *sig)
{
    jclass cls = standin(env);
    return cls == NULL ? NULL : (*env)->GetStaticMethodID(env, cls, name, sig);
}

#define FORWARD(Type, name, sig, ...) \
    jmethodID id = method(env, name, sig); \
    return id == NULL ? 0 : (*env)->CallStatic##Type##Method(env, standin(env), id, ##__VA_ARGS__)

#define FORWARD_VOID(name, sig, ...) \
    jmethodID id = method(env, name, sig); \
    if (id != NULL) (*env)->CallStaticVoidMethod(env, standin(env), id, ##__VA_ARGS__)
