/*
 * Part of the stand-in for the outside engine (nn.pp): hands listener calls to the UI thread
 * through the dispatcher the application installs (app.common.platform.runtime.EventDispatcher).
 */
package nn.pp.common;

import app.common.platform.runtime.EventDispatcher;

public final class UiThread {

    private UiThread() {
    }

    public static void run(Runnable runnable) {
        EventDispatcher dispatcher = EventDispatcher.getInstance();
        if (dispatcher == null || dispatcher.isDispatchThread()) {
            runnable.run();
        } else {
            dispatcher.invokeLater(runnable);
        }
    }
}
