package com.lansalor.lib;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.InputEvent;
import java.io.File;
import java.io.IOException;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.TransferHandler;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;
import org.midaza.Log;
import org.midaza.RuntimeActions;
import org.midaza.lib.Observer;

/**
 * LansaLor tray.
 */
public class TrayControl
{
    /**
     * Delay between log area updates, in milliseconds, since it is added to currentTimeMillis.
     */
    private static              int              LOG_UPDATE_INTERVAL                 = 30;

    private RuntimeActions      runtime;
    private Log					log;

    private Font                font;

    private Observer            trayObserver;

    /**
     * Used to move something to the UI thread. Always runs synchronously.
     */
    private abstract class ActionUI extends Action
    {
        public ActionUI()
        {
            super(false);
        }
    }

    /**
     * Used to move something to a background thread.
     */
    private abstract class Action implements Runnable
    {
        private boolean             runAsync;

        public Action()
        {
            this.runAsync = true;
        }

        public Action(boolean runAsync)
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
            // ActionUI work must run on the UI thread and every other Action must not. run() is
            // final so that every subclass gets this check.
            if (this instanceof ActionUI)
            {
                checkUI(true, "ActionUI.run");

                action();
            }
            else
            {
                checkUI(false, "Action.run");

                action();
            }
        }

        protected abstract void action();
    }

    private interface PropertyValue
    {
        void                setHighlight(int index);
        void                clearHighlight();

        String              getValue();
        void                setValue(String value);

        String              getInitialValue();
        void                setInitialValue(String value);

        int                 getMaxIndex();
    }

    private class TrayView implements ServerView
    {
        private ServerControl       control;

        private JTextArea           logTextArea;

        /**
         * These counters are character positions in the log data and are guarded by logDataLock.
         * logDataNotified never passes logDataAvailable, since each pass fetches at most their
         * difference.
         */
        private int                 logDataAvailable;
        private int                 logDataScheduled;
        private int                 logDataNotified;
        private Object              logDataLock = new Object ();
        private long                nextLogTextAreaUpdate;
        private long                lastLogTextAreaUpdate;

        /**
         * volatile so that reads on any thread see the latest dialog.
         */
        private volatile JDialog    propsDialog;

        private TextAreaUpdates     textAreaUpdates = new TextAreaUpdates ();

        /**
         * Built with runAsync false, but it is not an ActionUI, so run() still requires a non-UI
         * thread.
         */
        private class ScheduledUpdateTextArea extends Action
        {
            public ScheduledUpdateTextArea()
            {
                super(false);
            }

            @Override
            protected void action()
            {
                boolean updated = false;

                synchronized(logDataLock)
                {
                    // Cleared first, so no update is recorded as pending unless one is rescheduled
                    // below.
                    nextLogTextAreaUpdate = 0;

                    if (!runtime.isShutdown() && logTextArea != null)
                    {
                        // update text in chunks of at most 30000 characters, catching up if we've got behind
                        int fetched = Math.min(logDataAvailable - logDataNotified, 30*1000);

                        int newReached = logDataNotified + fetched;

                        // record how far updates have been scheduled
                        if (newReached > logDataScheduled)
                            logDataScheduled = newReached;

                        long now = System.currentTimeMillis();
                        String update = control.getRuntime().getLogData(logDataNotified, fetched);
                        logDataNotified = newReached;
                        lastLogTextAreaUpdate = now;

                        textAreaUpdates.addUpdate(update, newReached);
                        updated = true;

                        if (logDataNotified < logDataAvailable)
                        {
                            // more to do
                            nextLogTextAreaUpdate = now + LOG_UPDATE_INTERVAL/2;
                            logDataScheduled = logDataAvailable;

                            runAction(new ScheduledUpdateTextArea(), nextLogTextAreaUpdate);
                        }
                    }
                }

                // Called after logDataLock is released, so the lock is not held while the batched
                // text is handed to the UI thread.
                if (updated)
                    invokeUI(textAreaUpdates);
            }
        }

        private class PropertyValueSingle implements PropertyValue
        {
            private final int                       MIN_TEXT                    = 320;
            private final int                       MAX_TEXT                    = 420;

            private JTextField                      textField;
            private String                          initialValue;

            public PropertyValueSingle(String propName, String propValue, Container tabPane)
            {
                checkUI(true, "PropertyValueSingle");

                JLabel lbl = new JLabel(propName);

                lbl.setHorizontalAlignment(SwingConstants.TRAILING);
                lbl.setFont(font);

                textField = new JTextField();
                textField.setFont(font);
                setValue(propValue);

                int width = textField.getPreferredSize().width;
                // The preferred width is clamped to 320..420. For example, 200 becomes 320 and 600
                // becomes 420.
                int widthAdj = width < MIN_TEXT ? MIN_TEXT : width > MAX_TEXT ? MAX_TEXT : width;

                if (widthAdj != width)
                    textField.setPreferredSize(new Dimension(widthAdj, textField.getPreferredSize().height));

                // we allow resize beyond our preferred size
                textField.setMaximumSize(new Dimension(5000, textField.getPreferredSize().height));

                if (widthAdj < width)
                    textField.setCaretPosition(0);

                // and add it starting at a reasonable position
                Box horizBox = new Box(BoxLayout.X_AXIS);
                horizBox.add(Box.createHorizontalStrut(10));
                horizBox.add(lbl);
                horizBox.add(Box.createHorizontalStrut(10));
                horizBox.add(textField);
                horizBox.add(Box.createHorizontalStrut(10));

                tabPane.add(Box.createVerticalStrut(10));
                tabPane.add(horizBox);
            }

            public void setHighlight(int index)
            {
                checkUI(true, "setHighlight");

                // A single value only has index 0. Any other index is logged and the field is
                // still highlighted.
                if (index != 0)
                	log.println("LansaLor internal error: PropertyValueSingle.setHighlight index not zero");

                textField.setForeground(Color.RED);
            }

            public void clearHighlight()
            {
                checkUI(true, "clearHighlight");

                textField.setForeground(Color.BLACK);
            }

            public String getValue()
            {
                checkUI(true, "getValue");

                return textField.getText();
            }

            public void setValue(String propValue)
            {
                checkUI(true, "setValue");

                textField.setText(propValue);
            }

            public String getInitialValue()
            {
                checkUI(true, "getInitialValue");

                return initialValue;
            }

            public void setInitialValue(String value)
            {
                checkUI(true, "setInitialValue");

                initialValue = value;
            }

            public int getMaxIndex()
            {
                checkUI(true, "getMaxIndex");

                return 0;
            }
        }

        private class PropertyValueMultiple implements PropertyValue
        {
            private final int                       MAX_BOXES                   = 8;
            private final int                       MIN_TEXT                    = 220;
            private final int                       MAX_TEXT                    = 300;

            private String                          propName;
            private Container                       tabPane;
            private int                             componentCount;
            private java.util.ArrayList<Box>        boxes                       = new java.util.ArrayList<Box>();
            private String                          initialValue;

            public PropertyValueMultiple(String propName, String propValue, Container tabPane)
            {
                checkUI(true, "PropertyValueMultiple");

                this.propName = propName;
                this.tabPane = tabPane;
                // The number of components already in tabPane is where this property's rows start.
                this.componentCount = tabPane.getComponentCount();

                setValue(propValue);
            }

            public void setHighlight(int index)
            {
                checkUI(true, "setHighlight");

                Box mainBox = boxes.get(index);
                // Row layout: child 0 is a strut, 1 the label, 2 a strut and 3 the inner box. The
                // inner box holds the text field at 0, the '-' button at 2 and the '+' button at
                // 4. Every accessor here depends on these indices.
                Box secondLevelBox = (Box)mainBox.getComponent(3);
                JTextField txt = (JTextField)secondLevelBox.getComponent(0);
                txt.setForeground(Color.RED);
            }

            public void clearHighlight()
            {
                checkUI(true, "clearHighlight");

                for (int z = 0; z < boxes.size(); z++)
                {
                    Box mainBox = boxes.get(z);
                    Box secondLevelBox = (Box)mainBox.getComponent(3);
                    JTextField txt = (JTextField)secondLevelBox.getComponent(0);
                    txt.setForeground(Color.BLACK);
                }
            }

            public String getValue()
            {
                checkUI(true, "getValue");

                Box firstBox = boxes.get(0);
                Box firstSecondLevelBox = (Box)firstBox.getComponent(3);
                JTextField firstTxt = (JTextField)firstSecondLevelBox.getComponent(0);

                StringBuilder sb = new StringBuilder(firstTxt.getText());

                // Values are joined with '\n', which is the separator setValue splits on.
                for (int i = 1; i < boxes.size(); i++)
                {
                    sb.append('\n');

                    Box mainBox = boxes.get(i);
                    Box secondLevelBox = (Box)mainBox.getComponent(3);
                    JTextField txt = (JTextField)secondLevelBox.getComponent(0);
                    sb.append(txt.getText());
                }

                return sb.toString();
            }

            public void setValue(String propValue)
            {
                checkUI(true, "setValue");

                JLabel label = null;

                // The first row's label is kept and reused for the new first row, so the same
                // JLabel instance survives a reload.
                if (boxes.size() > 0)
                    label = (JLabel)boxes.get(0).getComponent(1);

                while (boxes.size() > 0)
                    removeBox(0);

                int i = 0;

                // The i == 0 test makes the loop run at least once, so an empty string still
                // yields one empty field. Empty lines are skipped except a leading one. For
                // example, "a\n\nb" gives the fields "a" and "b", and "\nx" gives "" and "x".
                while (i == 0 || i < propValue.length())
                {
                    // Values past the eighth are logged and dropped, so getValue can then return
                    // fewer lines than were set.
                    if (boxes.size() == MAX_BOXES)
                    {
                        log.warning("can't have more than " + MAX_BOXES + " values for property '" + propName + "'");

                        break;
                    }

                    int j = propValue.indexOf('\n', i);

                    if (j == -1)
                        j = propValue.length();

                    if (i != j || i == 0)
                        addBox(propValue.substring(i, j), boxes.size(), boxes.size() == 0 ? label : null);

                    i = j + 1;
                }

                checkButtons();

                // now that we've reloaded the properties, need to pack again
                if (propsDialog.isVisible())
                    packPropertiesDialogUI();
            }

            private void removeBox(int z)
            {
                checkUI(true, "removeBox");

                boxes.remove(z);
                // Each value owns two adjacent tabPane slots: a vertical strut at componentCount +
                // z*2 and its row box right after it. Removing the same index twice takes the
                // strut first and then the box, which has shifted into that slot. For example,
                // with componentCount 5 and z 2, both calls remove index 9.
                tabPane.remove(componentCount + z*2);
                tabPane.remove(componentCount + z*2);
            }

            public String getInitialValue()
            {
                checkUI(true, "getInitialValue");

                return initialValue;
            }

            public void setInitialValue(String value)
            {
                checkUI(true, "setInitialValue");

                initialValue = value;
            }

            public int getMaxIndex()
            {
                checkUI(true, "getMaxIndex");

                return boxes.size() - 1;
            }

            private void removeValue(Box mainBox)
            {
                checkUI(true, "removeValue");

                int z = boxes.indexOf(mainBox);

                removeBox(z);

                if (z == 0)
                {
                    // first item, need to reset label
                    JLabel remainingLabel = (JLabel)boxes.get(0).getComponent(1);

                    remainingLabel.setText(propName);
                }

                checkButtons();

                packPropertiesDialogUI();
            }

            private void addValue(Box mainBox)
            {
                checkUI(true, "addValue");

                int z = boxes.indexOf(mainBox);

                // A new empty value is inserted right after the row whose '+' was pressed, and
                // then focused.
                addBox("", z + 1, null);
                checkButtons();

                Box twoLevelsDownBox = (Box)boxes.get(z + 1).getComponent(3);
                JTextField txt = (JTextField)twoLevelsDownBox.getComponent(0);
                txt.requestFocusInWindow();

                packPropertiesDialogUI();
            }

            private void addBox(String propValue, int z, JLabel label)
            {
                checkUI(true, "addBox");

                Box mainBox = new Box(BoxLayout.X_AXIS);
                JLabel lbl;

                if (label == null)
                {
                    lbl = new JLabel(z == 0 ? propName : " ");
                    lbl.setHorizontalAlignment(SwingConstants.TRAILING);
                    lbl.setFont(font);

                    if (z > 0)
                    {
                        // fix the width, else different label text will result in misaligned text fields
                        Dimension dim = ((JLabel)boxes.get(0).getComponent(1)).getPreferredSize();

                        lbl.setPreferredSize(dim);
                        lbl.setMinimumSize(dim);
                        lbl.setMaximumSize(dim);
                    }
                }
                else
                    lbl = label;

                mainBox.add(Box.createHorizontalStrut(10));
                mainBox.add(lbl);

                JTextField txt = new JTextField();

                // Directory drag-and-drop is installed only for the contentDir property, and only
                // when trayObserver is null.
                if ("contentDir".equals(propName) && trayObserver == null)
                {
                    TransferHandler currentHandler = txt.getTransferHandler();
                    TransferHandler dirHandler = new DirTransferHandler(currentHandler);

                    txt.setTransferHandler(dirHandler);
                }

                txt.setFont(font);
                txt.setText(propValue);

                int width = txt.getPreferredSize().width;
                // The preferred width is clamped to 220..300. For example, 150 becomes 220 and 500
                // becomes 300.
                int widthAdj = width < MIN_TEXT ? MIN_TEXT : width > MAX_TEXT ? MAX_TEXT : width;

                if (widthAdj != width)
                    txt.setPreferredSize(new Dimension(widthAdj, txt.getPreferredSize().height));

                // we allow resize beyond our preferred size
                txt.setMaximumSize(new Dimension(5000, txt.getPreferredSize().height));

                // When the text was narrowed, the caret moves to 0 so that the start of the text
                // is shown.
                if (widthAdj < width)
                    txt.setCaretPosition(0);

                final Document doc = txt.getDocument();

                doc.addDocumentListener(
                    new DocumentListener()
                    { 
                        public void changedUpdate(DocumentEvent e)
                        {
                            //Plain text components don't fire these events.
                        }

                        public void insertUpdate(DocumentEvent e)
                        {
                            checkButtons();
                        }

                        public void removeUpdate(DocumentEvent e)
                        {
                            // Button state depends only on whether fields are empty. An insert
                            // always leaves text, but a removal matters only when it empties the
                            // field.
                            if (doc.getLength() == 0)
                                checkButtons();
                        }
                    }
                );

                Box txtBox = new Box(BoxLayout.X_AXIS);
                txtBox.add(txt);

                JButton btnRemove = new JButton("-");

                btnRemove.setFont(font);

                btnRemove.addActionListener(
                    new java.awt.event.ActionListener()
                    {
                        public void actionPerformed(java.awt.event.ActionEvent ev)
                        {
                            try
                            {
                                removeValue(mainBox);
                            }
                            catch(Throwable e)
                            {
                                reportFatalExceptionUI(e);
                            }
                        }
                    }
                );

                txtBox.add(Box.createHorizontalStrut(10));
                txtBox.add(btnRemove);

                JButton btnAdd = new JButton("+");

                btnAdd.setFont(font);

                btnAdd.addActionListener(
                    new java.awt.event.ActionListener()
                    {
                        public void actionPerformed(java.awt.event.ActionEvent ev)
                        {
                            try
                            {
                                addValue(mainBox);
                            }
                            catch(Throwable e)
                            {
                                reportFatalExceptionUI(e);
                            }
                        }
                    }
                );

                txtBox.add(Box.createHorizontalStrut(10));
                txtBox.add(btnAdd);

                mainBox.add(Box.createHorizontalStrut(10));
                mainBox.add(txtBox);
                mainBox.add(Box.createHorizontalStrut(10));

                boxes.add(z, mainBox);

                // The strut goes in before the row, keeping the two-slots-per-value layout that
                // removeBox relies on. For example, componentCount 5 and z 1 put the strut at 7
                // and the row at 8.
                tabPane.add(Box.createVerticalStrut(10),       componentCount + z*2);
                tabPane.add(mainBox,                           componentCount + 1 + z*2);
            }

            private void checkButtons()
            {
                checkUI(true, "checkButtons");

                Box firstMainBox = boxes.get(0);
                Box firstSecondLevelBox = (Box)firstMainBox.getComponent(3);
                JTextField firstTxt = (JTextField)firstSecondLevelBox.getComponent(0);

                String textNext = firstTxt.getText();

                for (int i = 0; i < boxes.size(); i++)
                {
                    // '-' button
                    boolean disable = boxes.size() == 1;
                    Box mainBox = boxes.get(i);
                    Box secondLevelX = (Box)mainBox.getComponent(3);
                    JButton btn = (JButton)secondLevelX.getComponent(2);

                    if (disable == btn.isEnabled())
                        btn.setEnabled(!disable);       // only update if required

                    // '+' button
                    String textThis = textNext;

                    if (i + 1 < boxes.size())
                    {
                        Box nextMainBox = boxes.get(i + 1);
                        Box nextSecondLevelBox = (Box)nextMainBox.getComponent(3);
                        JTextField nextTxt = (JTextField)nextSecondLevelBox.getComponent(0);

                        textNext = nextTxt.getText();
                    }
                    else
                        textNext = null;

                    // '+' is disabled at eight values, or when this field or the next one is
                    // empty. This stops blank entries from being added next to each other, since
                    // setValue would drop them on reload.
                    disable = boxes.size() == MAX_BOXES || "".equals(textThis) || "".equals(textNext);
                    mainBox = boxes.get(i);

                    secondLevelX = (Box)mainBox.getComponent(3);
                    btn = (JButton)secondLevelX.getComponent(4);

                    if (disable == btn.isEnabled())
                        btn.setEnabled(!disable);       // only update if required
                }
            }
        }
        
        private class DirTransferHandler extends TransferHandler
        {
            private TransferHandler defaultHandler;

            public DirTransferHandler(TransferHandler defaultHandler)
            {
                this.defaultHandler = defaultHandler;
            }
            
            @Override
            public boolean canImport(TransferHandler.TransferSupport support)
            {
                if (!support.isDrop())
                    return defaultHandler.canImport(support);

                if (!support.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
                     return defaultHandler.canImport(support); 
                
                // File-list drops are accepted as LINK. Any other drop, and any non-drop transfer
                // such as paste, goes to the wrapped default handler.
                support.setDropAction(LINK);
                
                return true;
            }            

            @Override
            public boolean importData(TransferHandler.TransferSupport support)
            {
                // canImport is called again here. For a file drop it also sets the LINK drop
                // action.
                if (!canImport(support))
                    return false;

                if (!support.isDrop())
                    return defaultHandler.importData(support);

                if (!support.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
                    return defaultHandler.importData(support);

                java.util.List<File> files;

                try
                {
                    // fetch the Transferable and its data
                    files = (java.util.List)support.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
                }
                catch (UnsupportedFlavorException e)
                {
                    return false;
                }
                catch (IOException e)
                {
                    return false;
                }
                
                // An empty file list is refused. Otherwise only the first file is used, and its
                // absolute path replaces the whole field text.
                if (files.size() == 0)
                    return false;

                File f = files.get(0);

                JTextField txt = (JTextField)support.getComponent();
                txt.setText(f.getAbsolutePath());
                txt.requestFocusInWindow();

                return true;
            }

            @Override
            public void exportAsDrag(JComponent comp, InputEvent e, int action)
            {
                defaultHandler.exportAsDrag(comp, e, action);
            }

            @Override
            public void exportToClipboard(JComponent comp, java.awt.datatransfer.Clipboard clip, int action)
            {
                defaultHandler.exportToClipboard(comp, clip, action);
            }

            @Override
            public int getSourceActions(JComponent c)
            {
                return defaultHandler.getSourceActions(c);
            }

            @Override
            public boolean canImport(JComponent comp, java.awt.datatransfer.DataFlavor[] transferFlavors)
            {
                return defaultHandler.canImport(comp, transferFlavors);
            }

            @Override
            public boolean importData(JComponent comp, Transferable t)
            {
                return defaultHandler.importData(comp, t);
            }

            @Override
            public java.awt.Image getDragImage()
            {
                return defaultHandler.getDragImage();
            }

            @Override
            public java.awt.Point getDragImageOffset()
            {
                return defaultHandler.getDragImageOffset();
            }

            @Override
            public Icon getVisualRepresentation(Transferable t)
            {
                return defaultHandler.getVisualRepresentation(t);
            }

            @Override
            public void setDragImage(java.awt.Image img)
            {
                defaultHandler.setDragImage(img);
            }

            @Override
            public void setDragImageOffset(java.awt.Point p)
            {
                defaultHandler.setDragImageOffset(p);
            }

            /**
             * createTransferable is protected in TransferHandler, so it is looked up on
             * TransferHandler and made accessible before being invoked on the wrapped handler.
             * Virtual dispatch then runs the wrapped handler's own version. On any failure the
             * error is logged and null is returned.
             */
            @Override
            protected Transferable createTransferable(JComponent c)
            {
                try
                {
                    Class<?>[] parms = { javax.swing.JComponent.class };
                    java.lang.reflect.Method createTransferable = TransferHandler.class.getDeclaredMethod("createTransferable", parms);
                    
                    createTransferable.setAccessible(true);
                    
                    return (Transferable)createTransferable.invoke(defaultHandler, new Object[] {c});
                }
                catch(Exception e)
                {
                	log.errorEx("TrayControl: createTransferable error: " + e, e);

                    return null;
                }
            }

            @Override
            protected void exportDone(JComponent source, Transferable data, int action)
            {
                // exportDone is protected too, so it is reached the same way as
                // createTransferable. Failures are only logged.
                try
                {
                    Class<?>[] parms = { JComponent.class, Transferable.class, int.class };
                    java.lang.reflect.Method exportDone = TransferHandler.class.getDeclaredMethod("exportDone", parms);
                
                    exportDone.setAccessible(true);                
                    exportDone.invoke(defaultHandler, new Object[] {source, data, Integer.valueOf(action)});
                }
                catch(Exception e)
                {
                	log.errorEx("TrayControl: exportDone error: " + e, e);
                }
            }
        }

        /**
         * Extends ActionUI, so both buttons are enabled on the UI thread.
         */
        private class EnableLogButtons extends ActionUI
        {
            private JButton clearButton;
            private JButton saveButton;

            public EnableLogButtons(JButton clearButton, JButton saveButton)
            {
                this.clearButton = clearButton;
                this.saveButton = saveButton;
            }

            @Override
            protected void action()
            {
                clearButton.setEnabled(true);
                saveButton.setEnabled(true);
            }
        }
    }
}
