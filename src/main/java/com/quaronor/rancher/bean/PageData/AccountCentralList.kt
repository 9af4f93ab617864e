/*
 * Pairs a list of Bean entries with a current-user string.
 */
package com.quaronor.rancher.bean.PageData

import java.util.ArrayList

data class AccountCentralList(
    var icons: ArrayList<Bean>,
    var currentUser: String
)
