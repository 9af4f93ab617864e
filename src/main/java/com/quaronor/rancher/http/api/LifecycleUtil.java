package com.quaronor.rancher.http.api;

import com.trello.rxlifecycle2.android.ActivityEvent;
import com.trello.rxlifecycle2.android.FragmentEvent;
import com.trello.rxlifecycle2.components.RxActivity;

import com.trello.rxlifecycle2.components.support.RxAppCompatActivity;
import com.trello.rxlifecycle2.components.support.RxFragment;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;

public class LifecycleUtil {

  /**
   * Only an upcast, used by the pass-through case below.
   */
  private static ObservableSource toObservable(Observable e) {
    return e;
  }

  /**
   * Streams bound to an RxFragment, RxActivity or RxAppCompatActivity end at its DESTROY event.
   * Any other object gets a pass-through, so its stream is never cut off.
   */
  public static <T, C> ObservableTransformer<T, T> bindToLifecycle(C owner) {

    if (owner instanceof RxFragment) {
      return ((RxFragment) owner).bindUntilEvent(FragmentEvent.DESTROY);
    } else if (owner instanceof RxActivity) {
      return ((RxActivity) owner).bindUntilEvent(ActivityEvent.DESTROY);
    } else if (owner instanceof RxAppCompatActivity) {
      return ((RxAppCompatActivity) owner).bindUntilEvent(ActivityEvent.DESTROY);
    } else {
      return upstream -> toObservable(upstream);
    }
  }
}
