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
      Command back = new Command("back", 2, 0);
      Command ok = new Command("ok", 4, 1);
      this.addCommand(back);
      this.addCommand(ok);
      this.buildFields();
      this.setCommandListener(this);
   }

   public void buildFields() {
      TextField field = new TextField("昵称", MusicGameCanvas.nickname, 11, 0);
      this.append(field);
      String[] sexes = new String[]{"男", "女"};
      ChoiceGroup sexChoice = new ChoiceGroup("性别", 1, sexes, null);
      this.append(sexChoice);
      field = new TextField("年龄", MusicGameCanvas.age, 3, 2);
      this.append(field);
      field = new TextField("城市", MusicGameCanvas.city, 11, 0);
      this.append(field);
      field = new TextField("QQ号", MusicGameCanvas.qq, 11, 2);
      this.append(field);
      field = new TextField("MSN", MusicGameCanvas.msn, 30, 0);
      this.append(field);
      field = new TextField("E-MAIL", MusicGameCanvas.email, 30, 0);
      this.append(field);
   }

   public void commandAction(Command command, Displayable displayable) {
      if (command.getLabel().equals("back")) {
         Display.getDisplay(RA.midlet).setCurrent(RA.canvas);
      } else if (command.getLabel().equals("ok")) {
         TextField field = (TextField)this.get(0);
         MusicGameCanvas.nickname = field.getString();
         ChoiceGroup sexChoice = (ChoiceGroup)this.get(1);
         if (sexChoice.getSelectedIndex() == 0) {
            MusicGameCanvas.sex = "男";
         } else {
            MusicGameCanvas.sex = "女";
         }

         field = (TextField)this.get(2);
         MusicGameCanvas.age = field.getString();
         field = (TextField)this.get(3);
         MusicGameCanvas.city = field.getString();
         field = (TextField)this.get(4);
         MusicGameCanvas.qq = field.getString();
         field = (TextField)this.get(5);
         MusicGameCanvas.msn = field.getString();
         field = (TextField)this.get(6);
         MusicGameCanvas.email = field.getString();
         if (MusicGameCanvas.nickname.equals("") || MusicGameCanvas.age.equals("") || MusicGameCanvas.city.equals("") || MusicGameCanvas.qq.equals("") || MusicGameCanvas.msn.equals("") || MusicGameCanvas.email.equals("")) {
            Alert alert = new Alert("Alert", "任何一项不许为空", null, AlertType.INFO);
            alert.setTimeout(3000);
            Display.getDisplay(RA.midlet).setCurrent(alert);
            return;
         }

         RA.canvas.setMode(46);
         MusicGameCanvas.networkTask = new NetworkTask(4);
         Display.getDisplay(RA.midlet).setCurrent(RA.canvas);
      }

   }
}
