package com.lansalor;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

public class ServerWatchUI
{
  /*
   * display user message without log
   */
  public static void showUserMessageUI(String msg)
  {
    // show user message using swing GUI libs
    try
    {
      try
      {
        // Failure is ignored so the dialog still shows with the default look.
        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
      }
      catch (Throwable e) { }
      // Modal, so it blocks until dismissed; any failure, such as having no display, is swallowed.
      JOptionPane.showMessageDialog(null, msg, 
        "ServerWatch startup error", JOptionPane.ERROR_MESSAGE
      );
    }
    catch (Throwable e) { }
  }
}
