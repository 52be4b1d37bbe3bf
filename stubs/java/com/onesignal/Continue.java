// Stand-in for OneSignal's Continue: the callback that receives an asynchronous answer.
package com.onesignal;

public interface Continue<R> {
    void resume(R result);

    static <R> Continue<R> none() {
        return result -> {
        };
    }
}
