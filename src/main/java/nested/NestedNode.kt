package nested

import nodes.Node
import nodes.NodeTree

/**
 * A node in the nested-scroll chain. By default each call goes on to the nearest attached
 * ancestor; a parent that consumes overrides them.
 */
open class NestedNode : Node() {

    open fun preScroll(source: Int, delta: Long): Long =
        (NodeTree.findAncestor(this) as NestedNode?)?.preScroll(source, delta) ?: 0L

    open fun postScroll(consumed: Long, available: Long, source: Int): Long =
        (NodeTree.findAncestor(this) as NestedNode?)?.postScroll(consumed, available, source) ?: 0L
}

/** Holds the scrolling element's own node. */
class NestedDispatcher {

    var node: NestedNode? = null
}
