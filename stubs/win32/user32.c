/*
 * Stand-in for the Windows library user32: one window, a posted-message queue that calls the
 * WH_GETMESSAGE hooks as PeekMessage takes each message, TranslateMessage for a US layout, and
 * DispatchMessage for a window that leaves every message to the default processing.
 * Only what IMESupport and the example call.
 */
#include <stdint.h>
#include <wchar.h>

#define WM_KEYDOWN 0x0100
#define WM_CHAR 0x0102
#define WM_SYSKEYDOWN 0x0104
#define VK_PACKET 0xE7
#define WM_IME_COMPOSITION 0x010F
#define WM_IME_CHAR 0x0286
#define GCS_RESULTSTR 0x0800

typedef struct { void *hwnd; unsigned message; uintptr_t wParam; intptr_t lParam; unsigned time; int x, y; } MSG;
typedef struct { int left, top, right, bottom; } RECT;
typedef intptr_t (*HOOKPROC)(int, uintptr_t, intptr_t);

static struct { int made, width, height; wchar_t title[256]; } window;
static MSG queue[1024];
static unsigned head, tail;
/* The hook chain; the newest hook is called first. */
static HOOKPROC hooks[16];
static int hookCount;

/* From imm32, which is loaded once an IME result is posted. */
void *ImmGetContext(void *hwnd);
int ImmGetCompositionStringW(void *imc, unsigned index, void *buf, unsigned len);

void *CreateWindowExW(int exStyle, const wchar_t *cls, const wchar_t *title, int style, int x, int y,
                      int width, int height, void *parent, void *menu, void *instance, void *param) {
    wcsncpy(window.title, title ? title : L"", 255);
    window.width = width;
    window.height = height;
    window.made = 1;
    return &window;
}

void *FindWindowW(const wchar_t *cls, const wchar_t *title) {
    return window.made && title && wcscmp(title, window.title) == 0 ? &window : NULL;
}

int GetClientRect(void *hwnd, RECT *rect) {
    rect->left = rect->top = 0;
    rect->right = window.width;
    rect->bottom = window.height;
    return 1;
}

int PostMessageW(void *hwnd, unsigned message, uintptr_t wParam, intptr_t lParam) {
    MSG m = { hwnd, message, wParam, lParam };
    queue[tail++ % 1024] = m;
    return 1;
}

int PeekMessageW(MSG *out, void *hwnd, unsigned min, unsigned max, unsigned remove) {
    if (head == tail) return 0;
    MSG m = queue[head % 1024];
    if (remove & 1) head++;
    if (hookCount > 0) hooks[hookCount - 1](0, remove, (intptr_t) &m);
    *out = m;
    return 1;
}

/* A hook's handle is its place in the chain, counted from 1. */
void *SetWindowsHookExW(int idHook, HOOKPROC proc, void *module, unsigned threadId) {
    hooks[hookCount++] = proc;
    return (void *) (intptr_t) hookCount;
}

intptr_t CallNextHookEx(void *hook, int code, uintptr_t wParam, intptr_t lParam) {
    intptr_t next = (intptr_t) hook - 1;
    return next > 0 ? hooks[next - 1](code, wParam, lParam) : 0;
}

int TranslateMessage(const MSG *m) {
    if (m->message != WM_KEYDOWN && m->message != WM_SYSKEYDOWN) return 0;
    unsigned vk = (unsigned) m->wParam, ch = 0;
    if (vk >= 'A' && vk <= 'Z') ch = vk - 'A' + 'a';
    else if ((vk >= '0' && vk <= '9') || vk == ' ') ch = vk;
    else if (vk == VK_PACKET) ch = (m->lParam >> 16) & 0xFFFF;
    return ch && PostMessageW(m->hwnd, WM_CHAR, ch, m->lParam);
}

/* The default processing posts an IME result as one WM_IME_CHAR a character, and each
   WM_IME_CHAR as a WM_CHAR. */
intptr_t DispatchMessageW(const MSG *m) {
    if (m->message == WM_IME_CHAR) PostMessageW(m->hwnd, WM_CHAR, m->wParam, m->lParam);
    if (m->message != WM_IME_COMPOSITION || !(m->lParam & GCS_RESULTSTR)) return 0;
    uint16_t text[512];
    int len = ImmGetCompositionStringW(ImmGetContext(m->hwnd), GCS_RESULTSTR, text, sizeof text);
    for (int i = 0; i < len / 2; i++) PostMessageW(m->hwnd, WM_IME_CHAR, text[i], 1);
    return 0;
}
