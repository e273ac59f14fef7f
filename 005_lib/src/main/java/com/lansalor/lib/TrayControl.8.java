package com.lansalor.lib;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import org.midaza.Component;
import org.midaza.Log;
import org.midaza.RuntimeActionException;
import org.midaza.RuntimeErrorException;

//-----------------------------------------------------------------------------
public class TrayControl
{
	private Log log;
	private Font font;

//-----------------------------------------------------------------------------
	private abstract class Action
		implements Runnable
	{
		private boolean runAsync;

		/**
		 * Actions built with the no-argument constructor run asynchronously by default.
		 */
		public Action()
		{
			runAsync = true;
		}

		public Action( boolean runAsync )
		{
			this.runAsync = runAsync;
		}
		
		public boolean isRunAsync()
		{
			return runAsync;
		}

		@Override
		public final void run()
		{
			// ActionUI subclasses are checked as UI-thread work and every other action as
			// background work, so this one final run() is the single place where that thread rule
			// is enforced.
			if( this instanceof ActionUI ) {
				checkUI( true, "ActionUI.run" );
				action();
			}
			else {
				checkUI( false, "Action.run" );
				action();
			}
		}
		
		protected abstract void action();
	}
	
//-----------------------------------------------------------------------------
	private abstract class ActionUI
		extends Action
	{
		public ActionUI()
		{
			// UI actions always report isRunAsync() as false; only plain Actions default to true.
			super( false );
		}
	}
	
//-----------------------------------------------------------------------------
	private static class InstPackageSelectionListener
		implements ListSelectionListener
	{
		private JList<Object>	packageList;
		private ArrayList<String> statusList;
		private JButton removeButton;
		private JButton undoButton;
		
		public InstPackageSelectionListener( JList<Object> packageList, ArrayList<String> statusList, 
			JButton removeButton, JButton undoButton )
		{
			this.packageList = packageList;
			this.statusList = statusList;
			this.removeButton = removeButton;
			this.undoButton = undoButton;
		}
		
		@Override
		public void valueChanged( ListSelectionEvent e )
		{
			// Events fired while the selection is still adjusting are skipped, so the buttons are
			// refreshed only for the final selection.
			if( !e.getValueIsAdjusting() ) {
				refreshPackageRemoveButton( packageList, statusList, removeButton );
				refreshPackageUndoButton( packageList, statusList, undoButton );
			}
		}
	}
	
//-----------------------------------------------------------------------------
	private static class AvailPackageSelectionListener
		implements ListSelectionListener
	{
		private JList<Object> packageList;
		private JButton installButton;
		private JTextField apTextField;
		private boolean[] installing;
		
		public AvailPackageSelectionListener( JList<Object> packageList, JButton installButton, JTextField apTextField,
			boolean[] installing )
		{
			this.packageList = packageList;
			this.installButton = installButton;
			this.apTextField = apTextField;
			this.installing = installing;
		}

		@Override
		public void valueChanged( ListSelectionEvent e )
		{
			if( !e.getValueIsAdjusting() ) {
				refreshPackageInstallButton( packageList, installButton, apTextField, installing );
			}
		}
	}

//-----------------------------------------------------------------------------
	private class TrayView
		implements ServerView
	{
		private ServerControl control;
		
		private volatile JDialog	propsDialog;
		private volatile Box multiBox1;
		private volatile Box multiBox2;
		private volatile Box multiBox3;
		private volatile RefreshPackagesPanel refreshPackagesPanel;
		
		private void initPackagesPanelUI( JPanel panel, String title )
		{
			// This method must be called on the UI thread.
			checkUI( true, "initPackagesPanelUI" );

			panel.setLayout( new BoxLayout(panel, BoxLayout.Y_AXIS) );
			panel.add( Box.createVerticalStrut(5) );
			
			// Boxes for Panel components
			Box	cBox0 = new Box( BoxLayout.X_AXIS );
			panel.add( cBox0 );
			cBox0.add( Box.createHorizontalGlue() );
			Box cBox1 = new Box( BoxLayout.Y_AXIS );
			cBox0.add( cBox1 );
			cBox0.add( Box.createHorizontalGlue() );
			Box cBox2 = new Box( BoxLayout.Y_AXIS );
			cBox0.add( cBox2 );
			cBox0.add( Box.createHorizontalGlue() );
			panel.add( Box.createVerticalStrut(5) );

			// Box for mixed
			Box	cBox3 = new Box( BoxLayout.Y_AXIS );
			panel.add( cBox3 );
			panel.add( Box.createVerticalStrut(10) );

			// Box for text message
			Box	cBox4 = new Box( BoxLayout.X_AXIS );
			panel.add( cBox4 );
			panel.add( Box.createVerticalStrut(10) );
			
			// Box for buttons
			Box	cBox5 = new Box( BoxLayout.X_AXIS );
			panel.add( cBox5 );
			panel.add( Box.createVerticalStrut(5) );
			
			// Top Box for message
			cBox4.add( Box.createHorizontalStrut(10) );
			cBox4.add( Box.createHorizontalGlue() );
			// A single space rather than an empty string keeps the message row's height reserved
			// before any message is shown.
			JLabel panelMessage = new JLabel( " " );
			panelMessage.setFont( font );
			panelMessage.setForeground( Color.RED );
			cBox4.add( panelMessage );
			cBox4.add( Box.createHorizontalGlue() );
			cBox4.add( Box.createHorizontalStrut(10) );
			
			// Box for Installed packages label
			JLabel label =new JLabel( "Installed packages:" );
			label.setFont( font );
			Box b1 = new Box( BoxLayout.X_AXIS );
			b1.add( Box.createHorizontalStrut(3) );
			b1.add( label );
			b1.add( Box.createHorizontalGlue() );
			// A large maximum width with the preferred height lets BoxLayout stretch the label row
			// sideways but never vertically.
			b1.setMaximumSize(new Dimension(5000, b1.getPreferredSize().height));
			cBox2.add( Box.createVerticalStrut(2) );
			cBox2.add( b1 );
			cBox2.add( Box.createVerticalStrut(2) );
			
			// Scroll box for Installed packages
			DefaultListModel<Object>	ipModel = new DefaultListModel<Object>();
			JList<Object> ipPackageList = new JList<Object>( ipModel );
			DefaultListModel<Object>	apModel = new DefaultListModel<Object>();
			JList<Object> apPackageList = new JList<Object>( apModel );
			ipPackageList.setFont( font );
			// Integer arithmetic gives 115% of the font height, for example 20 px gives 23 and 16
			// px gives 18.
			ipPackageList.setFixedCellHeight( ipPackageList.getFontMetrics(font).getHeight() 
																				* 23 / 20 );
			ipPackageList.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
			ipPackageList.setVisibleRowCount( 6 );
			final ArrayList<String> ipStatusList = new ArrayList<String>();
			ipPackageList.setCellRenderer( new DefaultListCellRenderer() {
				public java.awt.Component getListCellRendererComponent( JList<?> list, Object value, int index,
							boolean isSelected, boolean cellHasFocus )
				{
					java.awt.Component component = super.getListCellRendererComponent( list, value, index, isSelected,
																																		cellHasFocus );
					// The name comes from the list model and the status from ipStatusList at the
					// same index, so the two lists must stay the same length and order, or
					// get(index) throws or shows the wrong status.
					final String packageName = (String)DefaultListModel.class.cast( list.getModel() ).get( index );
					String status = ipStatusList.get( index );
					// text starts as the same reference as packageName, and every branch below
					// replaces it with a new concatenated string; the identity test further down
					// depends on that.
					String text = packageName; 
					
					// Only one prefix is applied, with Installed taking precedence over Removed
					// and Removed over Original. Inactive then wraps the result, so "Original
					// Inactive" shows as "[* name]".
					if( status.contains("Installed") )
						text = "+ " + text;
					else if( status.contains("Removed") )
						text = "- " + text;
					else if( status.contains("Original") )
						text =  "* " + text;

					if( status.contains("Inactive") )
						text = "[" + text + "]";
					
					// only relabel when a prefix or brackets were added
					if( text != packageName )
						JLabel.class.cast( component ).setText( text );
						
					return component;
				}
			});
			JScrollPane scrollPane1 = new JScrollPane( ipPackageList );
			Box b2 = new Box( BoxLayout.X_AXIS );
			b2.add( scrollPane1 );
			cBox2.add( b2 );

			// Buttons for packages list
			Box b4 = new Box( BoxLayout.X_AXIS );
			JButton button1 = new JButton( "Remove" );
			button1.setFont( font );
			button1.addActionListener( new ActionListener() { public void actionPerformed( ActionEvent ev ) {
					try {
						// getSelectedValue() returns null when nothing is selected.
						final String packageName = (String)ipPackageList.getSelectedValue();
						if( packageName == null ) {
							panelMessage.setText( "No package selected" );
							return;
						}
	
						runAsync( new Action() {
							@Override
							protected void action()
							{
								// call server
								String errorMsgFinal = null;
								// errorMsgFinal stays null only when a RuntimeErrorException
								// returns early. " " marks success and also blanks the message
								// label.
								try {
									control.getRuntime().removePackage( packageName );
									// success
									errorMsgFinal = " ";
								}
								catch( RuntimeActionException ex ) {
									// error if fails
									errorMsgFinal = ex.getMessage();
									log.reportError( errorMsgFinal );
								}
								catch( RuntimeErrorException ex ) {
									// A server error ends the action without touching the panel
									// message or refreshing either list.
									reportServerError( ex );
									return;
								}
	
								// remaining must be on UI thread
								final String errorMsgFinal1 = errorMsgFinal;
								// The label update is queued to the UI thread, while the two
								// refresh calls below still run on this background thread.
								invokeUI(
									new ActionUI() {
										@Override
										protected void action() {
											panelMessage.setText( errorMsgFinal1 );
										};
									}
								);

								// Both lists are refreshed only when the removal succeeded.
								if( " ".equals(errorMsgFinal) ) {
									refreshPackageList( ipPackageList, ipStatusList, panelMessage );
									refreshAvailPackageList( apPackageList, panelMessage );
								}
							};
						});
					}
					catch( Throwable ex ) {
						reportFatalExceptionUI( ex );
					}
			}});
			b4.add( Box.createHorizontalGlue() );
			b4.add( button1 );
			
			JButton button2 = new JButton( "Undo" );
			button2.setFont( font );
			button2.addActionListener( new ActionListener() { public void actionPerformed( ActionEvent ev ) {
	      	try {
						final String packageName = (String)ipPackageList.getSelectedValue();
						if( packageName == null ) {
							panelMessage.setText( "No package selected" );
							return;
						}
	
						runAsync( new Action() {
							@Override
							protected void action()
							{
									undoInstalledPackage( packageName, panelMessage, ipPackageList, 
																				ipStatusList, apPackageList );
							};
						});
	      	}
	      	catch( Throwable ex ) {
	      		reportFatalExceptionUI( ex );
	      	}
			}});
			b4.add( Box.createHorizontalStrut(10) );
			b4.add( button2 );
			b4.add( Box.createHorizontalGlue() );
			// Remove and Undo stay disabled until InstPackageSelectionListener enables them for a
			// selection.
			button1.setEnabled( false );
			button2.setEnabled( false );
			
			ipPackageList.addListSelectionListener( new InstPackageSelectionListener( 
																	ipPackageList, ipStatusList, button1, button2 ) );
			cBox2.add( Box.createVerticalStrut(5) );
			cBox2.add( b4 );
			
			// Box for Available packages label
			label = new JLabel( "Available packages:" );
			label.setFont( font );
			b1 = new Box( BoxLayout.X_AXIS  );
			b1.add( Box.createHorizontalStrut(3) );
			b1.add( label );
			b1.add( Box.createHorizontalGlue() );
			b1.setMaximumSize( new Dimension(5000, b1.getPreferredSize().height) );
			cBox1.add( Box.createVerticalStrut(2) );
			cBox1.add( b1 );
			cBox1.add( Box.createVerticalStrut(2) );
			
			// Scroll box for Available packages
			apPackageList.setFont( font );
			apPackageList.setFixedCellHeight( apPackageList.getFontMetrics(font).getHeight() 
																				* 23 / 20 );
			apPackageList.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
      apPackageList.setVisibleRowCount( 4 );
			JScrollPane scrollPane2 = new JScrollPane( apPackageList );
			// Both lists get the width of 25 digits in the list font so the two columns line up.
			// The height still comes from the visible row count.
			int width = SwingUtilities.computeStringWidth( ipPackageList.getFontMetrics(font), 
																							"1234567890123456789012345" );
			Dimension dim = scrollPane1.getPreferredSize();
			dim.width = width;
			scrollPane1.setPreferredSize( dim );
			dim = scrollPane2.getPreferredSize();
			dim.width = width;
			scrollPane2.setPreferredSize( dim );
			 b2 = new Box( BoxLayout.X_AXIS );
			b2.add( scrollPane2 );
			cBox1.add( b2 );

			// Box for 'Other package'
			label =new JLabel( "Other package:" );
			label.setFont( font );
			b1 = new Box( BoxLayout.X_AXIS );
			b1.add( Box.createHorizontalStrut(3) );
			b1.add( label );
			b1.add( Box.createHorizontalGlue() );
			b1.setMaximumSize( new Dimension(5000, b1.getPreferredSize().height) );
			cBox1.add( Box.createVerticalStrut(2) );
			cBox1.add( b1 );
			cBox1.add( Box.createVerticalStrut(2) );

			// Scroll box for 'Other package'
			final JTextField apTextField = new JTextField( 1 );
			apTextField.setFont( font );
			// With only 1 column the preferred width is tiny, so the field's width comes from
			// stretching up to this maximum.
			apTextField.setMaximumSize( new Dimension(5000, apTextField.getPreferredSize().height) );
			b2 = new Box( BoxLayout.X_AXIS );
			b2.add( apTextField );
			cBox1.add( b2 );

			// Buttons for 'Other package'
			Box b5 = new Box( BoxLayout.X_AXIS );
			final JButton installButton = new JButton( "Install" );
			installButton.setFont( font );
			// A one-element array lets the anonymous listeners and AvailPackageSelectionListener
			// share one mutable flag. It is set before anything else so that selection or text
			// changes can't re-enable Install while an install is pending. Every exit path clears
			// it: an empty name, a cancelled confirmation, and the UI action after the install
			// finishes.
			final boolean[] installing = new boolean[1];
			installButton.addActionListener( new ActionListener() { public void actionPerformed( ActionEvent ev ) {
	      	try {
						installing[0] = true;
						installButton.setEnabled( false );
						final String selectedName = (String)apPackageList.getSelectedValue();
						// A list selection takes precedence over the typed name, and the text
						// field is used only when nothing is selected.
						final String packageName = (selectedName != null ? selectedName : apTextField.getText() );
						if( "".equals(packageName) ) {
							panelMessage.setText( "No package selected" );
							installing[0] = false;
							refreshPackageInstallButton( apPackageList, installButton, apTextField, installing );
							return;
							}
	
							// confirm to install
						if( showConfirmDialog( propsDialog, "Package '" + packageName + "' will be installed. "
									+ "Continue with installation?", "Confirm Package Installation",
									JOptionPane.OK_CANCEL_OPTION
							) != 0 ) {
							installing[0] = false;
							refreshPackageInstallButton( apPackageList, installButton, apTextField, installing );
							return;
						}
						panelMessage.setText( "Installing package '" + packageName + "'...." );
	
						runAsync( new Action() {
							@Override
							protected void action()
							{
								String errorMsg = installNewPackage( packageName, panelMessage, ipPackageList,
																										ipStatusList, apPackageList );
								// installNewPackage returns null on success. An empty error
								// message is logged without the ": " suffix.
								if( errorMsg == null )
									log.debug( "Package " + packageName + " installed successfully" );
								else {
									log.debug( "Error installing package " + packageName 
																	+ ( "".equals(errorMsg) ? "" : ": " + errorMsg ) );
								}
								
								// remaining must be on UI thread
								invokeUI(
									new ActionUI() {
										@Override
										protected void action()
										{
											if( errorMsg == null ) {
												panelMessage.setText( "Package '" + packageName + "'"
																							+ " has been installed." );
												// The text field is cleared only when the installed
												// name came from it rather than from the list.
												if( selectedName == null )
													apTextField.setText( "" );
											}
											else
												panelMessage.setText( errorMsg );
											installing[0] = false;
											refreshPackageInstallButton( apPackageList, installButton, apTextField,
																										installing );
										};
									}
								);
							};
						});
	      	}
	      	catch( Throwable ex ) {
	      		reportFatalExceptionUI( ex );
	      	}
			}});
			b5.add( Box.createHorizontalGlue() );
			b5.add( installButton );
			b5.add( Box.createHorizontalGlue() );
			// Install stays disabled until a list selection or non-empty text enables it.
			installButton.setEnabled( false );
			
			apPackageList.addListSelectionListener( new AvailPackageSelectionListener( 
																						apPackageList, installButton, apTextField, installing ) );
			DocumentListener textFieldListener = new DocumentListener() { 

				@Override
				public void changedUpdate( DocumentEvent ev ) {
					// Editing the field clears the list selection so that the typed name is the
					// one installed. Install is enabled only for non-empty text while no install
					// is running.
					apPackageList.clearSelection();
					installButton.setEnabled( !"".equals(apTextField.getText()) && 
																															!installing[0] );
				}

				@Override
				public void insertUpdate( DocumentEvent ev ) {
					apPackageList.clearSelection();
					installButton.setEnabled( !"".equals(apTextField.getText()) && 
																														!installing[0] );
				}

				@Override
				public void removeUpdate( DocumentEvent ev ) {
					apPackageList.clearSelection();
					installButton.setEnabled( !"".equals(apTextField.getText()) && 
																														!installing[0] );
				}
			};
			apTextField.getDocument().addDocumentListener( textFieldListener );		
			cBox1.add( Box.createVerticalStrut(5) );
			cBox1.add( b5 );

			// Box for lower text
			cBox3.add( Box.createVerticalGlue() );
			String msg = "<html>"
									 + "To install an available package, select the package and click Install. "
									 + "To install a package that isn't in the list, enter its name in "
									 + "the 'Other package' field and click Install."
									 + "</html>";
			label = new JLabel( msg );
			label.setFont( font );
			Box textBox1 = new Box( BoxLayout.X_AXIS );
			textBox1.add( Box.createHorizontalStrut(10) );
			textBox1.add( label );
			textBox1.add( Box.createHorizontalGlue() );
			textBox1.add( Box.createHorizontalStrut(10) );
			cBox3.add( Box.createVerticalStrut(5) );
			cBox3.add( textBox1 );

			msg = "<html>"
					 + "To remove an installed package, select the package and click Remove. "
					 + "Packages from the original installation are prefixed with * and can't be removed. "
					 + "Inactive packages are enclosed in brackets [ ]."
					 + "</html>";
			label = new JLabel( msg );
			label.setFont( font );
			Box textBox2 = new Box( BoxLayout.X_AXIS );
			textBox2.add( Box.createHorizontalStrut(10) );
			textBox2.add( label );
			textBox2.add( Box.createHorizontalGlue() );
			textBox2.add( Box.createHorizontalStrut(10) );
			cBox3.add( Box.createVerticalStrut(10) );
			cBox3.add( textBox2 );

			msg = "<html>"
						+ "Changes will be applied when the runtime is relaunched. "
						+ "Pending additions are prefixed with '+' and pending removals are prefixed with '-'. "
						+ "To undo a pending change, select it and click Undo."
						+ "</html>";
			label = new JLabel( msg );
			label.setFont( font );
			Box textBox3 = new Box( BoxLayout.X_AXIS );
			textBox3.add( Box.createHorizontalStrut(10) );
			textBox3.add( label );
			textBox3.add( Box.createHorizontalGlue() );
			textBox3.add( Box.createHorizontalStrut(10) );
			cBox3.add( Box.createVerticalStrut(10) );
			cBox3.add( textBox3 );

			msg = "<html>"
					+ "To relaunch the runtime and process all pending changes, click Relaunch."
					+ "</html>";
			label = new JLabel( msg );
			label.setFont( font );
			Box textBox4 = new Box( BoxLayout.X_AXIS );
			textBox4.add( Box.createHorizontalStrut(10) );
			textBox4.add( label );
			textBox4.add( Box.createHorizontalGlue() );
			textBox4.add( Box.createHorizontalStrut(10) );
			cBox3.add( Box.createVerticalStrut(10) );
			cBox3.add( textBox4 );

			// These fields are volatile so that threads other than the one running this setup see
			// the boxes once they are assigned.
			multiBox1 = textBox1;
			multiBox2 = textBox2;
			multiBox3 = textBox3;

			// Boxes for buttons
		  // Close/Cancel button
			final JButton closeButton = new JButton( "Close" );
			closeButton.setFont( font );
			closeButton.addActionListener( new ActionListener() { public void actionPerformed( ActionEvent ev ) {
					runAction( new Action(false) {
						@Override
						public void action()
						{
							disposePropertiesDialog();
						}
					});
			}});
			
			// Restart button
			JButton restartButton = new JButton( "Relaunch" );
			restartButton.setFont( font );
			restartButton.addActionListener( new ActionListener() { public void actionPerformed( ActionEvent ev ) {
					runAsync( new Action() {
						@Override
						public void action()
						{
							try {
								control.getRuntime().relaunchRuntime();
							}
							catch( RuntimeErrorException ex ) {
								reportServerError( ex );
							}
						};
					});
			}});
			cBox5.add( Box.createHorizontalGlue() );
			// Under the Windows look and feel Close comes before Relaunch; otherwise the order is
			// reversed.
			if( isWindowsLookAndFeel() ) {
				cBox5.add( closeButton );
				cBox5.add( Box.createHorizontalStrut(10) );
				cBox5.add( restartButton );
			}
			else {
				cBox5.add( restartButton );
				cBox5.add( Box.createHorizontalStrut(10) );
				cBox5.add( closeButton );
			}
			cBox5.add( Box.createHorizontalGlue() );
			
			// The refresh panel holds the same list and status objects as the listeners above, so
			// refreshing through it keeps the renderer's two lists aligned.
			refreshPackagesPanel = new RefreshPackagesPanel( panelMessage, apPackageList, ipPackageList, ipStatusList );
		}
	}
}
//-----------------------------------------------------------------------------
