/*
 * Holds account amounts, labels, URLs, user details, display flags and two icon lists as nullable
 * mutable properties, with no logic of its own.
 */
package com.quaronor.rancher.bean

import java.util.ArrayList

/**
 * As a data class, its equals, hashCode, toString and copy cover all thirty constructor
 * properties. None has a default, so every argument must be passed, null included.
 */
data class RancherBean(
    var banceAmountStrValue:String?,
    var rechargeShow:Boolean?,
    var headIcon:String?,
    var message:String?,
    var interestAmount:String?,
    var interestAmountStrValue:String?,
    var shopLableTitle:String?,
    var shopLableOperator:String?,
    var lableAccount:String?,
    var lableBance:String?,
    var lableInterest:String?,
    var lableLock:String?,
    var rechargeUrl:String?,
    var lableLockUrl:String?,
    var lableTotal:String?,
    var lableTotalAmount:String?,
    var lableTotalAmountStrValue:String?,
    var lableWithdraw:String?,
    var lockAmount:String?,
    var lockAmountStrValue:String?,
    var userName:String?,
    var memberLevelImage:String?,
    var memberLevelHtml:String?,
    var phone:String?,
    var update:String?,
    var tips:String?,
    var otherTitle:String?,
    var bulls_show:Boolean?,
    var icons:ArrayList<Icons1>?,
    var shopIcons:ArrayList<Tabicons>?
)
