/*
 * Answers permission queries for one activity by comparing the platform's self-check result with
 * PERMISSION_GRANTED, so a denied result gives false.
 */
package checker

import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

/**
 * Reads the granted state of a permission for the given activity.
 */
class ActivityPermissionChecker(private val activity: Activity) : PermissionChecker {
    override fun hasPermission(permission: String): Boolean =
        ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED
}
