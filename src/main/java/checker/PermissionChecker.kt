/*
 * Single-query contract: whether a named permission is granted right now.
 */
package checker

/**
 * Tells whether one permission is held.
 */
interface PermissionChecker {
    fun hasPermission(permission: String): Boolean
}
