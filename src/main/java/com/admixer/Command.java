/*
 * Contract for cancellable asynchronous commands with an error code, tag and data, reporting
 * completion through the nested listener.
 */
package com.admixer;

interface Command {
    public final static int ERR_SUCCESS = 0;

    void execute();
    void cancel();
    void setOnCommandResult(OnCommandCompletedListener listener);
    int getErrorCode();

    int getTag();
    void setTag(int tag);

    Object getData();
    void setData(Object data);

    interface OnCommandCompletedListener {
        void onCommandCompleted(Command command);
    }
}
