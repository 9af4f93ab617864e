/*
 * Final, empty bean; it is Serializable through BaseBean.
 */
package com.quaronor.rancher.bean;

public final class CardBean extends BaseBean{


}
