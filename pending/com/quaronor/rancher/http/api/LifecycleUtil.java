package com.quaronor.rancher.http.api;

import com.trello.rxlifecycle2.android.ActivityEvent;
import com.trello.rxlifecycle2.android.FragmentEvent;
import com.trello.rxlifecycle2.components.RxActivity;

import io.reactivex.e;
import io.reactivex.h;
import io.reactivex.i;

import unnamed.ActivityLifecycle;
import unnamed.SupportFragment;

public class LifecycleUtil {

  /**
   * Only an upcast, used by the pass-through case below.
   */
  private static h toObservable(e e) {
    return e;
  }

  /**
   * Streams bound to a SupportFragment, RxActivity or ActivityLifecycle end at its DESTROY event.
   * Any other object gets a pass-through, so its stream is never cut off.
   */
  public static <T, C> i<T, T> bindToLifecycle(C ac) {

    if (ac instanceof SupportFragment) {
      return ((SupportFragment) ac).bindUntilEvent(FragmentEvent.DESTROY);
    } else if (ac instanceof RxActivity) {
      return ((RxActivity) ac).bindUntilEvent(ActivityEvent.DESTROY);
    } else if (ac instanceof ActivityLifecycle) {
      return ((ActivityLifecycle) ac).bindUntilEvent(ActivityEvent.DESTROY);
    } else {
      return upstream -> toObservable(upstream);
    }
  }
}
