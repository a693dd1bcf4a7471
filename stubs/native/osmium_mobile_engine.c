/*
 * Stands in for the app's native engine library, osmium_mobile_engine, which is not rebuilt here.
 * It keeps each Surface it is given under a new nonzero handle until that handle is unregistered.
 */
#include <jni.h>
#include <stdlib.h>

struct registered_surface {
    jlong handle;
    jobject surface;
    struct registered_surface *next;
};

static struct registered_surface *surfaces;
static jlong last_handle;

JNIEXPORT jlong JNICALL Java_com_rallavel_osmium_1mobile_VideoSurfaceBridge_nativeRegisterSurface(
    JNIEnv *env, jobject self, jobject surface) {
    struct registered_surface *entry = malloc(sizeof *entry);
    entry->handle = ++last_handle;
    entry->surface = (*env)->NewGlobalRef(env, surface);
    entry->next = surfaces;
    surfaces = entry;
    return entry->handle;
}

JNIEXPORT void JNICALL Java_com_rallavel_osmium_1mobile_VideoSurfaceBridge_nativeUnregisterSurface(
    JNIEnv *env, jobject self, jlong handle) {
    for (struct registered_surface **link = &surfaces; *link != NULL; link = &(*link)->next) {
        struct registered_surface *entry = *link;
        if (entry->handle == handle) {
            *link = entry->next;
            (*env)->DeleteGlobalRef(env, entry->surface);
            free(entry);
            return;
        }
    }
}
