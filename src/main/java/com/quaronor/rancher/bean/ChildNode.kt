package com.quaronor.rancher.bean

/**
 * Tree node holding its nested child nodes.
 */
data class ChildNode(
    var id: Int,
    var name: String,
    var childNode: ArrayList<ChildNode>
)
