/*
 * Models the unattended-host chain: one process-wide control host holds an optional session, whose
 * model holds an optional session model with the kickUser signal. Both levels start null.
 */
package com.jetbrains.thinclient.unattendedHost

import com.jetbrains.codeWithMe.model.RdUserId
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal

class UnattendedHostSessionModel {
  val kickUser = Signal<RdUserId>()
}

class UnattendedHostModel {
  val session = Property<UnattendedHostSessionModel?>(null)
}

class UnattendedHostSession(val model: UnattendedHostModel)

class ThinClientUnattendedHostControlHost {
  val session = Property<UnattendedHostSession?>(null)

  companion object {
    // Created once and shared by every caller, so a session set here persists until someone clears
    // it.
    private val instance = ThinClientUnattendedHostControlHost()

    fun getInstance() = instance
  }
}
