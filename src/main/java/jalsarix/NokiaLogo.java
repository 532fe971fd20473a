package jalsarix;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import unnamed.FileBrowser;
import unnamed.b;

/**
 * MIDlet with a main form for phone number, MCC and MNC, and a list screen for picking a .bmp logo
 * file. The chosen file's URL is passed to sender.
 */
public class NokiaLogo extends MIDlet implements CommandListener {
    private Form mainForm;
    private Command exitCommand;
    private TextField txtfPhoneNumber;
    private TextField txtfMCC;
    private TextField txtfMNC;
    private Command sendCommand;
    private TextField txtfLog;
    private Command goLogoBrowserCommand;
    private Command backMainCommand;
    private Command selectCommand;
    private List logoBrowser;
    private b sender;

    private FileBrowser fileBrowser;
    private String selectedUrl;

    /**
     * The NokiaLogo constructor.
     */
    public NokiaLogo() {
    }

    /**
     * Shows the main form and sets up the sender and the file browser.
     */
    private void initialize() {
        // The main form is shown first. get_mainForm also creates txtfLog, which commandAction
        // writes to later.
        getDisplay().setCurrent(get_mainForm());
        
        sender = new b();
        //verify if the browser is enable
        fileBrowser = new FileBrowser();
        // checkFileConnection also attaches the logo list to the browser. Without that, open only
        // prints a message and returns.
        if (!checkFileConnection(fileBrowser)) {
            destroyApp(false);
            notifyDestroyed();
        }
    }

    /**
     * Performs an action assigned to the Mobile Device - MIDP. This method is called when a command event has occurred
     * in the displayable.
     * @param command the Command that was invoked
     * @param displayable the Displayable where the command was invoked
     */
    public void commandAction(Command command, Displayable displayable) {
        // Commands are matched by identity. Each command is added to only one screen, so the
        // displayable check picks the handler.
        if (displayable == mainForm) {
            if (command == exitCommand) {
                exitMIDlet();
            } else if (command == sendCommand) {
                validateAndSend();
            } else if (command == goLogoBrowserCommand) {
                getDisplay().setCurrent(get_logoBrowser());
                // A null uri re-lists the current path without changing it. At "/" this shows the
                // file system roots.
                openPath(null);
            }
        } else if (displayable == logoBrowser) {
            if (command == backMainCommand) {
                getDisplay().setCurrent(get_mainForm());
            } else if (command == selectCommand) {
                String selection = logoBrowser.getString(logoBrowser.getSelectedIndex());
                // Roots and directories end in "/", and ".." moves up. Any other entry is a listed
                // .bmp file.
                if (selection.endsWith(FileBrowser.ROOT) || selection.equals(FileBrowser.UP_DIRECTORY)) {
                    openPath(selection);
                    getDisplay().setCurrent(get_logoBrowser());
                } else {
                    selectedUrl = "file://" + fileBrowser.currentPath + selection;
                    txtfLog.setString(selectedUrl);
                    // The main form is shown only when a_2 returns true. Otherwise the browser
                    // stays on screen.
                    if (!sender.a_2(selectedUrl)) {
                        return;
                    }
                    getDisplay().setCurrent(get_mainForm());
                }
            }
        }
    }

    /**
     * Returns an initiliazed instance of exitCommand component.
     * @return the initialized component instance
     */
    public Command get_exitCommand() {
        if (exitCommand == null) {
            exitCommand = new Command("Exit", Command.EXIT, 1);
        }
        return exitCommand;
    }

    /**
     * Returns a display instance.
     * @return the display instance.
     */
    public Display getDisplay() {
        return Display.getDisplay(this);
    }

    /**
     * Exits MIDlet.
     */
    public void exitMIDlet() {
        // MIDP does not call destroyApp after notifyDestroyed, so it is called here first.
        getDisplay().setCurrent(null);
        destroyApp(true);
        notifyDestroyed();
    }

    /**
     * Returns an initiliazed instance of mainForm component.
     * @return the initialized component instance
     */
    public Form get_mainForm() {
        if (mainForm == null) {
            mainForm = new Form("NokiaLogo", new Item[]{get_txtfPhoneNumber(), get_txtfMCC(), get_txtfMNC()});
            mainForm.addCommand(get_exitCommand());
            mainForm.addCommand(get_sendCommand());
            mainForm.addCommand(get_goLogoBrowserCommand());
            mainForm.setCommandListener(this);
            
            // Crea el campo de log, que no se añade al formulario
            get_txtfLog();
        }
        return mainForm;
    }

    /**
     * Returns an initiliazed instance of txtfPhoneNumber component.
     * @return the initialized component instance
     */
    public TextField get_txtfPhoneNumber() {
        if (txtfPhoneNumber == null) {
            // At most 20 characters, restricted to phone number input.
            txtfPhoneNumber = new TextField("Mobile Phone Number", null, 20, TextField.PHONENUMBER);
        }
        return txtfPhoneNumber;
    }

    /**
     * Returns an initiliazed instance of txtfMCC component.
     * @return the initialized component instance
     */
    public TextField get_txtfMCC() {
        if (txtfMCC == null) {
            // Three digits, matching the exact-length check in validateAndSend.
            txtfMCC = new TextField("Mobile Country Code (MCC)", "460", 3, TextField.NUMERIC);
        }
        return txtfMCC;
    }

    /**
     * Returns an initiliazed instance of txtfMNC component.
     * @return the initialized component instance
     */
    public TextField get_txtfMNC() {
        if (txtfMNC == null) {
            // Two digits, matching the exact-length check in validateAndSend.
            txtfMNC = new TextField("Mobile Network Code (MNC)", "00", 2, TextField.NUMERIC);
        }
        return txtfMNC;
    }

    /**
     * Returns an initiliazed instance of sendCommand component.
     * @return the initialized component instance
     */
    public Command get_sendCommand() {
        if (sendCommand == null) {
            sendCommand = new Command("Send", Command.OK, 1);
        }
        return sendCommand;
    }

    /**
     * Returns an initiliazed instance of txtfLog component.
     * @return the initialized component instance
     */
    public TextField get_txtfLog() {
        if (txtfLog == null) {
            // The device may cap the size below 65536.
            txtfLog = new TextField("txtfLog", null, 65536, TextField.ANY);
            txtfLog.setLayout(Item.LAYOUT_VEXPAND);
        }
        return txtfLog;
    }

    /**
     * Returns an initiliazed instance of logoBrowser component.
     * @return the initialized component instance
     */
    public List get_logoBrowser() {
        if (logoBrowser == null) {
            logoBrowser = new List("Logo Browser", List.IMPLICIT, new String[0], new Image[0]);
            logoBrowser.addCommand(get_backMainCommand());
            logoBrowser.addCommand(get_selectCommand());
            logoBrowser.setCommandListener(this);
            logoBrowser.setSelectedFlags(new boolean[0]);
            // Selecting an item in this IMPLICIT list fires selectCommand instead of
            // List.SELECT_COMMAND, which is what commandAction compares against.
            logoBrowser.setSelectCommand(get_selectCommand());
        }
        return logoBrowser;
    }

    /**
     * Returns an initiliazed instance of goLogoBrowserCommand component.
     * @return the initialized component instance
     */
    public Command get_goLogoBrowserCommand() {
        if (goLogoBrowserCommand == null) {
            goLogoBrowserCommand = new Command("Select Logo", Command.OK, 1);
        }
        return goLogoBrowserCommand;
    }

    /**
     * Returns an initiliazed instance of backMainCommand component.
     * @return the initialized component instance
     */
    public Command get_backMainCommand() {
        if (backMainCommand == null) {
            backMainCommand = new Command("Back", Command.BACK, 1);
        }
        return backMainCommand;
    }

    /**
     * Returns an initiliazed instance of selectCommand component.
     * @return the initialized component instance
     */
    public Command get_selectCommand() {
        if (selectCommand == null) {
            selectCommand = new Command("Select", Command.OK, 1);
        }
        return selectCommand;
    }

    /**
     * Starts the MIDlet.
     */
    public void startApp() {
        // The sender and file browser are built on the first call only, so a resume after a pause
        // keeps the loaded logo and the browser's path.
        if (sender == null) {
            initialize();
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    // Método que verifica mediante System Properties para saber qué versión esta "instalada" en
    // mi dispositivo
    private boolean checkFileConnection(FileBrowser browser) {
        // This property is null when the FileConnection API is absent.
        String version = System.getProperty("microedition.io.file.FileConnection.version");
        if (version == null) {
            System.out.println("FileConnection API not available");
        } else {
            System.out.println("FileConnection API available is version: " + version);
        }
        
        // The list is attached whether or not the API is present.
        browser.list = get_logoBrowser();
        
        // Regresa si la versión no es nula (true y false)
        return (version != null);
    }
    
    // Metodo que abre el path de los logos.
    private void openPath(String uri) {
        fileBrowser.open(uri);
    }

    // Método que verifica los datos y los envía
    private void validateAndSend() {
        // a_3 is set before validation, so it is overwritten even when the input is rejected.
        sender.a_3 = txtfPhoneNumber.getString();
        String mcc = txtfMCC.getString();
        String mnc = txtfMNC.getString();
        String errorMsg = null;
        
        // Only the first failing check is reported. An empty field has length 0 and fails its
        // check. NUMERIC input already limits MCC and MNC to digits.
        if (sender.a_3 == null || sender.a_3.length() < 1) {
            errorMsg = "You must write a proper phone number.";
        } else if (mcc.length() != 3) {
            errorMsg = "You must write a proper MCC.";
        } else if (mnc.length() != 2) {
            errorMsg = "You must write a proper MNC.";
        }
        
        if (errorMsg == null) {
            sender.a(mcc, mnc);
            sender.a();
            return;
        }
        
        Alert mensaje = new Alert("Error", errorMsg, null, AlertType.ERROR);
        mensaje.setTimeout(Alert.FOREVER);
        // A FOREVER alert waits for the user to dismiss it, then mainForm is shown again.
        getDisplay().setCurrent(mensaje, mainForm);
    }
}
