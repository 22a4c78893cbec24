// Stand-in for the host IDE's process info: a controller process is started with -Dfrontend.controller=true.
package com.intellij.platform.frontend.split

object FrontendProcessInfo {
  fun isController() = java.lang.Boolean.getBoolean("frontend.controller")
}
