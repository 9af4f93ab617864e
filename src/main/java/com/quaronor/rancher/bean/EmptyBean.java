/*
 * Plain holder for a result code and message texts; the two-argument constructor sets only code
 * and detailMsg, leaving msg null.
 */
package com.quaronor.rancher.bean;

public class EmptyBean<T>{


    public String code;
    public String detailMsg;//详细消息
    public String msg;


    public EmptyBean(String code, String detailMsg) {
        this.code = code;
        this.detailMsg = detailMsg;
    }

    public EmptyBean(String code,String msg,String detailMsg) {
        this.msg = msg;
        this.detailMsg = detailMsg;
        this.code = code;
    }
}
