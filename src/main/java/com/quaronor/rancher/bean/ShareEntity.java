/*
 * Empty class with no fields or behavior of its own.
 */
package com.quaronor.rancher.bean;

public class ShareEntity {
}
