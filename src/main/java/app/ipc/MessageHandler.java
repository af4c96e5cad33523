/*
 * Wraps Handler with its looper-taking constructors and makes dispatchMessage final, so subclasses
 * handle messages only through handleMessage or a Callback.
 */
package app.ipc;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Handy {@link Handler} subclass.
 */
public class MessageHandler extends Handler {
    public MessageHandler(Looper looper) {
        super(looper);
    }

    public MessageHandler(Looper looper, Callback callback) {
        super(looper, callback);
    }

    @Override
    final public void dispatchMessage(Message msg) {
        super.dispatchMessage(msg);
    }
}
