/*
 * Holds a nullable icon identifier and text identifier for one home tab; neither can change after
 * construction.
 */
package com.quaronor.rancher.bean

data class HomeTabBean(val iconId:String?,val textId:String?)
