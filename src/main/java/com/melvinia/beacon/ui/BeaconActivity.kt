package com.melvinia.beacon.ui

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProvider
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.melvinia.beacon.Beacon
import com.melvinia.beacon.internal.common.BeaconActivity2
import com.melvinia.beacon.internal.common.BeaconDependencies
import com.melvinia.beacon.internal.common.widget.BeaconDataView
import com.melvinia.beacon.internal.domain.BeaconViewModelFactory
import com.melvinia.beacon.internal.store.BeaconAction
import com.melvinia.beacon.internal.store.BeaconViewModel
import com.melvinia.beacon.internal.store.State

/**
 * The help screen: fetches the Beacon's config for the screen that was asked for and shows what
 * the launch state names, or the failure with a retry.
 */
class BeaconActivity : BeaconActivity2() {

    private lateinit var dataView: BeaconDataView
    private lateinit var viewModel: BeaconViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.hs_beacon_activity)
        initFullToolbar()

        val factory = BeaconDependencies.getInstance(this)
            .createScreenInteractor(BeaconViewModelFactory.Screen.CONFIG)
        viewModel = ViewModelProvider(this, factory).get(BeaconViewModel::class.java)
        viewModel.viewState.observe(this, Observer { state -> state?.let { render(it) } })
        launch()
    }

    override fun initViews() {
        dataView = findViewById(R.id.beacon_root)
        title = stringResolver.getHomeTitle()
    }

    private fun launch() {
        val datastore = Beacon.datastore()
        val signature = datastore.signature
        viewModel.dispatch(
            if (signature.isEmpty()) BeaconAction.GetBeacon(datastore.beaconSelectedScreen)
            else BeaconAction.GetSecureBeacon(signature, datastore.beaconSelectedScreen)
        )
    }

    private fun render(state: State) {
        when (state) {
            is State.InitFailure -> dataView.showError(state) { launch() }
            State.Initializing, State.NotInitialized -> dataView.showLoading()
            else -> dataView.showMessage(stringResolver.getHowCanWeHelpText(), stringResolver.getGetInTouchText())
        }
    }

    companion object {
        @JvmStatic
        fun open(context: Context) {
            val intent = Intent(context, BeaconActivity::class.java)
            if (context !is android.app.Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }
}
