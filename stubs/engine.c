/*
 * Stand-in for the game's native engine (librw_android), which is not here. It implements the native
 * methods of RwGame, AndroidIoPolicy, AndroidAds, AndroidIap and AndroidFacebook, and only those: each
 * logs one line through android.util.Log, tag "engine", with the method's name and its arguments.
 * Each create returns a distinct non-zero handle. It draws nothing and answers nothing else.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

static jlong handles;

static void log_line(JNIEnv *env, const char *line) {
  jclass log = (*env)->FindClass(env, "android/util/Log");
  jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
  (*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "engine"), (*env)->NewStringUTF(env, line));
}

/* Logs the name, then each argument read by its type: j long, i int, f float, s string. */
static void say(JNIEnv *env, const char *name, const char *types, ...) {
  char line[4096];
  int n = snprintf(line, sizeof line, "%s", name);
  va_list args;
  va_start(args, types);
  for (const char *t = types; *t && n < (int) sizeof line; t++) {
    size_t room = sizeof line - n;
    if (*t == 'j') {
      n += snprintf(line + n, room, " %lld", (long long) va_arg(args, jlong));
    } else if (*t == 'i') {
      n += snprintf(line + n, room, " %d", va_arg(args, jint));
    } else if (*t == 'f') {
      n += snprintf(line + n, room, " %g", va_arg(args, double));
    } else {
      jstring s = va_arg(args, jstring);
      const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
      n += snprintf(line + n, room, " %s", c ? c : "null");
      if (c) (*env)->ReleaseStringUTFChars(env, s, c);
    }
  }
  va_end(args);
  log_line(env, line);
}

#define NATIVE(type, cls, m) JNIEXPORT type JNICALL Java_nz_co_dalvara_rw_##cls##_##m
#define PLAIN(cls, m) NATIVE(void, cls, m)(JNIEnv *env, jobject self) { say(env, #cls "." #m, ""); }
#define HANDLE(cls, m) NATIVE(void, cls, m)(JNIEnv *env, jobject self, jlong h) { say(env, #cls "." #m, "j", h); }
#define PURCHASE(m) NATIVE(void, AndroidIap, m)(JNIEnv *env, jobject self, jlong iap, jstring orderId, jstring productId, \
    jstring developerPayload, jstring purchaseToken, jint purchaseState) { \
  say(env, "AndroidIap." #m, "jssssi", iap, orderId, productId, developerPayload, purchaseToken, purchaseState); }
#define CREATE(cls) NATIVE(jlong, cls, create)(JNIEnv *env, jobject self) { say(env, #cls ".create", ""); return ++handles; }

NATIVE(void, RwGame, create)(JNIEnv *env, jobject self, jstring apkPath, jstring dataPrefix, jint width, jint height,
                             jlong ioPolicy, jlong ads, jlong iap, jlong facebook) {
  say(env, "RwGame.create", "ssiijjjj", apkPath, dataPrefix, width, height, ioPolicy, ads, iap, facebook);
}
PLAIN(RwGame, refresh)
PLAIN(RwGame, destroy)
NATIVE(void, RwGame, resize)(JNIEnv *env, jobject self, jint width, jint height) {
  say(env, "RwGame.resize", "ii", width, height);
}
NATIVE(void, RwGame, update)(JNIEnv *env, jobject self, jfloat dt) { say(env, "RwGame.update", "f", (double) dt); }
PLAIN(RwGame, draw)
PLAIN(RwGame, save)
PLAIN(RwGame, adClosed)

/* Logs the type and count, then each pointer's id, x and y. */
NATIVE(void, RwGame, input)(JNIEnv *env, jobject self, jint type, jintArray ints, jfloatArray floats, jint count) {
  char line[1024];
  jint ids[16];
  jfloat coords[32];
  if (count > 16) count = 16;
  (*env)->GetIntArrayRegion(env, ints, 0, count, ids);
  (*env)->GetFloatArrayRegion(env, floats, 0, count * 2, coords);
  int n = snprintf(line, sizeof line, "RwGame.input %d %d", type, count);
  for (int i = 0; i < count; i++) {
    n += snprintf(line + n, sizeof line - n, " %d %g %g", ids[i], coords[2 * i], coords[2 * i + 1]);
  }
  log_line(env, line);
}

NATIVE(jlong, AndroidIoPolicy, create)(JNIEnv *env, jobject self, jobject assetManager) {
  say(env, "AndroidIoPolicy.create", "");
  return ++handles;
}
HANDLE(AndroidIoPolicy, destroy)

CREATE(AndroidAds)
HANDLE(AndroidAds, destroy)

CREATE(AndroidIap)
HANDLE(AndroidIap, destroy)
HANDLE(AndroidIap, purchaseCancelled)
PURCHASE(purchaseSucceeded)
NATIVE(void, AndroidIap, purchaseFailed)(JNIEnv *env, jobject self, jlong iap, jstring errorMessage) {
  say(env, "AndroidIap.purchaseFailed", "js", iap, errorMessage);
}
HANDLE(AndroidIap, consumeFailed)
HANDLE(AndroidIap, consumeSucceeded)
HANDLE(AndroidIap, purchasesSucceeded)
HANDLE(AndroidIap, purchasesFailed)
PURCHASE(addPurchase)
NATIVE(void, AndroidIap, clearPurchases)(JNIEnv *env, jobject self, jlong iap, jint failResult) {
  say(env, "AndroidIap.clearPurchases", "ji", iap, failResult);
}
HANDLE(AndroidIap, restoreFailed)
HANDLE(AndroidIap, restoreSucceeded)
HANDLE(AndroidIap, productsSucceeded)
HANDLE(AndroidIap, productsFailed)
NATIVE(void, AndroidIap, addProduct)(JNIEnv *env, jobject self, jlong iap, jstring productId, jstring type, jstring title,
                                     jstring description, jstring price) {
  say(env, "AndroidIap.addProduct", "jsssss", iap, productId, type, title, description, price);
}
NATIVE(void, AndroidIap, clearProducts)(JNIEnv *env, jobject self, jlong iap, jint failResult) {
  say(env, "AndroidIap.clearProducts", "ji", iap, failResult);
}

CREATE(AndroidFacebook)
HANDLE(AndroidFacebook, destroy)
HANDLE(AndroidFacebook, permissionFailed)
HANDLE(AndroidFacebook, permissionSucceeded)
NATIVE(void, AndroidFacebook, fetchUserSucceeded)(JNIEnv *env, jobject self, jlong facebook, jstring id, jstring name) {
  say(env, "AndroidFacebook.fetchUserSucceeded", "jss", facebook, id, name);
}
HANDLE(AndroidFacebook, fetchUserFailed)
NATIVE(void, AndroidFacebook, startFriends)(JNIEnv *env, jobject self, jlong facebook, jint numFriends) {
  say(env, "AndroidFacebook.startFriends", "ji", facebook, numFriends);
}
NATIVE(void, AndroidFacebook, addFriend)(JNIEnv *env, jobject self, jlong facebook, jstring id, jstring name) {
  say(env, "AndroidFacebook.addFriend", "jss", facebook, id, name);
}
HANDLE(AndroidFacebook, fetchFriendsFailed)
HANDLE(AndroidFacebook, fetchFriendsSucceeded)
HANDLE(AndroidFacebook, postFailed)
HANDLE(AndroidFacebook, postSucceeded)
