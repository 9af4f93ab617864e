/*
 * Mutable holder that pairs a login token with an error count; the constructor sets both, and each
 * field has a final getter and setter.
 */
package com.quaronor.rancher.bean;

public final class LoginBean {

  private String token;
  private int errorCount;

  public LoginBean(String token, int errorCount) {
    this.token = token;
    this.errorCount = errorCount;
  }

  public final int getErrorCount() {
    return errorCount;
  }

  public final String getToken() {
    return token;
  }

  public final void setErrorCount(int errorCount) {
    this.errorCount = errorCount;
  }

  public final void setToken(String token) {
    this.token = token;
  }
}
