package com.quaronor.rancher.bean

/**
 * Most fields pair a value with its label text. Only sexImg, path and detailButton may be null,
 * and sexImg and path can be set after creation.
 */
data class Cow(
    val sex:Int, // 牛只的性别
    val month: String, // 月龄
    val monthStr: String,
    val monthLabel: String,
    val health: String, // 健康状态
    val healthLabel: String, // 健康状态label
    val earNumber: String, // 耳标编号值
    val earNumberLabel: String, // 耳标编号label
    val weight: String, // 体重
    val weightLabel: String, // 体重label
    val weightStr: String,
    val bullsName: String, // 公牛名
    var sexImg:String? = null,
    val bullsNameLabel: String, // 公牛名label
    val titleLabel: String, // 头部label
    val manageFeeLabel: String, // 管理费label
    val raiseFeeLabel: String, // 养殖费label
    val raiseFeeStr: String, // 养殖费的文本
    val manageFeeStr: String, // 管理费
    val unitAmountLabel: String, // 单位金额label
    val unitAmountStr: String, // 单位金额
    val picPath: String, // 图片路径
    var path: String?,
    val detailButton: LableDetail?
) {

}
