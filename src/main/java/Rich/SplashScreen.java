/*
 * Splash canvas shown at startup. paint records the screen size in the shared fields, draws the
 * image and a loading line, then starts the frame loop. The first updateFrame ends that loop,
 * plays a start tone and hands the already loaded image to the game screen as its background.
 */
package Rich;

import com.nokia.mid.sound.Sound;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashScreen extends GameCanvas {
   private Image splashImage = null; // 欢迎画面

   public void updateFrame() {
      // Terminating first means this update runs once.
      terminate();

      // 播放游戏开始时的音效
      byte[] audioData = {0x02, 0x4A, 0x3A, 0x40, 0x04, 0x00, 0x31, 0x26, 0x46, 0x24, 0x62, 0x45,
                          (byte) 0xA4, 0x20, (byte) 0x83, 0x0D, 0x21, 0x04, (byte) 0x95, (byte) 0x89, 0x58,
                          (byte) 0x95, 0x69, 0x08, 0x11, 0x69, 0x08, 0x11, (byte) 0x89, 0x58,
                          (byte) 0x98, 0x69, 0x08, 0x18, 0x69, 0x08, 0x16, (byte) 0x89, 0x58,
                          (byte) 0x93, 0x48, 00};
      // Plays the bundled tone sequence once at gain 240.
      Sound startSound = new Sound(audioData, Sound.FORMAT_TONE);
      startSound.setGain(240);
      startSound.play(1);
      CatMID.showGameScreen(splashImage);
   }

   public SplashScreen(CatMID midlet) {
      super(midlet);

      try {
         // 加载欢迎画面图像
         splashImage = Image.createImage("/st.png");
      } catch (Exception ex) {
      }
   }

   protected void paint(Graphics g) {
      // 清空屏幕并填充指定颜色
      int w = this.getWidth();
      int h = this.getHeight();
      // Other screens read these shared fields, so they must be set here before the game screen
      // opens.
      screenWidth = w;
      screenHeight = h;
      g.setColor(179, 168, 202); // 背景颜色
      g.fillRect(0, 0, w, h);

      // 显示欢迎画面和加载提示
      if (splashImage != null) {
         // 绘制欢迎画面
         g.drawImage(splashImage, w / 2, h / 2, Graphics.HCENTER | Graphics.VCENTER);

         // 绘制加载提示文字（带阴影效果）
         g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));

         g.setColor(0xffffff); // 白色
         // The white copy, offset by one pixel, acts as a shadow under the black text.
         g.drawString("载入中，请等待....", 11, h - 2, Graphics.BOTTOM | Graphics.LEFT);

         g.setColor(0x000000); // 黑色
         g.drawString("载入中，请等待....", 10, h - 3, Graphics.BOTTOM | Graphics.LEFT);
      }
      // The loop starts only after the splash has been drawn.
      beginFrame();
   }
}
