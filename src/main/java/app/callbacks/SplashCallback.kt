/*
 * Routes the splash screen to MainActivity once its request finishes. The instance is called as a
 * one-argument function, and kind decides whether that argument is read as a response string or
 * ignored. Both paths hide the loading view first, then open MainActivity with extras saying
 * whether usable info arrived.
 */
package app.callbacks

import android.content.Intent
import com.github.ss.app.SplashActivity
import com.github.ss.app.bean.InfoBean
import com.github.ss.app.ui.MainActivity
import com.github.ss.app.utils.TTUtil
import com.google.gson.Gson

// kind 0 handles the server's JSON response; any other kind handles a request failure
class SplashCallback(val activity: SplashActivity, val kind: Int) : (Any?) -> Unit {
    override fun invoke(p1: Any?) {
        when (kind) {
            0 -> {
                // A kind 0 call with a non-String argument fails here with a ClassCastException.
                val r: String = p1 as String
                activity.hideLoading()
                // Unparseable JSON leaves bean null, and MainActivity opens with info_bean_error
                // true, as after a failed request.
                val bean = try {
                    Gson().fromJson(r, InfoBean::class.java)
                } catch (ex: Exception) {
                    ex.printStackTrace()
                    null
                }
                // Only a bean that parsed is stored through TTUtil.
                bean?.let { TTUtil.saveInfo(it) }

                val it = Intent(activity, MainActivity::class.java)
                it.putExtra("info_bean", bean)
                it.putExtra("info_bean_error", bean == null)
                // A null bean gives false, so a failed parse never marks a new user.
                it.putExtra("is_new_user", bean?.is_new_user == true)
                activity.startActivity(it, true)            }
            else -> {
                activity.hideLoading()
                activity.toast(activity, "服务器忙，请稍后")
                val it = Intent(activity, MainActivity::class.java)
                // No info_bean extra is sent on failure, so MainActivity gets only the error flag.
                it.putExtra("info_bean_error", true)
                activity.startActivity(it, true)
            }
        }
    }

}
