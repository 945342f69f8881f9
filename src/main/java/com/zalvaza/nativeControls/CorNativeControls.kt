/*
 * Connects calls from the UnityApi side to Android UI: a native alert dialog whose button presses
 * report a button index to a proxy, and ACTION_VIEW intents that open an app's store page, any
 * URL, or the Play subscriptions page. Every entry point gets its activity from
 * UnityApi.getCurrentActivity. The only shared state is currentDialog: ShowPopup sets it, and the
 * dialog's own detach listener clears it.
 */
package com.zalvaza.nativeControls

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.util.Log
import android.view.View
import com.zalvaza.UnityApi

object CorNativeControls {
    const val TAG = "CorNativeControls"
    /**
     * Holds at most one dialog. Only the detach listener of that same dialog instance clears it,
     * so a late detach from an older popup never wipes out a newer one.
     */
    private var currentDialog: AlertDialog? = null

    @JvmStatic
    fun ShowPopup(title: String, message: String, buttonsString: String, nativeControlProxy: CorNativeControlsProxy) {
        // Returns without a word when there is no activity or it is closing, because a dialog
        // shown on a finishing or destroyed activity has no valid window to attach to.
        val activity = UnityApi.getCurrentActivity() ?: return
        if (activity.isFinishing || activity.isDestroyed) return

        // Dismiss any existing dialog
        currentDialog?.dismiss()

        val builder = AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)

        // "OK;Cancel" gives two buttons. An empty string gives [""], so one button with an empty
        // label. "OK;" gives ["OK", ""], two buttons. Four or more parts reach the else branch and
        // throw before any dialog is built.
        val buttons = buttonsString.split(";")

        // The index sent to the proxy is the label's position in buttonsString: positive 0,
        // negative 1, neutral 2. The platform decides where each button sits on screen, so that
        // order can differ from these indices.
        when (buttons.size) {
            1 -> builder.setPositiveButton(buttons[0]) { dialog, _ ->
                nativeControlProxy.OnButtonClicked(0)
                // The proxy hears the click before the dismiss. The dismiss then detaches the
                // window, which clears currentDialog.
                dialog.dismiss()
            }
            2 -> {
                builder.setPositiveButton(buttons[0]) { dialog, _ ->
                    nativeControlProxy.OnButtonClicked(0)
                    dialog.dismiss()
                }
                builder.setNegativeButton(buttons[1]) { dialog, _ ->
                    nativeControlProxy.OnButtonClicked(1)
                    dialog.dismiss()
                }
            }
            3 -> {
                builder.setPositiveButton(buttons[0]) { dialog, _ ->
                    nativeControlProxy.OnButtonClicked(0)
                    dialog.dismiss()
                }
                builder.setNegativeButton(buttons[1]) { dialog, _ ->
                    nativeControlProxy.OnButtonClicked(1)
                    dialog.dismiss()
                }
                builder.setNeutralButton(buttons[2]) { dialog, _ ->
                    nativeControlProxy.OnButtonClicked(2)
                    dialog.dismiss()
                }
            }
            else -> throw IllegalArgumentException("AlertDialog supports a maximum of 3 buttons")
        }

        // The shown dialog is kept so the next ShowPopup call can dismiss it, until its window goes
        // (dismissed, or closed with its destroyed activity). Only one popup is tracked at a time.
        val dialog = builder.show()
        // If the window or decor view is null, no listener is added. currentDialog then stays set
        // until the next ShowPopup dismisses it.
        dialog.window?.decorView?.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {}
            override fun onViewDetachedFromWindow(v: View) {
                if (currentDialog === dialog) currentDialog = null
            }
        })
        currentDialog = dialog
    }

    @JvmStatic
    fun DisplayAppInStore(vendorBundleId: String, appPackageName: String) {
        val context = UnityApi.getCurrentActivity()
        try {
            // Pick the store-specific URI for the given store package
            val storeUri = when (vendorBundleId) {
                "com.amazon.venezia" -> "amzn://apps/android?p=$appPackageName"
                "com.huawei.appmarket" -> "appmarket://details?id=$appPackageName"
                "com.sec.android.app.samsungapps" -> "samsungapps://ProductDetail/$appPackageName"
                "com.android.vending" -> "market://details?id=$appPackageName"
                "com.xiaomi.market" -> "mimarket://details?id=$appPackageName"
                else -> "https://play.google.com/store/apps/details?id=$appPackageName"
            }

            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(storeUri))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

            // setPackage limits the match to that store. If the store is installed but doesn't
            // take the scheme, resolveActivity returns null and the web fallback runs.
            if (isPackageInstalled(context, vendorBundleId)) {
                // If the store is installed, open the app in the store
                intent.setPackage(vendorBundleId)
            }

            if (intent.resolveActivity(context.packageManager) != null) {
                context.startActivity(intent)
            } else {
                // Nothing handles the store URI, fall back to the Play Store web page
                val webIntent =
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")
                    )
                webIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                if (webIntent.resolveActivity(context.packageManager) != null) {
                    context.startActivity(webIntent)
                } else {
                    Log.e("DisplayAppInStore", "Brak aplikacji obsługującej URI: $storeUri")
                }
            }
        } catch (e: ActivityNotFoundException) {
            Log.e("DisplayAppInStore", "Store not installed: $vendorBundleId", e)
        } catch (e: Exception) {
            // Log other potential errors
            Log.e("DisplayAppInStore", "Unexpected exception: ", e)
        }

    }

    /**
     * Flags 0 only check that the package exists. A missing package returns false, and any other
     * exception reaches DisplayAppInStore's catch-all.
     */
    private fun isPackageInstalled(activity: Activity, packageName: String): Boolean {
        return try {
            activity.packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    @JvmStatic
    fun OpenWebView(url: String) {
        val uri = Uri.parse(url)
        val intent = Intent(Intent.ACTION_VIEW, uri)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            // Starting from the application context needs the NEW_TASK flag set above. With no
            // current activity nothing starts, and nothing is logged. Only
            // ActivityNotFoundException is caught.
            UnityApi.getCurrentActivity()?.applicationContext?.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Log.e("OpenWebView", "No app handles URI: $url", e)
        }
    }

    @JvmStatic
    fun OpenSubscriptionManagementScreen() {
        // A fixed https address, so whichever app handles that web link opens it.
        val uri = Uri.parse("https://play.google.com/store/account/subscriptions")
        val intent = Intent(Intent.ACTION_VIEW, uri)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            UnityApi.getCurrentActivity()?.applicationContext?.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Log.e("OpenSubscriptionManagementScreen", "No app handles URI: $uri", e)
        }
    }

    @JvmStatic
    val instance: CorNativeControls = CorNativeControls
}
