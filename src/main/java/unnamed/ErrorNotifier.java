/*
 * Builds a MilatroError from code and message and reports it to a non-null listener.
 */
package unnamed;

import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

public final class ErrorNotifier {

    public static void notifyError(int code, String message, StatusListener listener) {
        listener.onError(new MilatroError(code, message));
    }
}
