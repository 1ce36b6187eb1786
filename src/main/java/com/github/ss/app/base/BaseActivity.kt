/*
 * Provides a common base for screens: onCreate sets the subclass layout, builds one loading
 * dialog, then runs initView and initData in that order, and the dialog is dismissed by
 * hideLoading, onPause and onDestroy. Permission results from onRequestPermissionsResult are split
 * into granted and denied lists and passed to this class's own PermissionCallbacks methods. The
 * denied path shows a toast and, if a permission is still missing, a settings dialog. When every
 * requested permission is granted, methods annotated with AfterPermissionGranted for that request
 * code are found by reflection up the class chain and run.
 */
package com.github.ss.app.base

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import app.dialog.LoadingDialog
import io.reactivex.disposables.CompositeDisposable

import java.lang.reflect.InvocationTargetException

import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.AppSettingsDialog
import pub.devrel.easypermissions.EasyPermissions

import checker.ActivityPermissionChecker
import checker.PermissionChecker

/**
 * Base for screens that use a shared loading dialog and get permission results through
 * EasyPermissions.PermissionCallbacks. Subclasses supply the layout and the two init steps.
 */
abstract class BaseActivity : AppCompatActivity(), EasyPermissions.PermissionCallbacks {
    /**
     * Null until onCreate has run, which is why the dismiss paths check for null first.
     */
    private var mLoadingDialog: LoadingDialog? = null

    /** Requests whose answers use this screen; cleared in onDestroy, so none reaches it finished. */
    protected val requests = CompositeDisposable()


    /**
     * Shows the receiver's toString() as a toast at once and returns it, so any value can be
     * toasted; the duration is short unless one is given.
     */
    fun Any.toast(context: Context, duration: Int = Toast.LENGTH_SHORT): Toast {
        return Toast.makeText(context, toString(), duration).apply {
            show()
        }
    }

    /**
     * Short toast of msg, for callers outside this class too.
     */
    fun toast(context: Context, msg: CharSequence): Toast = msg.toast(context)

    /**
     * Called from onCreate after setContentView and after the dialog exists, so views from
     * layoutId() can be found here.
     */
    abstract fun initView()
    abstract fun layoutId(): Int
    abstract fun initData()

    /**
     * Requires onCreate to have built the dialog; if it is called earlier, the !! throws
     * NullPointerException.
     */
    fun showLoading() {
        mLoadingDialog!!.show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(layoutId())
        // The dialog is built after the layout and before initView/initData, so both may call
        // showLoading().
        mLoadingDialog = LoadingDialog(this)
        initView()
        initData()
    }


    override fun onDestroy() {
        super.onDestroy()
        // clear disposes every pending request before the dialog is dismissed, and leaves the
        // composite usable.
        requests.clear()
        if (mLoadingDialog != null) {
            mLoadingDialog!!.dismiss()
        }
    }

    fun hideLoading() {
        if (mLoadingDialog != null) {
            mLoadingDialog!!.dismiss()
        }
    }

    override fun onPause() {
        super.onPause()
        // Because the dialog is dismissed on pause, a loading dialog is not visible on return, so
        // showLoading must be called again.
        if (mLoadingDialog != null) {
            mLoadingDialog!!.dismiss()
        }
    }


    /**
     * Receives the denied list built in onRequestPermissionsResult and rechecks each permission's
     * live state. At the first permission still missing, it shows a long toast plus a settings
     * dialog listing every denied permission, then returns. If all of them are held by now, only
     * the short toast at the end appears.
     */
    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        val sb = StringBuilder()
        for (permission in perms) {
            sb.append(permission).append("\n")
        }
        sb.replace(sb.length - 2, sb.length, "")
        // 逐个检查权限状态
        val permissionChecker: PermissionChecker = ActivityPermissionChecker(this)
        for (permission in perms) {
            if (!permissionChecker.hasPermission(permission)) {
                Toast.makeText(this, "部分权限被拒绝，应用可能无法正常工作", Toast.LENGTH_LONG).show()

                // 使用更友好的权限显示名称
                val friendlyPermissions = perms.map { deniedPermission ->
                    when (deniedPermission) {
                        // Two known permissions get a descriptive line, and any other is shown by
                        // its raw name after a bullet.
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE -> "• 外部存储权限：用于保存应用数据和日志"
                        android.Manifest.permission.POST_NOTIFICATIONS -> "• 通知权限：用于在后台连接状态通知展示"
                        else -> "• $deniedPermission"
                    }
                }.joinToString("\n")

                // 引导用户到设置页面
                AppSettingsDialog.Builder(this)
                    .setRationale("应用需要以下权限才能正常运行：\n${friendlyPermissions}\n\n请前往设置页面开启相应权限")
                    .setTitle("权限设置")
                    .setPositiveButton("去设置")
                    .setNegativeButton("取消")
                    .build()
                    .show()
                // Returning here means only one dialog and one toast are shown, even when several
                // permissions are denied.
                return
            }
        }
        // Reached only when every permission in perms is held at check time.
        Toast.makeText(this, "部分权限被拒绝，请重新授权", Toast.LENGTH_SHORT).show()
    }

    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        Log.i("EasyPermissions", "获取成功的权限$perms")
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // The super call runs first, and then this class sends the results to its own callbacks.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        //监听权限申请回调结果
        val receiver: Any = this
        // The lists are paired by index: permissions [A, B] with results [GRANTED, DENIED] give
        // granted [A] and denied [B]. grantResults must be at least as long as permissions.
        val grantedPermissions = ArrayList<String>()
        val deniedPermissions = ArrayList<String>()
        for (i in permissions.indices) {
            val permission = permissions[i]
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                grantedPermissions.add(permission)
            } else {
                deniedPermissions.add(permission)
            }
        }
        // This class implements EasyPermissions.PermissionCallbacks, so the type checks always
        // pass. Granted permissions are reported before denied ones.
        if (grantedPermissions.isNotEmpty() && receiver is EasyPermissions.PermissionCallbacks) {
            receiver.onPermissionsGranted(requestCode, grantedPermissions)
        }
        if (deniedPermissions.isNotEmpty() && receiver is EasyPermissions.PermissionCallbacks) {
            receiver.onPermissionsDenied(requestCode, deniedPermissions)
        }
        // Annotated methods run only when every result was granted. With [GRANTED, DENIED], both
        // callbacks fire but nothing is invoked, and an empty result array invokes nothing.
        if (grantedPermissions.isNotEmpty() && deniedPermissions.isEmpty()) {
            var host: Class<*>? = receiver.javaClass
            // AndroidAnnotations 生成的子类，注解在父类上
            val isAndroidAnnotations = if (receiver.javaClass.simpleName.endsWith("_")) {
                try {
                    // If HasViews is not on the classpath, the catch yields false, so the search
                    // starts at the receiver's own class.
                    Class.forName("org.androidannotations.api.view.HasViews").isInstance(receiver)
                } catch (e: ClassNotFoundException) {
                    false
                }
            } else {
                false
            }
            if (isAndroidAnnotations) {
                host = host?.superclass
            }
            // Walks every class up to Object, framework superclasses included. A matching method
            // runs once for each class that declares it.
            while (host != null) {
                for (method in host.declaredMethods) {
                    val afterPermissionGranted =
                        method.getAnnotation(AfterPermissionGranted::class.java)
                    if (afterPermissionGranted != null && afterPermissionGranted.value == requestCode) {
                        // A matching method with any parameter throws RuntimeException, which
                        // stops the walk and leaves the permission callback.
                        if (method.parameterTypes.isNotEmpty()) {
                            throw RuntimeException("Cannot execute method " + method.name + " because it is non-void method and/or has input parameters.")
                        }
                        try {
                            // declaredMethods includes private methods, so access is forced before
                            // invoke.
                            if (!method.isAccessible) {
                                method.isAccessible = true
                            }
                            // Invoked with no arguments. An exception thrown inside arrives
                            // wrapped in InvocationTargetException and is only logged, so later
                            // matches still run.
                            method.invoke(receiver)
                        } catch (e: IllegalAccessException) {
                            Log.e("EasyPermissions", "runDefaultMethod:IllegalAccessException", e)
                        } catch (e: InvocationTargetException) {
                            Log.e("EasyPermissions", "runDefaultMethod:InvocationTargetException", e)
                        }
                    }
                }
                host = host.superclass
            }
        }
    }

    /**
     * 设置软键盘打开
     */
    fun openKeyboard(mEditText: EditText, mContext: Context) {
        val imm = mContext.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // showSoftInput targets the field, and toggleSoftInput then forces the keyboard for the
        // window.
        imm.showSoftInput(mEditText, InputMethodManager.RESULT_SHOWN)
        imm.toggleSoftInput(
            InputMethodManager.SHOW_FORCED,
            InputMethodManager.HIDE_IMPLICIT_ONLY
        )
    }


    fun closeKeyboard(mEditText: EditText, mContext: Context) {
        val imm = mContext.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Uses the field's window token, so the field must be attached to a window for this to
        // act.
        imm.hideSoftInputFromWindow(mEditText.windowToken, 0)
    }

    override fun startActivity(intent: Intent?) {
        // Only delegates to the framework method.
        super.startActivity(intent)
    }


    /**
     * Unlike Any.toast, this shows a long toast centred on screen and returns nothing.
     */
    fun Context.toast(message: CharSequence) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).apply {
            setGravity(Gravity.CENTER, 0, 0)
        }.show()
    }

    fun startActivity(intent: Intent?, isfinish: Boolean) {
        super.startActivity(intent)
        if (isfinish) {
            // finish() runs after the start request, so when isfinish is true this screen is
            // removed and back does not return to it.
            finish()
        }
    }

}
