/*
 * Accepts log messages and discards them, since show has no body.
 */
package com.quaronor.rancher.utils;

public final class LogUtils {

    // 不输出任何日志
    public static void show(String msg){
    }

}
