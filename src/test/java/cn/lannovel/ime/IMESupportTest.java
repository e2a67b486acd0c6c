package cn.lannovel.ime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.corrodinggames.librocket.a_2;
import com.corrodinggames.librocket.b;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef.HWND;
import com.sun.jna.platform.win32.WinDef.LPARAM;
import com.sun.jna.platform.win32.WinDef.WPARAM;
import com.sun.jna.platform.win32.WinNT.HANDLE;
import host.GameExample;
import host.Windows;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** IMESupport keeps one hook in statics, so the tests share it, in the order the game meets them. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class IMESupportTest {
    private static final int WM_KEYDOWN = 0x0100;
    private static final int WM_CHAR = 0x0102;
    private static final int WM_IME_CHAR = 0x0286;
    private static final int WM_IME_STARTCOMPOSITION = 0x010D;
    private static final int VK_PACKET = 0xE7;

    private static final ByteArrayOutputStream log = new ByteArrayOutputStream();
    private static HWND hwnd;

    @BeforeAll
    static void openWindow() throws Exception {
        System.setOut(new PrintStream(log, true, "UTF-8"));
        Windows.useCConvention();
        hwnd = GameExample.openWindow();
    }

    @BeforeEach
    void clear() {
        log.reset();
        if (a_2.a() != null && a_2.a().b != null) a_2.a().b.text.setLength(0);
    }

    private static String log() throws Exception {
        return log.toString("UTF-8");
    }

    private static void post(int message, long wParam, long lParam) {
        User32.INSTANCE.PostMessage(hwnd, message, new WPARAM(wParam), new LPARAM(lParam));
        GameExample.runMessageLoop();
    }

    private static String text() {
        return a_2.a().b.text.toString();
    }

    @Test
    @Order(1)
    void startsOnceOnTheGameWindow() throws Exception {
        assertFalse(IMESupport.init("No such window"));
        assertFalse(IMESupport.isInitialized());
        assertTrue(IMESupport.init(GameExample.TITLE));
        assertTrue(log().contains("Thread hook installed"));
        assertTrue(IMESupport.init(GameExample.TITLE));
        log.reset();
        post(WM_IME_CHAR, 'ü', 0);
        assertEquals(1, log().split("WM_IME_CHAR: ", -1).length - 1, log());
    }

    @Test
    @Order(2)
    void imeResultReachesTheFocusedFieldOnceTheGuiIsLoaded() throws Exception {
        HANDLE imc = IMESupport.Imm32.INSTANCE.ImmGetContext(hwnd);
        GameExample.commit(imc, "丢");
        assertTrue(log().contains("guiEngine is null"));
        a_2 gui = new a_2();
        GameExample.commit(imc, "丢");
        assertTrue(log().contains("libRocket (b) is null"));
        assertFalse(log().contains("error"), log());

        gui.b = new b();
        GameExample.compose(imc, "你\u0007好");
        assertEquals("", text());
        GameExample.complete(imc);
        assertEquals("你好", text());
    }

    @Test
    @Order(3)
    void compositionStartPlacesTheImeWindowsAtTheCentre() throws Exception {
        post(WM_IME_STARTCOMPOSITION, 0, 0);
        assertTrue(log().contains("ImmSetCompositionWindow: true pos=(640,360)"), log());
    }

    @Test
    @Order(3)
    void keyPressesGiveOnlyPrintableNonAsciiCharacters() {
        post(WM_KEYDOWN, VK_PACKET, 'é' << 16);
        post(WM_KEYDOWN, 'A', 0);
        post(WM_CHAR, 0x85, 0);
        assertEquals("é", text());
    }

    @Test
    @Order(3)
    void imeCharGivesOnlyNonAscii() {
        post(WM_IME_CHAR, 'a', 0);
        post(WM_IME_CHAR, 'ß', 0);
        assertEquals("ß", text());
    }

    @Test
    @Order(3)
    void disabledHookAddsNothingUntilEnabled() {
        IMESupport.setEnabled(false);
        try {
            post(WM_IME_CHAR, 'ö', 0);
            assertEquals("", text());
        } finally {
            IMESupport.setEnabled(true);
        }
        post(WM_IME_CHAR, 'ö', 0);
        assertEquals("ö", text());
    }
}
