/*
 * Holds one payment-selection state as a Kotlin data class: a list of PayWay entries plus money
 * amounts, display strings and order identifiers, with generated equals, hashCode, copy and
 * toString covering all forty constructor properties.
 */
package com.quaronor.rancher.bean

/**
 * Every property except fixed and bankPayMoneLabel is a var, so holders can change values in
 * place. Several amounts exist twice, as a Double and as a String (needPayMoney and
 * needPayMoneyString), and nothing here keeps such pairs in step. The auto-use flags are Strings
 * rather than Booleans.
 */
data class PayChannel(
        var channel: ArrayList<PayWay>,
        var autoUse: String?,
        var useCoupouStrVo: UseCoupouStrVo?,
        var unusableBalanceTip: String?,
        var needPayMoneyLabel: String?,
        var hongbaoMoneyStr: String?,
        var coupouMoneyStr: String?,
        var useCoupouStr: String?,
        var balancePayMoneyLabel: String?,
        var creditPayMoneyLabel: String?,
        var availableMoney: Double,
        var availableMoneyLabel: String,
        var bankPayMoneyString: String,
        var availableCreditMoneyLabel: String,
        var bankPayMoney: Double,
        var needPayMoney: Double,
        var needPayMoneyString: String,
        var isAutoUseBalance: String,
        var isAutoUseCredit: String,
        var balancePayMoneyString: String,
        var creditPayMoneyString: String,
        var availableCreditMoney: Double,
        var balancePayMoney: Double,
        var creditPayMoney: Double,
        val fixed: Boolean,
        val bankPayMoneLabel: String,
        var payType: String,
        var hongbaoId: String?,
        var juanId: String?,
        var goosId: String?,
        var orderNo: String,
        var num: String,
        var cowType: String,
        var point: String,
        var pId: String,
        var cId: String,
        var aId: String,
        var activityId: Int,
        var addressId: String?,
        var pinAmount: String
)
