/*
 * Base for asynchronous commands that hold an error code, a tag and data, and report completion
 * through Fire to a weakly held listener. A shared static Handler routes each message back to the
 * BaseCommand in msg.obj.
 */
package com.admixer;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

abstract class BaseCommand implements Command {
    protected int errorCode = ERR_SUCCESS;
    protected WeakReference<OnCommandCompletedListener> onCommandCompletedListener;
    protected Object data = null;
    protected int tag = 0;

    static int messageSerial = 1;

    /**
     * Built with the no-argument constructor, so it binds to the looper of the thread that loads
     * this class; msg.obj must be a BaseCommand or the cast throws.
     */
    static Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            BaseCommand command = (BaseCommand) msg.obj;
            command.handleMessage(msg);
        }
    };

    @Override
    public void setOnCommandResult(OnCommandCompletedListener listener) {
        // Held weakly, so once the listener is collected, Fire does nothing.
        onCommandCompletedListener = new WeakReference<OnCommandCompletedListener>(listener);
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void Fire() {
        if (onCommandCompletedListener != null) {
            OnCommandCompletedListener listener = onCommandCompletedListener.get();
            if (listener != null)
                listener.onCommandCompleted(this);
        }
    }

    @Override
    public int getTag() {
        return tag;
    }

    @Override
    public void setTag(int tag) {
        this.tag = tag;
    }

    @Override
    public Object getData() {
        return data;
    }

    @Override
    public void setData(Object data) {
        this.data = data;
    }

    protected void handleMessage(Message msg) {

    }

    /**
     * The class lock keeps ids unique across threads; the first call returns 1.
     */
    protected int getMessageId() {
        synchronized (BaseCommand.class) {
            return messageSerial++;
        }
    }
}
