/*
 * Shows a help screen with one captioned text item and a single dismiss command. The constructor
 * builds the content, and the form listens to its own commands, handing control back to the owning
 * canvas through its setScreen method.
 */
package Rich;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public class HelpForm extends Form implements CommandListener {
   private GameCanvas owner;      // 返回时要显示的画布
   private StringItem helpItem;   // 显示帮助信息的 StringItem

   public HelpForm(GameCanvas owner, String caption, String helpText) {
      super("帮助");              // 表单标题
      this.owner = owner;                // 保存画布的引用

      // A failure while building is only printed, so the form can still be shown without its text
      // or command.
      try {
         buildForm(caption, helpText);   // 初始化表单内容
      } catch (Exception ex) {
         ex.printStackTrace();           // 打印异常堆栈信息
      }
   }

   private void buildForm(String caption, String helpText) throws Exception {
      // 创建 StringItem 用于显示帮助文本
      helpItem = new StringItem(caption, helpText);

      // 设置命令监听器
      this.setCommandListener(this);

      // 添加“了解”命令，类型为 CANCEL，优先级为 1
      this.addCommand(new Command("了解", Command.CANCEL, 1));

      // 将帮助文本添加到表单中
      append(helpItem);
   }

   /**
    * Every command triggers this, whatever c or d is.
    */
   public void commandAction(Command c, Displayable d) {
      // 返回到画布
      owner.setScreen(owner);
   }
}
