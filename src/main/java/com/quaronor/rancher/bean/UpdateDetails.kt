/*
 * Carries three nullable strings and implements Serializable, so an instance can be written with
 * Java object serialization.
 */
package com.quaronor.rancher.bean

import java.io.Serializable

data class UpdateDetails(var noticeHtml: String?, var version: String?, var url: String?) : Serializable {
}
