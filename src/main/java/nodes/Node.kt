package nodes

open class Node {

    var parent: Node? = null

    var isAttached: Boolean = false
}

object NodeTree {

    /** The nearest attached ancestor of [node], or null. */
    fun findAncestor(node: Node): Node? {
        var ancestor = node.parent
        while (ancestor != null && !ancestor.isAttached) {
            ancestor = ancestor.parent
        }
        return ancestor
    }
}
