package com.midebex.animeandroid

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.lifecycle.viewmodel.compose.viewModel
import com.midebex.animeandroid.ui.AnimeTheme
import com.midebex.animeandroid.ui.AppShell

/** The launcher: the four-tab shell over the shared [AppViewModel]. */
class MainActivity : ComponentActivity() {
    private val vm: AppViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { AnimeTheme { AppShell(viewModel()) } }
    }

    // The overlay may have changed the engine's target while the app was away.
    override fun onResume() {
        super.onResume()
        vm.syncWithEngine()
    }
}
