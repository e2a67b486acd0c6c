/*
 * Stand-in for the Windows library imm32: one input context, whose IME composes the text that
 * ImmSetCompositionStringW gives it and commits it on ImmNotifyIME, posting the IME messages to
 * the window through user32's queue. Only what IMESupport and the example call.
 */
#include <stdint.h>
#include <string.h>

#define WM_IME_STARTCOMPOSITION 0x010D
#define WM_IME_ENDCOMPOSITION 0x010E
#define WM_IME_COMPOSITION 0x010F
#define GCS_COMPSTR 0x0008
#define GCS_RESULTSTR 0x0800
#define SCS_SETSTR 0x0009
#define NI_COMPOSITIONSTR 0x0015
#define CPS_COMPLETE 0x0001

typedef struct { int x, y; } POINT;
typedef struct { int left, top, right, bottom; } RECT;
typedef struct { int dwStyle; POINT ptCurrentPos; RECT rcArea; } COMPOSITIONFORM;
typedef struct { int dwIndex, dwStyle; POINT ptCurrentPos; RECT rcArea; } CANDIDATEFORM;

int PostMessageW(void *hwnd, unsigned message, uintptr_t wParam, intptr_t lParam);

/* Lengths are in bytes of UTF-16LE text. */
static struct {
    void *hwnd;
    int composing;
    unsigned char comp[1024], result[1024];
    unsigned compLen, resultLen;
    COMPOSITIONFORM compForm;
    CANDIDATEFORM candForm;
} context;

void *ImmGetContext(void *hwnd) {
    if (!hwnd) return NULL;
    context.hwnd = hwnd;
    return &context;
}

int ImmReleaseContext(void *hwnd, void *imc) { return 1; }

int ImmAssociateContextEx(void *hwnd, void *imc, unsigned flags) { return 1; }

int ImmSetCompositionWindow(void *imc, const COMPOSITIONFORM *form) {
    context.compForm = *form;
    return 1;
}

int ImmSetCandidateWindow(void *imc, const CANDIDATEFORM *form) {
    context.candForm = *form;
    return 1;
}

int ImmSetCompositionStringW(void *imc, unsigned index, const void *comp, unsigned compLen,
                             const void *read, unsigned readLen) {
    if (index != SCS_SETSTR) return 0;
    if (!context.composing) PostMessageW(context.hwnd, WM_IME_STARTCOMPOSITION, 0, 0);
    context.composing = 1;
    context.compLen = compLen < sizeof context.comp ? compLen : sizeof context.comp;
    memcpy(context.comp, comp, context.compLen);
    PostMessageW(context.hwnd, WM_IME_COMPOSITION, 0, GCS_COMPSTR);
    return 1;
}

int ImmNotifyIME(void *imc, unsigned action, unsigned index, unsigned value) {
    if (action != NI_COMPOSITIONSTR || index != CPS_COMPLETE || !context.composing) return 0;
    memcpy(context.result, context.comp, context.compLen);
    context.resultLen = context.compLen;
    context.compLen = 0;
    context.composing = 0;
    uint16_t first = 0;
    memcpy(&first, context.result, context.resultLen < 2 ? context.resultLen : 2);
    PostMessageW(context.hwnd, WM_IME_COMPOSITION, first, GCS_RESULTSTR);
    PostMessageW(context.hwnd, WM_IME_ENDCOMPOSITION, 0, 0);
    return 1;
}

int ImmGetCompositionStringW(void *imc, unsigned index, void *buf, unsigned len) {
    unsigned char *text = index == GCS_RESULTSTR ? context.result : context.comp;
    unsigned size = index == GCS_RESULTSTR ? context.resultLen : index == GCS_COMPSTR ? context.compLen : 0;
    if (!buf || len == 0) return size;
    if (len < size) size = len;
    memcpy(buf, text, size);
    return size;
}
