/*
 * Gathers fourteen nullable fields into one value, including a list of Task items, so readers must
 * null-check each field before use.
 */
package com.quaronor.rancher.bean

import java.util.ArrayList

/**
 * missionIconList is a mutable java.util.ArrayList, and copy() shares that same list by reference
 * instead of duplicating it.
 */
data class TaskData(
    var missionIconList: ArrayList<Task>?,
    var buttonText: String?,
    var giftStep: Int?,
    var userMissionId: Int?,
    var giftPicture: String?,
    var link: String?,
    var description: String?,
    var descriptionImage: String?,
    var enableGet: Boolean?,
    var needClick: Boolean?,
    var pageKey: String?,
    var ruleStr: String?,
    var title: String?,
    var ruleUrl: String?
)
