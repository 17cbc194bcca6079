/*
 * Carries the outcome of a background task as either a result or an exception. Each constructor
 * sets one field and leaves the other null, so callers test getError() first.
 */
package net.elmemex.player.commands;

public class AsyncTaskResult<AsyncTaskResultData> {
    private AsyncTaskResultData result;

    public AsyncTaskResultData getResult() {
        return result;
    }

    public Exception getError() {
        return error;
    }

    private Exception error;

    public AsyncTaskResult(AsyncTaskResultData result) {
        this.result = result;
    }

    public AsyncTaskResult(Exception e) {
        this.error = e;
    }
}
