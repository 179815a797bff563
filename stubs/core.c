/*
 * Stand-in for the app's native drawing engine (libNativeLib.so), not the engine: a plain document
 * model in C behind CanvasActivity's natives (the file natives are in files.c). Layers are bottom
 * first; a folder's children lie just below it with a deeper indent. Normal blend only, brushes
 * lay round dabs. Undo keeps the before-pixels of a box, a layer list, or a layer's properties.
 */
#include "nativelib.h"
#include <math.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define NAT(type, name) JNIEXPORT type JNICALL JNIFN(name)(JNIEnv *env, jclass cls
#define W g_doc.width
#define H g_doc.height
#define NPX ((size_t)g_doc.width * g_doc.height)
#define L(i) g_doc.layers[i]
#define ACT (g_doc.num ? L(g_doc.active) : NULL)
#define LI(i) ((i) >= 0 && (i) < g_doc.num ? L(i) : NULL)
#define CA(p) ((int)((p) >> 24))
#define CR(p) ((int)((p) >> 16 & 255))
#define CG(p) ((int)((p) >> 8 & 255))
#define CB(p) ((int)((p) & 255))
#define MAXLAYERS 256
#define PI 3.14159265f

Doc g_doc;
Brush g_brush = { 10, 1, 0, 1 };

typedef struct { int x0, y0, x1, y1; } Box;
static const Box NOBOX;
static struct { float zoom, rot, cx, cy; int mirror, vw, vh; } V = { 1 };
static int g_tool, g_fore, g_back = 0xffffff, g_checker, g_changed, g_ants, g_selop, g_selmode, g_snap,
    g_gradmode, g_gradfill, g_bucketext, g_bucketaa = 1, g_updirty, g_viewaa, g_multi, g_grid,
    g_showupd, g_anchor, g_correct, g_navw = 1, g_navh = 1;
static float g_gamma = 1, g_snapv[14], g_nz = 1, g_nox, g_noy;
static char g_dirs[4][512], g_lang[16];
static uint8_t *g_sel;                     /* selection mask, 0 or 255 per pixel; NULL for none */
static uint32_t *g_prev; static Layer *g_prevl;   /* filter preview of a layer */
static struct { uint32_t *pix; int x, y, w, h; } g_clip;
static Box g_dirty;
static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
/* lifted pixels of a transform or of the move tool, drawn at dx, dy over their layer */
static struct { int on, transform, sel, dx, dy; uint32_t *orig, *pix; Layer *l; } FL;

static void *memdup(const void *p, size_t n) { void *q = malloc(n); memcpy(q, p, n); return q; }
static int clampi(int v, int lo, int hi) { return v < lo ? lo : v > hi ? hi : v; }
static int bempty(Box b) { return b.x0 >= b.x1 || b.y0 >= b.y1; }
static void bunion(Box *a, Box b)
{
    if (bempty(b)) return;
    if (bempty(*a)) { *a = b; return; }
    a->x0 = b.x0 < a->x0 ? b.x0 : a->x0;
    a->y0 = b.y0 < a->y0 ? b.y0 : a->y0;
    a->x1 = b.x1 > a->x1 ? b.x1 : a->x1;
    a->y1 = b.y1 > a->y1 ? b.y1 : a->y1;
}
static Box bfull(void) { Box b = { 0, 0, W, H }; return b; }

static uint32_t argb(int a, int r, int g, int b) { return (uint32_t)a << 24 | r << 16 | g << 8 | b; }
static uint32_t over(uint32_t s, uint32_t d)
{
    int sa = CA(s), k, oa;
    if (sa == 255 || !CA(d)) return s;
    if (!sa) return d;
    k = CA(d) * (255 - sa) / 255;
    oa = sa + k;
    return argb(oa, (CR(s) * sa + CR(d) * k) / oa, (CG(s) * sa + CG(d) * k) / oa, (CB(s) * sa + CB(d) * k) / oa);
}
static uint32_t mixc(uint32_t a, uint32_t b, int f)
{
    return argb(CA(a) + (CA(b) - CA(a)) * f / 255, CR(a) + (CR(b) - CR(a)) * f / 255,
                CG(a) + (CG(b) - CG(a)) * f / 255, CB(a) + (CB(b) - CB(a)) * f / 255);
}
static uint32_t alpha_mul(uint32_t p, int m) { return (uint32_t)(CA(p) * m / 255) << 24 | (p & 0xffffff); }
static uint32_t paper(int x, int y, int cell) { return ((x / cell + y / cell) & 1) ? 0xffd8d8d8 : 0xffffffff; }

/* ---- JNI helpers ---- */

void bitmap_size(JNIEnv *env, jobject bmp, int *w, int *h)
{
    jclass c = (*env)->GetObjectClass(env, bmp);
    *w = (*env)->CallIntMethod(env, bmp, (*env)->GetMethodID(env, c, "getWidth", "()I"));
    *h = (*env)->CallIntMethod(env, bmp, (*env)->GetMethodID(env, c, "getHeight", "()I"));
    (*env)->DeleteLocalRef(env, c);
}
static void bmp_io(JNIEnv *env, jobject bmp, uint32_t *buf, int x, int y, int w, int h, int set)
{
    jclass c = (*env)->GetObjectClass(env, bmp);
    jintArray a = (*env)->NewIntArray(env, w * h);
    jmethodID m = (*env)->GetMethodID(env, c, set ? "setPixels" : "getPixels", "([IIIIIII)V");
    if (set) (*env)->SetIntArrayRegion(env, a, 0, w * h, (jint *)buf);
    (*env)->CallVoidMethod(env, bmp, m, a, 0, w, x, y, w, h);
    if (!set) (*env)->GetIntArrayRegion(env, a, 0, w * h, (jint *)buf);
    (*env)->DeleteLocalRef(env, a);
    (*env)->DeleteLocalRef(env, c);
}
void bitmap_get(JNIEnv *env, jobject bmp, uint32_t *out, int w, int h) { bmp_io(env, bmp, out, 0, 0, w, h, 0); }
void bitmap_set(JNIEnv *env, jobject bmp, const uint32_t *in, int w, int h) { bmp_io(env, bmp, (uint32_t *)in, 0, 0, w, h, 1); }
static jintArray iarr(JNIEnv *env, const int *v, int n)
{
    jintArray a = (*env)->NewIntArray(env, n);
    (*env)->SetIntArrayRegion(env, a, 0, n, (const jint *)v);
    return a;
}
static jfloatArray farr(JNIEnv *env, const float *v, int n)
{
    jfloatArray a = (*env)->NewFloatArray(env, n);
    (*env)->SetFloatArrayRegion(env, a, 0, n, v);
    return a;
}
static void jstr(JNIEnv *env, jstring s, char *out, size_t n)
{
    const char *c;
    out[0] = 0;
    if (!s) return;
    c = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(out, n, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
}

/* ---- layers and the document ---- */

Layer *layer_new(int w, int h, const char *name, int bpp)
{
    Layer *l = calloc(1, sizeof(Layer));
    snprintf(l->name, sizeof l->name, "%s", name ? name : "");
    l->visible = 1;
    l->alpha = 255;
    l->bpp = bpp;
    l->blend = bpp ? 1 : 0;
    l->folderOpen = 1;
    if (bpp) l->pix = calloc((size_t)w * h, 4);
    return l;
}
void layer_free(Layer *l)
{
    if (!l) return;
    free(l->pix);
    free(l);
}
static Layer *lref(Layer *l) { l->refs++; return l; }
static void lunref(Layer *l) { if (l && --l->refs <= 0) layer_free(l); }
static Layer *layer_copy(const Layer *s, int withpix)
{
    Layer *l = memdup(s, sizeof *s);
    l->refs = 0;
    l->pix = s->pix && withpix ? memdup(s->pix, NPX * 4) : NULL;
    return l;
}
static void recolor(Layer *l)
{
    size_t i;
    if (l->pix && (l->bpp == 8 || l->bpp == 1))
        for (i = 0; i < NPX; i++) l->pix[i] = (l->pix[i] & 0xff000000) | (l->color & 0xffffff);
}
static void doc_insert(int at, Layer *l)
{
    if (g_doc.num == g_doc.cap) {
        g_doc.cap = g_doc.cap ? g_doc.cap * 2 : 8;
        g_doc.layers = realloc(g_doc.layers, g_doc.cap * sizeof(Layer *));
    }
    memmove(&L(at + 1), &L(at), (g_doc.num - at) * sizeof(Layer *));
    L(at) = lref(l);
    g_doc.num++;
}
static void doc_remove(int at)
{
    lunref(L(at));
    g_doc.num--;
    memmove(&L(at), &L(at + 1), (g_doc.num - at) * sizeof(Layer *));
}
static void doc_replace(int at, Layer *l) { lref(l); lunref(L(at)); L(at) = l; }
void doc_add_layer(Layer *l) { doc_insert(g_doc.num, l); }
void doc_mark_changed(void) { g_changed = 1; }

/* folder tree: parent is the first layer above with a smaller indent */
static int parent(int i)
{
    int j;
    for (j = i + 1; j < g_doc.num; j++)
        if (L(j)->indent < L(i)->indent) return j;
    return -1;
}
static int bstart(int i)      /* lowest index of the block a layer heads (itself plus a folder's children) */
{
    int s = i;
    if (!L(i)->bpp)
        while (s > 0 && L(s - 1)->indent > L(i)->indent) s--;
    return s;
}
static int sib_up(int a)      /* head of the sibling block above, or -1 */
{
    int e = a + 1;
    while (e < g_doc.num && L(e)->indent > L(a)->indent) e++;
    return e < g_doc.num && L(e)->indent == L(a)->indent ? e : -1;
}
static int sib_down(int a)
{
    int d = bstart(a) - 1;
    return d >= 0 && L(d)->indent == L(a)->indent ? d : -1;
}
static int hidden(int i)
{
    int j;
    for (j = parent(i); j >= 0; j = parent(j))
        if (!L(j)->folderOpen) return 1;
    return 0;
}

/* ---- undo history ---- */

enum { R_RECT, R_DOC, R_PROP };
typedef struct {
    int type, kind, x, y, w, h, num, cap, dw, dh, dpi, act;
    Layer *l, **ls, p;
    uint32_t *pix;
    int *ind;       /* indents of ls: moves change them in place */
} Rec;
#define HMAX 64
#define HBYTES ((size_t)384 << 20)
static Rec g_hist[HMAX];
static int g_hn, g_hpos;

static void rec_free(Rec *r)
{
    int i;
    if (r->type == R_DOC) {
        for (i = 0; i < r->num; i++) lunref(r->ls[i]);
        free(r->ls);
    } else lunref(r->l);
    free(r->pix);
    free(r->ind);
}
static void hist_drop_first(void)
{
    rec_free(&g_hist[0]);
    memmove(g_hist, g_hist + 1, --g_hn * sizeof(Rec));
    g_hpos--;
}
static void hist_clear(void)
{
    while (g_hn) rec_free(&g_hist[--g_hn]);
    g_hpos = 0;
}
static Rec *rec_push(int type, int kind)
{
    Rec *r;
    while (g_hn > g_hpos) rec_free(&g_hist[--g_hn]);
    if (g_hn == HMAX) hist_drop_first();
    r = &g_hist[g_hn++];
    g_hpos = g_hn;
    memset(r, 0, sizeof *r);
    r->type = type;
    r->kind = kind;
    g_changed = 1;
    return r;
}
static void snap_doc(int kind)
{
    Rec *r = rec_push(R_DOC, kind);
    int i;
    r->ls = malloc((g_doc.num + 1) * sizeof(Layer *));
    r->ind = malloc((g_doc.num + 1) * sizeof(int));
    for (i = 0; i < g_doc.num; i++) {
        r->ls[i] = lref(L(i));
        r->ind[i] = L(i)->indent;
    }
    r->num = g_doc.num;
    r->cap = g_doc.num + 1;
    r->dw = W;
    r->dh = H;
    r->dpi = g_doc.dpi;
    r->act = g_doc.active;
}
static void snap_rect(Layer *l, const uint32_t *before, Box b, int kind)
{
    Rec *r;
    size_t sum = 0;
    int y, i;
    b.x0 = clampi(b.x0, 0, W); b.x1 = clampi(b.x1, 0, W);
    b.y0 = clampi(b.y0, 0, H); b.y1 = clampi(b.y1, 0, H);
    if (bempty(b)) return;
    r = rec_push(R_RECT, kind);
    r->l = lref(l);
    r->x = b.x0; r->y = b.y0; r->w = b.x1 - b.x0; r->h = b.y1 - b.y0;
    r->pix = malloc((size_t)r->w * r->h * 4);
    for (y = 0; y < r->h; y++)
        memcpy(r->pix + (size_t)y * r->w, before + (size_t)(r->y + y) * W + r->x, r->w * 4);
    for (i = 0; i < g_hn; i++) sum += (size_t)g_hist[i].w * g_hist[i].h * 4;
    while (g_hn > 1 && sum > HBYTES) {
        sum -= (size_t)g_hist[0].w * g_hist[0].h * 4;
        hist_drop_first();
    }
}
static void snap_prop(Layer *l)
{
    Rec *r = rec_push(R_PROP, 30);
    r->l = lref(l);
    r->p = *l;
}
static void rec_swap(Rec *r)
{
    int y;
    if (r->type == R_RECT) {
        uint32_t *t = malloc(r->w * 4);
        for (y = 0; y < r->h; y++) {
            uint32_t *a = r->l->pix + (size_t)(r->y + y) * W + r->x, *b = r->pix + (size_t)y * r->w;
            memcpy(t, a, r->w * 4);
            memcpy(a, b, r->w * 4);
            memcpy(b, t, r->w * 4);
        }
        free(t);
    } else if (r->type == R_PROP) {
        Layer *l = r->l, t = *l;
        memcpy(l->name, r->p.name, sizeof l->name);
        l->alpha = r->p.alpha;
        l->blend = r->p.blend;
        l->clipping = r->p.clipping;
        l->color = r->p.color;
        l->effectType = r->p.effectType;
        l->effectPx = r->p.effectPx;
        r->p = t;
        recolor(l);
    } else {
        Layer **ls = g_doc.layers;
        int n = g_doc.num, c = g_doc.cap, w = W, h = H, d = g_doc.dpi, a = g_doc.active, *ind = malloc((n + 1) * sizeof(int));
        for (y = 0; y < n; y++) ind[y] = L(y)->indent;
        g_doc.layers = r->ls; g_doc.num = r->num; g_doc.cap = r->cap;
        W = r->dw; H = r->dh; g_doc.dpi = r->dpi; g_doc.active = r->act;
        for (y = 0; y < g_doc.num; y++) L(y)->indent = r->ind[y];
        free(r->ind);
        r->ls = ls; r->num = n; r->cap = c; r->dw = w; r->dh = h; r->dpi = d; r->act = a; r->ind = ind;
        if (w != W || h != H) {
            free(g_sel);
            g_sel = NULL;
        }
    }
}

/* ---- view ---- */

static float clampz(float z) { return z < 1 / 64.f ? 1 / 64.f : z > 64 ? 64 : z; }
static void cli2img(float x, float y, float *ix, float *iy)
{
    float p = V.mirror ? V.rot : -V.rot, c = cosf(p), s = sinf(p);
    float ux = (x - V.cx) / V.zoom, uy = (y - V.cy) / V.zoom;
    *ix = c * ux + s * uy + W * .5f;
    *iy = -s * ux + c * uy + H * .5f;
    if (V.mirror) *ix = W - *ix;
}
static void img2cli(float ix, float iy, float *x, float *y)
{
    float p = V.mirror ? V.rot : -V.rot, c = cosf(p), s = sinf(p);
    float dx = (V.mirror ? W - ix : ix) - W * .5f, dy = iy - H * .5f;
    *x = V.cx + V.zoom * (c * dx - s * dy);
    *y = V.cy + V.zoom * (s * dx + c * dy);
}
static void view_place(float ix, float iy, float x, float y)   /* puts an image point at a client point */
{
    float px, py;
    V.cx = V.cy = 0;
    img2cli(ix, iy, &px, &py);
    V.cx = x - px;
    V.cy = y - py;
}
static void view_center(float *ix, float *iy) { cli2img(V.vw * .5f, V.vh * .5f, ix, iy); }
static void fit(void)
{
    V.rot = 0;
    V.zoom = V.vw > 0 && V.vh > 0 ? clampz(fminf((float)V.vw / W, (float)V.vh / H)) : 1;
    V.cx = V.vw * .5f;
    V.cy = V.vh * .5f;
}

/* ---- compositing and painting the view ---- */

typedef struct { const uint32_t *pix; int a, base, fl; } RL;

static uint32_t rl_px(const RL *r, int x, int y)
{
    uint32_t p = r->pix[(size_t)y * W + x];
    if (r->fl) {
        int fx = x - FL.dx, fy = y - FL.dy;
        if (fx >= 0 && fy >= 0 && fx < W && fy < H) p = over(FL.pix[(size_t)fy * W + fx], p);
    }
    return p;
}
/* the visible pixel layers of lo..hi with their alpha through the folders up to hi, and clip bases */
static int rl_build(RL *rl, int lo, int hi)
{
    int i, j, n = 0, *map = malloc(sizeof(int) * (g_doc.num + 1));
    for (i = lo; i <= hi; i++) {
        Layer *l = L(i);
        int a = l->visible ? l->alpha : 0, base = -1;
        map[i] = -1;
        if (!l->bpp) continue;
        for (j = parent(i); j >= 0 && j <= hi && a; j = parent(j)) a = L(j)->visible ? a * L(j)->alpha / 255 : 0;
        if (l->clipping) {
            for (j = i - 1; j >= lo && L(j)->indent == l->indent && L(j)->bpp && L(j)->clipping; j--)
                continue;
            if (j >= lo && L(j)->indent == l->indent && L(j)->bpp) {
                base = map[j];
                if (base < 0) a = 0;
            }
        }
        if (a <= 0) continue;
        rl[n].pix = l == g_prevl && g_prev ? g_prev : l->pix;
        rl[n].a = a;
        rl[n].base = base;
        rl[n].fl = FL.on && l == FL.l;
        map[i] = n++;
    }
    free(map);
    return n;
}
static uint32_t comp_px(const RL *rl, int n, int x, int y)
{
    float a = 0, r = 0, g = 0, b = 0;
    int i;
    for (i = 0; i < n; i++) {
        uint32_t p = rl_px(&rl[i], x, y);
        float s = CA(p) * rl[i].a / 65025.f;
        if (rl[i].base >= 0) s *= CA(rl_px(&rl[rl[i].base], x, y)) / 255.f;
        if (s <= 0) continue;
        r = CR(p) * s + r * (1 - s);
        g = CG(p) * s + g * (1 - s);
        b = CB(p) * s + b * (1 - s);
        a = s + a * (1 - s);
    }
    return a <= 0 ? 0 : argb((int)(a * 255 + .5f), (int)(r / a + .5f), (int)(g / a + .5f), (int)(b / a + .5f));
}
/* rl scaled into w x h; bg 0 transparent, 1 white, 2 checker */
static void comp_rl(uint32_t *out, int w, int h, const RL *rl, int n, int bg, int mirror)
{
    int x, y;
    for (y = 0; y < h; y++) {
        int iy = (int)((2LL * y + 1) * H / (2 * h));
        for (x = 0; x < w; x++) {
            int ix = (int)((2LL * x + 1) * W / (2 * w));
            uint32_t p = comp_px(rl, n, mirror ? W - 1 - ix : ix, iy);
            out[(size_t)y * w + x] = bg ? over(p, bg == 2 ? paper(x, y, 8) : 0xffffffff) : p;
        }
    }
}
static void comp_doc(uint32_t *out, int w, int h, int bg, int mirror)
{
    RL *rl = malloc(sizeof(RL) * (g_doc.num + 1));
    comp_rl(out, w, h, rl, rl_build(rl, 0, g_doc.num - 1), bg, mirror);
    free(rl);
}
void doc_composite(uint32_t *out, int w, int h, int checker) { comp_doc(out, w, h, checker ? 2 : 1, 0); }
static void comp_bmp(JNIEnv *env, jobject b, int bg, int mirror)
{
    int w, h;
    uint32_t *buf;
    if (!b) return;
    bitmap_size(env, b, &w, &h);
    if (w < 1 || h < 1) return;
    buf = malloc((size_t)w * h * 4);
    comp_doc(buf, w, h, bg, mirror);
    bitmap_set(env, b, buf, w, h);
    free(buf);
}

static int sel_c(const float *m, int x, int y)     /* is the client pixel selected */
{
    float fx = m[0] * x + m[1] * y + m[2], fy = m[3] * x + m[4] * y + m[5];
    int ix, iy;
    if (FL.on && FL.sel) { fx -= FL.dx; fy -= FL.dy; }
    ix = (int)floorf(fx);
    iy = (int)floorf(fy);
    return ix >= 0 && iy >= 0 && ix < W && iy < H && g_sel[(size_t)iy * W + ix];
}
/* client rect c of bitmap b: the image through the view, with selection ants */
static void render(JNIEnv *env, jobject b, Box c)
{
    int bw, bh, x, y, n;
    float m[6], ax, ay, bx, by, cx, cy;
    RL *rl;
    uint32_t *buf, *o;
    if (!b) return;
    bitmap_size(env, b, &bw, &bh);
    c.x0 = clampi(c.x0, 0, bw); c.x1 = clampi(c.x1, 0, bw);
    c.y0 = clampi(c.y0, 0, bh); c.y1 = clampi(c.y1, 0, bh);
    if (bempty(c)) return;
    cli2img(.5f, .5f, &ax, &ay);
    cli2img(1.5f, .5f, &bx, &by);
    cli2img(.5f, 1.5f, &cx, &cy);
    m[0] = bx - ax; m[1] = cx - ax; m[2] = ax; m[3] = by - ay; m[4] = cy - ay; m[5] = ay;
    o = buf = malloc((size_t)(c.x1 - c.x0) * (c.y1 - c.y0) * 4);
    pthread_mutex_lock(&g_lock);
    rl = malloc(sizeof(RL) * (g_doc.num + 1));
    n = rl_build(rl, 0, g_doc.num - 1);
    for (y = c.y0; y < c.y1; y++)
        for (x = c.x0; x < c.x1; x++) {
            float fx = m[0] * x + m[1] * y + m[2], fy = m[3] * x + m[4] * y + m[5];
            int ix = (int)floorf(fx), iy = (int)floorf(fy);
            uint32_t p = 0xff707070;
            if (ix >= 0 && iy >= 0 && ix < W && iy < H) {
                p = over(comp_px(rl, n, ix, iy), g_checker ? paper(x, y, 8) : 0xffffffff);
                if (g_sel && sel_c(m, x, y) && (!sel_c(m, x - 1, y) || !sel_c(m, x + 1, y) || !sel_c(m, x, y - 1) || !sel_c(m, x, y + 1)))
                    p = ((x + y + g_ants * 2) >> 2 & 1) ? 0xff000000 : 0xffffffff;
            }
            *o++ = p;
        }
    free(rl);
    pthread_mutex_unlock(&g_lock);
    bmp_io(env, b, buf, c.x0, c.y0, c.x1 - c.x0, c.y1 - c.y0, 1);
    free(buf);
}
static void render_all(JNIEnv *env, jobject b)
{
    Box c = { 0, 0, 1 << 30, 1 << 30 };
    render(env, b, c);
}
static void show(JNIEnv *env, jobject b, Box ib)       /* marks and repaints the client box of an image box */
{
    float xs[4], ys[4];
    int i, bw, bh;
    Box c;
    if (bempty(ib) || !b) return;
    bitmap_size(env, b, &bw, &bh);
    img2cli(ib.x0, ib.y0, xs, ys);
    img2cli(ib.x1, ib.y0, xs + 1, ys + 1);
    img2cli(ib.x0, ib.y1, xs + 2, ys + 2);
    img2cli(ib.x1, ib.y1, xs + 3, ys + 3);
    c.x0 = c.x1 = (int)xs[0];
    c.y0 = c.y1 = (int)ys[0];
    for (i = 0; i < 4; i++) {
        c.x0 = fminf(c.x0, floorf(xs[i]) - 1); c.x1 = fmaxf(c.x1, ceilf(xs[i]) + 1);
        c.y0 = fminf(c.y0, floorf(ys[i]) - 1); c.y1 = fmaxf(c.y1, ceilf(ys[i]) + 1);
    }
    c.x0 = clampi(c.x0, 0, bw); c.x1 = clampi(c.x1, 0, bw);
    c.y0 = clampi(c.y0, 0, bh); c.y1 = clampi(c.y1, 0, bh);
    bunion(&g_dirty, c);
    render(env, b, c);
}
static void show_all(JNIEnv *env, jobject b)
{
    Box c = { 0, 0, 0, 0 };
    if (!b) return;
    bitmap_size(env, b, &c.x1, &c.y1);
    bunion(&g_dirty, c);
    render(env, b, c);
}

/* ---- masks ---- */

static Box mask_box(const uint8_t *m)
{
    Box b = NOBOX;
    int x, y;
    for (y = 0; y < H; y++)
        for (x = 0; x < W; x++)
            if (m[(size_t)y * W + x]) {
                Box p = { x, y, x + 1, y + 1 };
                bunion(&b, p);
            }
    return b;
}
static void dilate1(uint8_t *m, int n, size_t stride, int r, int *P)
{
    int i;
    P[0] = 0;
    for (i = 0; i < n; i++) P[i + 1] = P[i] + (m[i * stride] != 0);
    for (i = 0; i < n; i++) m[i * stride] = P[i + r + 1 < n ? i + r + 1 : n] > P[i - r > 0 ? i - r : 0] ? 255 : 0;
}
static void dilate(uint8_t *m, int r)
{
    int i, *P;
    if (r <= 0) return;
    P = malloc(sizeof(int) * (W + H + 2));
    for (i = 0; i < H; i++) dilate1(m + (size_t)i * W, W, 1, r, P);
    for (i = 0; i < W; i++) dilate1(m + i, H, W, r, P);
    free(P);
}
static void invert(uint8_t *m) { size_t i; for (i = 0; i < NPX; i++) m[i] = m[i] ? 0 : 255; }
static void sel_set(uint8_t *m)      /* takes m as the selection, none when it is empty */
{
    size_t i;
    free(g_sel);
    g_sel = NULL;
    for (i = 0; m && i < NPX; i++)
        if (m[i]) { g_sel = m; return; }
    free(m);
}
static void sel_combine(const uint8_t *shape, const uint8_t *base)
{
    uint8_t *m = malloc(NPX);
    size_t i;
    for (i = 0; i < NPX; i++) {
        int s = shape[i], b = base ? base[i] : 0;
        m[i] = g_selop == 1 ? (s > b ? s : b) : g_selop == 2 ? (s ? 0 : b) : s;
    }
    sel_set(m);
}
static uint8_t *flood(const uint32_t *pix, int sx, int sy)   /* region of the seed's colour, 4-connected */
{
    uint8_t *m;
    int *q, n = 0;
    uint32_t c;
    if (sx < 0 || sy < 0 || sx >= W || sy >= H) return NULL;
    m = calloc(NPX, 1);
    q = malloc(NPX * sizeof(int));
    c = pix[(size_t)sy * W + sx];
    q[n++] = sy * W + sx;
    m[q[0]] = 255;
    while (n) {
        int i = q[--n], x = i % W, y = i / W, k, nb[4];
        nb[0] = x > 0 ? i - 1 : -1;
        nb[1] = x < W - 1 ? i + 1 : -1;
        nb[2] = y > 0 ? i - W : -1;
        nb[3] = y < H - 1 ? i + W : -1;
        for (k = 0; k < 4; k++) {
            int j = nb[k];
            if (j >= 0 && !m[j] && (pix[j] == c || (!CA(pix[j]) && !CA(c)))) {
                m[j] = 255;
                q[n++] = j;
            }
        }
    }
    free(q);
    return m;
}

/* ---- painting ---- */

typedef struct {
    uint32_t *pix;
    const uint32_t *before;
    uint8_t *cov;           /* coverage laid so far by this stroke */
    const uint8_t *sel;
    int w, h, erase, lock, bpp;
    uint32_t col, lcol;
    float scale;
} Target;

static void put(Target *t, size_t i, uint32_t col, int cov)
{
    uint32_t b = t->before[i];
    if (t->sel) cov = cov * t->sel[i] / 255;
    if (t->bpp == 1) cov = cov >= 128 ? 255 : 0;
    if (t->bpp == 1 || t->bpp == 8) col = t->lcol;
    col &= 0xffffff;
    if (t->erase) t->pix[i] = t->lock ? b : alpha_mul(b, 255 - cov);
    else if (t->lock) t->pix[i] = (b & 0xff000000) | (mixc(b, col, cov) & 0xffffff);
    else t->pix[i] = over((uint32_t)cov << 24 | col, b);
}
static float press(float p)
{
    p = p < 0 ? 0 : p > 1 ? 1 : p;
    return powf(p, g_gamma);
}
static float brush_r(float p) { return g_brush.size * .5f * (g_brush.pressWidth ? g_brush.minR + (1 - g_brush.minR) * p : 1); }
static int brush_op(float p) { return (int)(255 * g_brush.opacity * (g_brush.pressTrans ? p : 1) + .5f); }
static void dab(Target *t, float cx, float cy, float r, int op, Box *bx)
{
    int x, y, x0, x1, y0, y1;
    if (r < .5f) r = .5f;
    x0 = clampi((int)floorf(cx - r - 1), 0, t->w); x1 = clampi((int)ceilf(cx + r + 1), 0, t->w);
    y0 = clampi((int)floorf(cy - r - 1), 0, t->h); y1 = clampi((int)ceilf(cy + r + 1), 0, t->h);
    for (y = y0; y < y1; y++)
        for (x = x0; x < x1; x++) {
            float d = hypotf(x + .5f - cx, y + .5f - cy), c = g_brush.aa ? r + .5f - d : d <= r;
            size_t i = (size_t)y * t->w + x;
            int v;
            if (g_brush.softEdge) c = fminf(c, (r - d) * 2 / r);
            if (c <= 0) continue;
            v = (int)(fminf(c, 1) * op + .5f);
            if (v > t->cov[i]) {
                t->cov[i] = v;
                put(t, i, t->col, v);
            }
        }
    if (x0 < x1 && y0 < y1) {
        Box b = { x0, y0, x1, y1 };
        bunion(bx, b);
    }
}
/* dabs from (x0, y0) to (x1, y1) spaced by a quarter radius, the first one rest along */
static void seg(Target *t, float x0, float y0, float p0, float x1, float y1, float p1, float *rest, Box *bx)
{
    float dx = x1 - x0, dy = y1 - y0, len = hypotf(dx, dy), d = *rest;
    while (d <= len) {
        float f = len > 0 ? d / len : 0, p = p0 + (p1 - p0) * f, r = brush_r(p) * t->scale;
        dab(t, x0 + dx * f, y0 + dy * f, r, brush_op(p), bx);
        d += fmaxf(.5f, r * .25f);
    }
    *rest = d - len;
}
static void restore(Target *t, Box b)
{
    int y;
    for (y = b.y0; y < b.y1; y++) {
        memcpy(t->pix + (size_t)y * t->w + b.x0, t->before + (size_t)y * t->w + b.x0, (b.x1 - b.x0) * 4);
        memset(t->cov + (size_t)y * t->w + b.x0, 0, b.x1 - b.x0);
    }
}
static void fill_rect(Target *t, float ax, float ay, float bx, float by, Box *out)
{
    Box b;
    int x, y;
    b.x0 = clampi(lroundf(fminf(ax, bx)), 0, W); b.x1 = clampi(lroundf(fmaxf(ax, bx)), 0, W);
    b.y0 = clampi(lroundf(fminf(ay, by)), 0, H); b.y1 = clampi(lroundf(fmaxf(ay, by)), 0, H);
    for (y = b.y0; y < b.y1; y++)
        for (x = b.x0; x < b.x1; x++) put(t, (size_t)y * W + x, g_fore, 255);
    bunion(out, b);
}
static void bucket(Target *t, float fx, float fy, Box *out)
{
    uint8_t *m = flood(t->before, (int)floorf(fx), (int)floorf(fy));
    size_t i;
    if (!m) return;
    dilate(m, g_bucketext);
    for (i = 0; i < NPX; i++)
        if (m[i]) put(t, i, g_fore, 255);
    bunion(out, mask_box(m));
    free(m);
}
static void gradient(Target *t, float ax, float ay, float bx, float by, Box *out)
{
    float dx = bx - ax, dy = by - ay, l2 = dx * dx + dy * dy;
    int x, y;
    if (l2 < 1) return;
    for (y = 0; y < H; y++)
        for (x = 0; x < W; x++) {
            float px = x + .5f - ax, py = y + .5f - ay;
            float f = g_gradmode ? sqrtf((px * px + py * py) / l2) : (px * dx + py * dy) / l2;
            int k = (int)(fminf(fmaxf(f, 0), 1) * 255 + .5f);
            if (g_gradfill) put(t, (size_t)y * W + x, g_fore, 255 - k);
            else put(t, (size_t)y * W + x, mixc(g_fore, g_back, k), 255);
        }
    bunion(out, bfull());
}

/* ---- lifted pixels (transform, move tool) ---- */

static void float_free(void)
{
    free(FL.orig);
    free(FL.pix);
    memset(&FL, 0, sizeof FL);
}
static int float_begin(int usesel, int transform)
{
    Layer *l = ACT;
    size_t i;
    if (FL.on || !l || !l->bpp) return 0;
    FL.l = l;
    FL.orig = memdup(l->pix, NPX * 4);
    FL.pix = malloc(NPX * 4);
    FL.sel = usesel && g_sel;
    FL.transform = transform;
    FL.on = 1;
    for (i = 0; i < NPX; i++) {
        int s = FL.sel ? g_sel[i] : 255;
        FL.pix[i] = alpha_mul(l->pix[i], s);
        l->pix[i] = alpha_mul(l->pix[i], 255 - s);
    }
    return 1;
}
static void float_cancel(void)
{
    if (FL.on) memcpy(FL.l->pix, FL.orig, NPX * 4);
    float_free();
}
static void float_done(void)
{
    Layer *l = FL.l;
    int x, y;
    if (!FL.on) return;
    if (!FL.dx && !FL.dy) { float_cancel(); return; }
    for (y = 0; y < H; y++)
        for (x = 0; x < W; x++) {
            int fx = x - FL.dx, fy = y - FL.dy;
            if (fx >= 0 && fy >= 0 && fx < W && fy < H)
                l->pix[(size_t)y * W + x] = over(FL.pix[(size_t)fy * W + fx], l->pix[(size_t)y * W + x]);
        }
    snap_rect(l, FL.orig, bfull(), 3);
    if (FL.sel && g_sel) {
        uint8_t *m = calloc(NPX, 1);
        for (y = 0; y < H; y++)
            for (x = 0; x < W; x++) {
                int fx = x - FL.dx, fy = y - FL.dy;
                if (fx >= 0 && fy >= 0 && fx < W && fy < H) m[(size_t)y * W + x] = g_sel[(size_t)fy * W + fx];
            }
        sel_set(m);
    }
    float_free();
}

/* ---- strokes ---- */

static struct {
    int on, tool, fdx, fdy, np, pcap;
    float sx, sy, lx, ly, lp, rest, *pts;
    Box all, last;
    Target t;
    Layer *l;
    uint32_t *before;
    uint8_t *cov, *sel0;
} S;

static void stroke_free(void)
{
    free(S.before);
    free(S.cov);
    free(S.sel0);
    free(S.pts);
    memset(&S, 0, sizeof S);
}
static void stroke_cancel(void)
{
    if (!S.on) return;
    if (S.l) restore(&S.t, S.all);
    if (S.tool == 2 && FL.on) {
        if (FL.transform) { FL.dx = S.fdx; FL.dy = S.fdy; }
        else float_cancel();
    }
    if (S.tool == 6) {
        free(g_sel);
        g_sel = S.sel0;
        S.sel0 = NULL;
    }
    stroke_free();
}
static void end_preview(void)
{
    free(g_prev);
    g_prev = NULL;
    g_prevl = NULL;
}
static void settle(void)        /* ends strokes, transforms and previews before an edit */
{
    stroke_cancel();
    float_done();
    end_preview();
}
static void sel_drag(float ix, float iy)     /* selection while dragging tool 6: rect, ellipse or lasso */
{
    uint8_t *m = calloc(NPX, 1);
    float x0 = fminf(S.sx, ix), x1 = fmaxf(S.sx, ix), y0 = fminf(S.sy, iy), y1 = fmaxf(S.sy, iy);
    float *xs = malloc(sizeof(float) * (S.np + 1));
    int x, y, i, j, k;
    for (y = 0; y < H; y++) {
        float py = y + .5f;
        if (g_selmode == 2) {
            for (i = k = 0; i < S.np; i++) {
                float *a = S.pts + 2 * i, *b = S.pts + 2 * ((i + 1) % S.np);
                if ((a[1] <= py) != (b[1] <= py)) {
                    float v = a[0] + (py - a[1]) * (b[0] - a[0]) / (b[1] - a[1]);
                    for (j = k++; j > 0 && xs[j - 1] > v; j--) xs[j] = xs[j - 1];
                    xs[j] = v;
                }
            }
            for (i = 0; i + 1 < k; i += 2)
                for (x = clampi((int)ceilf(xs[i] - .5f), 0, W); x < W && x + .5f < xs[i + 1]; x++) m[(size_t)y * W + x] = 255;
        } else if (py >= y0 && py < y1) {
            for (x = clampi((int)ceilf(x0 - .5f), 0, W); x < W && x + .5f < x1; x++) {
                float ex = (x + .5f - (x0 + x1) / 2) / ((x1 - x0) / 2), ey = (py - (y0 + y1) / 2) / ((y1 - y0) / 2);
                if (g_selmode != 1 || ex * ex + ey * ey <= 1) m[(size_t)y * W + x] = 255;
            }
        }
    }
    free(xs);
    sel_combine(m, S.sel0);
    free(m);
}
static void add_pt(float x, float y)
{
    if (S.np == S.pcap) {
        S.pcap = S.pcap ? S.pcap * 2 : 64;
        S.pts = realloc(S.pts, sizeof(float) * 2 * S.pcap);
    }
    S.pts[2 * S.np] = x;
    S.pts[2 * S.np++ + 1] = y;
}
static void stroke_to(JNIEnv *env, jobject b, float ix, float iy, float p)
{
    Box bx = NOBOX;
    switch (S.tool) {
    case 0: case 1:
        seg(&S.t, S.lx, S.ly, S.lp, ix, iy, p, &S.rest, &bx);
        break;
    case 3: case 8:
        bx = S.last;
        restore(&S.t, S.last);
        S.last = NOBOX;
        S.rest = 0;
        if (S.tool == 3) fill_rect(&S.t, S.sx, S.sy, ix, iy, &S.last);
        else seg(&S.t, S.sx, S.sy, p, ix, iy, p, &S.rest, &S.last);
        bunion(&bx, S.last);
        break;
    case 2:
        FL.dx = S.fdx + (int)lroundf(ix - S.sx);
        FL.dy = S.fdy + (int)lroundf(iy - S.sy);
        show_all(env, b);
        break;
    case 6:
        add_pt(ix, iy);
        sel_drag(ix, iy);
        show_all(env, b);
        break;
    }
    bunion(&S.all, bx);
    S.lx = ix;
    S.ly = iy;
    S.lp = p;
    show(env, b, bx);
}

NAT(void, nTouchBegin), jobject b, jfloat x, jfloat y, jfloat p)
{
    Layer *l = ACT;
    float ix, iy;
    Box bx = NOBOX;
    stroke_cancel();
    stroke_free();
    cli2img(x, y, &ix, &iy);
    S.tool = g_tool;
    S.sx = S.lx = ix;
    S.sy = S.ly = iy;
    S.lp = press(p);
    if (FL.on && (g_tool == 2 || g_tool == 6)) {       /* drags the lifted pixels */
        S.on = 1;
        S.tool = 2;
        S.fdx = FL.dx;
        S.fdy = FL.dy;
    } else if (g_tool == 2) {
        S.on = float_begin(0, 0);
    } else if (g_tool == 6) {
        S.on = 1;
        S.sel0 = g_sel ? memdup(g_sel, NPX) : NULL;
        add_pt(ix, iy);
    } else if (g_tool == 7) {
        S.on = 1;
    } else if (l && l->bpp && g_tool <= 8) {
        S.on = 1;
        S.l = l;
        S.before = memdup(l->pix, NPX * 4);
        S.cov = calloc(NPX, 1);
        S.t.pix = l->pix; S.t.before = S.before; S.t.cov = S.cov; S.t.sel = g_sel; S.t.w = W; S.t.h = H;
        S.t.erase = g_tool == 1 || (g_brush.mode == 5 && (g_tool == 0 || g_tool == 8));
        S.t.lock = l->lockAlpha; S.t.bpp = l->bpp; S.t.col = g_fore; S.t.lcol = l->color; S.t.scale = 1;
        if (g_tool <= 1) seg(&S.t, ix, iy, S.lp, ix, iy, S.lp, &S.rest, &bx);
        if (g_tool == 4) bucket(&S.t, ix, iy, &bx);
        S.all = bx;
        show(env, b, bx);
    }
}
NAT(void, nTouchMove), jobject b, jfloat x, jfloat y, jfloat p)
{
    float ix, iy;
    if (!S.on) return;
    cli2img(x, y, &ix, &iy);
    stroke_to(env, b, ix, iy, press(p));
}
NAT(void, nTouchEnd), jobject b, jfloat x, jfloat y, jfloat p)
{
    float ix, iy;
    int t = S.tool;
    Box bx = NOBOX;
    if (!S.on) return;
    cli2img(x, y, &ix, &iy);
    if (t != 4 && t != 5 && t != 7) stroke_to(env, b, ix, iy, S.lp);
    if (t == 5) gradient(&S.t, S.sx, S.sy, ix, iy, &bx);
    if (t == 7 && ACT && ACT->bpp) {
        uint8_t *m = flood(ACT->pix, (int)floorf(S.sx), (int)floorf(S.sy)), *base = g_sel;
        if (m) {
            g_sel = NULL;
            sel_combine(m, base);
            free(base);
            free(m);
        }
    }
    if (t == 6 && g_selop == 0 && g_selmode != 2 && hypotf(ix - S.sx, iy - S.sy) * V.zoom < 3) sel_set(NULL);
    if (t == 2 && !FL.transform) float_done();
    bunion(&S.all, bx);
    if (S.l) snap_rect(S.l, S.before, S.all, 3);
    stroke_free();
    if (t == 2 || (t >= 5 && t <= 7)) show_all(env, b);
}
NAT(void, nCancelBrush), jobject b)
{
    stroke_cancel();
    show_all(env, b);
}
NAT(jboolean, nBrushing)) { return S.on; }
NAT(jboolean, nSelectMoving)) { return S.on && (S.tool == 2 || S.tool == 6); }
NAT(jintArray, nGetDirty))
{
    int v[4] = { g_dirty.x0, g_dirty.y0, g_dirty.x1 - g_dirty.x0, g_dirty.y1 - g_dirty.y0 };
    return bempty(g_dirty) ? NULL : iarr(env, v, 4);
}
NAT(void, nClearDirty)) { g_dirty = NOBOX; }
NAT(void, nSetUpdateDirty), jboolean t) { g_updirty = t; }
NAT(jintArray, nSpoitColor), jint x, jint y)
{
    float fx, fy;
    int v[3] = { 255, 255, 255 }, ix, iy;
    cli2img(x + .5f, y + .5f, &fx, &fy);
    ix = (int)floorf(fx);
    iy = (int)floorf(fy);
    if (ix >= 0 && iy >= 0 && ix < W && iy < H) {
        RL *rl = malloc(sizeof(RL) * (g_doc.num + 1));
        uint32_t p = over(comp_px(rl, rl_build(rl, 0, g_doc.num - 1), ix, iy), 0xffffffff);
        v[0] = CR(p); v[1] = CG(p); v[2] = CB(p);
        free(rl);
    }
    return iarr(env, v, 3);
}

/* ---- document and view natives ---- */

void doc_reset(int w, int h, int dpi)
{
    stroke_free();
    float_free();
    free(g_prev);
    g_prev = NULL;
    g_prevl = NULL;
    sel_set(NULL);
    hist_clear();
    while (g_doc.num) doc_remove(g_doc.num - 1);
    W = w < 1 ? 1 : w;
    H = h < 1 ? 1 : h;
    g_doc.dpi = dpi;
    g_doc.active = 0;
}
void doc_after_load(void)
{
    hist_clear();
    if (!g_doc.num) doc_add_layer(layer_new(W, H, "Layer 1", 32));
    g_doc.active = clampi(g_doc.active, 0, g_doc.num - 1);
    fit();
    g_changed = 0;
}
static void doc_new(int w, int h, int dpi)
{
    doc_reset(w, h, dpi);
    doc_add_layer(layer_new(W, H, "Layer 1", 32));
    doc_after_load();
}
/* a new view starts as a new engine: its panels at the brush, black on white, no mirror or checker,
   its floating bar at no snap or symmetry, AA on, a linear fore-to-back gradient and new rectangles */
NAT(void, initialize), jint w, jint h)
{
    g_tool = g_snap = g_brush.symmetry = g_bucketext = g_gradmode = g_gradfill = g_selmode = 0;
    g_fore = g_checker = g_selop = V.mirror = 0;
    g_back = 0xffffff;
    g_brush.aa = g_bucketaa = 1;
    doc_new(w, h, 600);
}
NAT(void, nNew), jint w, jint h, jint dpi) { doc_new(w, h, dpi); }
NAT(jint, nWidth)) { return W; }
NAT(jint, nHeight)) { return H; }
NAT(jint, nDpi)) { return g_doc.dpi; }
NAT(jboolean, nChanged)) { return g_changed; }
NAT(jint, nUseKB))
{
    size_t kb = 0;
    int i;
    for (i = 0; i < g_doc.num; i++)
        if (L(i)->pix) kb += NPX * 4 / 1024;
    return (jint)kb;
}
NAT(void, nResize), jint w, jint h) { V.vw = w; V.vh = h; }
NAT(void, nZoomFit)) { fit(); }
NAT(void, nZoomSet), jobject b, jfloat z)
{
    float ix, iy;
    view_center(&ix, &iy);
    V.zoom = clampz(z);
    view_place(ix, iy, V.vw * .5f, V.vh * .5f);
    render_all(env, b);
}
NAT(void, nZoomMul), jobject b, jfloat mul, jfloat px, jfloat py)
{
    float ix, iy;
    cli2img(px, py, &ix, &iy);
    V.zoom = clampz(V.zoom * mul);
    view_place(ix, iy, px, py);
    render_all(env, b);
}
NAT(void, nViewMove), jfloat dx, jfloat dy) { V.cx += dx; V.cy += dy; }
NAT(void, nSetViewCenter), jfloat ix, jfloat iy) { view_place(ix, iy, V.vw * .5f, V.vh * .5f); }
/* image point (x, y) goes to client (cx, cy) at this zoom; deg turns the view further */
NAT(void, nSetViewAt), jfloat x, jfloat y, jfloat cx, jfloat cy, jfloat zoom, jfloat deg)
{
    V.zoom = clampz(zoom);
    V.rot = fmodf(V.rot + deg * PI / 180 + 4 * PI, 2 * PI);
    view_place(x, y, cx, cy);
}
NAT(void, nSetViewRotate), jobject b, jfloat rad)
{
    float ix, iy;
    view_center(&ix, &iy);
    V.rot = rad;
    view_place(ix, iy, V.vw * .5f, V.vh * .5f);
    render_all(env, b);
}
NAT(void, nMirror), jobject b)
{
    float ix, iy;
    view_center(&ix, &iy);
    V.mirror = !V.mirror;
    view_place(ix, iy, V.vw * .5f, V.vh * .5f);
    render_all(env, b);
}
NAT(jfloat, nViewZoom)) { return V.zoom; }
NAT(jfloat, nViewRot)) { return V.rot; }
NAT(jboolean, nInMirror)) { return V.mirror; }
NAT(jfloatArray, nClientToImage), jfloat x, jfloat y)
{
    float v[2];
    cli2img(x, y, v, v + 1);
    return farr(env, v, 2);
}
NAT(jfloatArray, nImageToClient), jfloat x, jfloat y)
{
    float v[2];
    img2cli(x, y, v, v + 1);
    return farr(env, v, 2);
}
NAT(void, nPaint), jobject b) { render_all(env, b); }
NAT(void, nAnts), jobject b)
{
    g_ants++;
    if (g_sel) render_all(env, b);
}
NAT(void, nSetCheckerBG), jboolean t) { g_checker = t; }
NAT(jboolean, nGetCheckerBG)) { return g_checker; }
NAT(jfloatArray, nGetViewCacheSize), jint maxw, jint maxh)
{
    float z = fminf((float)maxw / W, (float)maxh / H), v[3];
    v[0] = fmaxf(1, floorf(W * z));
    v[1] = fmaxf(1, floorf(H * z));
    v[2] = z;
    return farr(env, v, 3);
}
NAT(void, nGetViewCache), jobject b) { comp_bmp(env, b, g_checker ? 2 : 1, V.mirror); }
NAT(void, nRasterize), jobject b, jboolean trans) { comp_bmp(env, b, trans ? 0 : 1, 0); }

static void navi_fit(int w, int h)
{
    g_navw = w < 1 ? 1 : w;
    g_navh = h < 1 ? 1 : h;
    g_nz = fminf((float)g_navw / W, (float)g_navh / H);
    g_nox = (g_navw - W * g_nz) / 2;
    g_noy = (g_navh - H * g_nz) / 2;
}
NAT(void, nNaviResize), jint w, jint h) { navi_fit(w, h); }
NAT(jfloatArray, nNaviClientToImage), jint x, jint y)
{
    float v[2] = { (x - g_nox) / g_nz, (y - g_noy) / g_nz };
    return farr(env, v, 2);
}
/* the whole image fitted into b, with the part the view shows outlined */
NAT(void, nNaviPaint), jobject b)
{
    int bw, bh, iw, ih, x, y, i, k, n;
    uint32_t *buf, *img;
    float px[4], py[4], cx[4] = { 0, 1, 1, 0 }, cy[4] = { 0, 0, 1, 1 };
    if (!b) return;
    bitmap_size(env, b, &bw, &bh);
    navi_fit(bw, bh);
    iw = (int)fmaxf(1, W * g_nz);
    ih = (int)fmaxf(1, H * g_nz);
    img = malloc((size_t)iw * ih * 4);
    buf = malloc((size_t)bw * bh * 4);
    comp_doc(img, iw, ih, g_checker ? 2 : 1, 0);
    for (i = 0; i < bw * bh; i++) buf[i] = 0xf0c0c0c0;
    for (y = 0; y < ih; y++)
        for (x = 0; x < iw; x++) {
            int dx = x + (int)g_nox, dy = y + (int)g_noy;
            if (dx >= 0 && dy >= 0 && dx < bw && dy < bh) buf[dy * bw + dx] = img[y * iw + x];
        }
    for (i = 0; i < 4; i++) {
        cli2img(cx[i] * V.vw, cy[i] * V.vh, px + i, py + i);
        px[i] = g_nox + px[i] * g_nz;
        py[i] = g_noy + py[i] * g_nz;
    }
    for (i = 0; i < 4; i++) {
        float ex = px[(i + 1) % 4] - px[i], ey = py[(i + 1) % 4] - py[i];
        n = (int)fmaxf(1, fmaxf(fabsf(ex), fabsf(ey)));
        for (k = 0; k <= n; k++) {
            x = (int)lroundf(px[i] + ex * k / n);
            y = (int)lroundf(py[i] + ey * k / n);
            if (x >= 0 && y >= 0 && x < bw && y < bh) buf[y * bw + x] = 0xffff0000;
        }
    }
    bitmap_set(env, b, buf, bw, bh);
    free(img);
    free(buf);
}

/* ---- undo natives ---- */

static jint undo_redo(JNIEnv *env, jobject b, int redo)
{
    int k = -1;
    stroke_cancel();
    end_preview();
    if (FL.on) {
        float_cancel();
        k = 3;
    } else if (redo ? g_hpos < g_hn : g_hpos > 0) {
        Rec *r = &g_hist[redo ? g_hpos++ : --g_hpos];
        rec_swap(r);
        k = r->kind;
        g_changed = 1;
    }
    render_all(env, b);
    return k;
}
NAT(jint, nUndo), jobject b) { return undo_redo(env, b, 0); }
NAT(jint, nRedo), jobject b) { return undo_redo(env, b, 1); }
NAT(jboolean, nCanUndo)) { return g_hpos > 0 || FL.on; }
NAT(jboolean, nCanRedo)) { return g_hpos < g_hn; }

/* ---- layer natives ---- */

NAT(jint, nGetLayerNum)) { return g_doc.num; }
NAT(jint, nGetActiveLayer)) { return g_doc.active; }
NAT(void, nSetActiveLayer), jint i) { if (LI(i)) g_doc.active = i; }
/* the rows the layer panels show, bottom first: all layers but those inside a closed folder */
NAT(jintArray, nGetLayerIndex))
{
    int *v = malloc(sizeof(int) * (g_doc.num + 1)), i, n = 0;
    jintArray a;
    for (i = 0; i < g_doc.num; i++)
        if (!hidden(i)) v[n++] = i;
    a = iarr(env, v, n);
    free(v);
    return a;
}
NAT(jstring, nGetLayerName), jint i) { return (*env)->NewStringUTF(env, LI(i) ? L(i)->name : ""); }
NAT(jboolean, nGetLayerVisible), jint i) { return LI(i) ? L(i)->visible : 0; }
NAT(jint, nGetLayerAlpha), jint i) { return LI(i) ? L(i)->alpha : 255; }
NAT(jint, nGetLayerBlend), jint i) { return LI(i) ? L(i)->blend : 1; }
NAT(jboolean, nGetLayerClipping), jint i) { return LI(i) ? L(i)->clipping : 0; }
NAT(jint, nGetLayerColor), jint i) { return LI(i) ? L(i)->color : 0; }
NAT(jint, nGetLayerIndent), jint i) { return LI(i) ? L(i)->indent : 0; }
NAT(jint, nGetLayerBpp), jint i) { return LI(i) ? L(i)->bpp : 32; }
NAT(jboolean, nGetFolderOpen), jint i) { return LI(i) ? L(i)->folderOpen : 0; }
NAT(jboolean, nGetLayerLockAlpha), jint i) { return LI(i) ? L(i)->lockAlpha : 0; }
NAT(jint, nGetLayerEffectType), jint i) { return LI(i) ? L(i)->effectType : 0; }
NAT(jint, nGetLayerEffectPx), jint i) { return LI(i) ? L(i)->effectPx : 0; }
NAT(jboolean, nLayerClippable), jint i)
{
    return LI(i) && i > 0 && L(i)->bpp && L(i - 1)->bpp && L(i - 1)->indent == L(i)->indent;
}
NAT(void, nSetLayerVisible), jint i, jboolean v) { if (LI(i)) { L(i)->visible = v; g_changed = 1; } }
NAT(void, nSetFolderOpen), jint i, jboolean v) { if (LI(i)) L(i)->folderOpen = v; }
NAT(void, nSetLayerLockAlpha), jint i, jboolean v) { if (LI(i)) L(i)->lockAlpha = v; }
/* property edits are undone as kind 30 */
#define PROPSET(name, type, field, expr) \
    NAT(void, name), jint i, type v) { if (LI(i) && L(i)->field != (expr)) { snap_prop(L(i)); L(i)->field = (expr); } }
PROPSET(nSetLayerAlpha, jint, alpha, clampi(v, 0, 255))
PROPSET(nSetLayerBlend, jint, blend, v)
PROPSET(nSetLayerClipping, jboolean, clipping, v)
NAT(void, nSetLayerColor), jint i, jint c)
{
    if (!LI(i) || L(i)->color == (c & 0xffffff)) return;
    snap_prop(L(i));
    L(i)->color = c & 0xffffff;
    recolor(L(i));
}
NAT(void, nSetLayerName), jint i, jstring s)
{
    char n[256];
    jstr(env, s, n, sizeof n);
    if (!LI(i) || !strcmp(n, L(i)->name)) return;
    snap_prop(L(i));
    memcpy(L(i)->name, n, sizeof n);
}
NAT(void, nSetLayerEffect), jint i, jint type, jint px)
{
    if (!LI(i)) return;
    snap_prop(L(i));
    L(i)->effectType = type;
    L(i)->effectPx = px;
}
NAT(jintArray, nGetLayerThumbSize), jint i)
{
    int v[2];
    if (W >= H) { v[0] = 128; v[1] = H * 128 / W; }
    else { v[1] = 128; v[0] = W * 128 / H; }
    v[0] = v[0] < 1 ? 1 : v[0];
    v[1] = v[1] < 1 ? 1 : v[1];
    return iarr(env, v, 2);
}
/* a pixel layer's own pixels, or a folder's children composited, over a checker */
NAT(void, nGetLayerThumb), jint i, jobject b)
{
    Layer *l = LI(i);
    RL *rl;
    int n = 1, bw, bh;
    uint32_t *buf;
    if (!l || !b) return;
    bitmap_size(env, b, &bw, &bh);
    rl = malloc(sizeof(RL) * (g_doc.num + 1));
    if (l->bpp) {
        rl[0].pix = l->pix; rl[0].a = 255; rl[0].base = -1; rl[0].fl = FL.on && FL.l == l;
    } else n = rl_build(rl, bstart(i), i - 1);
    buf = malloc((size_t)bw * bh * 4);
    comp_rl(buf, bw, bh, rl, n, 2, 0);
    bitmap_set(env, b, buf, bw, bh);
    free(buf);
    free(rl);
}

static void insert_above(Layer *l)
{
    int at = g_doc.num ? g_doc.active + 1 : 0;
    l->indent = g_doc.num ? L(g_doc.active)->indent : 0;
    doc_insert(at, l);
    g_doc.active = at;
}
static Layer *add_layer(int bpp, int kind)
{
    char nm[32];
    Layer *l;
    settle();
    snap_doc(kind);
    snprintf(nm, sizeof nm, bpp ? "Layer %d" : "Folder %d", g_doc.num + 1);
    l = layer_new(W, H, nm, bpp);
    l->color = g_fore & 0xffffff;
    insert_above(l);
    return l;
}
NAT(jboolean, nCanLayerAdd)) { return g_doc.num < MAXLAYERS; }
NAT(void, nAddLayer)) { if (g_doc.num < MAXLAYERS) add_layer(32, 11); }
NAT(void, nAddLayer8)) { if (g_doc.num < MAXLAYERS) add_layer(8, 11); }
NAT(void, nAddLayer1)) { if (g_doc.num < MAXLAYERS) add_layer(1, 11); }
NAT(void, nAddLayerFolder)) { if (g_doc.num < MAXLAYERS) add_layer(0, 11); }
static int can_remove(void) { return g_doc.num && g_doc.num > g_doc.active - bstart(g_doc.active) + 1; }
NAT(jboolean, nCanLayerRemove)) { return can_remove(); }
NAT(jboolean, nCanLayerUpper)) { return g_doc.num && g_doc.active + 1 < g_doc.num; }
NAT(jboolean, nCanLayerLower)) { return g_doc.num && (bstart(g_doc.active) > 0 || L(g_doc.active)->indent > 0); }
NAT(void, nDeleteLayer))
{
    int a = g_doc.active, s;
    if (!can_remove()) return;
    settle();
    snap_doc(12);
    s = bstart(a);
    while (a >= s) doc_remove(a--);
    g_doc.active = s > 0 ? s - 1 : 0;
}
static void swap_blocks(int lo, int mid, int hi)     /* [lo, mid) and [mid, hi] change places */
{
    int n = hi - lo + 1, n2 = hi - mid + 1;
    Layer **t = malloc(n * sizeof(Layer *));
    memcpy(t, &L(mid), n2 * sizeof(Layer *));
    memcpy(t + n2, &L(lo), (n - n2) * sizeof(Layer *));
    memcpy(&L(lo), t, n * sizeof(Layer *));
    free(t);
}
static void shift_indent(int s, int a, int d) { for (; s <= a; s++) L(s)->indent += d; }
/* the active block goes up past its sibling, into an open folder above (as its lowest child), or out of its folder */
NAT(void, nLayerUpper))
{
    int a = g_doc.active, s, e;
    if (!g_doc.num || a + 1 >= g_doc.num) return;
    settle();
    snap_doc(22);
    s = bstart(a);
    e = sib_up(a);
    if (e < 0) {
        swap_blocks(s, a + 1, a + 1);
        shift_indent(s + 1, a + 1, -1);
        g_doc.active = a + 1;
    } else if (!L(e)->bpp && L(e)->folderOpen) shift_indent(s, a, 1);
    else {
        swap_blocks(s, a + 1, e);
        g_doc.active = e;
    }
}
/* down past its sibling, into an open folder below (as its top child), or out of its folder */
NAT(void, nLayerLower))
{
    int a = g_doc.active, s, d;
    if (!g_doc.num) return;
    s = bstart(a);
    d = sib_down(a);
    if (d < 0 && !L(a)->indent) return;
    settle();
    snap_doc(22);
    if (d < 0) shift_indent(s, a, -1);
    else if (!L(d)->bpp && L(d)->folderOpen) {
        swap_blocks(d, s, a);
        shift_indent(d, d + a - s, 1);
        g_doc.active = d + a - s;
    } else {
        d = bstart(d);
        swap_blocks(d, s, a);
        g_doc.active = d + a - s;
    }
}
NAT(void, nLayerMerge))
{
    int a = g_doc.active;
    Layer *t, *u, *m;
    size_t i;
    if (a <= 0 || a >= g_doc.num || !L(a)->bpp || !L(a - 1)->bpp || L(a - 1)->indent != L(a)->indent) return;
    settle();
    snap_doc(21);
    t = L(a);
    u = L(a - 1);
    m = layer_copy(u, 1);
    m->bpp = 32;
    for (i = 0; t->visible && i < NPX; i++) {
        uint32_t p = alpha_mul(t->pix[i], t->alpha);
        m->pix[i] = over(t->clipping ? alpha_mul(p, CA(u->pix[i])) : p, m->pix[i]);
    }
    doc_remove(a);
    doc_replace(a - 1, m);
    g_doc.active = a - 1;
}
NAT(void, nLayerMergeFolder))
{
    int f = g_doc.active, s, i;
    Layer *m;
    RL *rl;
    if (!g_doc.num || L(f)->bpp) return;
    settle();
    snap_doc(21);
    s = bstart(f);
    m = layer_copy(L(f), 0);
    m->bpp = 32;
    m->blend = 1;
    m->pix = malloc(NPX * 4);
    rl = malloc(sizeof(RL) * (g_doc.num + 1));
    comp_rl(m->pix, W, H, rl, rl_build(rl, s, f - 1), 0, 0);
    free(rl);
    for (i = f; i >= s; i--) doc_remove(i);
    doc_insert(s, m);
    g_doc.active = s;
}
NAT(void, nCanvasMerge))
{
    Layer *m;
    if (!g_doc.num) return;
    settle();
    snap_doc(50);
    m = layer_new(W, H, L(0)->name, 32);
    comp_doc(m->pix, W, H, 0, 0);
    while (g_doc.num) doc_remove(g_doc.num - 1);
    doc_add_layer(m);
    g_doc.active = 0;
}
NAT(void, nLayerDuplicate))
{
    int a = g_doc.active, s, i;
    if (!g_doc.num || g_doc.num >= MAXLAYERS) return;
    settle();
    snap_doc(11);
    s = bstart(a);
    for (i = s; i <= a; i++) doc_insert(a + 1 + i - s, layer_copy(L(i), 1));
    g_doc.active = 2 * a - s + 1;
}
NAT(void, nClearLayer))
{
    Layer *l = ACT;
    size_t i;
    settle();
    if (!l || !l->bpp) return;
    snap_rect(l, l->pix, bfull(), 3);
    for (i = 0; i < NPX; i++)
        if (!g_sel || g_sel[i]) l->pix[i] &= 0xffffff;
}
/* 0 flips upside down, 1 left to right */
NAT(void, nLayerFlip), jint m)
{
    Layer *l = ACT;
    uint32_t *t;
    int x, y;
    settle();
    if (!l || !l->bpp) return;
    snap_rect(l, l->pix, bfull(), 3);
    t = memdup(l->pix, NPX * 4);
    for (y = 0; y < H; y++)
        for (x = 0; x < W; x++)
            l->pix[(size_t)y * W + x] = m ? t[(size_t)y * W + W - 1 - x] : t[(size_t)(H - 1 - y) * W + x];
    free(t);
}

/* ---- canvas natives: every layer is replaced by a remapped copy ---- */

typedef void (*Remap)(const uint32_t *s, uint32_t *d, int nw, int nh, int a, int b);
static void doc_remap(int nw, int nh, Remap fn, int a, int b)
{
    int i;
    for (i = 0; i < g_doc.num; i++) {
        Layer *n = layer_copy(L(i), 0);
        if (L(i)->pix) {
            n->pix = malloc((size_t)nw * nh * 4);
            fn(L(i)->pix, n->pix, nw, nh, a, b);
        }
        doc_replace(i, n);
    }
    W = nw;
    H = nh;
    sel_set(NULL);
}
static void rot_fn(const uint32_t *s, uint32_t *d, int nw, int nh, int mode, int unused)
{
    int x, y;
    for (y = 0; y < nh; y++)
        for (x = 0; x < nw; x++) {
            int sx = mode == 0 ? W - 1 - y : mode == 1 ? y : mode == 2 ? W - 1 - x : x;
            int sy = mode == 0 ? x : mode == 1 ? H - 1 - x : mode == 2 ? y : H - 1 - y;
            d[(size_t)y * nw + x] = s[(size_t)sy * W + sx];
        }
}
static void shift_fn(const uint32_t *s, uint32_t *d, int nw, int nh, int ox, int oy)
{
    int x, y;
    for (y = 0; y < nh; y++)
        for (x = 0; x < nw; x++) {
            int sx = x - ox, sy = y - oy;
            d[(size_t)y * nw + x] = sx >= 0 && sy >= 0 && sx < W && sy < H ? s[(size_t)sy * W + sx] : 0;
        }
}
static void scale_fn(const uint32_t *s, uint32_t *d, int nw, int nh, int unused1, int unused2)   /* bilinear */
{
    int x, y, k;
    for (y = 0; y < nh; y++) {
        float fy = fmaxf(0, (y + .5f) * H / nh - .5f), wy = fy - (int)fy;
        int y0 = (int)fy, y1 = y0 + 1 < H ? y0 + 1 : y0;
        for (x = 0; x < nw; x++) {
            float fx = fmaxf(0, (x + .5f) * W / nw - .5f), wx = fx - (int)fx, c[4] = { 0, 0, 0, 0 };
            int x0 = (int)fx, x1 = x0 + 1 < W ? x0 + 1 : x0;
            uint32_t p[4] = { s[(size_t)y0 * W + x0], s[(size_t)y0 * W + x1], s[(size_t)y1 * W + x0], s[(size_t)y1 * W + x1] };
            float w[4] = { (1 - wx) * (1 - wy), wx * (1 - wy), (1 - wx) * wy, wx * wy };
            for (k = 0; k < 4; k++) {
                float a = w[k] * CA(p[k]);
                c[0] += a;
                c[1] += a * CR(p[k]);
                c[2] += a * CG(p[k]);
                c[3] += a * CB(p[k]);
            }
            d[(size_t)y * nw + x] = c[0] <= 0 ? 0 : argb((int)(c[0] + .5f), (int)(c[1] / c[0] + .5f), (int)(c[2] / c[0] + .5f), (int)(c[3] / c[0] + .5f));
        }
    }
}
/* 0 left, 1 right, 2 flip horizontal, 3 flip vertical */
NAT(void, nCanvasRotate), jint mode)
{
    if (!g_doc.num || mode < 0 || mode > 3) return;
    settle();
    snap_doc(50);
    if (mode < 2) doc_remap(H, W, rot_fn, mode, 0);
    else doc_remap(W, H, rot_fn, mode, 0);
}
/* changes the canvas size; mode 0..8 places the image from top left to bottom right, row by row */
NAT(void, nCanvasResize), jint w, jint h, jint mode)
{
    if (w < 1 || h < 1 || !g_doc.num || mode < 0 || mode > 8) return;
    settle();
    snap_doc(50);
    doc_remap(w, h, shift_fn, (w - W) * (mode % 3) / 2, (h - H) * (mode / 3) / 2);
}
NAT(void, nCanvasResolution), jint w, jint h, jint dpi)
{
    if (w < 1 || h < 1 || !g_doc.num) return;
    settle();
    snap_doc(50);
    if (w != W || h != H) doc_remap(w, h, scale_fn, 0, 0);
    g_doc.dpi = dpi;
}
NAT(void, nCanvasCrop))
{
    Box b;
    settle();
    if (!g_sel) return;
    b = mask_box(g_sel);
    snap_doc(50);
    doc_remap(b.x1 - b.x0, b.y1 - b.y0, shift_fn, -b.x0, -b.y0);
}
NAT(void, nOpenBitmap), jobject bmp)
{
    int w, h;
    Layer *l;
    if (!bmp) return;
    bitmap_size(env, bmp, &w, &h);
    if (w < 1 || h < 1) return;
    doc_reset(w, h, g_doc.dpi);
    l = layer_new(w, h, "Layer 1", 32);
    bitmap_get(env, bmp, l->pix, w, h);
    doc_add_layer(l);
    doc_after_load();
}
static void place(Layer *l, const uint32_t *p, int x0, int y0, int w, int h)
{
    int x, y;
    for (y = 0; y < h; y++)
        for (x = 0; x < w; x++)
            if (x0 + x >= 0 && y0 + y >= 0 && x0 + x < W && y0 + y < H) l->pix[(size_t)(y0 + y) * W + x0 + x] = p[(size_t)y * w + x];
}
/* a new layer above the active one with the bitmap centred */
NAT(void, nImportBitmap), jobject bmp)
{
    int w, h;
    uint32_t *p;
    if (!bmp || g_doc.num >= MAXLAYERS) return;
    bitmap_size(env, bmp, &w, &h);
    if (w < 1 || h < 1) return;
    p = malloc((size_t)w * h * 4);
    bitmap_get(env, bmp, p, w, h);
    place(add_layer(32, 13), p, (W - w) / 2, (H - h) / 2, w, h);
    free(p);
}

/* ---- selection natives ---- */

NAT(jboolean, nSelectExists)) { return g_sel != NULL; }
NAT(void, nSelectClear)) { sel_set(NULL); }
NAT(void, nSelectInvert))
{
    uint8_t *m = g_sel ? g_sel : calloc(NPX, 1);
    g_sel = NULL;
    invert(m);
    sel_set(m);
}
NAT(void, nSelectExtend), jint size, jboolean inf) { if (g_sel) dilate(g_sel, size); }
NAT(void, nSelectShrink), jint size, jboolean inf)
{
    uint8_t *m = g_sel;
    if (!m) return;
    g_sel = NULL;
    invert(m);
    dilate(m, size);
    invert(m);
    sel_set(m);
}
/* 0 cut, 1 copy, 2 copy merged, 3 paste as a new layer where it was copied */
NAT(void, nSelectCutCopyPaste), jint mode, jobject b)
{
    Layer *l = ACT;
    settle();
    if (mode >= 0 && mode <= 2 && g_sel && (mode == 2 || (l && l->bpp))) {
        Box bx = mask_box(g_sel);
        uint32_t *src = mode == 2 ? malloc(NPX * 4) : l->pix;
        int x, y;
        if (mode == 2) comp_doc(src, W, H, 0, 0);
        free(g_clip.pix);
        g_clip.x = bx.x0; g_clip.y = bx.y0; g_clip.w = bx.x1 - bx.x0; g_clip.h = bx.y1 - bx.y0;
        g_clip.pix = malloc((size_t)g_clip.w * g_clip.h * 4);
        for (y = 0; y < g_clip.h; y++)
            for (x = 0; x < g_clip.w; x++) {
                size_t i = (size_t)(bx.y0 + y) * W + bx.x0 + x;
                g_clip.pix[(size_t)y * g_clip.w + x] = alpha_mul(src[i], g_sel[i]);
            }
        if (mode == 2) free(src);
        if (mode == 0) {
            snap_rect(l, l->pix, bx, 3);
            for (y = bx.y0; y < bx.y1; y++)
                for (x = bx.x0; x < bx.x1; x++)
                    if (g_sel[(size_t)y * W + x]) l->pix[(size_t)y * W + x] &= 0xffffff;
        }
    }
    if (mode == 3 && g_clip.pix && g_doc.num < MAXLAYERS)
        place(add_layer(32, 13), g_clip.pix, g_clip.x, g_clip.y, g_clip.w, g_clip.h);
    render_all(env, b);
}
NAT(jboolean, nSelectCutCopyPasteEnabled), jint i)
{
    int pixl = ACT && ACT->bpp;
    return i <= 1 ? g_sel && pixl : i == 2 ? g_sel != NULL : i == 3 ? g_clip.pix != NULL : pixl && !FL.on;
}
/* transforms move the selected pixels (the whole layer without a selection) by the drag */
NAT(void, nBeginSelectTransform), jint mode, jint fmode) { stroke_cancel(); float_begin(1, 1); }
NAT(void, nBeginSelectMesh), jint px, jint py, jint range) { stroke_cancel(); float_begin(1, 1); }
NAT(void, nDoneSelectTransform), jint fmode) { stroke_cancel(); float_done(); }
NAT(jboolean, nCancelSelectTransform))
{
    int on = FL.on;
    stroke_cancel();
    float_cancel();
    return on;
}
NAT(jboolean, nSelectTransforming)) { return FL.on && FL.transform; }
/* 0 none, 1 brush bar, 2 bucket bar, 3 select bar, 4 gradient bar */
NAT(jint, nFloatingToolbarMode))
{
    if (FL.on && FL.transform) return 3;
    switch (g_tool) {
    case 0: case 1: case 8: return 1;
    case 4: return 2;
    case 6: case 7: return 3;
    case 5: return 4;
    }
    return 0;
}

/* ---- filters on the active layer, inside the selection ---- */

static uint32_t g_seed;
static float hash2(int x, int y, uint32_t seed)
{
    uint32_t h = (uint32_t)x * 374761393u + (uint32_t)y * 668265263u + seed * 2246822519u;
    h = (h ^ (h >> 13)) * 1274126177u;
    return ((h ^ (h >> 16)) & 0xffff) / 65535.f;
}
static float vnoise(float x, float y, uint32_t seed)
{
    int ix = (int)floorf(x), iy = (int)floorf(y);
    float fx = x - ix, fy = y - iy, a, b, c, d;
    fx = fx * fx * (3 - 2 * fx);
    fy = fy * fy * (3 - 2 * fy);
    a = hash2(ix, iy, seed); b = hash2(ix + 1, iy, seed);
    c = hash2(ix, iy + 1, seed); d = hash2(ix + 1, iy + 1, seed);
    return a + (b - a) * fx + (c - a) * fy + (a - b - c + d) * fx * fy;
}
static uint32_t hsv_shift(uint32_t p, float dh, float ks, float kv)
{
    float r = CR(p) / 255.f, g = CG(p) / 255.f, b = CB(p) / 255.f;
    float mx = fmaxf(r, fmaxf(g, b)), mn = fminf(r, fminf(g, b)), d = mx - mn, h = 0, s, v, c, x, m;
    int k;
    if (d > 0) h = mx == r ? fmodf((g - b) / d + 6, 6) : mx == g ? (b - r) / d + 2 : (r - g) / d + 4;
    h = fmodf(h + dh / 60 + 36, 6);
    s = fminf(1, (mx > 0 ? d / mx : 0) * ks);
    v = fminf(1, mx * kv);
    c = v * s;
    x = c * (1 - fabsf(fmodf(h, 2) - 1));
    m = v - c;
    k = (int)h % 6;
    {
        float rr[6] = { c, x, 0, 0, x, c }, gg[6] = { x, c, c, x, 0, 0 }, bb[6] = { 0, 0, x, c, c, x };
        return argb(CA(p), (int)((rr[k] + m) * 255 + .5f), (int)((gg[k] + m) * 255 + .5f), (int)((bb[k] + m) * 255 + .5f));
    }
}
static void box1(float *v, int n, size_t stride, int r, double *P)
{
    int i;
    P[0] = 0;
    for (i = 0; i < n; i++) P[i + 1] = P[i] + v[i * stride];
    for (i = 0; i < n; i++) {
        int lo = i - r > 0 ? i - r : 0, hi = i + r + 1 < n ? i + r + 1 : n;
        v[i * stride] = (float)((P[hi] - P[lo]) / (hi - lo));
    }
}
static void box_blur(const uint32_t *s, uint32_t *d, int r)    /* on premultiplied colour */
{
    float *f = malloc(NPX * 4 * sizeof(float));
    double *P = malloc(sizeof(double) * (W + H + 2));
    size_t i;
    int x, y, c;
    for (i = 0; i < NPX; i++) {
        float a = CA(s[i]) / 255.f;
        f[4 * i] = a; f[4 * i + 1] = CR(s[i]) * a; f[4 * i + 2] = CG(s[i]) * a; f[4 * i + 3] = CB(s[i]) * a;
    }
    for (c = 0; c < 4; c++) {
        for (y = 0; y < H; y++) box1(f + (size_t)y * W * 4 + c, W, 4, r, P);
        for (x = 0; x < W; x++) box1(f + (size_t)x * 4 + c, H, (size_t)W * 4, r, P);
    }
    for (i = 0; i < NPX; i++) {
        float a = f[4 * i];
        d[i] = a <= 0 ? 0 : argb((int)(a * 255 + .5f), clampi((int)(f[4 * i + 1] / a + .5f), 0, 255),
                                 clampi((int)(f[4 * i + 2] / a + .5f), 0, 255), clampi((int)(f[4 * i + 3] / a + .5f), 0, 255));
    }
    free(f);
    free(P);
}
enum { F_MONO, F_GAUSS, F_HUE, F_MOSAIC, F_LINES, F_CLOUD, F_SAND };
static void filter(int k, const uint32_t *s, uint32_t *d, float fa, int ib, int ic)
{
    size_t i;
    int x, y, bx, by, r = (int)(fa + .5f);
    uint32_t fore = 0xff000000 | g_fore, back = 0xff000000 | g_back;
    float sc = fmaxf(W, H) / 4, gam = 1;
    if (k == F_GAUSS) {
        if (r > 0) box_blur(s, d, r);
        else memcpy(d, s, NPX * 4);
    } else if (k == F_MOSAIC) {
        r = r < 1 ? 1 : r;
        for (by = 0; by < H; by += r)
            for (bx = 0; bx < W; bx += r) {
                double c[4] = { 0, 0, 0, 0 };
                int n = 0;
                uint32_t o;
                for (y = by; y < by + r && y < H; y++)
                    for (x = bx; x < bx + r && x < W; x++, n++) {
                        uint32_t p = s[(size_t)y * W + x];
                        c[0] += CA(p); c[1] += CR(p) * CA(p); c[2] += CG(p) * CA(p); c[3] += CB(p) * CA(p);
                    }
                o = c[0] <= 0 ? 0 : argb((int)(c[0] / n + .5), (int)(c[1] / c[0] + .5), (int)(c[2] / c[0] + .5), (int)(c[3] / c[0] + .5));
                for (y = by; y < by + r && y < H; y++)
                    for (x = bx; x < bx + r && x < W; x++) d[(size_t)y * W + x] = o;
            }
    } else if (k == F_CLOUD || k == F_SAND) {
        g_seed += (uint32_t)time(NULL) + 7919;
        for (y = 0; y < H; y++)
            for (x = 0; x < W; x++) {
                float v = 0, amp = .5f, f = 1 / sc;
                int o;
                if (k == F_SAND) v = hash2(x, y, g_seed);
                else
                    for (o = 0; o < 6; o++, amp /= 2, f *= 2) v += amp * vnoise(x * f, y * f, g_seed + o) / .984375f;
                d[(size_t)y * W + x] = mixc(fore, back, clampi((int)(v * 255), 0, 255));
            }
    } else {
        /* lines: levels with black point fa, mid-grey point ib, white point ic, on the panel's 0..100 */
        float lo = fa * 2.55f, hi = ic * 2.55f, t = (ib * 2.55f - lo) / (hi - lo);
        if (k == F_LINES && hi > lo && t > 0 && t < 1) gam = logf(.5f) / logf(t);
        for (i = 0; i < NPX; i++) {
            uint32_t p = s[i];
            if (k == F_MONO) {
                int v = (CR(p) * 299 + CG(p) * 587 + CB(p) * 114) / 1000;
                d[i] = argb(CA(p), v, v, v);
            } else if (k == F_HUE) d[i] = hsv_shift(p, fa, ib / 100.f, ic / 100.f);
            else {
                int c[3] = { CR(p), CG(p), CB(p) }, j;
                for (j = 0; j < 3; j++) c[j] = hi > lo ? (int)(255 * powf(fminf(fmaxf((c[j] - lo) / (hi - lo), 0), 1), gam) + .5f) : c[j];
                d[i] = argb(CA(p), c[0], c[1], c[2]);
            }
        }
    }
}
/* the result shows in nPaint as a preview, or replaces the layer as an undoable edit (kind 3) */
static void filter_run(int k, float fa, int ib, int ic, int preview)
{
    Layer *l = ACT;
    uint32_t *out;
    size_t i;
    settle();
    if (!l || !l->bpp) return;
    out = malloc(NPX * 4);
    filter(k, l->pix, out, fa, ib, ic);
    for (i = 0; i < NPX; i++) {
        if (g_sel && !g_sel[i]) out[i] = l->pix[i];
        if (l->bpp == 8) out[i] = (out[i] & 0xff000000) | l->color;
        if (l->bpp == 1) out[i] = CA(out[i]) >= 128 ? 0xff000000 | l->color : l->color;
    }
    pthread_mutex_lock(&g_lock);
    if (preview) {
        g_prev = out;
        g_prevl = l;
    } else {
        snap_rect(l, l->pix, bfull(), 3);
        memcpy(l->pix, out, NPX * 4);
        free(out);
    }
    pthread_mutex_unlock(&g_lock);
}
NAT(void, nEndFilterMode)) { end_preview(); }
NAT(void, nFilterMono)) { filter_run(F_MONO, 0, 0, 0, 0); }
NAT(void, nFilterCloud)) { filter_run(F_CLOUD, 0, 0, 0, 0); }
NAT(void, nFilterSand)) { filter_run(F_SAND, 0, 0, 0, 0); }
NAT(void, nFilterGauss), jfloat r) { filter_run(F_GAUSS, r, 0, 0, 0); }
NAT(void, nFilterGaussPreview), jfloat r) { filter_run(F_GAUSS, r, 0, 0, 1); }
NAT(void, nFilterHue), jint h, jint s, jint b) { filter_run(F_HUE, h, s, b, 0); }
NAT(void, nFilterHuePreview), jint h, jint s, jint b) { filter_run(F_HUE, h, s, b, 1); }
NAT(void, nFilterMosaic), jint r) { filter_run(F_MOSAIC, r, 0, 0, 0); }
NAT(void, nFilterMosaicPreview), jint r) { filter_run(F_MOSAIC, r, 0, 0, 1); }
NAT(void, nFilterLines), jint a, jint b, jint c) { filter_run(F_LINES, a, b, c, 0); }
NAT(void, nFilterLinesPreview), jint a, jint b, jint c) { filter_run(F_LINES, a, b, c, 1); }

/* ---- brush ---- */

typedef struct { const char *name; int min, max, ofs; } Opt;
static const Opt OPT[] = {
    { "Mix", 0, 100, 0 }, { "Load", 0, 100, 0 }, { "Interval", 1, 200, 0 }, { "Rotate along", 0, 1, 0 },
    { "Angle", 0, 359, 0 }, { "Rotate random", 0, 100, 0 }, { "Apply colour", 0, 1, 0 }, { "Colour jitter", 0, 100, 0 },
    { "Hue jitter", 0, 100, 0 }, { "Scatter", 0, 100, 0 }, { "Particle size", 1, 100, 0 }, { "Size random", 0, 100, 0 },
    { "Strength", 0, 100, 0 }, { "Intensity", 0, 100, 0 }, { "Edge", 0, 100, 0 }, { "Edge px", 0, 49, 1 },
    { "Roller hue", 0, 1, 0 }, { "Once", 0, 1, 0 }, { "Repeat", 0, 1, 0 }, { "Random", 0, 1, 0 }, { "As tone", 0, 1, 0 },
};
/* options of each brush mode, letters index OPT */
static const char *OPTROWS[] = { "", "ab", "", "cdefghi", "jkldefghi", "", "jkldefab", "m", "", "n", "cdefab", "ab",
                                 "o", "p", "gqirst", "jkldef", "gu" };
static const Opt *opt(int i)
{
    const char *r = g_brush.mode >= 0 && g_brush.mode < (int)(sizeof OPTROWS / sizeof *OPTROWS) ? OPTROWS[g_brush.mode] : "";
    return i >= 0 && i < (int)strlen(r) ? &OPT[r[i] - 'a'] : NULL;
}
NAT(jint, nGetBrushOptionNum)) { return (jint)strlen(opt(0) ? OPTROWS[g_brush.mode] : ""); }
NAT(jstring, nGetBrushOptionName), jint i) { return (*env)->NewStringUTF(env, opt(i) ? opt(i)->name : ""); }
NAT(jint, nGetBrushOptionMin), jint i) { return opt(i) ? opt(i)->min : 0; }
NAT(jint, nGetBrushOptionMax), jint i) { return opt(i) ? opt(i)->max : 0; }
NAT(jint, nGetBrushOptionOfs), jint i) { return opt(i) ? opt(i)->ofs : 0; }
NAT(jint, nGetBrushOption), jint i) { return i >= 0 && i < BRUSH_OPTIONS ? g_brush.option[i] : 0; }
NAT(void, nSetBrushOption), jint i, jint v) { if (i >= 0 && i < BRUSH_OPTIONS) g_brush.option[i] = v; }
NAT(void, nSetBrushSize), jfloat f) { g_brush.size = f; }
NAT(void, nSetBrushOpacity), jfloat f) { g_brush.opacity = f; }
NAT(void, nSetBrushMinR), jfloat f) { g_brush.minR = f; }
NAT(jfloat, nGetBrushSize)) { return g_brush.size; }
NAT(jfloat, nGetBrushOpacity)) { return g_brush.opacity; }
NAT(jfloat, nGetBrushMinR)) { return g_brush.minR; }
NAT(void, nSetBrushAA), jboolean t) { g_brush.aa = t; }
NAT(void, nSetBrushSoftEdge), jboolean t) { g_brush.softEdge = t; }
NAT(void, nSetBrushIriNuki), jboolean t) { g_brush.iriNuki = t; }
NAT(void, nSetBrushPressTrans), jboolean t) { g_brush.pressTrans = t; }
NAT(void, nSetBrushPressWidth), jboolean t) { g_brush.pressWidth = t; }
NAT(void, nSetBrushInterpolate), jboolean t) { g_brush.interpolate = t; }
NAT(jboolean, nGetBrushPressTrans)) { return g_brush.pressTrans; }
NAT(jboolean, nGetBrushPressWidth)) { return g_brush.pressWidth; }
NAT(void, nSetBrushMode), jint m) { g_brush.mode = m; }
NAT(jint, nGetBrushMode)) { return g_brush.mode; }
NAT(void, nSetBrushSymmetry), jint s) { g_brush.symmetry = s; }
NAT(void, nSetBrushCorrection), jint v) { g_correct = v; }
NAT(void, nSetBrushScriptLang), jstring s) { jstr(env, s, g_lang, sizeof g_lang); }
NAT(void, nSetBrushScript), jstring s) { jstr(env, s, g_brush.scriptName, sizeof g_brush.scriptName); }
NAT(jstring, nGetBrushScriptName)) { return (*env)->NewStringUTF(env, g_brush.scriptName); }
NAT(jstring, nGetBrushBitmapName)) { return (*env)->NewStringUTF(env, g_brush.bitmapName); }
NAT(void, nSetBrushBitmap), jobject b)
{
    free(g_brush.bitmap);
    g_brush.bitmap = NULL;
    g_brush.bitmapW = g_brush.bitmapH = 0;
    if (!b) return;
    bitmap_size(env, b, &g_brush.bitmapW, &g_brush.bitmapH);
    g_brush.bitmap = malloc((size_t)g_brush.bitmapW * g_brush.bitmapH * 4);
    bitmap_get(env, b, g_brush.bitmap, g_brush.bitmapW, g_brush.bitmapH);
}
/* a wave stroke of the current brush, pressure rising and falling; the eraser clears grey */
NAT(void, nGetBrushPreview), jobject b)
{
    int bw, bh, i;
    uint32_t *buf, *bef;
    uint8_t *cov;
    Target t;
    float rest = 0, lx = 0, ly = 0, lp = 0, r = g_brush.size * .5f;
    Box bx = NOBOX;
    if (!b) return;
    bitmap_size(env, b, &bw, &bh);
    if (bw < 1 || bh < 1) return;
    buf = malloc((size_t)bw * bh * 4);
    cov = calloc((size_t)bw * bh, 1);
    for (i = 0; i < bw * bh; i++) buf[i] = g_brush.mode == 5 ? 0xff808080 : 0;
    bef = memdup(buf, (size_t)bw * bh * 4);
    memset(&t, 0, sizeof t);
    t.pix = buf; t.before = bef; t.cov = cov; t.w = bw; t.h = bh; t.erase = g_brush.mode == 5; t.bpp = 32;
    t.col = g_fore; t.scale = r > bh * .35f ? bh * .35f / r : 1;
    for (i = 0; i <= 32; i++) {
        float f = i / 32.f, x = bw * (.1f + .8f * f), y = bh * (.5f - .2f * sinf(2 * PI * f)), p = .1f + .9f * sinf(PI * f);
        seg(&t, i ? lx : x, i ? ly : y, i ? lp : p, x, y, p, &rest, &bx);
        lx = x; ly = y; lp = p;
    }
    bitmap_set(env, b, buf, bw, bh);
    free(buf);
    free(bef);
    free(cov);
}

/* ---- tools and settings ---- */

NAT(void, nSetTool), jint t) { g_tool = t; }
NAT(jint, nGetTool)) { return g_tool; }
NAT(void, nSetColor), jint r, jint g, jint b) { g_fore = (r & 255) << 16 | (g & 255) << 8 | (b & 255); }
NAT(void, nSetColorBG), jint r, jint g, jint b) { g_back = (r & 255) << 16 | (g & 255) << 8 | (b & 255); }
NAT(void, nSetPressureGamma), jfloat f) { g_gamma = f > 0 ? f : 1; }
NAT(jint, nGetSnapMode)) { return g_snap; }
NAT(void, nSetSnapMode), jint m) { g_snap = m; }
NAT(jint, nGetSelectOp)) { return g_selop; }
NAT(void, nSetSelectOp), jint m) { g_selop = m; }
NAT(void, nSetSelectMode), jint m) { g_selmode = m; }
NAT(void, nSetGradMode), jint m) { g_gradmode = m; }
NAT(void, nSetGradFill), jint m) { g_gradfill = m; }
NAT(void, nSetBucketExtend), jint m) { g_bucketext = m; }
NAT(void, nSetBucketAA), jboolean t) { g_bucketaa = t; }
NAT(void, nSetAnchorRange), jint r) { g_anchor = r; }
NAT(void, nSetBrushSnapVanish1), jfloat a, jfloat b, jfloat c, jfloat d) { float v[4] = { a, b, c, d }; memcpy(g_snapv, v, sizeof v); }
NAT(void, nSetBrushSnapVanish2), jfloat a, jfloat b, jfloat c, jfloat d) { float v[4] = { a, b, c, d }; memcpy(g_snapv + 4, v, sizeof v); }
NAT(void, nSetBrushSnapPara), jfloat a, jfloat b, jfloat c, jfloat d) { float v[4] = { a, b, c, d }; memcpy(g_snapv + 8, v, sizeof v); }
NAT(void, nSetBrushSnapRadial), jfloat x, jfloat y) { g_snapv[12] = x; g_snapv[13] = y; }
NAT(void, nSetBrushSnapEllipse), jfloat x, jfloat y) { g_snapv[12] = x; g_snapv[13] = y; }
NAT(void, nSetViewAA), jboolean t) { g_viewaa = t; }
NAT(void, nSetMultiThread), jboolean t) { g_multi = t; }
NAT(void, nSetPixelGrid), jboolean t) { g_grid = t; }
NAT(void, nSetShowUpdateRegion), jboolean t) { g_showupd = t; }
NAT(void, nSetTmpFolder), jstring s) { jstr(env, s, g_dirs[0], sizeof g_dirs[0]); }
NAT(void, nSetBmpFolder), jstring s) { jstr(env, s, g_dirs[1], sizeof g_dirs[1]); }
NAT(void, nSetTexFolder), jstring s) { jstr(env, s, g_dirs[2], sizeof g_dirs[2]); }
NAT(void, nSetBsFolder), jstring s) { jstr(env, s, g_dirs[3], sizeof g_dirs[3]); }
