/*
 * A profile form. OK copies the edited values into MusicGameCanvas statics and starts network task
 * 4, which fetches the user id and posts the profile; back returns to the canvas. Fields are
 * appended in a fixed order and read back by index, so buildFields and commandAction must change
 * together.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class UserInfoForm extends Form implements CommandListener {
   public UserInfoForm(String s) {
      super(s);
      Command back = new Command("back", Command.BACK, 0);
      Command ok = new Command("ok", Command.OK, 1);
      this.addCommand(back);
      this.addCommand(ok);
      this.buildFields();
      this.setCommandListener(this);
   }

   public void buildFields() {
      // Each field starts from the current MusicGameCanvas value. The third argument is the most
      // characters the field accepts, for example 3 for age, and the NUMERIC fields take digits
      // only.
      TextField field = new TextField("昵称", MusicGameCanvas.userName, 11, TextField.ANY);
      this.append(field);
      String[] sexes = new String[]{"男", "女"};
      ChoiceGroup sexChoice = new ChoiceGroup("性别", ChoiceGroup.EXCLUSIVE, sexes, null);
      // Selects 男 (male) only when the stored gender is exactly that string; any other value
      // selects the second choice.
      sexChoice.setSelectedIndex(MusicGameCanvas.userGender.equals("男") ? 0 : 1, true);
      this.append(sexChoice);
      field = new TextField("年龄", MusicGameCanvas.userAge, 3, TextField.NUMERIC);
      this.append(field);
      field = new TextField("城市", MusicGameCanvas.userCity, 11, TextField.ANY);
      this.append(field);
      field = new TextField("QQ号", MusicGameCanvas.userQQ, 11, TextField.NUMERIC);
      this.append(field);
      field = new TextField("MSN", MusicGameCanvas.userMSN, 30, TextField.ANY);
      this.append(field);
      field = new TextField("E-MAIL", MusicGameCanvas.userEmail, 30, TextField.ANY);
      this.append(field);
   }

   public void commandAction(Command command, Displayable displayable) {
      // Commands are told apart by label, so these strings must match the ones created in the
      // constructor.
      if (command.getLabel().equals("back")) {
         Display.getDisplay(AppContext.midlet).setCurrent(AppContext.canvas);
      } else if (command.getLabel().equals("ok")) {
         // Indices 0 to 6 follow the append order in buildFields.
         TextField field = (TextField)this.get(0);
         MusicGameCanvas.userName = field.getString();
         ChoiceGroup sexChoice = (ChoiceGroup)this.get(1);
         if (sexChoice.getSelectedIndex() == 0) {
            MusicGameCanvas.userGender = "男";
         } else {
            MusicGameCanvas.userGender = "女";
         }

         field = (TextField)this.get(2);
         MusicGameCanvas.userAge = field.getString();
         field = (TextField)this.get(3);
         MusicGameCanvas.userCity = field.getString();
         field = (TextField)this.get(4);
         MusicGameCanvas.userQQ = field.getString();
         field = (TextField)this.get(5);
         MusicGameCanvas.userMSN = field.getString();
         field = (TextField)this.get(6);
         MusicGameCanvas.userEmail = field.getString();
         // The values are stored before this check, so an incomplete form still changes the
         // statics. The alert shows for 3000 ms and nothing is sent.
         if (MusicGameCanvas.userName.equals("") || MusicGameCanvas.userAge.equals("") || MusicGameCanvas.userCity.equals("") || MusicGameCanvas.userQQ.equals("") || MusicGameCanvas.userMSN.equals("") || MusicGameCanvas.userEmail.equals("")) {
            Alert alert = new Alert("Alert", "任何一项不许为空", null, AlertType.INFO);
            alert.setTimeout(3000);
            Display.getDisplay(AppContext.midlet).setCurrent(alert);
            return;
         }

         // The canvas switches to screen 46 before the task starts, and task 4 runs on its own
         // thread while the canvas is shown.
         AppContext.canvas.setScreen(46);
         MusicGameCanvas.networkTask = new NetworkTask(4);
         Display.getDisplay(AppContext.midlet).setCurrent(AppContext.canvas);
      }

   }
}
