/*
 * Holds the text and data for one sale order in a single Kotlin data class: paired label and value
 * strings, an optional list of SaleOrder entries and a required list of Property entries.
 */
package com.quaronor.rancher.bean

/**
 * Every constructor parameter is a mutable var, so equals, hashCode, toString and copy use all of
 * them. Only bulls may be null; property and every string must be non-null when the bean is built.
 */
data class SaleOrderBean(

    var bulls: ArrayList<SaleOrder>?,
    var jsTotal: String,
    var jsTips: String,
    var tips: String,
    var jsSum: String,
    var company: String,
    var buttonLabel: String,
    var jsFreace: String,

    var totalLabel: String,
    var titleLable: String,
    var totalNumLabel: String,//采购总数
    var totalNumStr: String, //牛计数字

    var totalAmountLabel: String,  //采购份额:
    var totalAmountStr: String,   // 牛总金额
    var totalAmountTips: String,


    var companyLabel: String,


    var settleLabel: String,    //回款日期
    var freezeAmountLabel: String,
    var investAmountStr: String,//投资金额
    var interestAmountStr: String,


    var orderNoLabel: String,   //订单编号

    var  littleImagePath :String,

    var productLabel: String,   //产品名称：
    var titleLabel: String,
    var earNumberLabel: String,    //耳标


    var limitDaysLabel: String,//有效期限文案
    var limitDayStr: String,
    var limitDays: String,

    var projectDetailAmountLabel: String,//投资金额文案

    var productNameLabel: String,
    var monthAgeLabel: String,   //月龄
    var monthAge: String,//月龄
    var healthLabel: String,      //健康
    var health: String,//健康
    var sourceAreaLabel: String,   //来源地
    var sourceArea: String,//来源地
    var productName: String,
    var orderNo: String,

    var property: ArrayList<Property>,

    )
