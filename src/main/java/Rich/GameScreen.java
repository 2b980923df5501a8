/*
 * Top-level game canvas that switches between the main menu, a level picker, a save/exit
 * confirmation dialog and live play. keyPressed routes each key by mode: to the dialog while a
 * prompt flag is set, then to the level list, then to the menu when the game is idle, and
 * otherwise to the controller. updateFrame polls the dialog and acts on its answer, then advances
 * the controller. paint draws the controller or the background, then one overlay in the same
 * priority order. Progress is kept in one RMS record laid out as a sound flag, maxLevel, then the
 * controller's own data.
 */
package Rich;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameScreen extends GameCanvas {
   // 菜单常量定义
   public static final int MENU_CONTINUE = 1;    //继续游戏
   public static final int MENU_NEW_GAME = 2;    //新游戏
   public static final int MENU_SAVE = 3;        //保存游戏
   public static final int MENU_HELP = 4;        //游戏帮助
   public static final int MENU_EXIT = 5;        //退出游戏

   // 菜单项数组，包括菜单项文本和是否可用
   private String[] menuItems =
       {
       "继续游戏", "新游戏", "保存游戏", "帮助", "退出"};
   /**
    * Parallel to menuItems; refreshMenu toggles index 2, the save entry.
    */
   private boolean[] menuEnabled =
       {
       true, true, false, true, true};

   //对话框
   DialogBox dialog;

   private boolean showingLevels = false; // 是否显示关卡选择窗口
   /**
    * Both prompts share one dialog. Which flag is set decides what updateFrame does after the
    * answer: exit the app, or end the game and open the level list.
    */
   private boolean exitPrompt = false;      // 是否显示退出对话框
   private boolean savePrompt = false;      // 是否显示保存对话框
   private String rmsName = "rh2";   // RMS 存档名称
   //游戏主界面
   private GameController controller = null;
   /**
    * Kept within both maxLevel and cityNames.length by the key handling of the level list.
    */
   private int selectedLevel = 0;         // 当前选择的关卡
   private boolean inGame = false;          // 游戏是否正在进行

   //游戏背景图片
   private Image backgroundImage;
   //菜单背景图片
   private Image menuImage;
   //游戏字体
   private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

   public GameScreen(CatMID midlet, Image backgroundImage) {
      super(midlet);
      try {
         this.backgroundImage = backgroundImage;
         // menuImage is loaded first because the menu, the controller and the dialog all receive
         // it.
         menuImage = Image.createImage("/mbk.png");// 加载菜单按钮背景图片
         scene = new OptionMenu(menuItems, menuEnabled, menuImage, font);                   // 创建主菜单
         frameDelay = 60;                             // 设置帧延时为 60
         controller = new GameController(menuImage, font);   // 创建游戏主控制器
         dialog = new DialogBox(menuImage, font);       // 创建对话框
         // Reads only the sound flag and maxLevel, so the level list knows which levels are
         // unlocked before any game starts.
         loadGame(false);                             // 只加载全局数据，不读取棋盘状态
      } catch (Exception ex) {
      }
   }

   void flushScreen() { // 刷新整个屏幕
      repaint(0, 0, screenWidth, screenHeight);
      // serviceRepaints blocks until paint has run, so each slide frame of the dialog is drawn
      // before the next poll.
      serviceRepaints();
   }

   private void refreshMenu() {      // 根据当前是否在游戏中刷新菜单项和可用性
      // Index 0 has two meanings; the MENU_CONTINUE handler checks inGame to tell them apart.
      menuItems[0] = inGame ? "查询资产" : "继续游戏";// 更改“继续游戏”为“查询资产”
      menuEnabled[2] = inGame;// 仅在游戏进行时启用“保存游戏”选项
      if (!inGame && !scene.isOpen()) {  // 如果游戏未开始且菜单未打开，模拟按键 -6 打开菜单
         // Keeps the menu open whenever no game is running.
         handleInput( -6);
      }
   }

   protected void updateFrame() { // 更新游戏状态的帧方法
      if (showingLevels) {         // 如果正在显示关卡选择窗口，直接返回
         return;
      }
      if (exitPrompt || savePrompt) { // 如果显示的是退出或保存对话框
         int dialogResult = dialog.pollResult();
         if (dialogResult == DialogBox.STATE_REDRAW) { // 需要刷新屏幕
            flushScreen();
            return;
         } else if (dialogResult == DialogBox.CHOICE_NONE) { // 无事发生，直接返回
            return;
         } else if (dialogResult == DialogBox.CHOICE_YES) { // 选“是”表示保存游戏
            saveGame();
         }

         // A savePrompt comes from choosing a new game during play, so it ends the game and opens
         // the level list; exitPrompt leaves the app.
         if (!exitPrompt) {          // 如果不是退出时的对话框
            inGame = false;          // 关闭游戏
            stop();
            savePrompt = false;      // 关闭保存对话框
            showingLevels = true;
            repaint();               // 刷新屏幕
            return;
         } else {
            CatMID.exitApp(); // 退出游戏
         }
      }
      if (scene.isOpen()) {          // 如果菜单打开，无需更新
         return;
      }
      if (!inGame) {                // 如果未在游戏中，直接返回
         return;
      }

      // A true result from update ends the current game and brings the menu back.
      if (controller.update(this)) { // 更新游戏，返回 true 时结束本局
         stop();                      // 停止游戏
         inGame = false;              // 关闭游戏状态
         refreshMenu();               // 刷新菜单状态
         repaint();                   // 刷新屏幕
      }

      // Key -7 is passed to handleInput here when the menu is open during play while the
      // controller is busy.
      if (scene.isOpen() && inGame && controller.isBusy()) { // 菜单打开且棋盘忙碌时模拟按键 -7
         handleInput( -7);
      }
   }

   private void drawLevelList(Graphics g) { // 绘制关卡选择界面

      int boxX = 10;                // 框的左上角 X 坐标
      int boxWidth = screenWidth - 20;    // 框的宽度
      int lineHeight = font.getHeight() + 2; // 行高：字体高度加额外间距
      // Always four rows high, however many levels are listed.
      int boxHeight = lineHeight * 4 + 4; // 框的高度：固定四行
      int boxY = (screenHeight - boxHeight) / 2; // 框的左上角 Y 坐标，居中显示

      // 绘制背景
      g.setColor(0x000000);        // 黑色填充背景
      g.fillRect(boxX, boxY, boxWidth, boxHeight);

      // 绘制边框
      g.setColor(0xFFFF8F);        // 黄色边框颜色
      g.drawRect(boxX, boxY, boxWidth, boxHeight);

      // 绘制关卡列表
      boxX += 4;                  // 左边距偏移
      boxY += 2;                  // 上边距偏移

      // Lists levels 0 through maxLevel, capped at the number of city names; with maxLevel 1, two
      // rows are shown.
      for (int i = 0; i <= GameController.maxLevel && i < CityMap.cityNames.length; ++i, boxY += lineHeight) {
         // 如果当前关卡是选中的关卡，绘制红色边框
         if (i == selectedLevel) {
            g.setColor(0xFF0000);     // 红色表示选择状态
            g.drawRect(boxX - 1, boxY, boxWidth - 7, lineHeight - 2);
         }

         // 设置文字颜色和绘制城市名称
         g.setColor(0xFFFFFF);     // 白色文字
         g.drawString(CityMap.cityNames[i], boxX, boxY, Graphics.LEFT | Graphics.TOP);
      }

      // 底部按钮区域
      int centerX = screenWidth / 2;
      // Buttons sit 4 px above the bottom, with heights of lineHeight + 2.
      int buttonY = screenHeight - lineHeight - 4; // 按钮距底部 4 像素
      int buttonWidth = (font.stringWidth("选择") + 8); // 按钮宽度根据字体计算
      int spacing = (screenWidth - buttonWidth * 2) / 4; // 按钮间距计算

      // 绘制按钮：选择按钮
      dialog.drawButton(
          centerX - buttonWidth - spacing,
          buttonY,
          buttonWidth,
          lineHeight + 2,
          g,
          "选择",
          true, true, true
          );

      // 绘制按钮：取消按钮
      dialog.drawButton(
          centerX + spacing,
          buttonY,
          buttonWidth,
          lineHeight + 2,
          g,
          "取消",
          true, true, true
          );
   }

   protected void paint(Graphics g) { // 主绘制方法
      g.setFont(font);             // 设置字体
      if (inGame) {                // 如果在游戏中，绘制游戏主界面
         controller.draw(g);         // 调用游戏主界面绘制
      } else {                    // 如果不在游戏中，绘制背景图片
         int w = screenWidth, h = screenHeight;
         // 填充屏幕背景颜色
         g.setColor(179, 168, 202); // 淡紫色
         g.fillRect(0, 0, w, h);

         try {
            // keyPressed clears this reference when a game starts, so the image is reloaded here
            // on returning to the menu.
            if (backgroundImage == null) {
               // 加载背景图片
               backgroundImage = Image.createImage("/st.png");
            }
         } catch (Exception e) {
         }
         // 绘制背景图片到屏幕中心
         g.drawImage(backgroundImage, w / 2, h / 2, Graphics.HCENTER | Graphics.VCENTER);
      }
      // Only one overlay is drawn: a prompt takes priority over the level list, which takes
      // priority over the menu.
      if (exitPrompt || savePrompt) { // 如果显示了退出或保存提示
         dialog.draw(g);           // 绘制提示对话框
      } else if (showingLevels) {           // 如果正在显示关卡选择窗口
         drawLevelList(g);          // 绘制关卡列表
      } else if (!inGame || !controller.isBusy()) { // 如果不在游戏中或游戏闲置
         scene.paint(g, inGame ? 1 : 0); // 绘制主菜单
      }
   }

   private void showHelp() {
      // The frame loop is paused before the help form replaces this canvas; showNotify resumes it
      // on return.
      state = statePaused; // 更新状态为帮助
      setScreen(new HelpForm(this, "",
          "【描述】\n歪歪猫大学毕业后，虽有千里马之才，却无伯乐识之。万般无奈之下，毅然下海，面对大鳄皮皮猪毫不畏惧，转战于家乡小城芙蓉镇，南方特区深圳，东方明珠上海，最终成功于国际大都市欢乐岩浆城，当然也获得了商界美女糖糖的芳心…游戏中你可以购地建房，投资炒股，财源滚滚，资本最是关键。欺行霸市，巧取豪夺，商场情场皆战场，身体才是本钱。想成为威震一时的商界大亨吗？ 还等什么？赶快动“手”吧！\n【规则】\n游戏共有四关：芙蓉镇、深圳、上海和欢乐岩浆城。每一关的任务与启动资金不同。玩家通过提示决定是否购买地皮、建造高楼、买进或是卖掉何种股票，运气好可能会得到政府的奖励、江湖郎中的祖传秘方（恢复体力），更有比尔·盖茨的指点，盖茨可能会教会你太空步、养家糊口、巧取豪夺、暴风骤雨、苦口婆心、妙手空空、欺行霸市七种计谋中的一种；运气不好的话……那可就难说了^_^ \n【操作】\n左功能键弹出游戏菜单，右功能键查看拥有的计谋。任意数字键投掷骰子。\n【提示】\n要购地建房，更要投资炒股^_^"));
   }

   protected void keyPressed(int key) { // 处理按键事件
      if (!exitPrompt && !savePrompt) { //如果不是退出时的对话框和保存时的对话框

         if (showingLevels)  // 关卡选择窗口按键处理
         {
            switch (key) {
               case -2: // 下键，移动到下一个关卡
                  // Down wraps to the first entry after the last unlocked level, while up stops at
                  // 0 without wrapping.
                  if (++selectedLevel > GameController.maxLevel || selectedLevel >= CityMap.cityNames.length) {
                     selectedLevel = 0; // 如果超出范围，回到第一个
                  }
                  break;
               case -1: // 上键，移动到上一个关卡
                  if (selectedLevel > 0) {
                     --selectedLevel;
                  }
                  break;
               case -3: // 确认选择，开始所选关卡
               case -6:
                  backgroundImage = null;     // 清除背景图片
                  // The new game starts before inGame is set and the frame loop begins, so
                  // updateFrame sees a ready controller.
                  controller.startLevel(true, selectedLevel); // 开始选择的关卡
                  inGame = true;            // 标记游戏开始
                  beginFrame();             // 开始游戏帧
                  showingLevels = false;       // 关闭关卡选择窗口
                  break;
               case -7: // 取消，关闭关卡选择窗口
               case -4:
                  showingLevels = false;
                  refreshMenu();
                  break;
            }
            repaint();
            return;
         }
         // With no game running, key -7 is ignored entirely.
         if (!inGame && key == -7) { // 如果不在游戏中并按下 -7 键，不处理
            return;
         }
         if (!inGame || !controller.isBusy()) { // 如果不在游戏中或游戏闲置，处理菜单按键
            refreshMenu();
            boolean wasOpen = scene.isOpen(); // 记录菜单是否打开
            // Returns a MENU_* command, or 0 when the menu did not produce one.
            int command = super.handleInput(key); // 处理按键并获取命令
            switch (command) {
               case MENU_CONTINUE:    // 继续游戏或查询资产
                  if (inGame) {           // 如果在游戏中，查询资产
                     controller.showStats();
                     repaint(0, 0, screenWidth, screenHeight); // 刷新屏幕
                     return;
                  } else {
                     backgroundImage = null; // 清除背景图片
                     // Level 0 is started first and then overwritten by the saved board; if
                     // reading fails, loadGame restarts level 0.
                     controller.startLevel(true, 0); // 开始新游戏
                     loadGame(true);         // 加载游戏
                     beginFrame();           // 开始游戏帧
                     inGame = true;          // 标记游戏开始
                  }
                  break;
               case MENU_NEW_GAME:     // 新游戏
                  if (inGame) {            // 如果游戏正在进行，显示保存提示
                     savePrompt = true;
                     dialog.show("保存目前进度？");
                  } else {               // 如果游戏未进行，显示关卡选择
                     inGame = false;
                     showingLevels = true;
                     selectedLevel = 0;    // 默认选择第一个关卡
                  }
                  break;
               case MENU_SAVE:         // 保存游戏
                  if (inGame) {            // 如果在游戏中，保存
                     saveGame();          // 保存游戏状态
                  }
                  break;
               case MENU_HELP:         // 游戏帮助
                  showHelp();          // 显示帮助
                  break;
               case MENU_EXIT:         // 退出游戏
                  if (inGame) {            // 如果游戏正在进行，显示退出提示
                     exitPrompt = true;
                     dialog.show("保存目前进度？");
                  } else {               // 如果游戏未进行，直接退出
                     CatMID.exitApp();
                  }
                  break;
            }
            // Opening or closing the menu during play resets the board.
            if (inGame && wasOpen != scene.isOpen()) { // 如果菜单开关状态变化，通知棋盘
               controller.resetBoard();
            }
            // A zero command falls through, so the same key also reaches the controller.
            if (command != 0) return; // 菜单已处理按键则返回
         }
         controller.onKey(key); // 处理游戏按键
      } else {                 // 如果显示了退出或保存对话框
         dialog.onKey(key);   // 处理对话框按键
      }
   }

   /**
    * Reads the first non-empty record, starting from ID 1, in the layout saveGame writes; the loop
    * stops after that record.
    */
   void loadGame(boolean loadBoard) {
      RecordStore recordStore = null;
      try {
         // 打开或创建 RMS 存储
         recordStore = RecordStore.openRecordStore(rmsName, true);
         // 遍历所有记录
         for (int i = 1; i < recordStore.getNextRecordID(); i++) {
            if (recordStore.getRecordSize(i) <= 0) continue; // 如果记录大小为 0，跳过
            byte[] record = recordStore.getRecord(i);        // 获取记录数据
            if (record == null) continue;                    // 如果记录为空，跳过

            // 创建字节数组输入流
            ByteArrayInputStream byteStream = new ByteArrayInputStream(record, 0, record.length);
            DataInputStream dataInput = new DataInputStream(byteStream);
            try {
               // 读取游戏状态数据
               GameController.soundEnabled = dataInput.readBoolean(); // 加载是否开启声音
               GameController.maxLevel = dataInput.readInt();        // 加载最大关卡等级
               if (controller != null) {                                  // 如果游戏主界面已初始化
                  if (loadBoard)                                      // 是否需要读取棋盘状态
                  {
                     controller.load(dataInput);                        // 加载游戏状态
                  }
               }
            } catch (Exception ex) {            // 如果读取数据失败
               // A failed read still keeps any sound and maxLevel values already read, but the
               // board restarts at level 0.
               controller.startLevel(true, 0);      // 开始默认关卡
            }
            dataInput.close();                  // 关闭输入流
            break;                              // 中断循环
         }
         recordStore.closeRecordStore();         // 关闭存储
      } catch (Exception ex) {               // 捕获异常
      }
   }

   /**
    * Serializes everything into memory first. It then deletes the store and reopens it with create
    * set to true, so the new bytes become its single record.
    */
   void saveGame() {
      RecordStore recordStore = null;                 // RMS 存储对象
      ByteArrayOutputStream byteStream = new ByteArrayOutputStream(); // 字节数组输出流
      DataOutputStream dataOutput = new DataOutputStream(byteStream); // 数据输出流

      try {
         try {
            // 写入当前游戏状态数据
            dataOutput.writeBoolean(GameController.soundEnabled); // 写入是否开启声音
            dataOutput.writeInt(GameController.maxLevel);        // 写入最大关卡等级
            controller.save(dataOutput);                              // 保存游戏状态
            RecordStore.deleteRecordStore(rmsName);              // 删除旧的存档记录
         } catch (Exception ex) {
         }
         dataOutput.close();                                     // 关闭数据输出流
         byte[] byteArray = byteStream.toByteArray();            // 将输出流转换为字节数组
         recordStore = RecordStore.openRecordStore(rmsName, true); // 打开或创建 RMS 存储
         try {
            recordStore.addRecord(byteArray, 0, byteArray.length);  // 添加新记录
         } finally {
            // Closing in finally releases the store even when addRecord throws.
            recordStore.closeRecordStore();                      // 关闭存储，写入失败时也关闭
         }
      } catch (Exception ex) {
      }
   }

   /**
    * Runs each time the canvas becomes visible again, for example on returning from help. It
    * restarts the frame loop, resets the board during play, and otherwise reopens the menu.
    */
   protected void showNotify() {
      resume();
      if (inGame) {
         controller.resetBoard();
      } else if (!scene.isOpen()) {
         super.handleInput( -6);
      }
   }
}
