/*
 * A marker interface with no methods; PushSetup takes two optional ones.
 */
package callbacks

interface Listener
