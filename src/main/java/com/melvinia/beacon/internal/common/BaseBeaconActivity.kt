/*
 * Gives each Beacon screen a shared base. The toolbar and root view are found lazily. The toolbar,
 * status bar, back icon and menu items take colours held by BeaconDependencies, and control then
 * passes to the subclass through initViews. After setting its layout, a subclass calls initToolbar
 * or initFullToolbar to get the colours and initViews, or initBackNavigation for the back arrow
 * alone. View models come from model, which keys them by screen name and ties them to a render
 * callback.
 */
package com.melvinia.beacon.internal.common

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProvider
import android.content.Intent
import android.support.v7.app.AppCompatActivity
import android.support.v7.content.res.AppCompatResources
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.melvinia.beacon.internal.domain.BeaconViewModelFactory
import com.melvinia.beacon.internal.extensions.tint
import com.melvinia.beacon.internal.extensions.tintItems
import com.melvinia.beacon.internal.store.Attachment
import com.melvinia.beacon.internal.store.BeaconViewModel
import com.melvinia.beacon.internal.store.State
import com.melvinia.beacon.ui.R

/**
 * Root activity for all sdk activities. Provides toolbar and root view
 */
@Suppress("SameParameterValue", "PropertyName")
abstract class BaseBeaconActivity : AppCompatActivity() {

    /**
     * Request codes count up from 1002 (attachment 1003, image 1004, camera 1005, document 1009,
     * permission 1010) and result codes from 2001 (close 2001, reply 2002). Only the getters below
     * are visible outside, and RESULT_CLOSE is reached only through finishWithResultClose and
     * onActivityResult.
     */
    companion object {
        private val REQUEST_CODE_BASE = 1002
        private val REQUEST_CODE_ATTACHMENT = REQUEST_CODE_BASE + 1
        private val REQUEST_CODE_IMAGE = REQUEST_CODE_BASE + 2
        private val REQUEST_CODE_CAMERA = REQUEST_CODE_BASE + 3
        private val REQUEST_CODE_DOCUMENT = REQUEST_CODE_BASE + 7

        private val REQUEST_CODE_PERMISSION = REQUEST_CODE_BASE + 8
        private val RESULT_CLOSE = 2001
        private val RESULT_REPLY = RESULT_CLOSE + 1

        val AttachmentActionRequestCode: Int
            get() = REQUEST_CODE_ATTACHMENT

        val ImageRequestCode: Int
            get() = REQUEST_CODE_IMAGE

        val CameraActionRequestCode: Int
            get() = REQUEST_CODE_CAMERA

        val DocumentActionRequestCode: Int
            get() = REQUEST_CODE_DOCUMENT

        val PermissionRequestCode: Int
            get() = REQUEST_CODE_PERMISSION

        val ResultReplyCode: Int
            get() = RESULT_REPLY
    }

    /**
     * Lazy lookups cache the first result, so these must first be read after a layout containing
     * R.id.toolbar and R.id.beacon_root has been set.
     */
    val toolbar: Toolbar by lazy { findViewById<Toolbar>(R.id.toolbar) }
    val root: View by lazy { findViewById<View>(R.id.beacon_root) }

    /**
     * Each colour is read once per activity from BeaconDependencies and then reused, so a screen
     * that already exists keeps the colours it first read.
     */
    val primaryTextColor: Int by lazy {
        BeaconDependencies.getInstance(this).toolbarColors.primaryTextColor
    }

    val primaryColor by lazy {
        BeaconDependencies.getInstance(this).toolbarColors.primaryColor
    }

    val primaryColorDark by lazy {
        BeaconDependencies.getInstance(this).toolbarColors.primaryColorDark
    }

    val stringResolver by lazy {
        BeaconDependencies.getInstance(this).stringResolver
    }

    /**
     * The toolbar becomes the action bar before it is coloured, and initViews runs last, so
     * subclasses see a finished toolbar.
     */
    private fun setUpToolbar() {
        setSupportActionBar(toolbar)
        applyToolbarColors()
        initViews()
    }

    private fun applyToolbarColors() {
        toolbar.setTitleTextColor(primaryTextColor)
        toolbar.setBackgroundColor(primaryColor)
        window.statusBarColor = primaryColorDark
    }

    private fun setBackNavigationIcon() {
        // If the drawable cannot be loaded, nothing is set; otherwise the same tinted drawable
        // serves as both the toolbar icon and the home-as-up indicator.
        AppCompatResources.getDrawable(this, R.drawable.hs_beacon_ic_back)?.also {
            it.tint(primaryTextColor)
            toolbar.navigationIcon = it
            supportActionBar?.setHomeAsUpIndicator(it)
        }
    }

    abstract fun initViews()

    /** The screen's view model, kept per screen in this activity, with its states drawn by render. */
    internal fun model(screen: BeaconViewModelFactory.Screen, render: (State) -> Unit): BeaconViewModel {
        // Keying by screen.name gives each screen its own instance within this activity. Every
        // call adds one more observer tied to the activity lifecycle, and null states are skipped
        // before render.
        val factory = BeaconDependencies.getInstance(this).createViewModelFactory(screen)
        return ViewModelProvider(this, factory).get(screen.name, BeaconViewModel::class.java).also {
            it.viewState.observe(this, Observer { state -> state?.let(render) })
        }
    }

    /** Asks the system for a document to attach; it answers with DocumentActionRequestCode. */
    fun pickDocument() = startActivityForResult(
        Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE), REQUEST_CODE_DOCUMENT)

    /** A row that names an attached file, with the button that discards it. */
    internal fun attachmentRow(attachment: Attachment, discard: () -> Unit): View = LinearLayout(this).apply {
        // Width 0 with weight 1, and -2 (wrap content) for height, lets the name fill whatever the
        // default horizontal row leaves after the discard button.
        addView(TextView(context).apply { text = attachment.nameWithExtension }, LinearLayout.LayoutParams(0, -2, 1f))
        addView(Button(context).apply {
            text = stringResolver.getDiscardText()
            setOnClickListener { discard() }
        })
    }

    fun finishWithResultClose() {
        setResult(RESULT_CLOSE)
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Any child returning RESULT_CLOSE, whatever its request code, makes this activity close
        // with the same code, passing the close on to its own caller.
        if (resultCode == RESULT_CLOSE) finishWithResultClose()
    }

    fun initToolbar() = setUpToolbar()

    fun initFullToolbar() {
        setUpToolbar()
        setBackNavigationIcon()
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    fun initBackNavigation() {
        setSupportActionBar(toolbar)
        setBackNavigationIcon()
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    fun hideHomeButton() {
        supportActionBar?.also {
            it.setDisplayHomeAsUpEnabled(false)
            it.setHomeButtonEnabled(false)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menu?.tintItems(primaryTextColor)
        return super.onCreateOptionsMenu(menu)
    }
}
