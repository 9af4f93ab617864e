/*
 * Holds one shop order as mutable properties: receiver details, money amounts kept as strings, the
 * goods list, a numeric status with its text forms, and an express URL.
 */
package com.quaronor.rancher.bean

import java.util.ArrayList

/**
 * As a data class, equals, hashCode and copy cover every constructor property, position included;
 * only position has a default (0), so callers may omit it.
 */
data class MyShopOrder (
        var addressDetail :String?,//地址
        var addresseePhone :String?,//联系电话
        var orderNo :String?,
        var createTime :String?,//创建时间
        var goodsInfoList :ArrayList<MyShopGoods>,//商品明细
        var hongbaoMoney :String?,//红包金额
        var hongbaoMoneyStr :String?,
        var shouldPayMoneyLable :String?,//应付款 还是实付款
        var shouldPayMoneyStr :String?,//应付金额
        var totalMoney :String?,//总金额
        var realPayMoney :String?,//实付款金额
        var realPayMoneyStr :String?,
        var addresseeName :String?,//收货人姓名
        var id :String?,
        var expressFee :String?,//运费金额
        var status :Int,//状态
        var statusStr :String ,
        var statusDes :String?,
        var statusDesc :String?,
        var expUrl :String ,
        var position :Int = 0
)
