/*
 * Lets RxJava observers implement only onNext and onError; the subscription is ignored, and in
 * this class the onFinish hook is called only from onComplete.
 */
package com.quaronor.rancher.utils;

import io.reactivex.disposables.Disposable;
import io.reactivex.Observer;

public abstract class SimpleObserver<T> implements Observer<T> {

    @Override
    public void onSubscribe(Disposable d) {

    }

    public void onFinish() {

    }

    @Override
    public void onComplete() {
        onFinish();
    }

}
