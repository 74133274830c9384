/*
 * The scroll priority, with Default as its only level; ScrollTarget.scroll ignores it.
 */
package scrolling

enum class ScrollPriority {
    Default,
}
