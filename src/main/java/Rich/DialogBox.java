/*
 * A yes/no confirmation box that slides up from the bottom of the screen and waits for a key. show
 * sets the message, clears the previous answer, sizes and centres the box horizontally, and
 * restarts a frame countdown. The caller polls pollResult once per frame: while frames remain it
 * returns STATE_REDRAW, and draw uses the remaining count to place the box lower. After the slide
 * it returns the choice recorded by onKey and hides the box by clearing the message. drawButton is
 * the shared bevelled-panel painter, also used by other screens.
 */
package Rich;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DialogBox {
   private String message = null; // 显示的消息
   private Image frameImage; // 平铺背景用的图案
   private int boxHeight; // 对话框的高度
   private int boxWidth; // 对话框的宽度
   /**
    * Counts down from slideFrames to 0 in pollResult; draw turns the remaining count into a
    * vertical offset.
    */
   private int framesLeft; // 动画播放剩余的帧数
   private int slideFrames = 6; // 滑动动画的帧数
   private int boxX; // 对话框的X坐标
   private int boxY; // 对话框的Y坐标
   /**
    * Stays CHOICE_NONE until onKey records a yes or no key.
    */
   private int result; // 当前用户选择（是或否）
   public static final int CHOICE_YES = 1; // “是”选项的常量
   public static final int CHOICE_NO = 2; // “否”选项的常量
   public static final int CHOICE_NONE = 0; // 没有选项的常量
   /**
    * Kept distinct from the three choice values so that pollResult can report either a redraw or
    * an answer through one int.
    */
   public static final int STATE_REDRAW = 3; // 强制重绘状态
   private Font font; // 显示文本的字体

   // 构造函数，接受背景图案和字体
   public DialogBox(Image frameImage, Font font) {
      this.frameImage = frameImage;
      this.font = font;
      // Room for two text lines plus 12 px padding; a 12 px font gives 36.
      boxHeight = font.getHeight() * 2 + 12; // 根据字体高度调整对话框高度
   }

   // 初始化并显示对话框
   void show(String message) {
      this.message = message; // 设置消息内容
      this.result = CHOICE_NONE; // 重置结果为无选择
      // With text 100 px wide, the box is 112 wide, and on a 240 px screen boxX = 120 - 56 = 64.
      this.boxWidth = font.stringWidth(message) + 12; // 根据文本长度计算对话框宽度
      boxX = GameCanvas.screenWidth / 2 - boxWidth / 2; // 计算对话框的居中X坐标
      framesLeft = slideFrames; // 设置动画帧数
   }

   // 判断对话框是否隐藏
   boolean isHidden() {
      return message == null;
   }

   // 获取用户选择的结果
   int pollResult() {
      if (message == null) return CHOICE_NONE; // 对话框未显示时返回无结果
      // An answer is not returned until the slide has finished, even if a key was pressed during
      // it.
      if (framesLeft > 0) // 动画还在播放中
      {
         framesLeft--; // 减少动画帧数
         return STATE_REDRAW; // 强制重绘
      } else if (result != CHOICE_NONE) // 用户做出选择
      {
         // Clearing the message hides the box, so later polls return CHOICE_NONE until show is
         // called again.
         message = null; // 清除消息内容
         return result; // 返回用户的选择
      }
      return CHOICE_NONE; // 默认返回无选择
   }

   // 处理用户按键输入
   void onKey(int keyCode) {
      if (null == message) return; // 对话框未显示时不处理
      switch (keyCode) // 根据按键码响应
      {
         // Any key code other than those listed leaves result unchanged.
         case -6:
         case -3:
         case 8:
            result = CHOICE_YES; // 选择“是”
            break;
         case -7:
         case -4:
            result = CHOICE_NO; // 选择“否”
            break;
      }
   }

   // 绘制按钮
   void drawButton(int x, int y, int width, int height,
       Graphics g,
       String label,
       boolean withBackground,
       boolean horizontalAlign,
       boolean verticalAlign) {
      // 如果需要绘制背景
      if (withBackground) {
         g.setColor(218, 172, 154); // 设置背景颜色
         g.fillRect(x, y, width, height); // 绘制填充矩形
         // Tiles are anchored by their bottom-left corner, so starting at y+1 plus the image
         // height puts the first row's top at y+1; each step adds a 2 px gap.
         int curX = x + 1, curY = y + 1 + frameImage.getHeight(); // 平铺起始点
         int xStep = frameImage.getWidth() + 2;
         int yStep = frameImage.getHeight() + 2;

         // 平铺背景图案
         while (curY < y + height) {
            g.drawImage(frameImage, curX, curY, Graphics.BOTTOM | Graphics.LEFT);
            // Moves to the next row when the next tile would cross the right edge; the loop ends
            // once a row would start at or below the bottom.
            if ((curX += xStep) + frameImage.getWidth() > x + width) {
               curX = x + 1;
               curY += yStep;
            }
         }
      }

      // 绘制边框线条
      g.setColor(0, 0, 0);
      // drawRect covers width+1 pixels, so this outline sits one pixel outside the filled area on
      // every side.
      g.drawRect(x - 1, y - 1, width + 1, height + 1);

      // 绘制标签
      if (null != label && label.length() > 0) {
         int labelWidth = (label.length() > 0 ? font.stringWidth(label) : 0);
         // Centering uses a halving shift: (width - labelWidth) >> 1. Without centering, the label
         // is inset 2 px.
         int labelX = (horizontalAlign ? x + ((width - labelWidth) >> 1) : x + 2);
         int labelY = (verticalAlign ? y + ((height - font.getHeight()) >> 1) : y + 2);

         // 绘制文字阴影
         g.setColor(0xffffff);
         // The white copy is offset by one pixel and drawn first, so the black text sits on top of
         // it as a highlight.
         g.drawString(label, labelX + 1, labelY + 1, Graphics.TOP | Graphics.LEFT);

         g.setColor(0x000000);
         g.drawString(label, labelX, labelY, Graphics.TOP | Graphics.LEFT);
      }

      // 绘制边框阴影
      g.setColor(255, 230, 230);
      // Light top and left edges with dark bottom and right edges give a raised look.
      g.drawLine(x, y + 1, x, y + height - 2);
      g.drawLine(x + 1, y, x + width - 2, y);

      g.setColor(120, 90, 90);
      g.drawLine(x + 1, y + height - 1, x + width - 2, y + height - 1);
      g.drawLine(x + width - 1, y + 1, x + width - 1, y + height - 2);
   }

   /**
    * Hides the box immediately without waiting for an answer; result is left as it is.
    */
   void reset() {
      message = null;
      framesLeft = 0;
   }

   void draw(Graphics g) {
      if (null == message) return;
      int left = boxX;
      // 滑入动画：剩余帧数越多，对话框越靠下
      int top = GameCanvas.screenHeight - boxHeight + boxHeight * framesLeft / slideFrames - 1;
      drawButton(left, top, boxWidth, boxHeight, g, message, true, true, false);

      // The buttons go on the second text line, below the message.
      int buttonY = top + (font.getHeight() + 5);
      int middleX = GameCanvas.screenWidth / 2;
      int buttonWidth = (font.stringWidth("是") + 6);
      int buttonHeight = (font.getHeight() + 4);
      // The margin is a quarter of the width left over after both buttons. It is reduced if the
      // left button would come within 4 px of the box's left edge.
      int buttonMargin = (GameCanvas.screenWidth - buttonWidth * 2) / 4;

      if (middleX - buttonWidth - buttonMargin < left + 4) {
         buttonMargin = middleX - buttonWidth - left - 4;
      }

      drawButton(middleX - buttonWidth - buttonMargin, buttonY,
          buttonWidth, buttonHeight, g, "是", false, true, true);
      drawButton(middleX + buttonMargin, buttonY,
          buttonWidth, buttonHeight, g, "否", false, true, true);
   }
}
