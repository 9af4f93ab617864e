// Stand-in for Umeng push's IUmengRegisterCallback (not served here): the two results UmengRegisterCallback receives.
package com.umeng.message;

public interface IUmengRegisterCallback {

    void onSuccess(String deviceToken);

    void onFailure(String code, String message);
}
