/*
 * Starts the app by building its one AppViewModel through a factory and handing it to RootScreen
 * inside SmessTheme, so all screen state lives in that model.
 */
package com.alrevo.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.alrevo.app.ui.AppViewModel
import com.alrevo.app.ui.RootScreen
import com.alrevo.app.ui.theme.SmessTheme

class MainActivity : ComponentActivity() {

    // The relay address comes from the launch intent's "server" extra, else the default.
    private val vm: AppViewModel by viewModels {
        // The initializer runs only when no model is kept yet, so after recreation the first
        // server address stays.
        viewModelFactory { initializer { AppViewModel(intent.getStringExtra("server") ?: DEFAULT_SERVER) } }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { SmessTheme { RootScreen(vm) } }
    }

    companion object {
        const val DEFAULT_SERVER = "ws://localhost:8080"
    }
}
