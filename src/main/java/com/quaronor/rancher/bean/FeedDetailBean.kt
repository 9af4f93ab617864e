/*
 * Holds feed detail values as a data class, so equality, hashing and copy cover every constructor
 * field.
 */
package com.quaronor.rancher.bean

/**
 * Only projectIVO is read-only; the last eight properties are non-null and need values when built.
 */
data class FeedDetailBean(
    val projectIVO: ProjectIVO?,
    var allowSale: String?,
    var noBuyMsg: String?,
    var innerDetailBulls: String?,
    var syhb: String?,
    var lable_deal: String?,
    var lable_sian: String?,
    var lable_limit_days: String?,
    var fxts: String?,
    var nhxx: String?,
    var labelObject: LabelObject?,
    var interceptBlock: InterceptBlock?,
    var enterprise_info_path: String,
    var pastureIntroduce:String,
    var safe_lable:String,
    var safe_img:String,
    var tran_url:String,
    var tran_img:String,
    var tran_lable:String,
    var bigPics : ArrayList<Banners>
)
