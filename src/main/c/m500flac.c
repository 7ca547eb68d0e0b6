/*
 * JNI side of FlacNative: a libFLAC stream encoder that writes through a file descriptor the
 * caller owns. Writes go to an offset kept here (pwrite), so the seek and tell callbacks let
 * libFLAC rewrite STREAMINFO when the stream is finished. The descriptor is never closed here.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <unistd.h>
#include <FLAC/stream_encoder.h>

typedef struct {
    FLAC__StreamEncoder *enc;
    int fd;
    int channels;
    FLAC__uint64 pos;
    FLAC__int32 *buf;
    size_t bufLen;
} M500Flac;

static FLAC__StreamEncoderWriteStatus onWrite(const FLAC__StreamEncoder *e, const FLAC__byte data[],
        size_t bytes, uint32_t samples, uint32_t frame, void *client) {
    M500Flac *h = client;
    size_t done = 0;
    while (done < bytes) {
        ssize_t n = pwrite(h->fd, data + done, bytes - done, (off_t) (h->pos + done));
        if (n <= 0) return FLAC__STREAM_ENCODER_WRITE_STATUS_FATAL_ERROR;
        done += (size_t) n;
    }
    h->pos += bytes;
    return FLAC__STREAM_ENCODER_WRITE_STATUS_OK;
}

static FLAC__StreamEncoderSeekStatus onSeek(const FLAC__StreamEncoder *e, FLAC__uint64 offset, void *client) {
    ((M500Flac *) client)->pos = offset;
    return FLAC__STREAM_ENCODER_SEEK_STATUS_OK;
}

static FLAC__StreamEncoderTellStatus onTell(const FLAC__StreamEncoder *e, FLAC__uint64 *offset, void *client) {
    *offset = ((M500Flac *) client)->pos;
    return FLAC__STREAM_ENCODER_TELL_STATUS_OK;
}

static void release(M500Flac *h) {
    FLAC__stream_encoder_delete(h->enc);
    free(h->buf);
    free(h);
}

JNIEXPORT jlong JNICALL Java_com_ixrovik_m500_player_FlacNative_nativeOpen(JNIEnv *env, jobject self,
        jint fd, jint sampleRate, jint bitsPerSample, jint channels, jint level) {
    M500Flac *h = calloc(1, sizeof(M500Flac));
    if (h == NULL) return 0;
    h->fd = fd;
    h->channels = channels;
    h->enc = FLAC__stream_encoder_new();
    if (h->enc == NULL) { free(h); return 0; }
    FLAC__bool ok = FLAC__stream_encoder_set_verify(h->enc, true)
        && FLAC__stream_encoder_set_compression_level(h->enc, (uint32_t) level)
        && FLAC__stream_encoder_set_channels(h->enc, (uint32_t) channels)
        && FLAC__stream_encoder_set_bits_per_sample(h->enc, (uint32_t) bitsPerSample)
        && FLAC__stream_encoder_set_sample_rate(h->enc, (uint32_t) sampleRate);
    if (!ok || FLAC__stream_encoder_init_stream(h->enc, onWrite, onSeek, onTell, NULL, h)
            != FLAC__STREAM_ENCODER_INIT_STATUS_OK) {
        release(h);
        return 0;
    }
    return (jlong) (intptr_t) h;
}

JNIEXPORT jboolean JNICALL Java_com_ixrovik_m500_player_FlacNative_nativeWrite(JNIEnv *env, jobject self,
        jlong handle, jshortArray samples, jint n) {
    M500Flac *h = (M500Flac *) (intptr_t) handle;
    if (h == NULL || n < 0) return JNI_FALSE;
    if ((size_t) n > h->bufLen) {
        FLAC__int32 *grown = realloc(h->buf, (size_t) n * sizeof(FLAC__int32));
        if (grown == NULL) return JNI_FALSE;
        h->buf = grown;
        h->bufLen = (size_t) n;
    }
    jshort *s = (*env)->GetShortArrayElements(env, samples, NULL);
    if (s == NULL) return JNI_FALSE;
    for (jint i = 0; i < n; i++) h->buf[i] = s[i];
    (*env)->ReleaseShortArrayElements(env, samples, s, JNI_ABORT);
    return FLAC__stream_encoder_process_interleaved(h->enc, h->buf, (uint32_t) (n / h->channels))
        ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_ixrovik_m500_player_FlacNative_nativeFinish(JNIEnv *env, jobject self,
        jlong handle) {
    M500Flac *h = (M500Flac *) (intptr_t) handle;
    if (h == NULL) return JNI_FALSE;
    FLAC__bool ok = FLAC__stream_encoder_finish(h->enc);
    release(h);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_ixrovik_m500_player_FlacNative_nativeAbandon(JNIEnv *env, jobject self,
        jlong handle) {
    M500Flac *h = (M500Flac *) (intptr_t) handle;
    if (h == NULL) return;
    FLAC__stream_encoder_finish(h->enc);
    release(h);
}
