/*
 * Headers as a map from each name to its collection of values.
 */
package network

class HeaderSet(val data: Map<String, Collection<String>>)
