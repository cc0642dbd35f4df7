/*
 * Wires a bottom navigation bar to several navigation graphs, each hosted in its own
 * NavHostFragment in one container, and publishes the selected tab's NavController through
 * LiveData. First the hosts are found or created. Then select attaches one host, detaches the rest
 * and posts that host's controller. The listeners route every later tap through select, and a
 * repeated tap pops back to the start destination.
 */
package com.alsavo.tvoepravo

import android.content.Intent
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import com.google.android.material.bottomnavigation.BottomNavigationView

/**
 * One NavHostFragment per graph in the container, found again by tag after a restore. The selected
 * tab is attached, the others detached (their back stacks stay); reselecting pops to the start.
 */
fun BottomNavigationView.setupWithNavController(
    navGraphIds: List<Int>, fragmentManager: FragmentManager, containerId: Int, intent: Intent
): LiveData<NavController> {
    val selectedNavController = MutableLiveData<NavController>()
    // Hosts are keyed by their graph's id, so each menu item id must equal a graph id for select
    // to find it.
    val hosts = navGraphIds.map { graphId ->
        val tag = "navHost#$graphId"
        fragmentManager.findFragmentByTag(tag) as NavHostFragment?
            ?: NavHostFragment.create(graphId).also { fragmentManager.beginTransaction().add(containerId, it, tag).detach(it).commitNow() }
    }.associateBy { it.navController.graph.id }

    fun select(itemId: Int): Boolean {
        // An item with no matching graph returns false, and the bar keeps its selection.
        val host = hosts[itemId] ?: return false
        fragmentManager.beginTransaction().apply {
            hosts.values.forEach { if (it === host) attach(it) else detach(it) }
        }.setPrimaryNavigationFragment(host).commitNow()
        selectedNavController.value = host.navController
        return true
    }

    select(selectedItemId)
    setOnNavigationItemSelectedListener { select(it.itemId) }
    setOnNavigationItemReselectedListener { item ->
        hosts[item.itemId]?.navController?.let { it.popBackStack(it.graph.startDestination, false) }
    }
    return selectedNavController
}
