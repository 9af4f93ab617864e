/*
 * Mutable record of one goods entry's position, id, selection, count and tag.
 */
package com.quaronor.rancher.bean

data class MyGoodsBeanTag(var position: Int, var  goodsId: Int, var  isSelected: Int, var  goodsCount: Int, var  tag : Int)
