/*
 * Reports a short text status of the device's current default network to the onChange callback.
 * start() reports immediately, then registers a default-network callback once, guarded by the
 * registered flag. stop() unregisters it, so start and stop can alternate. Every callback event
 * re-describes cm.activeNetwork rather than the network passed in.
 */
package com.raltefen

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

class CallNetworkMonitor(
  context: Context,
  private val onChange: (String) -> Unit
) {

  private val cm =
    context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

  private var registered = false

  fun start() {
    // Runs even when already registered, so calling start() again just refreshes the status.
    onChange(describe(cm))

    if (registered) return

    // A failed registration is swallowed and registered stays false, so a later start() tries
    // again.
    try {
      cm.registerDefaultNetworkCallback(callback)
      registered = true
    } catch (_: Exception) {
    }
  }

  fun stop() {
    if (!registered) return

    try {
      cm.unregisterNetworkCallback(callback)
    } catch (_: Exception) {
    }

    registered = false
  }

  private val callback = object : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
      onChange(describe(cm))
    }

    override fun onLost(network: Network) {
      onChange(describe(cm))
    }

    override fun onCapabilitiesChanged(
      network: Network,
      capabilities: NetworkCapabilities
    ) {
      onChange(describe(cm))
    }
  }

  companion object {
    /**
     * A network with several transports is named by the first match in the order Wi-Fi, cellular,
     * Ethernet, VPN. For example, Wi-Fi without NET_CAPABILITY_VALIDATED gives "Wi-Fi - no
     * internet".
     */
    fun describe(cm: ConnectivityManager): String {
      val network = cm.activeNetwork
      // No active network, or no capabilities for it, yields the offline text.
      val capabilities = cm.getNetworkCapabilities(network)
        ?: return "Offline - no internet"

      val validated =
        capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)

      val type =
        when {
          capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ->
            "Wi-Fi"
          capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ->
            "Mobile data"
          capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ->
            "Ethernet"
          capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ->
            "VPN"
          else -> "Network"
        }

      return type + if (validated) " - online" else " - no internet"
    }
  }
}
