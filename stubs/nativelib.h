/*
 * Stand-in for the app's native drawing engine (libNativeLib.so), not the real engine: a plain
 * document model that lets the Java code run. Shared state of the stand-in's C files.
 */
#ifndef NATIVELIB_H
#define NATIVELIB_H

#include <jni.h>
#include <stdint.h>

#define JNIFN(name) Java_org_talvavan_layerpainthd_CanvasActivity_##name

typedef struct {
    char name[256];
    int visible;      /* 0 or 1 */
    int alpha;        /* 0..255, as nGetLayerAlpha gives it */
    int blend;        /* blend mode number as the layer panels name it: 1 normal, 0 pass-through (folders) */
    int clipping;
    int lockAlpha;
    int bpp;          /* 32, 8, 1, or 0 for a folder */
    int color;        /* 0xRRGGBB colour of an 8- or 1-bit layer */
    int indent;       /* folder depth */
    int folderOpen;
    int effectType;
    int effectPx;
    uint32_t *pix;    /* width * height ARGB (not premultiplied); NULL for a folder */
    int refs;         /* holders: the document and undo records (core.c); layer_new gives 0 */
} Layer;

typedef struct {
    int width, height, dpi;
    Layer **layers;   /* layers[0] is the bottom layer */
    int num, cap;
    int active;
} Doc;

extern Doc g_doc;

#define BRUSH_OPTIONS 10
typedef struct {
    float size, opacity, minR;                  /* as nSetBrushSize/Opacity/MinR take them */
    int aa, softEdge, iriNuki, pressTrans, pressWidth, interpolate;
    int mode, blend, symmetry;
    int option[BRUSH_OPTIONS];                  /* nSetBrushOption / nGetBrushOption by index */
    char bitmapName[256], scriptName[256];
    uint32_t *bitmap; int bitmapW, bitmapH;     /* ARGB, NULL when none */
} Brush;

extern Brush g_brush;

/* document (core.c) */
Layer *layer_new(int w, int h, const char *name, int bpp);   /* zeroed pixels, visible, alpha 255 */
void layer_free(Layer *l);
void doc_reset(int w, int h, int dpi);     /* drops every layer, sets the size; no layer is added */
void doc_add_layer(Layer *l);              /* appends on top */
void doc_composite(uint32_t *out, int w, int h, int checker); /* the visible layers at image size, scaled into w x h */
void doc_after_load(void);                 /* clears undo history, fits the view, marks unchanged */
void doc_mark_changed(void);

/* JNI helpers (core.c) */
void bitmap_size(JNIEnv *env, jobject bmp, int *w, int *h);
void bitmap_get(JNIEnv *env, jobject bmp, uint32_t *out, int w, int h);
void bitmap_set(JNIEnv *env, jobject bmp, const uint32_t *in, int w, int h);

#endif
