/*
 * Stand-in for the game that loads IMESupport: makes its GUI, opens its window through the
 * Windows stand-in, starts IMESupport, lets the stand-in IME compose and commit each word given
 * on the command line, and prints the text that reached the focused field.
 */
package host;

import cn.lannovel.ime.IMESupport;
import com.corrodinggames.librocket.a_2;
import com.corrodinggames.librocket.b;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef.HWND;
import com.sun.jna.platform.win32.WinNT.HANDLE;
import com.sun.jna.platform.win32.WinUser;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;

public class GameExample {
    public static final String TITLE = "IME example";
    private static final int SCS_SETSTR = 0x0009;
    private static final int NI_COMPOSITIONSTR = 0x0015;
    private static final int CPS_COMPLETE = 0x0001;
    private static final int PM_REMOVE = 0x0001;

    /** What the example asks of the IME, beyond IMESupport's own Imm32. */
    public interface Ime extends StdCallLibrary {
        Ime INSTANCE = Native.load("imm32", Ime.class, W32APIOptions.DEFAULT_OPTIONS);
        boolean ImmSetCompositionString(HANDLE hIMC, int dwIndex, byte[] lpComp, int dwCompLen, Pointer lpRead, int dwReadLen);
        boolean ImmNotifyIME(HANDLE hIMC, int dwAction, int dwIndex, int dwValue);
    }

    public static void main(String[] args) throws Exception {
        a_2 gui = new a_2();
        gui.b = new b();
        Windows.useCConvention();
        HWND hwnd = openWindow();
        if (!IMESupport.init(TITLE)) {
            System.out.println("IMESupport.init failed");
            System.exit(1);
        }
        HANDLE imc = IMESupport.Imm32.INSTANCE.ImmGetContext(hwnd);
        for (String word : args) {
            commit(imc, word);
        }
        System.out.println(gui.b.text);
    }

    /** The game's window: 1280 by 720. */
    public static HWND openWindow() {
        return User32.INSTANCE.CreateWindowEx(0, "GameExample", TITLE, 0, 0, 0, 1280, 720, null, null, null, null);
    }

    /** The IME composes the text, then commits it. */
    public static void commit(HANDLE imc, String text) throws Exception {
        compose(imc, text);
        complete(imc);
    }

    /** The IME composes the text; the game's message loop runs after it. */
    public static void compose(HANDLE imc, String text) throws Exception {
        byte[] utf16 = text.getBytes("UTF-16LE");
        Ime.INSTANCE.ImmSetCompositionString(imc, SCS_SETSTR, utf16, utf16.length, null, 0);
        runMessageLoop();
    }

    /** The IME commits its composition; the game's message loop runs after it. */
    public static void complete(HANDLE imc) {
        Ime.INSTANCE.ImmNotifyIME(imc, NI_COMPOSITIONSTR, CPS_COMPLETE, 0);
        runMessageLoop();
    }

    /** The game's message loop: takes and dispatches each message until the queue is empty. */
    public static void runMessageLoop() {
        WinUser.MSG msg = new WinUser.MSG();
        while (User32.INSTANCE.PeekMessage(msg, null, 0, 0, PM_REMOVE)) {
            User32.INSTANCE.DispatchMessage(msg);
        }
    }
}
