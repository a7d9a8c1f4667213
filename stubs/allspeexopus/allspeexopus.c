/*
 * Stand-in for the native library "allspeexopus" (stubs/allspeexopus, named in the README): the
 * natives of kr.eltaria.coder.udp, written from their Java callers.
 *
 * Real work: texts between friends are sealed to the peer's X25519 key (basic_init, basic_tcp_1,
 * basic_tcp_2); a call agrees a session key by X25519 (r1, ipp, ipa) that seals in-session texts
 * with AES-256-GCM (t1, text_2) and voice frames with AES-256-CTR; voice is Opus.
 * Stand-in: the phone's microphone and speaker. Once audio starts (c2) a thread encodes a steady
 * tone in 20 ms frames and hands each 82-byte frame to udp.n1; frames from i1 are decrypted and
 * decoded, and the sound is discarded.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdint.h>
#include <string.h>
#include <unistd.h>
#include <opus/opus.h>
#include <openssl/evp.h>
#include <openssl/rand.h>
#include <openssl/sha.h>

#define OFFER_LEN 128  /* r1: 128 <= L <= 290 */
#define P1_LEN 270     /* basic_init: the public part is exactly 270 bytes */
#define TEXT_LEN 208   /* the longest text the input allows */
#define FRAME_LEN 82   /* voice datagram */
#define OPUS_MAX (FRAME_LEN - 9)

static unsigned char offer[OFFER_LEN];   /* callee: its last key offer */
static unsigned char own_priv[32];       /* callee: private key of that offer */
static unsigned char session_key[32];
static OpusEncoder *enc;
static OpusDecoder *dec;
static int rate = 16000;
static pthread_mutex_t audio_lock = PTHREAD_MUTEX_INITIALIZER;
static volatile int running;
static pthread_t mic;
static JavaVM *jvm;
static jclass cs_class;
static jfieldID worker_field;
static jmethodID n1_method;

static void x25519_pub(const unsigned char *priv, unsigned char *pub)
{
    EVP_PKEY *k = EVP_PKEY_new_raw_private_key(EVP_PKEY_X25519, NULL, priv, 32);
    size_t n = 32;
    EVP_PKEY_get_raw_public_key(k, pub, &n);
    EVP_PKEY_free(k);
}

static void x25519(const unsigned char *priv, const unsigned char *peer, unsigned char *out)
{
    EVP_PKEY *k = EVP_PKEY_new_raw_private_key(EVP_PKEY_X25519, NULL, priv, 32);
    EVP_PKEY *p = EVP_PKEY_new_raw_public_key(EVP_PKEY_X25519, NULL, peer, 32);
    EVP_PKEY_CTX *c = EVP_PKEY_CTX_new(k, NULL);
    size_t n = 32;
    memset(out, 0, 32);
    if (c && p && EVP_PKEY_derive_init(c) > 0 && EVP_PKEY_derive_set_peer(c, p) > 0)
        EVP_PKEY_derive(c, out, &n);
    EVP_PKEY_CTX_free(c);
    EVP_PKEY_free(p);
    EVP_PKEY_free(k);
}

/* key = SHA-256(shared | a | b) */
static void kdf(const unsigned char *shared, const unsigned char *a, int alen, const unsigned char *b, unsigned char *key)
{
    unsigned char buf[32 + 290 + 32];
    memcpy(buf, shared, 32);
    memcpy(buf + 32, a, alen);
    memcpy(buf + 32 + alen, b, 32);
    SHA256(buf, 64 + alen, key);
}

/* AES-256-GCM with a 12-byte iv; 0 when a decryption's tag does not match */
static int gcm(int encrypt, const unsigned char *key, const unsigned char *iv, const unsigned char *in, int len,
               unsigned char *out, unsigned char *tag)
{
    EVP_CIPHER_CTX *c = EVP_CIPHER_CTX_new();
    int n, ok = EVP_CipherInit_ex(c, EVP_aes_256_gcm(), NULL, key, iv, encrypt) > 0;
    if (!encrypt)
        EVP_CIPHER_CTX_ctrl(c, EVP_CTRL_GCM_SET_TAG, 16, tag);
    ok = ok && EVP_CipherUpdate(c, out, &n, in, len) > 0 && EVP_CipherFinal_ex(c, out + n, &n) > 0;
    if (encrypt && ok)
        EVP_CIPHER_CTX_ctrl(c, EVP_CTRL_GCM_GET_TAG, 16, tag);
    EVP_CIPHER_CTX_free(c);
    return ok;
}

/* AES-256-CTR, the same call both ways; the iv is 8 bytes of the frame, then zeros */
static void ctr(const unsigned char *nonce, const unsigned char *in, int len, unsigned char *out)
{
    unsigned char iv[16] = {0};
    int n;
    EVP_CIPHER_CTX *c = EVP_CIPHER_CTX_new();
    memcpy(iv, nonce, 8);
    EVP_EncryptInit_ex(c, EVP_aes_256_ctr(), NULL, session_key, iv);
    EVP_EncryptUpdate(c, out, &n, in, len);
    EVP_CIPHER_CTX_free(c);
}

static jbyteArray to_java(JNIEnv *env, const unsigned char *p, int n)
{
    jbyteArray a = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, a, 0, n, (const jbyte *) p);
    return a;
}

/* copies at most max bytes of a into p, zero-filling the rest; returns the length of a */
static int from_java(JNIEnv *env, jbyteArray a, unsigned char *p, int max)
{
    int n = a ? (*env)->GetArrayLength(env, a) : 0;
    memset(p, 0, max);
    (*env)->GetByteArrayRegion(env, a, 0, n < max ? n : max, (jbyte *) p);
    return n;
}

JNIEXPORT void JNICALL Java_kr_eltaria_coder_udp_init_1ndk(JNIEnv *env, jclass cls)
{
    (*env)->GetJavaVM(env, &jvm);
}

/* mixes one sensor value into a table entry; 0 leaves the entry as it is */
JNIEXPORT jint JNICALL Java_kr_eltaria_coder_udp_convert_1float_1xor(JNIEnv *env, jclass cls, jfloat v, jint k)
{
    uint32_t b, r;
    memcpy(&b, &v, 4);
    r = (uint32_t) k ^ (b * 2654435761u);
    return (jint) ((r << 7) | (r >> 25));
}

/* callee's key offer: an X25519 public key, then random bytes, from the table and the system's randomness */
JNIEXPORT jbyteArray JNICALL Java_kr_eltaria_coder_udp_r1(JNIEnv *env, jclass cls, jintArray table, jint mode)
{
    int i, n = (*env)->GetArrayLength(env, table);
    jint t[n + 8];
    (*env)->GetIntArrayRegion(env, table, 0, n, t);
    RAND_bytes((unsigned char *) (t + n), 32);
    SHA256((unsigned char *) t, sizeof(t), own_priv);
    for (i = 0; i < n; i++)
        t[i] = t[i] * 1103515245 + own_priv[i % 32];
    (*env)->SetIntArrayRegion(env, table, 0, n, t);
    x25519_pub(own_priv, offer);
    RAND_bytes(offer + 32, OFFER_LEN - 32);
    return to_java(env, offer, OFFER_LEN);
}

/* caller: answers the offer with its own public key and takes the session key;
   [0..1] plen (0, LE), then 272 bytes */
JNIEXPORT jbyteArray JNICALL Java_kr_eltaria_coder_udp_ipp(JNIEnv *env, jclass cls, jbyteArray block, jbyte al)
{
    unsigned char got[290], priv[32], shared[32], out[274] = {0};
    int len = 256 + al;
    if (len < 32 || len > 290)
        return NULL;
    from_java(env, block, got, len);
    RAND_bytes(priv, 32);
    x25519_pub(priv, out + 2);
    x25519(priv, got, shared);
    kdf(shared, got, len, out + 2, session_key);
    return to_java(env, out, sizeof(out));
}

/* callee: takes the session key from the caller's answer */
JNIEXPORT void JNICALL Java_kr_eltaria_coder_udp_ipa(JNIEnv *env, jclass cls, jbyteArray block, jint len)
{
    unsigned char got[290], shared[32];
    from_java(env, block, got, sizeof(got));
    x25519(own_priv, got, shared);
    kdf(shared, offer, OFFER_LEN, got, session_key);
}

/* in-session text: [0..11] iv, [12..27] tag, [28..255] the first 228 bytes of the block */
JNIEXPORT jbyteArray JNICALL Java_kr_eltaria_coder_udp_t1(JNIEnv *env, jclass cls, jbyteArray block)
{
    unsigned char in[228], out[256];
    from_java(env, block, in, sizeof(in));
    RAND_bytes(out, 12);
    gcm(1, session_key, out, in, sizeof(in), out + 28, out + 12);
    return to_java(env, out, sizeof(out));
}

JNIEXPORT jbyteArray JNICALL Java_kr_eltaria_coder_udp_text_12(JNIEnv *env, jclass cls, jbyteArray block)
{
    unsigned char in[256], out[228];
    from_java(env, block, in, sizeof(in));
    if (!gcm(0, session_key, in, in + 28, sizeof(out), out, in + 12))
        return NULL;
    return to_java(env, out, sizeof(out));
}

/* key pair from the seed: [0..269] public part (X25519 key, then zeros), [270..301] private key */
JNIEXPORT jbyteArray JNICALL Java_kr_eltaria_coder_udp_basic_1init(JNIEnv *env, jclass cls, jbyteArray seed)
{
    unsigned char s[128], out[P1_LEN + 32] = {0};
    int n = from_java(env, seed, s, sizeof(s));
    SHA256(s, n < 128 ? n : 128, out + P1_LEN);
    x25519_pub(out + P1_LEN, out);
    return to_java(env, out, sizeof(out));
}

/* seals a text to the peer's public part: [0..31] ephemeral key, [32..47] tag, [48..255] text */
JNIEXPORT jbyteArray JNICALL Java_kr_eltaria_coder_udp_basic_1tcp_11(JNIEnv *env, jclass cls, jbyteArray peer, jbyteArray text)
{
    unsigned char pub[32], t[TEXT_LEN], priv[32], shared[32], key[32], iv[12] = {0}, out[256];
    from_java(env, peer, pub, 32);
    from_java(env, text, t, TEXT_LEN);
    RAND_bytes(priv, 32);
    x25519_pub(priv, out);
    x25519(priv, pub, shared);
    kdf(shared, out, 32, pub, key);
    gcm(1, key, iv, t, TEXT_LEN, out + 48, out + 32);
    return to_java(env, out, sizeof(out));
}

/* opens a sealed text with the own private part; a single 0 byte when it was sealed to another key */
JNIEXPORT jbyteArray JNICALL Java_kr_eltaria_coder_udp_basic_1tcp_12(JNIEnv *env, jclass cls, jbyteArray p2, jbyteArray data)
{
    unsigned char priv[32], pub[32], in[256], shared[32], key[32], iv[12] = {0}, out[TEXT_LEN], wrong = 0;
    from_java(env, p2, priv, 32);
    from_java(env, data, in, sizeof(in));
    x25519_pub(priv, pub);
    x25519(priv, in, shared);
    kdf(shared, in, 32, pub, key);
    if (!gcm(0, key, iv, in + 48, TEXT_LEN, out, in + 32))
        return to_java(env, &wrong, 1);
    return to_java(env, out, TEXT_LEN);
}

JNIEXPORT void JNICALL Java_kr_eltaria_coder_udp_create_1audio(JNIEnv *env, jclass cls, jint sr)
{
    int err;
    pthread_mutex_lock(&audio_lock);
    if (enc)
        opus_encoder_destroy(enc);
    if (dec)
        opus_decoder_destroy(dec);
    rate = sr;
    enc = opus_encoder_create(sr, 1, OPUS_APPLICATION_VOIP, &err);
    dec = opus_decoder_create(sr, 1, &err);
    pthread_mutex_unlock(&audio_lock);
}

/* the speaker route (103 earpiece, 104 speaker) has no meaning for the stand-in speaker */
JNIEXPORT void JNICALL Java_kr_eltaria_coder_udp_createBufferQueueAudioPlayer(JNIEnv *env, jclass cls, jint mode, jint index)
{
}

JNIEXPORT jboolean JNICALL Java_kr_eltaria_coder_udp_c1(JNIEnv *env, jclass cls, jint mode, jint index)
{
    return enc && dec ? JNI_TRUE : JNI_FALSE;
}

/* the microphone: a 440 Hz tone, 20 ms a frame, each frame sealed and handed to udp.n1 */
static void *mic_loop(void *arg)
{
    JNIEnv *env;
    opus_int16 pcm[960];
    unsigned char packet[OPUS_MAX], frame[FRAME_LEN];
    long t = 0;
    int i, n;
    (*jvm)->AttachCurrentThread(jvm, (void **) &env, NULL);
    while (running) {
        int samples = rate / 50;
        for (i = 0; i < samples; i++, t++)
            pcm[i] = (opus_int16) (8000 * sin(2 * M_PI * 440 * t / rate));
        pthread_mutex_lock(&audio_lock);
        n = enc ? opus_encode(enc, pcm, samples, packet, OPUS_MAX) : -1;
        pthread_mutex_unlock(&audio_lock);
        if (n > 0) {
            memset(frame, 0, FRAME_LEN);
            RAND_bytes(frame, 8);
            frame[8] = (unsigned char) n;
            ctr(frame, packet, n, frame + 9);
            jobject worker = (*env)->GetStaticObjectField(env, cs_class, worker_field);
            if (worker) {
                jbyteArray a = to_java(env, frame, FRAME_LEN);
                (*env)->CallVoidMethod(env, worker, n1_method, a);
                (*env)->ExceptionClear(env);
                (*env)->DeleteLocalRef(env, a);
                (*env)->DeleteLocalRef(env, worker);
            }
        }
        usleep(20000);
    }
    (*jvm)->DetachCurrentThread(jvm);
    return NULL;
}

JNIEXPORT void JNICALL Java_kr_eltaria_coder_udp_c2(JNIEnv *env, jclass cls)
{
    if (running)
        return;
    if (!cs_class) {
        cs_class = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "kr/eltaria/coder/cs"));
        worker_field = (*env)->GetStaticFieldID(env, cs_class, "udpWorker", "Lkr/eltaria/coder/udp;");
        n1_method = (*env)->GetMethodID(env, cls, "n1", "([B)V");
    }
    running = 1;
    pthread_create(&mic, NULL, mic_loop, NULL);
}

JNIEXPORT void JNICALL Java_kr_eltaria_coder_udp_s3(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&audio_lock);
    int was = running;
    running = 0;
    pthread_mutex_unlock(&audio_lock);
    if (was)
        pthread_join(mic, NULL);
}

/* the speaker: a received frame is opened and decoded; the sound goes nowhere */
JNIEXPORT void JNICALL Java_kr_eltaria_coder_udp_i1(JNIEnv *env, jclass cls, jbyteArray block)
{
    unsigned char frame[FRAME_LEN], packet[OPUS_MAX];
    opus_int16 pcm[5760];
    from_java(env, block, frame, FRAME_LEN);
    if (frame[8] == 0 || frame[8] > OPUS_MAX)
        return;
    ctr(frame, frame + 9, frame[8], packet);
    pthread_mutex_lock(&audio_lock);
    int decoded = dec ? opus_decode(dec, packet, frame[8], pcm, 5760, 0) : 0;
    pthread_mutex_unlock(&audio_lock);
    (void) decoded;
}
