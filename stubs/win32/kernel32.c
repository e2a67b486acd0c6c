/* Stand-in for the Windows library kernel32: only what IMESupport calls. */
#define _GNU_SOURCE
#include <dlfcn.h>
#include <unistd.h>
#include <wchar.h>

/* With no name, the handle of the running program. */
void *GetModuleHandleW(const wchar_t *name) {
    return name ? NULL : dlopen(NULL, RTLD_LAZY);
}

unsigned GetCurrentThreadId(void) {
    return (unsigned) gettid();
}

unsigned GetCurrentProcessId(void) {
    return (unsigned) getpid();
}
