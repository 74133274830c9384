/*
 * An empty push configuration type, passed to PushSetup as its payload.
 */
package web

class PushConfig
