/*
 * Stand-in for libmem_clean.so, the app's native library, which is not to be had here.
 * One function for each native method of com.lansator.edgelauncher.LauncherJNI:
 * launcherInit has the service create its bar state, the purchase checks always answer
 * unpaid (they set no ad_off, write no product id and make no key), and kaizanFlag flags nothing.
 */
#include <jni.h>

static void call_void(JNIEnv *env, jobject target, const char *name)
{
    jclass cls = (*env)->GetObjectClass(env, target);
    jmethodID method = (*env)->GetMethodID(env, cls, name, "()V");
    if (method != NULL) {
        (*env)->CallVoidMethod(env, target, method);
    }
}

/* Has the service create the shared bar state that the edge bars need. */
JNIEXPORT void JNICALL
Java_com_lansator_edgelauncher_LauncherJNI_launcherInit(JNIEnv *env, jobject self, jobject service)
{
    call_void(env, service, "taisaku_kakuho_saisho");
}

/* No key is made for the purchase dialog or the service. */
JNIEXPORT void JNICALL
Java_com_lansator_edgelauncher_LauncherJNI_kakinSetKey__Lcom_lansator_edgelauncher_sublauncher_settings_PremiumPackLauncherDialogBuilder_2(
    JNIEnv *env, jobject self, jobject dialog)
{
}

JNIEXPORT void JNICALL
Java_com_lansator_edgelauncher_LauncherJNI_kakinSetKey__Lcom_lansator_edgelauncher_NotificationService_2(
    JNIEnv *env, jobject self, jobject service)
{
}

/* The purchase checks find nothing paid for, so they change nothing. */
JNIEXPORT void JNICALL
Java_com_lansator_edgelauncher_LauncherJNI_kakinCheckDlg(JNIEnv *env, jobject self, jobject dialog)
{
}

JNIEXPORT void JNICALL
Java_com_lansator_edgelauncher_LauncherJNI_kakinCheckService(JNIEnv *env, jobject self, jobject service)
{
}

/* Has the service look its subscriptions up again; the answer is unpaid (0). */
JNIEXPORT jint JNICALL
Java_com_lansator_edgelauncher_LauncherJNI_kakinKakuninService(JNIEnv *env, jobject self, jobject service)
{
    call_void(env, service, "taisaku_haitteruka_getsugaku");
    return 0;
}

/* No product id is one that this stand-in knows as paid for. */
JNIEXPORT jint JNICALL
Java_com_lansator_edgelauncher_LauncherJNI_kakin_1aidi_1kakunin(JNIEnv *env, jobject self, jstring productId)
{
    return 0;
}

/* Flags no tampering. */
JNIEXPORT jint JNICALL
Java_com_lansator_edgelauncher_LauncherJNI_kaizanFlag(JNIEnv *env, jobject self, jobject service)
{
    return 0;
}
