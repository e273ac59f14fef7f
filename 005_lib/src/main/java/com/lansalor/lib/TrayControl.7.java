package com.lansalor.lib;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Properties;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.midaza.ActionException;
import org.midaza.Component;
import org.midaza.Log;
import org.midaza.RuntimeActions;
import org.midaza.RuntimeErrorException;
import org.midaza.lib.Observer;

/** Tray control implementation */
public class TrayControl
	{
	private Log log;
	private Component launchComp;
	private RuntimeActions runtime;
	private Observer trayObserver;
	private Font font;
	private ServerControl localControl;
	private String programName;

	/** Runnable action utility */
	private abstract class Action implements Runnable
		{
		private boolean runAsync = true;
		public Action(){}
		/** Constructor
		 *  @param runAsync If true (the default), actions are executed asynchronously */
		public Action(boolean runAsync)
			{
			this.runAsync = runAsync;
			}
		/** Returns runAsync status */
		public boolean isRunAsync()
			{
			return runAsync;
			}
		public final void run()
			{
			// ActionUI work must run on the UI thread and plain Action work off it, so each action
			// checks its thread before running.
			if (this instanceof ActionUI)
				{
				TrayControl.this.checkUI(true,"ActionUI.run");
				action();
				}
			else
				{
				TrayControl.this.checkUI(false,"Action.run");
				action();
				}
			}
		protected abstract void action();
		}

	/** UI-shared runnable action utility */
	private abstract class ActionUI extends Action
		{
		/**
		 * UI actions are never marked async.
		 */
		public ActionUI(){super(false);}
		}

	/** Utility class to make properties panel information available to multiple methods */
	private class PropertiesPanelInfo
		{
		private String[] propertyNames;
		private PropertyValue[] propertyValues;
		private JLabel propsMessage;
		private int[] propsErrorIndex;
		public PropertiesPanelInfo(String[] propertyNames,PropertyValue[] propertyValues,JLabel propsMessage,int[] propsErrorIndex)
			{
			this.propertyNames = propertyNames;
			this.propertyValues = propertyValues;
			this.propsMessage = propsMessage;
			this.propsErrorIndex = propsErrorIndex;
			}
		public String[] getPropertyNames()
			{
			return propertyNames;
			}
		public PropertyValue[] getPropertyValues()
			{
			return propertyValues;
			}
		public JLabel getPropertiesMessage()
			{
			return propsMessage;
			}
		public int[] getPropertiesErrorIndex()
			{
			return propsErrorIndex;
			}
		}

	/** Interface for displaying and accessing property values */
	private interface PropertyValue
		{
		/** Highlights value specified by index */
		public void setHighlight(int index);
		/** Clears any current highlight */
		public void clearHighlight();
		/** Gets the current property value */
		public String getValue();
		/** Sets the property value */
		public void setValue(String value);
		/** Gets the initial property value */
		public String getInitialValue();
		/** Sets the initial property value */
		public void setInitialValue(String value);
		/** Gets the maximum index (not value) */
		public int getMaxIndex();
		}

	/** Private class implementing TrayView */
	private class TrayView implements ServerView
		{
		/** Available log levels */
		private final String[] logLevels = new String[]{"Info","Verbose","Debug","Trace"};
		private ServerControl control;
		private JComboBox<Object> levelSelection;
		private int logLevelIndex;
		private OfferDialog offerDialog;
		private volatile boolean disposed;
		/** See documentation for ServerView.updateLogLevel(). */
		public void updateLogLevel(String runtimeLogLevel)
			{
			checkUI(false,"updateLogLevel");
			int i = 0;
			while (i < logLevels.length && !logLevels[i].toLowerCase().equals(runtimeLogLevel)) i++;
			log.debug("TrayView.updateLogLevel: remote runtime log level: "+runtimeLogLevel);
			if (i < logLevels.length)
				{
				if (i != logLevelIndex)
					{
					final int ii = i;
					invokeUI(new ActionUI()
						{
						protected void action()
							{
							if (levelSelection != null) levelSelection.setSelectedIndex(ii);
							}
						});
					}
				// Forwards the level to the local control only when this view drives a different
				// control and the launch component is the named watcher class.
				if (trayObserver != null && control != localControl && "com.lansalor.ServerWatch".equals(((Object)launchComp).getClass().getName()))
					{
					log.debug("TrayView: updating logLevel for localControl");
					localControl.logUpdateLevel(runtimeLogLevel);
					}
				}
			}
		/** Selects a content directory and returns it to the calling thread.
		 *  @return Selected content directory, or null if none selected */
		public File getContentDir()
			{
			checkUI(false,"getContentDir");
			// A one-element array lets the UI action hand its result back, because captured locals
			// must be effectively final.
			final File[] result = new File[1];
			try
				{
				invokeUI(new ActionUI(){
					protected void action()
						{
						JFileChooser chooser = new JFileChooser();
						chooser.setDialogTitle("LansaLor: Select Content Directory");
						chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
						chooser.setApproveButtonText("Select");
						setContentDirChooser(chooser);
						// disposed is volatile, so a view disposed while the chooser was being
						// built opens no dialog and returns null.
						if (!disposed)
							{
				        	log.debug("getContentDir: calling showOpenDialog");
							int returnVal = chooser.showOpenDialog(null);
							log.debug("getContentDir: showOpenDialog returned "+returnVal);
							if (returnVal == JFileChooser.APPROVE_OPTION)
								result[0] = chooser.getSelectedFile();
							}
						}
					});
				}
			catch (ActionException e)
				{
				// an interrupted wait returns no selection
				if (!(e.getCause() instanceof InterruptedException))
					throw e;
				}
			// Null if the chooser was cancelled, the view was disposed, or the wait was
			// interrupted.
			return result[0];
			}
		/** See documentation for ServerView.isInteractive.  Always returns true. */
		public boolean isInteractive()
			{
			return true;
			}
		/** See documentation for ServerView.offerUpdate(UpdateOffer) */
		public void offerUpdate(final UpdateOffer updateOffer)
			{
			checkUI(false,"offerUpdate");
			// Offers are dropped silently during shutdown or when the license check fails.
			if (runtime.isShutdown()) return;
			if (!checkServerLicense()) return;
			final String serverName = updateOffer.getServerName();
			final Properties packageProps = updateOffer.getPackageProps();
			final Properties updatePackageProps = updateOffer.getUpdatePackageProps();
			Action viewedAction = new Action()
				{
				protected void action()
					{
					try
						{
						updateOffer.writeOfferViewed();
						}
					catch (RuntimeErrorException e)
						{
						reportServerError(e);
						}
					}
				};
			offerDialog.show(serverName,packageProps,updatePackageProps,viewedAction);
			log.debug("TrayView: returning from offerUpdate method");
			}
		/** Builds a panel for display in a JDialog or JInternalFrame
		 *  @param panel Panel to be built
		 *  @param title Panel title
		 *  @param propertyNames Property names to be displayed
		 *  @param initialValues Property values to be displayed
		 *  @return Properties panel information to be passed to propertiesApply() and others
		 *  @throws ActionException if called from the wrong thread */
		private PropertiesPanelInfo initPropsPanelUI(JPanel panel,String title,final String[] propertyNames,final String[] initialValues)
			{
			checkUI(true,"initPropsPanelUI");
			panel.setLayout(new BoxLayout(panel,BoxLayout.Y_AXIS));
			JLabel propsLabel = new JLabel("Enter updated values and click Apply or OK to save changes:");
			propsLabel.setFont(font);
			Box propsLabelBox = new Box(BoxLayout.X_AXIS);
			propsLabelBox.add(Box.createHorizontalStrut(10));
			propsLabelBox.add(propsLabel);
			propsLabelBox.add(Box.createHorizontalGlue());
			propsLabelBox.add(Box.createHorizontalStrut(10));
			panel.add(Box.createVerticalStrut(10));
			panel.add(propsLabelBox);

			// Each property row is expected to add two components to the panel, with its Box last.
			// That puts the first value Box at the current count plus one. For example, the header
			// leaves two components, so with three properties the value Boxes sit at 3, 5 and 7,
			// which is why the resizing loop below steps by 2.
			int componentIndex = panel.getComponentCount()+1;
			int nWidth = 0;
			int nHeight = 0;
			PropertyValue[] propertyValues = new PropertyValue[propertyNames.length];

			for (int i=0; i<propertyNames.length; i++)
				{
				if (true)
					{
					if ("contentDir".equals(propertyNames[i]))
						propertyValues[i] = new PropertyValueMultiple(propertyNames[i],initialValues[i],panel);
					else
						propertyValues[i] = new PropertyValueSingle(propertyNames[i],initialValues[i],panel);
					// The initial value is read back from the widget rather than taken from
					// initialValues. propertiesApply compares the trimmed display value with it,
					// so an untouched row is skipped.
					propertyValues[i].setInitialValue(propertyValues[i].getValue());
					// Keeps the largest preferred width and height over all value labels, so every
					// row can be given one fixed size and the columns line up.
					Dimension size = ((Box)panel.getComponent(panel.getComponentCount()-1)).getComponent(1).getPreferredSize();
					if (size.width > nWidth) nWidth = size.width;
					if (size.height > nHeight) nHeight = size.height;
					}
				}
			for (int i=componentIndex; i<panel.getComponentCount(); i+=2)
				{
				JLabel propertyValue = (JLabel)((Box)panel.getComponent(i)).getComponent(1);
				Dimension size = new Dimension(nWidth,nHeight);
				propertyValue.setPreferredSize(size);
				propertyValue.setMinimumSize(size);
				propertyValue.setMaximumSize(size);
				}
			Box propsMessageBox = new Box(BoxLayout.X_AXIS);
			propsMessageBox.add(Box.createHorizontalStrut(10));
			propsMessageBox.add(Box.createHorizontalGlue());
			final JLabel propsMessage = new JLabel(" ");
			propsMessage.setFont(font);
			propsMessage.setForeground(Color.RED);
			propsMessageBox.add(propsMessage);
			propsMessageBox.add(Box.createHorizontalGlue());
			propsMessageBox.add(Box.createHorizontalStrut(10));

			panel.add(Box.createVerticalStrut(10));
			panel.add(propsMessageBox);

			// Row index of the currently highlighted error, or -1 when there is none. It is shared
			// between the panel's callbacks and propertiesApply.
			final int[] propsErrorIndex = new int[1];
			propsErrorIndex[0] = -1;

			final PropertiesPanelInfo propsInfo = new PropertiesPanelInfo(propertyNames,propertyValues,propsMessage,propsErrorIndex);

			JButton propsCancelButton;
			JButton propsOKButton;
			JButton propsApplyButton = new JButton("Apply");
			propsApplyButton.setFont(font);
			propsApplyButton.addActionListener(new ActionListener()
				{
				public void actionPerformed(ActionEvent evt)
					{
					// Apply and OK run off the UI thread because propertiesApply must not run on
					// it. It reaches the widgets only through invokeUI.
					runAsync(new Action()
						{
						protected void action()
							{
							propertiesApply(propsInfo);
							}
						});
					}
				});
			propsCancelButton = new JButton("Cancel");
			propsCancelButton.setFont(font);
			propsCancelButton.addActionListener(new ActionListener()
				{
				public void actionPerformed(ActionEvent evt)
					{
					runAction(new Action(false)
						{
						protected void action()
							{
							disposePropertiesDialog();
							}
						});
					}
				});
			propsOKButton = new JButton("OK");
			propsOKButton.setFont(font);
			propsOKButton.addActionListener(new ActionListener()
				{
				public void actionPerformed(ActionEvent evt)
					{
					runAsync(new Action()
						{
						protected void action()
							{
							// The dialog closes only when every changed row was saved without
							// error.
							if (propertiesApply(propsInfo))
								disposePropertiesDialog();
							}
						});
					}
				});

			Box propsButtonsBox = new Box(BoxLayout.X_AXIS);
			propsButtonsBox.add(Box.createHorizontalGlue());
			// OK comes first under the Windows look and feel. Otherwise the order is Apply,
			// Cancel, OK.
			if (isWindowsLookAndFeel())
				{
				propsButtonsBox.add(propsOKButton);
				propsButtonsBox.add(Box.createHorizontalStrut(10));
				propsButtonsBox.add(propsCancelButton);
				propsButtonsBox.add(Box.createHorizontalStrut(10));
				propsButtonsBox.add(propsApplyButton);
				}
			else
				{
				propsButtonsBox.add(propsApplyButton);
				propsButtonsBox.add(Box.createHorizontalStrut(10));
				propsButtonsBox.add(propsCancelButton);
				propsButtonsBox.add(Box.createHorizontalStrut(10));
				propsButtonsBox.add(propsOKButton);
				}
			propsButtonsBox.add(Box.createHorizontalGlue());
			// Apply and OK take Cancel's preferred size so that all three buttons match.
			Dimension buttonSize = propsCancelButton.getPreferredSize();
			propsApplyButton.setPreferredSize(buttonSize);
			propsApplyButton.setMinimumSize(buttonSize);
			propsApplyButton.setMaximumSize(buttonSize);
			propsOKButton.setPreferredSize(buttonSize);
			propsOKButton.setMinimumSize(buttonSize);
			propsOKButton.setMaximumSize(buttonSize);

			panel.add(Box.createVerticalStrut(10));
			panel.add(propsButtonsBox);
			panel.add(Box.createVerticalStrut(5));

			return propsInfo;
			}
		/** Processes specified properties.  Displays updated properties to the user, if any.
		 *  @param propsInfo Properties panel information
		 *  @return true if no errors occurred */
		private boolean propertiesApply(PropertiesPanelInfo propsInfo)
			{
			checkUI(false,"propertiesApply");
			final String[] propertyNames = propsInfo.getPropertyNames();
			final PropertyValue[] propertyValues = propsInfo.getPropertyValues();
			final JLabel propsMessage = propsInfo.getPropertiesMessage();
			final int[] propsErrorIndex = propsInfo.getPropertiesErrorIndex();
			// Clears the previous message and highlight before any row is saved.
			invokeUI(new ActionUI()
				{
				protected void action()
					{
					propsMessage.setText(" ");
					if (propsErrorIndex[0] != -1)
						{
						propertyValues[propsErrorIndex[0]].clearHighlight();
						propsErrorIndex[0] = -1;
						}
					}
				});
			for (int i=0; i<propertyNames.length; i++)
				{
				if (propertyValues[i] == null) continue;
				final String[] values = new String[2];
				final int rowIndex = i;
				invokeUI(new ActionUI()
					{
					protected void action()
						{
						values[0] = propertyValues[rowIndex].getValue().trim();
						values[1] = propertyValues[rowIndex].getInitialValue();
						}
					});
				String propValue = values[0];
				if (values[1].equals(propValue)) continue;
				int propsValueIndex = 0;
				String errorMessage;
				try
					{
					// An empty message means the property was saved. Any other message stops the
					// loop at this row, and later rows are not saved.
					if (!"".equals(errorMessage = control.saveProperty(propertyNames[i],propValue)))
						{
						// an error message may start with "{index}" giving the position of the bad value
						if (errorMessage.charAt(0) == '{')
							{
							int pos = errorMessage.indexOf('}',1);
							// Requires at least one character between the braces. For "{2}Bad
							// value", errorIndex is 2, and if 2 is no more than the row's maximum
							// index, value 2 is highlighted and the message becomes "Bad value".
							// Otherwise the full message is shown and index 0 is highlighted.
							if (pos > 1)
								{
								int errorIndex = -1;
								try
									{
									errorIndex = Integer.parseInt(errorMessage.substring(1,pos));
									}
								catch (NumberFormatException e){}
								if (errorIndex >= 0)
									{
									final int[] maxIndex = new int[1];
									invokeUI(new ActionUI()
										{
										protected void action()
											{
											maxIndex[0] = propertyValues[rowIndex].getMaxIndex();
											}
										});
									if (errorIndex <= maxIndex[0])
										{
										propsValueIndex = errorIndex;
										errorMessage = errorMessage.substring(pos+1);
										}
									}
								}
							}
						}
					else
						{
						// Rereads the stored value so that the display and the initial value
						// reflect what was actually saved. The next Apply then skips this row
						// unless it is edited again.
						final String newValue = control.getProperty(propertyNames[i]).trim();
						invokeUI(new ActionUI()
							{
							protected void action()
								{
								// don't change value if the display value is same as new value
								if (!newValue.equals(propValue))
									propertyValues[rowIndex].setValue(newValue);
								propertyValues[rowIndex].setInitialValue(newValue);
								}
							});
						}
					}
				catch (RuntimeErrorException e)
					{
					log.reportError(e.getMessage());
					showMessage("Unable to save updated property: see "+programName+" log for details");
					if (trayObserver != null) trayObserver.refresh();
					return false;
					}
				if (!"".equals(errorMessage))
					{
					final String propsErrorMessage = errorMessage;
					final int propsErrorValueIndex = propsValueIndex;
					invokeUI(new ActionUI()
						{
						protected void action()
							{
							propsMessage.setText(propsErrorMessage+"; correct highlighted value and retry");
							propertyValues[rowIndex].setHighlight(propsErrorValueIndex);
							propsErrorIndex[0] = rowIndex;
							}
						});
					return false;
					}
				}
			return true;
			}
		}
	}
