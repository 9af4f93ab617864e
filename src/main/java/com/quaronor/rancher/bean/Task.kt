/*
 * Pairs two nullable strings; TaskData keeps a list of these in missionIconList.
 */
package com.quaronor.rancher.bean

data class Task(var title: String?, var missionPicture: String?) {
}
