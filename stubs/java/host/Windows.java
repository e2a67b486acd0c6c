/*
 * Part of the stand-in for Windows (see stubs/win32): makes JNA call the stand-in libraries with
 * the C convention, the one calling convention of 64-bit Windows, which JNA on Linux takes in
 * place of stdcall.
 */
package host;

import com.sun.jna.Function;
import com.sun.jna.Library;
import com.sun.jna.win32.W32APIOptions;

import java.lang.reflect.Field;
import java.util.Map;

public final class Windows {
    private Windows() {
    }

    /**
     * Puts the C convention into the options behind W32APIOptions.DEFAULT_OPTIONS. Call it before
     * the first Windows call; the JVM needs --add-opens java.base/java.util=ALL-UNNAMED.
     */
    @SuppressWarnings("unchecked")
    public static void useCConvention() throws ReflectiveOperationException {
        Field wrapped = Class.forName("java.util.Collections$UnmodifiableMap").getDeclaredField("m");
        wrapped.setAccessible(true);
        ((Map<String, Object>) wrapped.get(W32APIOptions.DEFAULT_OPTIONS))
                .put(Library.OPTION_CALLING_CONVENTION, Function.C_CONVENTION);
    }
}
