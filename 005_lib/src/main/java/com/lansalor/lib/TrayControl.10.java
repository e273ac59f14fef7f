package com.lansalor.lib;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.peer.ComponentPeer;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import org.midaza.Log;
import org.midaza.RuntimeActionException;
import org.midaza.RuntimeActions;
import org.midaza.RuntimeErrorException;

public class TrayControl {
	private Log log;
	private static final Charset UTF8_CHARSET = Charset.forName("UTF-8");

	private RuntimeActions runtime;

	private abstract class Action implements Runnable {
		private boolean runAsync;

		public Action() {
			super();
			runAsync = true;
		}

		public Action(boolean runAsync) {
			super();
			this.runAsync = runAsync;
		}

		public boolean isRunAsync() {
			return runAsync;
		}

		/**
		 * ActionUI instances must run on the UI thread, and all other actions off it.
		 */
		public final void run() {
			if(this instanceof ActionUI) {
				checkUI(true, "ActionUI.run");				
				action();
			}
			else {
				checkUI(false, "Action.run");				
				action();
			}
		}

		protected abstract void action();
	}

	private abstract class ActionUI extends Action {
		public ActionUI() {
			// UI actions are never run asynchronously.
			super(false);
		}
	}

	private class PropertiesPanelInfo {
		private String[] propertyNames;
		private PropertyValue[] propertyValues;
		private JLabel propsMessage;
		private int[] propsErrorIndex;

		public PropertiesPanelInfo(String[] propertyNames, PropertyValue[] propertyValues, JLabel propsMessage, int[] propsErrorIndex) {
			super();
			this.propertyNames = propertyNames;
			this.propertyValues = propertyValues;
			this.propsMessage = propsMessage;
			this.propsErrorIndex = propsErrorIndex;
		}

		public String[] getPropertyNames() {
			return propertyNames;
		}

		public PropertyValue[] getPropertyValues() {
			return propertyValues;
		}

		public JLabel getPropertiesMessage() {
			return propsMessage;
		}

		public int[] getPropertiesErrorIndex() {
			return propsErrorIndex;
		}
	}

	private interface PropertyValue {
		public void setHighlight(int maxhl);
		public void clearHighlight();
		public String getValue();
		public void setValue(String value);
		public String getInitialValue();
		public void setInitialValue(String value);
		public int getMaxIndex();
	}

	private class TrayView implements ServerView {
		private ServerControl control;

		private JDialog logFrame;

		/**
		 * Returns "" on success, or a message describing the failed step.
		 */
		public String writeLogFile(File dest) {
			checkUI(false, "writeLogFile");

			BufferedWriter writer = null;
			try {
				log.debug("Opening saved log file " + dest);
				FileOutputStream fos = new FileOutputStream(dest);
				OutputStreamWriter osw = new OutputStreamWriter(fos, UTF8_CHARSET);
				writer = new BufferedWriter(osw);
			}
			catch(IOException e) {
				try {
					if(writer != null) {
						try {
							writer.close();
						}
						catch(IOException cloge) {
						}
					}
				}
				finally {
					log.warning("Error creating saved log file " + dest + ": " + e);
					return "Error creating file " + dest;
				}
			}

			try {
				synchronized(textAreaLock) {
					if(logTextArea != null) {
						int len = logTextArea.getDocument().getLength();
						int start = 0;
						// Copies the text in chunks of up to 30000 characters, so 70000 characters
						// are read as 30000, 30000 and 10000. The copy stops early if the runtime
						// shuts down. With no text area, an empty file is written.
						while(!runtime.isShutdown() && start < len) {
							int reqLen = 30000;
							// This is a length, as getText expects, not an end offset.
							int end = Math.min(len - start, reqLen);
							try {
								String chunk = logTextArea.getText(start, end);
								// When Log.nl is not "\n", each '\n' is written with newLine,
								// which uses the platform line separator.
								if(!"\n".equals(Log.nl)) {
									int pstart = 0;
									while(pstart < chunk.length()) {
										int nlpos = chunk.indexOf('\n', pstart);
										if(nlpos < 0) {
											writer.write(chunk, pstart, chunk.length() - pstart);
											break;
										}
										writer.write(chunk, pstart, nlpos - pstart);
										writer.newLine();
										pstart = nlpos + 1;
									}
								}
								else {
									writer.write(chunk);
								}
								start += end;
							}
							catch(BadLocationException e) {
								log.warning("Error reading log data: " + e);
								try {
									writer.close();
								}
								catch(IOException cloge) { }
								return "Error reading log data";
							}
						}
					}
				}
			}
			catch(IOException e) {
				try {
					writer.close();
				}
				catch(IOException cloge) { }
				log.warning("Error writing saved log file " + dest + ": " + e);
				return "Error writing file " + dest;
			}

			try {
				writer.close();
				return "";
			}
			catch(IOException e) {
				log.warning("Error closing saved log file " + dest + ": " + e);
				return "Error closing file " + dest;
			}
		}
		private JComboBox<Object> levelSelection;

		private OptionDialog licenseDialog;

		/**
		 * Returns false when no frame exists, so the caller must create one.
		 */
		private synchronized boolean showLogFrame() {
			checkUI(false, "showLogFrame");

			if(logFrame != null) {
				if(isMacOSX()) {
					activateMacOSX();
				}
				invokeUI(new ActionUI() {
					protected void action() {
						logFrame.toFront();
					}
				});
				return true;
			}
			return false;
		}

		private synchronized void disposeLogFrame() {
			checkUI(false, "disposeLogFrame");

			if(logFrame != null) {
				log.debug("disposing log frame");
				
				invokeUI(new ActionUI() {
					protected void action() {
						// The peer is taken before dispose so it can still be handed to
						// disposePeer afterwards.
						ComponentPeer peer = getComponentPeer(logFrame);
						logFrame.dispose();
						disposePeer(peer);

						levelSelection = null;
						synchronized(textAreaLock) {
							if(logTextArea != null) {
								logTextArea.setText("");
								logTextArea = null;
							}
						}
					}
				});
				// Cleared on the calling thread, while the UI disposal is queued separately.
				logFrame = null;
			}

			// Same lock order as TextAreaUpdates.action, so resetting the counters cannot deadlock
			// against it.
			synchronized(logDataLockSD) {
				synchronized(logDataLock) {
					logDataScheduled = 0;
					logDataNotified = 0;
					logDataDisplayed = 0;
				}
			}
		}

		private synchronized void createLogFrame(final String logTitle) {
			checkUI(false, "createLogFrame");

			// Only one log frame exists at a time.
			disposeLogFrame();

			invokeUI(new ActionUI() {
				protected void action() {
					createLogFrameUI(logTitle);
				}
			});
		}

		private void createLogFrameUI(String logTitle) {
			checkUI(true, "createLogFrameUI");

			logFrame = new JDialog((Frame)null, logTitle);

			WindowAdapter wa = new WindowAdapter() {
				public void windowClosed(WindowEvent evt) {
					evt.getWindow().removeWindowListener(this);
				}
				public void windowClosing(WindowEvent evt) {
					runAction(new Action(false) {
						protected void action() {
							disposeLogFrame();
							control.setLogUpdates(false);
						}
					});
				}
			};
			logFrame.addWindowListener(wa);
			// Closing is routed through windowClosing, which disposes the frame off the UI thread
			// and turns log updates off.
			logFrame.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		}

		private synchronized void disposeLicenseDialog() {
			checkUI(false, "disposeLicenseDialog");

			invokeUI(new ActionUI() {
				protected void action() {
					if(licenseDialog != null) {
						licenseDialog.dispose();
						licenseDialog = null;
					}
				}
			});
		}

		private volatile JDialog propsDialog;

		private synchronized boolean showPropertiesDialog() {
			checkUI(false, "showPropertiesDialog");

			if(propsDialog != null) {
				if(isMacOSX()) {
					activateMacOSX();
				}
				invokeUI(new ActionUI() {
					protected void action() {
						propsDialog.toFront();
					}
				});
				return true;
			}
			return false;
		}

		private synchronized void disposePropertiesDialog() {
			checkUI(false, "disposePropertiesDialog");

			if(propsDialog != null) {
				log.debug("disposing properties dialog");

				invokeUI(new ActionUI() {
					protected void action() {
						ComponentPeer peer = getComponentPeer(propsDialog);
						propsDialog.dispose();
						disposePeer(peer);
					}
				});
				
				// Clearing these stops the pack and close-confirmation code from touching
				// components of a disposed dialog.
				propsDialog = null;
				panelInfo = null;
				multiBox1 = null;
				multiBox2 = null;
				multiBox3 = null;
				multiBox4 = null;
				panel4 = null;
				panel5 = null;
			}
		}

		private void packPropertiesDialogUI() {
			checkUI(true, "packPropertiesDialogUI");

			if (propsDialog != null) {
				if (!propsDialog.isVisible()) {
					if(multiBox1 != null) {
						// Before first display, the boxes are pinned to width 100 and twice their
						// preferred height so pack leaves that room. Afterwards the preferred
						// sizes are cleared so the boxes can resize. multiBox2 to multiBox4 must
						// be set whenever multiBox1 is.
						Dimension size = new Dimension(100, multiBox1.getPreferredSize().height * 2);
						multiBox1.setPreferredSize(size);
						multiBox2.setPreferredSize(size);
						multiBox3.setPreferredSize(size);
						multiBox4.setPreferredSize(size);

						propsDialog.pack();

						multiBox1.setPreferredSize(null);
						multiBox2.setPreferredSize(null);
						multiBox3.setPreferredSize(null);
						multiBox4.setPreferredSize(null);
					}
					else {
						propsDialog.pack();
					}
				}
				else if(panel4 != null && panel5 != null) {
					// While visible, both panels are held at their current size so pack does not
					// resize them.
					Dimension d4 = panel4.getSize();
					panel4.setPreferredSize(d4);

					Dimension d5 = panel5.getSize();
					panel5.setPreferredSize(d5);

					propsDialog.pack();

					panel4.setPreferredSize(null);
					panel5.setPreferredSize(null);
				}
				else {
					propsDialog.pack();
				}
			}
		}

		private synchronized void createPropertiesDialog(final String serverName) {
			checkUI(false, "createPropertiesDialog");

			disposePropertiesDialog();

			invokeUI(new ActionUI() {
				protected void action() {
					createPropertiesDialogUI(serverName);
				}
			});
		}

		private volatile Box multiBox1;
		private volatile Box multiBox2;
		private volatile Box multiBox3;
		private volatile Box multiBox4;
		private volatile JPanel panel4;
		private volatile JPanel panel5;

		private void createPropertiesDialogUI(String serverName) {
			checkUI(true, "createPropertiesDialogUI");

			propsDialog = new JDialog((Frame)null, serverName + " Server Properties");

			WindowAdapter wa = new WindowAdapter() {
				public void windowClosed(WindowEvent evt) {
					evt.getWindow().removeWindowListener(this);
				}
				public void windowClosing(WindowEvent evt) {
					confirmPropertiesTabCloseUI(new Action(false) {
						protected void action() {
							disposePropertiesDialog();
						}
					});
				}
			};
			propsDialog.addWindowListener(wa);
			// Closing first offers to save unsaved changes on the selected tab.
			propsDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		}

		private volatile PropertiesPanelInfo[] panelInfo;

		/**
		 * Checks only the selected tab. Values are compared after trimming, so whitespace-only
		 * edits count as unchanged. The first real change asks once. Yes applies in the background
		 * and closes only if the apply succeeds. No keeps choice2 at NO, so every changed value is
		 * quietly reset to its initial value. Cancel, or closing the prompt, returns without
		 * closing.
		 */
		private void confirmPropertiesTabCloseUI(final Action closeAction) {
			checkUI(true, "confirmPropertiesTabCloseUI");

			if(panelInfo != null) {
				int choice2 = JOptionPane.YES_OPTION;
				// Expects the dialog's first content component to be the tabbed pane.
				JTabbedPane tabbedPane = (JTabbedPane)propsDialog.getContentPane().getComponent(0);
				int tab = tabbedPane.getSelectedIndex();
				if(tab >= 0 && tab < panelInfo.length && panelInfo[tab] != null) {
					final PropertiesPanelInfo pi = panelInfo[tab];
					String[] propertyNames = pi.getPropertyNames();
					PropertyValue[] propertyValues = pi.getPropertyValues();
					for(int i = 0; i < propertyNames.length; ++i) {
						if(propertyValues[i] != null) {
							String value = propertyValues[i].getValue().trim();
							String initVal = propertyValues[i].getInitialValue();
							if(value.equals(initVal)) {
								continue;
							}
							if(choice2 == JOptionPane.YES_OPTION) {
								choice2 = showConfirmDialog(propsDialog,
											"The current properties tab has unsaved changes. Save all changes?",
											"Unsaved Property Changes", JOptionPane.YES_NO_CANCEL_OPTION);
							}
							if(choice2 == JOptionPane.YES_OPTION) {
								runAsync(new Action() {
									protected void action() {
										if(propertiesApply(pi)) {
											if(closeAction instanceof ActionUI) {
												invokeUI((ActionUI)closeAction);
											}
											else {
												closeAction.run();
											}
										}
									}
								});
								return;
							}
							if(choice2 != JOptionPane.NO_OPTION) {
								return;
							}
							propertyValues[i].setValue(initVal);
						}
					}
				}
			}
			if(closeAction instanceof ActionUI) {
				closeAction.run();
			}
			else if(closeAction.isRunAsync()) {
				runAsync(closeAction);
			}
			else {
				runAction(closeAction);
			}
		}

		public boolean isRelaunchNeeded() {
			checkUI(false, "isRelaunchNeeded");

			// This is a string comparison, not a numeric one. A runtime version that sorts before
			// "0.6", such as "0.5", never needs a relaunch.
			if("0.6".compareTo(control.getRuntimeVersion()) > 0) {
				return false;
			}

			String allPackageStatus = "";
			try {
				allPackageStatus = control.getRuntime().getAllPackageStatus();
			}
			catch(RuntimeActionException e) {
				log.reportError(e.getMessage());
				return false;
			}
			catch(RuntimeErrorException e) {
				reportServerError(e);
				return false;
			}
			log.debug("isRelaunchNeeded: allPackageStatus=" + allPackageStatus);
			// The status text is read as groups of three comma-separated fields, and the third
			// field of each group is the status. "a,1,Installed,b,2,Current" returns true on the
			// first group. A trailing group with fewer than two commas ends the scan.
			int start = 0;
			for( ; ; ) {
				int comma1 = allPackageStatus.indexOf(',', start);
				if(comma1 == -1) break;

				int comma2 = allPackageStatus.indexOf(',', comma1 + 1);
				if(comma2 == -1) break;

				int comma3 = allPackageStatus.indexOf(',', comma2 + 1);
				if(comma3 == -1) {
					comma3 = allPackageStatus.length();
				}

				String status = allPackageStatus.substring(comma2 + 1, comma3);
				if(status.contains("Installed")) {
					return true;
				}

				start = comma3 + 1;
			}

			return false;
		}

		private Object textAreaLock = new Object();
		private JTextArea logTextArea;

		private int logDataStart;
		private int logDataDisplayed;

		private Object logDataLockSD = new Object();
		private int logDataScheduled;
		private int logDataNotified;

		private Object logDataLock = new Object();

		private boolean updatingTextArea;

		/**
		 * Appends one chunk of log text whose end is at stream position endChunk. If the chunk
		 * reaches back before logDataStart, only its last endChunk - logDataStart characters are
		 * kept: with logDataStart 1000, endChunk 1200 and 500 characters of data, the last 200 are
		 * appended. logDataDisplayed is updated even when no text area exists.
		 */
		private void updateTextArea(String newLogData, int endChunk) {
			if(endChunk > logDataStart) {
				if(newLogData.length() > endChunk - logDataStart) {
					newLogData = newLogData.substring(newLogData.length() - (endChunk - logDataStart));
				}
				synchronized(textAreaLock) {
					if(logTextArea != null) {
						Document doc = logTextArea.getDocument();
						if(doc.getLength() > 500000) {
							// drop old text from the start, up to the end of a whole line
							int end = newLogData.length();
							Element root = doc.getDefaultRootElement();
							int line = root.getElementIndex(end);
							if(line >= 0) {
								end = root.getElement(line).getEndOffset();
							}
							logTextArea.replaceRange("", 0, end);
						}
						logTextArea.append(newLogData);
					}
				}
				logDataDisplayed = endChunk;
			}
		}

		private class TextAreaUpdate {
			private String newLogData;
			private int endChunk;

			public TextAreaUpdate(String newLogData, int endChunk) {
				super();
				this.newLogData = newLogData;
				this.endChunk = endChunk;
			}

			public void doUpdate() {
				updateTextArea(newLogData, endChunk);
			}
		}

		private class TextAreaUpdates extends ActionUI {
			private ArrayList<TextAreaUpdate> updateList = new ArrayList<TextAreaUpdate>();

			public void addUpdate(String newLogData, int endChunk) {
				updateList.add(new TextAreaUpdate(newLogData, endChunk));
			}

			/**
			 * Runs queued updates in FIFO order on the UI thread. If an update is already in
			 * progress, this one is requeued with invokeLater instead of running nested. The lock
			 * order is logDataLockSD then logDataLock, matching disposeLogFrame.
			 */
			protected void action() {
				TextAreaUpdate update;
				synchronized(logDataLockSD) {
					if(updatingTextArea) {
						SwingUtilities.invokeLater(this);
						return;
					}
					try {
						updatingTextArea = true;
						for( ; ; ) {
							synchronized(logDataLock) {
								if(updateList.size() == 0) {
									break;
								}
								update = updateList.remove(0);
							}
							// Runs outside logDataLock so new updates can be queued while the text
							// area changes.
							update.doUpdate();
						}
					}
					finally {
						updatingTextArea = false;
					}
				}
			}
		}

	}

}
