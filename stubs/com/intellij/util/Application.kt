// Stand-in for the host IDE's application: invokeLater runs on the Swing UI thread.
package com.intellij.util

import javax.swing.SwingUtilities

class Application {
  fun invokeLater(runnable: Runnable) = SwingUtilities.invokeLater(runnable)
}

val application = Application()
