/*
 * An empty class with no state or behavior.
 */
package push

class PushHandler
