/*
 * Feeds Windows input-method text into the program's text input by hooking how the game window's
 * thread retrieves messages. init finds the window by title, resets and keeps its default input
 * context, and installs a WH_GETMESSAGE hook. Its callback, getMessageHook, reads each retrieved
 * MSG, runs TranslateMessage on key presses and places the IME windows when composition starts. It
 * hands committed IME strings and non-ASCII characters to injectText or injectChar, which pass
 * them one char at a time to processTextInputChar. The static state (window, hook, saved context,
 * enabled flag) is set by init and read by the hook, so nothing is delivered until init succeeds.
 */
package cn.lannovel.ime;

import com.corrodinggames.librocket.a_2;
import com.corrodinggames.librocket.b;
import com.sun.jna.Callback;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinDef.HWND;
import com.sun.jna.platform.win32.WinDef.LPARAM;
import com.sun.jna.platform.win32.WinDef.WPARAM;
import com.sun.jna.platform.win32.WinNT.HANDLE;
import com.sun.jna.platform.win32.WinUser;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;

import java.util.Arrays;
import java.util.List;

/**
 * Windows IME support for Rusted Warfare.
 *
 * Installs a WH_GETMESSAGE hook on the game window, lets TranslateMessage
 * produce character messages from key presses, and feeds IME result strings
 * and non-ASCII characters directly into the libRocket GUI.
 */
public class IMESupport {

    // ========== Win32 message constants ==========
    private static final int WM_NULL = 0x0000;
    private static final int WM_KEYDOWN = 0x0100;
    private static final int WM_CHAR = 0x0102;
    private static final int WM_SYSKEYDOWN = 0x0104;
    private static final int WM_IME_CHAR = 0x0286;
    private static final int WM_IME_STARTCOMPOSITION = 0x010D;
    private static final int WM_IME_ENDCOMPOSITION = 0x010E;
    private static final int WM_IME_COMPOSITION = 0x010F;
    /**
     * Bit flags carried in a WM_IME_COMPOSITION lParam, also used as the index for
     * ImmGetCompositionString; GCS_RESULTSTR set means a committed string is ready to read.
     */
    private static final int GCS_RESULTSTR = 0x0800;
    private static final int GCS_COMPSTR = 0x0008;
    private static final int IACE_DEFAULT = 0x0010;
    private static final int CFS_POINT = 0x0002;

    private static final int WH_GETMESSAGE = 3;
    private static final int WH_KEYBOARD_LL = 13;
    private static final int HC_ACTION = 0;
    private static final int PM_NOREMOVE = 0;

    // ========== JNA interfaces ==========

    public interface MyUser32 extends StdCallLibrary {
        /**
         * DEFAULT_OPTIONS maps calls to the wide-character Win32 entry points by default, which is
         * why the composition result below is decoded as UTF-16LE.
         */
        MyUser32 INSTANCE = Native.load("user32", MyUser32.class, W32APIOptions.DEFAULT_OPTIONS);
        HWND FindWindow(String lpClassName, String lpWindowName);
        boolean SetForegroundWindow(HWND hWnd);
        HANDLE SetWindowsHookEx(int idHook, HookProc lpfn, HANDLE hmod, int dwThreadId);
        boolean UnhookWindowsHookEx(HANDLE hhk);
        WinDef.LRESULT CallNextHookEx(HANDLE hhk, int nCode, WPARAM wParam, LPARAM lParam);
        boolean TranslateMessage(WinUser.MSG lpMsg);
        boolean GetClientRect(HWND hWnd, RECT lpRect);
    }

    /**
     * For a WH_GETMESSAGE hook, lParam is the address of the MSG being retrieved, and the hook may
     * rewrite that MSG in place before it is returned to the message loop.
     */
    public interface HookProc extends Callback {
        WinDef.LRESULT callback(int nCode, WPARAM wParam, LPARAM lParam);
    }

    public interface Imm32 extends StdCallLibrary {
        Imm32 INSTANCE = Native.load("imm32", Imm32.class, W32APIOptions.DEFAULT_OPTIONS);
        HANDLE ImmGetContext(HWND hWnd);
        boolean ImmReleaseContext(HWND hWnd, HANDLE hIMC);
        int ImmGetCompositionString(HANDLE hIMC, int dwIndex, byte[] lpBuf, int dwBufLen);
        boolean ImmAssociateContextEx(HWND hWnd, HANDLE hIMC, int dwFlags);
        boolean ImmSetCompositionWindow(HANDLE hIMC, COMPOSITIONFORM lpCompForm);
        boolean ImmSetCandidateWindow(HANDLE hIMC, CANDIDATEFORM lpCandidate);
    }

    public interface MyKernel32 extends StdCallLibrary {
        MyKernel32 INSTANCE = Native.load("kernel32", MyKernel32.class, W32APIOptions.DEFAULT_OPTIONS);
        HANDLE GetModuleHandle(String lpModuleName);
        int GetCurrentThreadId();
        int GetCurrentProcessId();
    }

    /**
     * JNA lays out each Structure in the order getFieldOrder returns, so that order must match the
     * Win32 struct; CANDIDATEFORM and COMPOSITIONFORM embed POINT and RECT inline rather than as
     * pointers.
     */
    public static class POINT extends Structure {
        public int x;
        public int y;
        protected List<String> getFieldOrder() {
            return Arrays.asList("x", "y");
        }
    }

    public static class RECT extends Structure {
        public int left, top, right, bottom;
        protected List<String> getFieldOrder() {
            return Arrays.asList("left", "top", "right", "bottom");
        }
    }

    public static class CANDIDATEFORM extends Structure {
        public int dwIndex;
        public int dwStyle;
        public POINT ptCurrentPos;
        public RECT rcArea;
        protected List<String> getFieldOrder() {
            return Arrays.asList("dwIndex", "dwStyle", "ptCurrentPos", "rcArea");
        }
    }

    public static class COMPOSITIONFORM extends Structure {
        public int dwStyle;
        public POINT ptCurrentPos;
        public RECT rcArea;
        protected List<String> getFieldOrder() {
            return Arrays.asList("dwStyle", "ptCurrentPos", "rcArea");
        }
    }

    public interface WindowProc extends Callback {
        WinDef.LRESULT callback(HWND hWnd, int uMsg, WPARAM wParam, LPARAM lParam);
    }

    // ========== State ==========
    private static HWND gameHwnd = null;
    private static HANDLE hookHandle = null;
    /**
     * Held in a static field so the callback stays reachable; if JNA's native stub were
     * garbage-collected while the hook is installed, Windows would call into freed code.
     */
    private static HookProc hookProc = null;
    private static boolean initialized = false;
    /**
     * Checked on every hook call; when false the hook only chains to the next hook, and the hook
     * stays installed.
     */
    private static boolean enabled = true;
    /**
     * Obtained once in init and kept for the lifetime of the hook, so setCompositionWindowPosition
     * never releases it.
     */
    private static HANDLE savedIMC = null;
    /**
     * Throttle the diagnostic output; msgLogCount grows only on IME messages, and key and char
     * logging stops once it reaches 30 or after five of each.
     */
    private static int msgLogCount = 0;
    private static int imeCompLogCount = 0;
    private static int keyLogCount = 0;
    private static int charLogCount = 0;

    // ========== Public API ==========

    public static boolean init(String windowTitle) {
        // Repeat calls after a success return true without installing a second hook.
        if (initialized) return true;
        try {
            // A null class name matches any top-level window whose title equals windowTitle
            // exactly; a null result means no such window exists yet.
            gameHwnd = MyUser32.INSTANCE.FindWindow(null, windowTitle);
            if (gameHwnd == null) {
                log("Window not found: " + windowTitle);
                return false;
            }
            log("Found game window: " + gameHwnd);
            // Restore the window's default input context
            log("ImmAssociateContextEx: " + Imm32.INSTANCE.ImmAssociateContextEx(gameHwnd, null, IACE_DEFAULT));

            // Save the default IMC for candidate window
            savedIMC = Imm32.INSTANCE.ImmGetContext(gameHwnd);
            log("Saved IMC: " + savedIMC);

            // The hook is scoped to this thread's message queue.
            int tid = MyKernel32.INSTANCE.GetCurrentThreadId();
            int pid = MyKernel32.INSTANCE.GetCurrentProcessId();

            log("Windows thread ID: " + tid + " process ID: " + pid);
            hookProc = new HookProc() {
                @Override
                public WinDef.LRESULT callback(int nCode, WPARAM wParam, LPARAM lParam) {
                    return getMessageHook(nCode, wParam, lParam);
                }
            };

            // With a null name this is the handle of the process's own executable module.
            HANDLE hmod = MyKernel32.INSTANCE.GetModuleHandle(null);
            log("Module handle: " + hmod);

            // Try thread-specific hook first
            hookHandle = MyUser32.INSTANCE.SetWindowsHookEx(WH_GETMESSAGE, hookProc, hmod, tid);
            // A thread hook sees only messages retrieved by thread tid, so init must run on the
            // thread that pumps the game window's messages.
            if (hookHandle == null) {
                log("SetWindowsHookEx failed (thread " + tid + ")");
                // Fallback: global hook
                hookHandle = MyUser32.INSTANCE.SetWindowsHookEx(WH_GETMESSAGE, hookProc, hmod, 0);
                if (hookHandle == null) {
                    log("SetWindowsHookEx failed (global too)");
                    return false;
                }
                log("Global hook installed: " + hookHandle);
            } else {
                log("Thread hook installed: " + hookHandle + " (thread " + tid + ")");
            }

            initialized = true;
            log("IME initialized successfully (WH_GETMESSAGE hook)");
            return true;
        } catch (Throwable t) {
            log("Init failed: " + t);
            t.printStackTrace();
            return false;
        }
    }

    /**
     * Uses a fixed default window title.
     */
    public static boolean init() {
        return init("Rusted Warfare");
    }

    // ========== WH_GETMESSAGE hook ==========

    private static WinDef.LRESULT getMessageHook(int nCode, WPARAM wParam, LPARAM lParam) {
        // Negative or other codes must be passed on untouched, so only HC_ACTION is examined.
        if (nCode == HC_ACTION && enabled) {
            try {
                long ptr = lParam.longValue();
                // A null MSG pointer has nothing to read and is handed on to the next hook as is.
                if (ptr == 0) return MyUser32.INSTANCE.CallNextHookEx(hookHandle, nCode, wParam, lParam);

                // Read the 64-bit MSG structure: hwnd, message, wParam, lParam
                Pointer p = new Pointer(ptr);
                // These offsets assume the 64-bit MSG layout: an 8-byte HWND at 0, the 4-byte
                // message at 8 followed by 4 padding bytes, WPARAM at 16 and LPARAM at 24.
                long hwnd = p.getLong(0);
                int message = p.getInt(8);
                long msgWParam = p.getLong(16);
                long msgLParam = p.getLong(24);

                // Log first few messages
                if (msgLogCount < 30) {
                    if (message == WM_KEYDOWN) {
                        keyLogCount++;
                        if (keyLogCount <= 5)
                            log("Hook WM_KEYDOWN #" + keyLogCount + " wParam=0x" + Long.toHexString(msgWParam));
                    } else if (message == WM_CHAR) {
                        charLogCount++;
                        if (charLogCount <= 5) {
                            char ch = (char) (msgWParam & 0xFFFF);
                            log("Hook WM_CHAR #" + charLogCount + " char=" + ch + " (0x" + Integer.toHexString(ch) + ")");
                        }
                    } else if (message == WM_IME_COMPOSITION || message == WM_IME_STARTCOMPOSITION
                            || message == WM_IME_CHAR || message == WM_IME_ENDCOMPOSITION) {
                        msgLogCount++;
                        log("Hook IME msg=0x" + Integer.toHexString(message)
                                + " wParam=0x" + Long.toHexString(msgWParam)
                                + " lParam=0x" + Long.toHexString(msgLParam));
                    }
                }

                // Let TranslateMessage generate character messages from key presses
                if (message == WM_KEYDOWN || message == WM_SYSKEYDOWN) {
                    // The MSG is rebuilt as a JNA structure and write() copies its fields into
                    // native memory before the call; TranslateMessage posts the resulting WM_CHAR
                    // to the queue, where this hook sees it again on a later retrieval.
                    WinUser.MSG msg = new WinUser.MSG();
                    msg.hWnd = new HWND(Pointer.createConstant(hwnd));
                    msg.message = message;
                    msg.wParam = new WPARAM(msgWParam);
                    msg.lParam = new LPARAM(msgLParam);
                    msg.write();
                    MyUser32.INSTANCE.TranslateMessage(msg);
                }

                // IME messages
                if (message == WM_IME_STARTCOMPOSITION) {
                    log("WM_IME_STARTCOMPOSITION");
                    // The IME windows are placed before any composition text is drawn.
                    setCompositionWindowPosition();
                }
                // handleIMEComposition tests GCS_RESULTSTR itself, so it must run before the bit
                // is cleared in the shared MSG; for example lParam 0x0808 is read with the result
                // bit set and then rewritten to 0x0008.
                if (message == WM_IME_COMPOSITION) {
                    handleIMEComposition(msgLParam);
                    // With the result flag cleared, the window's default processing does not
                    // post the injected result again as WM_IME_CHAR and WM_CHAR messages.
                    p.setLong(24, msgLParam & ~GCS_RESULTSTR);
                }
                if (message == WM_IME_CHAR) {
                    char ch = (char) (msgWParam & 0xFFFF);
                    // Characters up to 127 are left to normal handling, e.g. 0x41 ('A', 65) passes
                    // through, while 0xE9 (233) is injected and the message is blanked.
                    if (ch > 127) {
                        log("WM_IME_CHAR: " + ch + " (0x" + Integer.toHexString(ch) + ")");
                        injectChar(ch);
                        // As WM_NULL it reaches no default processing that would post it again
                        // as WM_CHAR.
                        p.setInt(8, WM_NULL);
                    }
                }
                if (message == WM_CHAR) {
                    char ch = (char) (msgWParam & 0xFFFF);
                    // Unlike WM_IME_CHAR, the message is not blanked here, so the window procedure
                    // still receives it after injection.
                    if (ch > 127 && !Character.isISOControl(ch)) {
                        log("WM_CHAR (non-ASCII): " + ch + " (0x" + Integer.toHexString(ch) + ")");
                        injectChar(ch);
                    }
                }
            } catch (Throwable t) {
                log("Hook error: " + t);
            }
        }
        return MyUser32.INSTANCE.CallNextHookEx(hookHandle, nCode, wParam, lParam);
    }

    // ========== IME composition / result ==========

    private static void setCompositionWindowPosition() {
        try {
            // The saved context is preferred; a fresh one is fetched only when init did not obtain
            // one.
            HANDLE hIMC = savedIMC != null ? savedIMC : Imm32.INSTANCE.ImmGetContext(gameHwnd);
            if (hIMC == null) {
                log("setCompositionWindowPosition: ImmGetContext null");
                return;
            }
            RECT rect = new RECT();
            // A client rectangle always has left and top of 0, so right and bottom are the width
            // and height; for 1280 by 720 both windows are anchored at (640, 360).
            MyUser32.INSTANCE.GetClientRect(gameHwnd, rect);

            // Set composition window position
            COMPOSITIONFORM cf = new COMPOSITIONFORM();
            cf.dwStyle = CFS_POINT;
            cf.ptCurrentPos = new POINT();
            cf.ptCurrentPos.x = rect.right / 2;
            cf.ptCurrentPos.y = rect.bottom / 2;
            cf.rcArea = rect;
            log("ImmSetCompositionWindow: " + Imm32.INSTANCE.ImmSetCompositionWindow(hIMC, cf)
                    + " pos=(" + cf.ptCurrentPos.x + "," + cf.ptCurrentPos.y + ")");

            // Set candidate window position
            CANDIDATEFORM cand = new CANDIDATEFORM();
            // Index 0 selects the first candidate list.
            cand.dwIndex = 0;
            cand.dwStyle = CFS_POINT;
            cand.ptCurrentPos = new POINT();
            cand.ptCurrentPos.x = rect.right / 2;
            cand.ptCurrentPos.y = rect.bottom / 2;
            cand.rcArea = rect;
            log("ImmSetCandidateWindow: " + Imm32.INSTANCE.ImmSetCandidateWindow(hIMC, cand));

            // Only a context fetched here is released. The one saved at init serves every later
            // composition.
            if (hIMC != savedIMC) Imm32.INSTANCE.ImmReleaseContext(gameHwnd, hIMC);
        } catch (Throwable t) {
            log("setCompositionWindowPosition error: " + t);
        }
    }

    private static void handleIMEComposition(long lParam) {
        // Only process result string (GCS_RESULTSTR = 0x0800)
        // GCS_COMPSTR during composition is NOT ready for injection
        if ((lParam & GCS_RESULTSTR) == 0) return;

        // A fresh context is taken for every result and released in the finally block, including
        // on the early return for an empty result.
        HANDLE hIMC = Imm32.INSTANCE.ImmGetContext(gameHwnd);
        if (hIMC == null) {
            log("handleIMEComposition: ImmGetContext null");
            return;
        }
        try {
            // With a null buffer and zero length, the call returns the size of the result in
            // bytes, not characters; e.g. 4 bytes decode to 2 UTF-16 chars.
            int len = Imm32.INSTANCE.ImmGetCompositionString(hIMC, GCS_RESULTSTR, null, 0);
            if (len <= 0) {
                log("GCS_RESULTSTR len=" + len);
                return;
            }
            byte[] buf = new byte[len];
            Imm32.INSTANCE.ImmGetCompositionString(hIMC, GCS_RESULTSTR, buf, len);
            // The wide-character API fills the buffer with little-endian UTF-16, matching the
            // charset named here.
            String result = new String(buf, "UTF-16LE");
            log("IME result: " + result + " (len=" + result.length() + ")");
            injectText(result);
        } catch (Exception e) {
            log("handleIMEComposition error: " + e);
        } finally {
            Imm32.INSTANCE.ImmReleaseContext(gameHwnd, hIMC);
        }
    }

    private static void injectText(String text) {
        try {
            // Injection is dropped with a log line when a_2.a() or its field b is null.
            a_2 gui = a_2.a();
            if (gui == null) {
                log("injectText: guiEngine is null");
                return;
            }
            b rocketEngine = gui.b;
            if (rocketEngine == null) {
                log("injectText: libRocket (b) is null");
                return;
            }
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                // Control characters such as '\n' or '\r' are skipped.
                if (!Character.isISOControl(c)) {
                    rocketEngine.processTextInputChar(c);
                }
            }
            // The count reports the full string length, including any skipped control characters.
            log("injectText: injected " + text.length() + " chars");
        } catch (Throwable t) {
            log("injectText error: " + t);
            t.printStackTrace();
        }
    }

    /**
     * Same delivery path as injectText for a single char, but null lookups return silently,
     * without logging.
     */
    private static void injectChar(char ch) {
        try {
            a_2 gui = a_2.a();
            if (gui == null) return;
            b rocketEngine = gui.b;
            if (rocketEngine == null) return;
            rocketEngine.processTextInputChar(ch);
        } catch (Throwable t) {
            log("injectChar error: " + t);
        }
    }

    /**
     * Affects only what the hook processes; the hook itself remains installed, and nothing here
     * uninstalls it.
     */
    public static void setEnabled(boolean enabled) {
        IMESupport.enabled = enabled;
        log("IME " + (enabled ? "enabled" : "disabled"));
    }

    /**
     * True only after a hook was installed by init.
     */
    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * All diagnostics go to standard output with a fixed prefix.
     */
    private static void log(String msg) {
        System.out.println("[IME] " + msg);
    }
}
