package tv.vhx.util.ui

import android.view.View

fun View.onClick(action: (View) -> Unit) = setOnClickListener { action(it) }
