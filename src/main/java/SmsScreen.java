/*
 * Drives an SMS flow as a small state machine: a confirmation dialog, a native phone-number form,
 * then a sent or failed dialog before opening screen 2. update builds the dialog or form through
 * buildMenu whenever state is nonzero and then resets state to 0, so other methods only set state.
 * Fire, key 5 or an OK command set actionPending, which the next update maps from lastState to a
 * new state; BACK jumps to nextState. commandAction handles the form's commands and sends the
 * message through the wireless messaging API.
 */
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Ecran pentru trimiterea unui SMS.
 */
public final class SmsScreen implements GameScreen, CommandListener {
  /**
   * Passed with the menu screen to setReturnScreen when leaving.
   */
  private int         returnState   = 4;
  private GameEngine  engine;                                 /* engine-ul jocului */
  private MenuController  screenManager; /* manager de ecran */
  private GameMIDlet  midlet;                                 /* MIDlet-ul jocului */
  private Command[]   commands;                               /* comenzile meniului */
  private Command     cancelCommand, sendCommand;
  
  /**
   * Nonzero means the UI for that state is built on the next update.
   */
  private int         state;                                  /* starea ecranului */
  private int         lastState;                              /* ultima stare */

  /**
   * nextState is where BACK leads; pendingState is the screen runPending opens.
   */
  private int         nextState, pendingState = 0;            /* urmatoarele stari */
  private boolean     actionPending;

  private String message = "";

  /**
   * Payload of the SMS, also shown on the form.
   */
  public String messageText;


  private Form        form;
  private TextField   phoneField;

  public final void setup(GameMIDlet midlet, GameEngine engine, MenuController screenManager) {
    this.midlet = midlet;
    this.engine = engine;
    this.screenManager = screenManager;
  }
  
  private void buildMenu() {
    // reseteaza comenzile
    if (commands != null)
      for (int i = 0; i < commands.length; i++)
        screenManager.removeCommand(commands[i]);

    commands = null;
    nextState = 2;

    int textIndex = 0;
    switch (state) {
      // Leaving the flow: runPending consumes pendingState, and paintScreen stops drawing the
      // dialog.
      case 2:
        pendingState = 2;
        break;

      case 3: // intreaba daca user-ul doreste trimiterea SMS-ului

        textIndex = 126;
        message = ResourceLoader.getString(127);
        commands = new Command[]{
                new Command(ResourceLoader.getString(5), Command.OK, 1),
                new Command(ResourceLoader.getString(7), Command.BACK, 1)
        };
        break;

      case 4: // formularul pentru numarul de telefon

        // The form replaces the canvas, so the screen manager stays inactive until a form command
        // reactivates it. Returning here skips the dialog setup and leaves lastState unchanged.
        screenManager.setActive(false);
        phoneField = new TextField(ResourceLoader.getString(133),"",15, TextField.PHONENUMBER);
        form = new Form(ResourceLoader.getString(134));
        form.append(phoneField);
        form.append(messageText);

        sendCommand = new Command(ResourceLoader.getString(135),Command.SCREEN,1);
        form.addCommand(sendCommand);

        cancelCommand = new Command(ResourceLoader.getString(8), Command.BACK, 1);
        form.addCommand(cancelCommand);

        form.setCommandListener(this);
        Display.getDisplay(midlet).setCurrent(form);

        return;
      case 5: // SMS trimis
        textIndex = 128;
        message = ResourceLoader.getString(129);
        commands = new Command[]{
                new Command(ResourceLoader.getString(5), Command.OK, 1)
        };
        break;
      case 6: // trimiterea a esuat
        textIndex = 130;
        // The failure text goes before the reason set by commandAction. nextState 4 lets BACK
        // reopen the form.
        message = ResourceLoader.getString(131) + "\\n\\n" + message;
        nextState = 4;
        commands = new Command[]{
                new Command(ResourceLoader.getString(7), Command.BACK, 1)
        };
        break;
    }

    // configura comenzile
    engine.showMenu(1, 1, commands);

    // configureaza dialogu
    Dialog.show(null, ResourceLoader.getString(textIndex), 0, 0, 0, -1, -1, null);
    Dialog.setText(message);
    // Cleared so a later dialog does not reuse an old error reason.
    message = "";

    // memoreaza starea actuala
    lastState = state;
  }

  /**
   * Removes this screen's commands, opens pendingState and restores the defaults for the next
   * visit.
   */
  public final void runPending() {
    // executa actiunea retinuta
    if (pendingState != 0) {
      if (commands != null)
        for (int i = 0; i < commands.length; i++)
          screenManager.removeCommand(commands[i]);

      engine.setReturnScreen(GameEngine.MENU, returnState);
      engine.openScreen(pendingState);
      returnState = 4;
      pendingState = 0;
    }
  }

  public final void onEnter() {
    state = 3;
  }

  public final void update(int elapsed, int time) {
    // actualizeaza menu-ul
    if (state != 0) {
      buildMenu();
      state = 0;
    }

    // reseteaza actiunea retinuta
    if (actionPending) {
      // Fire on the confirmation dialog opens the form, and fire on the sent dialog leaves. In
      // other states the press is dropped.
      if (lastState == 3)
        state = 4;
      else if (lastState == 5)
        state = 2;
      actionPending = false;
    }
    else
      engine.handleUpdate(elapsed, time);
  }

  public final void paintScreen(Graphics g, boolean optimize) {
    // deseneaza dialogu
    if (pendingState != 2)
      Dialog.draw(g);
  }

  public final void onKeyDown(int code, int action) {
    if (code == Canvas.KEY_NUM5 || action == Canvas.FIRE)
      actionPending = true;
    else
      engine.handleKeyDown(code, action);
  }

  public final void onKeyUp(int code, int action) {

  }

  public final void onCommand(Command command) {
    switch (command.getCommandType()) {
      case Command.BACK:
        // BACK on the confirmation dialog goes to state 2 and exits, while on the failure dialog
        // it goes to state 4.
        state = nextState;
        break;
      case Command.OK:
        actionPending = true;
        break;
    }
  }




  public final void commandAction(Command cmd, Displayable displayable) {

    final String url= "sms://".concat(phoneField.getString());
    if(cmd == cancelCommand) {
      // An empty number with a cancel label that is the same object as string 7 rebuilds the form.
      // Otherwise the form is dropped and state 2 leaves the flow.
      if(phoneField != null && phoneField.getString().equals("") && cancelCommand.getLabel() == ResourceLoader.getString(7)) {
        state = 4;
      }
      else {
        form = null;
        phoneField = null;
        state = 2;
        screenManager.setActive(true);
      }
      return;
    }
    if(cmd == sendCommand) {
      try{
        form.removeCommand(sendCommand);
        form.removeCommand(cancelCommand);
        form.deleteAll();
      }
      catch (Exception e){}
      // An empty number yields just the prefix, which leads to the failure dialog with reason 136.
      if(url.equals("sms://")) {
        message = ResourceLoader.getString(136);
        state = 6;
        screenManager.setActive(true);
      }
      else {
        MessageConnection conn = null;
        try{
          form.append(ResourceLoader.getString(137));
          // Opening, sending and closing all run inside this callback. Any exception closes an
          // opened connection and shows the failure dialog.
          conn = (MessageConnection)Connector.open(url);
          TextMessage textMessage = (TextMessage)conn.newMessage(MessageConnection.TEXT_MESSAGE);
          textMessage.setAddress(url);
          textMessage.setPayloadText(messageText);
          conn.send(textMessage);
          conn.close();
          state = 5;
          screenManager.setActive(true);
        }
        catch(Exception e) {
          try{
            if(conn != null)
              conn.close();
          }
          catch (Exception closed){}
          state = 6;
          screenManager.setActive(true);
        }
      }
      // Both outcomes drop the form, so state 4 builds a fresh one.
      form = null;
      phoneField = null;
    }
  }

}
