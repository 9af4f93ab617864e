/*
 * Empty Serializable base type that bean classes can extend.
 */
package com.quaronor.rancher.bean;

import java.io.Serializable;

public class BaseBean implements Serializable {
}
