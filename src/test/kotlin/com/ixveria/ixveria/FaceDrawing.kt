/*
 * Test helpers. faceFrame paints camera-like frames, a grey scene with an oval head in one of two
 * skin colours used for the driver and the passenger. screenViewModel finds the ViewModel of the
 * screen on display by walking the view tree to its camera PreviewView, then reading the
 * ViewModelStore of that view's lifecycle owner. It therefore works only once that preview is
 * attached.
 */
package com.ixveria.ixveria

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import android.view.ViewGroup
import androidx.camera.view.PreviewView
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.findViewTreeLifecycleOwner

val DRIVER_SKIN = Color.rgb(225, 180, 150)
val PASSENGER_SKIN = Color.rgb(60, 200, 90)

/**
 * A camera frame as the detector stand-in reads it: a head (oval of [skin]) on a grey background, with dark eyes,
 * nose and mouth shifted by [turn] half-widths (+0.4 ≈ +24° yaw, features right of centre); [face] false = empty scene.
 */
fun faceFrame(turn: Float = 0f, skin: Int = DRIVER_SKIN, cx: Float = 0.5f, face: Boolean = true): Bitmap {
    val b = Bitmap.createBitmap(480, 360, Bitmap.Config.ARGB_8888)
    val c = Canvas(b).apply { drawColor(Color.rgb(128, 128, 128)) }
    if (!face) return b
    // The head is 144×190 px from y 80. With cx 0.5 it spans x 168 to 312.
    val fw = 144f; val fh = 190f; val left = cx * 480 - fw / 2; val top = 80f
    val p = Paint().apply { color = skin }
    c.drawOval(RectF(left, top, left + fw, top + fh), p)
    p.color = Color.rgb(30, 20, 20)
    // The features shift by turn × 72 px. Example: turn 0.4 at cx 0.5 centres them at 240 + 28.8 =
    // 268.8.
    val fx = cx * 480 + turn * fw / 2
    // Eyes sit at ±0.12 face widths (about ±17 px) from the feature centre, at 35% of the head
    // height.
    for (dx in listOf(-0.12f, 0.12f)) c.drawCircle(fx + dx * fw, top + 0.35f * fh, 0.05f * fw, p)
    c.drawCircle(fx, top + 0.58f * fh, 0.04f * fw, p)
    c.drawRect(fx - 0.1f * fw, top + 0.75f * fh, fx + 0.1f * fw, top + 0.8f * fh, p)
    return b
}

/** The ViewModel a screen got with koinViewModel(): kept by its back-stack entry, the owner of its camera preview. */
inline fun <reified T> Activity.screenViewModel(): T = screenStore().let { s -> s.keys().map { s[it] }.filterIsInstance<T>().single() }

fun Activity.screenStore(): ViewModelStore {
    // Depth-first search that returns the first PreviewView found.
    fun find(v: View): PreviewView? = v as? PreviewView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
    // Throws if no PreviewView is on screen or its lifecycle owner is not a ViewModelStoreOwner;
    // AdsTest catches that throw while the screen is still loading.
    return (find(window.decorView)!!.findViewTreeLifecycleOwner() as ViewModelStoreOwner).viewModelStore
}
