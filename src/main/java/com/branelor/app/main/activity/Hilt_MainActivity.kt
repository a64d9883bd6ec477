/*
 * Base activity that, before the framework's onCreate, gives MainActivity fresh UI state, a badge
 * notifier, push handler and permissions manager. It then sets the layout, wraps the first content
 * child in the binding, and runs the subclass hooks in a fixed order: UI, data binding, then
 * intent extras. A new intent replaces the stored one and runs the extras handling again.
 */
package com.branelor.app.main.activity

import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import androidx.databinding.ViewDataBinding
import androidx.fragment.app.FragmentActivity
import badges.BadgesNotifier
import databinding.ActivityMainBindingImpl
import main.MainUiState
import permissions.PermissionsManager
import push.PushHandler

abstract class Hilt_MainActivity<B : ViewDataBinding> : FragmentActivity() {
    private var binding: B? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Only MainActivity may extend this; any other subclass throws ClassCastException here.
        val activity = this as MainActivity
        activity.uiState = MainUiState()
        activity.badgesNotifier = BadgesNotifier(this)
        activity.pushHandler = PushHandler()
        activity.permissionsManager = PermissionsManager()
        super.onCreate(savedInstanceState)
        setContentView(getLayoutResId())
        @Suppress("UNCHECKED_CAST")
        binding = ActivityMainBindingImpl(findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)) as B
        bindUi()
        bindDataBinding()
        handleIntentExtras()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Without this, getIntent() would keep returning the launch intent instead of the new
        // extras.
        setIntent(intent)
        handleIntentExtras()
    }

    abstract fun getLayoutResId(): Int

    abstract fun bindUi()

    abstract fun bindDataBinding()

    abstract fun handleIntentExtras()

    /**
     * Throws if called before onCreate has created the binding.
     */
    fun requireBinding() = binding!!
}
