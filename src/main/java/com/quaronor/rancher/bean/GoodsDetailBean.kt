/*
 * Holds one goods record as a Kotlin data class with no methods of its own. Every field is a
 * mutable constructor property, so equality, hashing, copy and toString cover all of them.
 */
package com.quaronor.rancher.bean

/**
 * Only disabledLable, stock, stockLable and goods are non-nullable, so every construction must
 * supply them; all other properties accept null.
 */
data class GoodsDetailBean(
    var shoppingCartCount: Int?,
    var memberSalingPrice: String?,
    var memberSalingPriceStr: String?,
    var introductionUrl: String?,
    var disabledLable: String,
    var isDisabled: Boolean?,
    var secondKillImgPath: String?,
    var smallPic: String?,
    var bigPics: java.util.ArrayList<Banners>?,
    var stock: Int ,
    var stockLable: String ,
    var salingPrice: String?,
    var salingPriceStr: String?,
    var amountLable: String?,
    var isSecondKill: Boolean?,
    var amount: String?,
    var amountStr: String?,
    var secondKill: SecondKillInfo?,
    var tips: String?,
    var stockUnit: String?,
    var propertyValues: String?,
    var bottomStr: String?,
    var propertyLable: String?,
    var memberUrl: String?,
    var isAddShopingCart: String?,
    var member: String?,
    var refundUrl: String?,
    var goodsName: String?,
    var refund: String?,
    var goods: ShopOrder,
    var assess: Assess1?,
    var im: Im?,
)
