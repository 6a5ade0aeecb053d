/*
 * Provides one shared tab strategy that leaves every tab as created, used for the onboarding
 * pager's dot indicators.
 */
package com.teltalix.unnotification.ui.onboarding

import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

internal class NoOpTabConfigurator : TabLayoutMediator.TabConfigurationStrategy {
    // Tabs need no configuration
    override fun onConfigureTab(tab: TabLayout.Tab, position: Int) {
    }

    companion object {
        val instance = NoOpTabConfigurator()
    }
}
