/*
 * Groups an ArrayList of BankBean entries with several text fields and one Boolean flag into a
 * single value.
 */
package com.quaronor.rancher.bean

import java.util.ArrayList

/**
 * Only canAddBankCardsTips may be null.
 */
data class BankBeanList(
    var bankCards: ArrayList<BankBean>,
    var tips: String,
    var telphoneTips: String,
    var cardNumber:String,
    var cardType:String,
    var rule_lable:String,
    var canAddBankCards:Boolean,
    var canAddBankCardsTips:String?
)
