/*
 * PayApi calls exactly one of the two methods for each request that completes.
 */
package unnamed;

/**
 * The unifypay SDK's answer from its payment gateway (PayApi): the parsed reply, or a failure code
 * and message. Called on the main thread.
 */
public interface ResultCallback<T> {
    void onFailure(int code, String message);

    void onSuccess(T data);
}
