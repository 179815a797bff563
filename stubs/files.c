/*
 * Stand-in for the app's native drawing engine (libNativeLib.so), not the real engine: its file
 * natives. MDP and MDB here are layouts of the stand-in's own, not the real formats; numbers are
 * int32 or float32 in host byte order (little-endian on x86 and ARM), pixels uint32 ARGB.
 *
 * MDP: "SMDP", version 1, width, height, dpi, layer count, active layer, thumbnail width and
 *   height, the thumbnail's pixels (the merged image fitted in 256x256); then per layer, bottom
 *   first: name (256 bytes, NUL-padded UTF-8), visible, alpha, blend, clipping, lockAlpha, bpp,
 *   color, indent, folderOpen, effectType, effectPx, and width*height pixels unless bpp is 0.
 * MDB (one brush): "SMDB", version 1, size, opacity, minR (float), aa, softEdge, iriNuki,
 *   pressTrans, pressWidth, interpolate, mode, blend, symmetry, option[10], bitmapName and
 *   scriptName (256 bytes each, NUL-padded), bitmap width and height (0 0 for none), its pixels.
 * PSD: version 1, RGB 8 bits, written with raw channel data and a resolution resource (dpi);
 *   read with raw or PackBits data (RGB or grayscale; group dividers are dropped).
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <stddef.h>
#include "nativelib.h"

#define THUMB 256

static uint32_t *g_thumb;
static int g_thumbW, g_thumbH;

static const size_t LF[] = {
    offsetof(Layer, visible), offsetof(Layer, alpha), offsetof(Layer, blend),
    offsetof(Layer, clipping), offsetof(Layer, lockAlpha), offsetof(Layer, bpp),
    offsetof(Layer, color), offsetof(Layer, indent), offsetof(Layer, folderOpen),
    offsetof(Layer, effectType), offsetof(Layer, effectPx)
};
#define NLF 11

static FILE *jopen(JNIEnv *env, jstring s, const char *mode)
{
    const char *p = (*env)->GetStringUTFChars(env, s, NULL);
    FILE *f = fopen(p, mode);
    (*env)->ReleaseStringUTFChars(env, s, p);
    return f;
}

static int rd(FILE *f, void *p, size_t n) { return fread(p, 1, n, f) == n; }

static void thumb_fit(int w, int h, int *tw, int *th)
{
    int m = w > h ? w : h;
    *tw = w; *th = h;
    if (m > THUMB) {
        *tw = w * THUMB / m; *th = h * THUMB / m;
        if (*tw < 1) *tw = 1;
        if (*th < 1) *th = 1;
    }
}

static void set_thumb(uint32_t *t, int w, int h)
{
    free(g_thumb);
    if (!t) { t = calloc(1, 4); w = h = 1; }
    g_thumb = t; g_thumbW = w; g_thumbH = h;
}

static jintArray thumb_sizes(JNIEnv *env, int w, int h)
{
    jint v[4] = { g_thumbW, g_thumbH, w, h };
    jintArray a = (*env)->NewIntArray(env, 4);
    (*env)->SetIntArrayRegion(env, a, 0, 4, v);
    return a;
}

static void thumb_to(JNIEnv *env, jobject bmp)
{
    int w, h;
    bitmap_size(env, bmp, &w, &h);
    if (g_thumb && w == g_thumbW && h == g_thumbH) bitmap_set(env, bmp, g_thumb, w, h);
}

/* the w x h image src scaled (nearest) to a thumbnail that fits THUMB */
static void make_thumb(const uint32_t *src, int w, int h)
{
    int tw, th;
    thumb_fit(w, h, &tw, &th);
    uint32_t *t = malloc(4L * tw * th);
    for (int y = 0; y < th; y++)
        for (int x = 0; x < tw; x++)
            t[y * tw + x] = src[(long)y * h / th * w + (long)x * w / tw];
    set_thumb(t, tw, th);
}

/* ---- MDP ---- */

JNIEXPORT jint JNICALL JNIFN(nSaveMDP)(JNIEnv *env, jclass cls, jstring path, jboolean thumb)
{
    /* Every caller passes false and the gallery thumbnails every saved file: the thumbnail is
     * always written. */
    Doc *d = &g_doc;
    FILE *f = jopen(env, path, "wb");
    if (!f) return 1;
    int tw, th;
    thumb_fit(d->width, d->height, &tw, &th);
    uint32_t *t = malloc(4L * tw * th);
    doc_composite(t, tw, th, 0);
    int32_t hd[8] = { 1, d->width, d->height, d->dpi, d->num, d->active, tw, th };
    int ok = fwrite("SMDP", 1, 4, f) == 4 && fwrite(hd, 4, 8, f) == 8
        && fwrite(t, 4, (size_t)tw * th, f) == (size_t)tw * th;
    free(t);
    for (int i = 0; ok && i < d->num; i++) {
        Layer *l = d->layers[i];
        char name[256];
        int32_t v[NLF];
        strncpy(name, l->name, 255);
        name[255] = 0;
        for (int k = 0; k < NLF; k++) v[k] = *(int *)((char *)l + LF[k]);
        ok = fwrite(name, 1, 256, f) == 256 && fwrite(v, 4, NLF, f) == NLF;
        if (ok && l->bpp && l->pix)
            ok = fwrite(l->pix, 4, (size_t)d->width * d->height, f) == (size_t)d->width * d->height;
    }
    if (fclose(f) || !ok) return 2;
    return 0;
}

/* reads the header (hd: version, w, h, dpi, layers, active, thumb w, h) and leaves f at the
 * thumbnail */
static FILE *mdp_open(JNIEnv *env, jstring path, int32_t *hd)
{
    FILE *f = jopen(env, path, "rb");
    char m[4];
    if (f && rd(f, m, 4) && !memcmp(m, "SMDP", 4) && rd(f, hd, 32) && hd[1] > 0 && hd[2] > 0
            && hd[4] >= 0 && hd[4] < 65536 && hd[6] > 0 && hd[7] > 0 && (long)hd[1] * hd[2] < (1L << 28)
            && (long)hd[6] * hd[7] < (1L << 28))
        return f;
    if (f) fclose(f);
    return NULL;
}

JNIEXPORT jboolean JNICALL JNIFN(nOpenMDP)(JNIEnv *env, jclass cls, jstring path)
{
    int32_t hd[8];
    FILE *f = mdp_open(env, path, hd);
    if (!f) return JNI_FALSE;
    int n = hd[4], got = 0, ok = !fseek(f, 4L * hd[6] * hd[7], SEEK_CUR);
    Layer **ls = calloc(n + 1, sizeof(Layer *));
    for (; ok && got < n; got++) {
        char name[256];
        int32_t v[NLF];
        if (!rd(f, name, 256) || !rd(f, v, 4 * NLF)) { ok = 0; break; }
        name[255] = 0;
        Layer *l = ls[got] = layer_new(hd[1], hd[2], name, v[5]);
        for (int k = 0; k < NLF; k++) *(int *)((char *)l + LF[k]) = v[k];
        if (l->bpp && l->pix) ok = rd(f, l->pix, 4L * hd[1] * hd[2]);
    }
    fclose(f);
    if (!ok) {
        for (int i = 0; i < got; i++) if (ls[i]) layer_free(ls[i]);
        free(ls);
        return JNI_FALSE;
    }
    doc_reset(hd[1], hd[2], hd[3]);
    for (int i = 0; i < n; i++) doc_add_layer(ls[i]);
    free(ls);
    g_doc.active = hd[5] >= 0 && hd[5] < n ? hd[5] : n - 1;
    doc_after_load();
    return JNI_TRUE;
}

JNIEXPORT jintArray JNICALL JNIFN(nGetThumbSizeMDP)(JNIEnv *env, jclass cls, jstring path)
{
    int32_t hd[8];
    FILE *f = mdp_open(env, path, hd);
    if (!f) { set_thumb(NULL, 0, 0); return thumb_sizes(env, 0, 0); }
    uint32_t *t = malloc(4L * hd[6] * hd[7]);
    if (rd(f, t, 4L * hd[6] * hd[7])) set_thumb(t, hd[6], hd[7]);
    else { free(t); set_thumb(NULL, 0, 0); }
    fclose(f);
    return thumb_sizes(env, hd[1], hd[2]);
}

JNIEXPORT void JNICALL JNIFN(nGetThumbMDP)(JNIEnv *env, jclass cls, jobject bmp)
{
    thumb_to(env, bmp);
}

/* ---- PSD (big-endian) ---- */

static void be(FILE *f, uint32_t v, int n) { while (n--) putc(v >> (8 * n) & 255, f); }

static uint32_t gb(FILE *f, int n)
{
    uint32_t v = 0;
    while (n--) v = v << 8 | (getc(f) & 255);
    return v;
}

static int name_len(const Layer *l)
{
    size_t n = strlen(l->name);
    return n > 255 ? 255 : n;
}

JNIEXPORT jboolean JNICALL JNIFN(nSavePSD)(JNIEnv *env, jclass cls, jstring path)
{
    Doc *d = &g_doc;
    int w = d->width, h = d->height, np = 0;
    long px = (long)w * h, info = 2;
    FILE *f = jopen(env, path, "wb");
    if (!f) return JNI_FALSE;
    for (int i = 0; i < d->num; i++) {
        Layer *l = d->layers[i];
        if (!l->bpp || !l->pix) continue;
        np++;
        info += 66 + ((name_len(l) + 4) & ~3) + 4 * (2 + px);
    }
    fwrite("8BPS", 1, 4, f); be(f, 1, 2); be(f, 0, 4); be(f, 0, 2);
    be(f, 3, 2); be(f, h, 4); be(f, w, 4); be(f, 8, 2); be(f, 3, 2);
    be(f, 0, 4);                                          /* colour mode data */
    be(f, 28, 4); fwrite("8BIM", 1, 4, f); be(f, 0x3ED, 2); be(f, 0, 2); be(f, 16, 4);
    for (int k = 0; k < 2; k++) { be(f, d->dpi << 16, 4); be(f, 1, 2); be(f, 1, 2); }
    be(f, info + 8, 4); be(f, info, 4); be(f, np, 2);  /* info is even */
    for (int i = 0; i < d->num; i++) {
        Layer *l = d->layers[i];
        if (!l->bpp || !l->pix) continue;
        int len = name_len(l), pad = ((len + 4) & ~3) - len - 1;
        be(f, 0, 4); be(f, 0, 4); be(f, h, 4); be(f, w, 4); be(f, 4, 2);
        for (int c = -1; c < 3; c++) { be(f, c, 2); be(f, 2 + px, 4); }
        fwrite("8BIMnorm", 1, 8, f);
        be(f, l->alpha, 1); be(f, l->clipping ? 1 : 0, 1);
        be(f, (l->lockAlpha ? 1 : 0) | (l->visible ? 0 : 2), 1); be(f, 0, 1);
        be(f, 8 + len + 1 + pad, 4); be(f, 0, 4); be(f, 0, 4);
        be(f, len, 1); fwrite(l->name, 1, len, f); be(f, 0, pad);
    }
    uint8_t *pl = malloc(px);
    for (int i = 0; i < d->num; i++) {
        Layer *l = d->layers[i];
        if (!l->bpp || !l->pix) continue;
        for (int c = -1; c < 3; c++) {
            int s = c < 0 ? 24 : 16 - 8 * c;
            for (long p = 0; p < px; p++) pl[p] = l->pix[p] >> s;
            be(f, 0, 2); fwrite(pl, 1, px, f);
        }
    }
    be(f, 0, 4);                                          /* global layer mask info */
    uint32_t *m = malloc(4 * px);
    doc_composite(m, w, h, 0);
    be(f, 0, 2);
    for (int c = 0; c < 3; c++) {
        for (long p = 0; p < px; p++) {
            uint32_t a = m[p] >> 24, v = m[p] >> (16 - 8 * c) & 255;
            pl[p] = (v * a + 255 * (255 - a)) / 255;
        }
        fwrite(pl, 1, px, f);
    }
    free(m); free(pl);
    int err = ferror(f);
    return fclose(f) == 0 && !err;
}

typedef struct { int w, h, ch, nc, dpi; } PsdHead;

/* reads the header, colour mode data and resources; leaves f at the layer and mask section */
static FILE *psd_open(JNIEnv *env, jstring path, PsdHead *p)
{
    FILE *f = jopen(env, path, "rb");
    char m[4];
    if (!f) return NULL;
    if (!rd(f, m, 4) || memcmp(m, "8BPS", 4) || gb(f, 2) != 1 || fseek(f, 6, SEEK_CUR)) goto bad;
    p->ch = gb(f, 2); p->h = gb(f, 4); p->w = gb(f, 4);
    int depth = gb(f, 2), mode = gb(f, 2);
    p->nc = mode == 1 ? 1 : 3;
    p->dpi = 72;
    if (depth != 8 || (mode != 1 && mode != 3) || p->w <= 0 || p->h <= 0
            || (long)p->w * p->h >= (1L << 28) || fseek(f, gb(f, 4), SEEK_CUR)) goto bad;
    long end = gb(f, 4);
    end += ftell(f);
    while (ftell(f) + 12 <= end && !feof(f)) {
        fseek(f, 4, SEEK_CUR);
        int id = gb(f, 2), nl = gb(f, 1);
        fseek(f, nl + !(nl & 1), SEEK_CUR);           /* name padded to even */
        long sz = gb(f, 4), at = ftell(f);
        int dpi = id == 0x3ED && sz >= 4 ? gb(f, 4) >> 16 : 0;
        if (dpi > 0) p->dpi = dpi;
        fseek(f, at + sz + (sz & 1), SEEK_SET);
    }
    if (!feof(f) && !fseek(f, end, SEEK_SET)) return f;
bad:
    fclose(f);
    return NULL;
}

/* sets channel k (-1 alpha, else colour k of nc) of an ARGB pixel */
static void put(uint32_t *p, int k, int nc, uint32_t v)
{
    if (k < 0) *p = (*p & 0xffffff) | v << 24;
    else if (nc == 1) *p = (*p & 0xff000000) | v * 0x10101;
    else *p = (*p & ~(0xffu << (16 - 8 * k))) | v << (16 - 8 * k);
}

/* n bytes of one channel, raw (comp 0) or PackBits rows whose byte counts were skipped */
static int plane(FILE *f, int comp, long n, uint8_t *d)
{
    if (comp == 0) return rd(f, d, n);
    if (comp != 1) return 0;
    for (long i = 0; i < n; ) {
        int c = getc(f), v;
        if (c == EOF) return 0;
        if (c < 128) {
            for (int j = 0; j <= c; j++) if ((v = getc(f)) != EOF && i < n) d[i++] = v;
        } else if (c > 128) {
            v = getc(f);
            for (int j = 0; j < 257 - c && i < n; j++) d[i++] = v;
        }
    }
    return !feof(f);
}

/* the merged image after the layer and mask section, as ARGB */
static uint32_t *psd_merged(FILE *f, PsdHead *p)
{
    long px = (long)p->w * p->h;
    if (fseek(f, gb(f, 4), SEEK_CUR)) return NULL;
    int comp = gb(f, 2);
    if (comp == 1) fseek(f, 2L * p->ch * p->h, SEEK_CUR);
    uint32_t *m = malloc(4 * px);
    uint8_t *pl = malloc(px);
    for (long i = 0; i < px; i++) m[i] = 0xff000000;
    for (int c = 0; c < p->ch && c <= p->nc; c++) {
        if (!plane(f, comp, px, pl)) { free(m); m = NULL; break; }
        for (long i = 0; i < px; i++) put(m + i, c == p->nc ? -1 : c, p->nc, pl[i]);
    }
    free(pl);
    return m;
}

typedef struct { int t, l, b, r, n, skip; int id[16]; long len[16]; Layer *lay; } PsdRec;

JNIEXPORT jboolean JNICALL JNIFN(nOpenPSD)(JNIEnv *env, jclass cls, jstring path)
{
    PsdHead p;
    FILE *f = psd_open(env, path, &p);
    if (!f) return JNI_FALSE;
    long lm = ftell(f), lmlen = gb(f, 4), px = (long)p.w * p.h;
    int n = 0, ok = 1;
    PsdRec *r = NULL;
    if (lmlen >= 4 && gb(f, 4) >= 2) {
        n = (int16_t)gb(f, 2);
        if (n < 0) n = -n;
        r = calloc(n, sizeof(PsdRec));
    }
    for (int i = 0; ok && i < n; i++) {
        PsdRec *q = r + i;
        q->t = gb(f, 4); q->l = gb(f, 4); q->b = gb(f, 4); q->r = gb(f, 4); q->n = gb(f, 2);
        if (q->n > 16 || q->b < q->t || q->r < q->l
                || (long)(q->b - q->t) * (q->r - q->l) >= (1L << 28)) { ok = 0; break; }
        for (int c = 0; c < q->n; c++) { q->id[c] = (int16_t)gb(f, 2); q->len[c] = gb(f, 4); }
        fseek(f, 8, SEEK_CUR);
        int alpha = gb(f, 1), clip = gb(f, 1), flags = gb(f, 1);
        fseek(f, 1, SEEK_CUR);
        long end = gb(f, 4);
        end += ftell(f);
        fseek(f, gb(f, 4), SEEK_CUR);
        fseek(f, gb(f, 4), SEEK_CUR);
        char name[256];
        int nl = gb(f, 1);
        ok = rd(f, name, nl);
        name[nl] = 0;
        fseek(f, ((nl + 4) & ~3) - nl - 1, SEEK_CUR);
        while (ok && ftell(f) + 12 <= end) {
            char k[8];
            ok = rd(f, k, 8);
            long sz = gb(f, 4), at = ftell(f);
            if (!memcmp(k + 4, "lsct", 4) || !memcmp(k + 4, "lsdk", 4))
                q->skip = gb(f, 4) != 0;
            fseek(f, at + sz, SEEK_SET);
        }
        fseek(f, end, SEEK_SET);
        if (q->skip) continue;
        Layer *l = q->lay = layer_new(p.w, p.h, name, 32);
        l->alpha = alpha; l->clipping = clip != 0;
        l->lockAlpha = flags & 1; l->visible = !(flags & 2);
    }
    for (int i = 0; ok && i < n; i++) {
        PsdRec *q = r + i;
        int lw = q->r - q->l, lh = q->b - q->t;
        long lp = (long)lw * lh;
        uint32_t *b = malloc(4 * lp + 4);
        uint8_t *pl = malloc(lp + 1);
        for (long j = 0; j < lp; j++) b[j] = 0xff000000;
        for (int c = 0; ok && c < q->n; c++) {
            long at = ftell(f);
            int comp = gb(f, 2);
            if (q->lay && q->id[c] >= -1 && q->id[c] < p.nc) {
                if (comp == 1) fseek(f, 2L * lh, SEEK_CUR);
                ok = plane(f, comp, lp, pl);
                for (long j = 0; j < lp; j++) put(b + j, q->id[c], p.nc, pl[j]);
            }
            fseek(f, at + q->len[c], SEEK_SET);
        }
        for (int y = 0; q->lay && y < lh; y++)
            for (int x = 0; x < lw; x++)
                if (q->t + y >= 0 && q->t + y < p.h && q->l + x >= 0 && q->l + x < p.w)
                    q->lay->pix[(long)(q->t + y) * p.w + q->l + x] = b[(long)y * lw + x];
        free(b); free(pl);
    }
    Layer *one = NULL;
    int got = 0;
    for (int i = 0; i < n; i++) got += r[i].lay != NULL;
    if (ok && !got && !fseek(f, lm, SEEK_SET)) {
        uint32_t *m = psd_merged(f, &p);
        if (m) {
            one = layer_new(p.w, p.h, "Background", 32);
            memcpy(one->pix, m, 4 * px);
            free(m);
        } else ok = 0;
    }
    fclose(f);
    if (!ok) {
        for (int i = 0; i < n; i++) if (r[i].lay) layer_free(r[i].lay);
        free(r);
        return JNI_FALSE;
    }
    doc_reset(p.w, p.h, p.dpi);
    for (int i = 0; i < n; i++) if (r[i].lay) doc_add_layer(r[i].lay);
    if (one) doc_add_layer(one);
    free(r);
    g_doc.active = g_doc.num - 1;
    doc_after_load();
    return JNI_TRUE;
}

JNIEXPORT jintArray JNICALL JNIFN(nGetThumbSizePSD)(JNIEnv *env, jclass cls, jstring path)
{
    PsdHead p;
    FILE *f = psd_open(env, path, &p);
    uint32_t *m = f ? psd_merged(f, &p) : NULL;
    if (f) fclose(f);
    if (!m) { set_thumb(NULL, 0, 0); return thumb_sizes(env, 0, 0); }
    make_thumb(m, p.w, p.h);
    free(m);
    return thumb_sizes(env, p.w, p.h);
}

JNIEXPORT void JNICALL JNIFN(nGetThumbPSD)(JNIEnv *env, jclass cls, jobject bmp)
{
    thumb_to(env, bmp);
}

/* ---- MDB ---- */

JNIEXPORT jboolean JNICALL JNIFN(nImportMDB)(JNIEnv *env, jclass cls, jstring path,
        jstring bmpFolder, jstring texFolder)
{
    FILE *f = jopen(env, path, "rb");
    char m[4], names[512];
    int32_t v, iv[9 + BRUSH_OPTIONS], wh[2];
    float fv[3];
    uint32_t *bm = NULL;
    int ok = f && rd(f, m, 4) && !memcmp(m, "SMDB", 4) && rd(f, &v, 4) && rd(f, fv, 12)
        && rd(f, iv, sizeof iv) && rd(f, names, 512) && rd(f, wh, 8) && wh[0] >= 0 && wh[1] >= 0
        && (long)wh[0] * wh[1] < (1L << 24);
    if (ok && wh[0] && wh[1]) ok = rd(f, bm = malloc(4L * wh[0] * wh[1]), 4L * wh[0] * wh[1]);
    if (f) fclose(f);
    if (!ok) { free(bm); return JNI_FALSE; }
    Brush *b = &g_brush;
    b->size = fv[0]; b->opacity = fv[1]; b->minR = fv[2];
    b->aa = iv[0]; b->softEdge = iv[1]; b->iriNuki = iv[2]; b->pressTrans = iv[3];
    b->pressWidth = iv[4]; b->interpolate = iv[5]; b->mode = iv[6]; b->blend = iv[7];
    b->symmetry = iv[8];
    memcpy(b->option, iv + 9, sizeof b->option);
    memcpy(b->bitmapName, names, 256); b->bitmapName[255] = 0;
    memcpy(b->scriptName, names + 256, 256); b->scriptName[255] = 0;
    free(b->bitmap);
    b->bitmap = bm; b->bitmapW = bm ? wh[0] : 0; b->bitmapH = bm ? wh[1] : 0;
    return JNI_TRUE;
}
