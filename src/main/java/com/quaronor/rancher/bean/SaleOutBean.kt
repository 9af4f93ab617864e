package com.quaronor.rancher.bean

//出售公牛的弹窗
data class SaleOutBean(
    var isDialogs: String,
    var title1: String,
    var title2: String,
    var dialogsContent: String,
    var buttom_lable: String
)
