/*
 * Drives the text widgets through their timing and key handling, with the test run's shared game
 * and font. A typewriter box gets colour codes, a pause code, and both frame-by-frame and skip
 * timing; the player's text formatter gets its placeholders filled; a yes/no dialog slides in and
 * is answered. Private fields are read and written by name, so the typing is counted in ticks
 * instead of waiting on real time.
 */
package Rich;

import static org.junit.Assert.*;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class TextTest extends Phone {

    // Starts the text and types it to its last character; returns the ticks it took.
    static int typed(TypewriterText box, String text) throws Exception {
        box.start(text, null, 3);
        set(box, "charDelayMillis", 1000000L);
        while (num(box, "charIndex") < text.length()) {
            // a tick a call: the next tick is just due, however slow the machine
            set(box, "lastUpdateMillis", System.currentTimeMillis() - 1000000L * num(box, "tickCount") - 1);
            box.advanceByTime();
        }
        return num(box, "tickCount");
    }

    @Test
    public void colourCodesColourTheTextAndAreNotShown() throws Exception {
        TypewriterText box = new TypewriterText(game, FONT);
        // Three colour codes, each before one character; the brackets themselves must not be
        // drawn.
        typed(box, "[C]红[Q]蓝[A]白");
        Pen pen = new Pen();
        box.paint(pen);
        assertEquals("红=ff0000 蓝=7f7fff 白=ffffff ", pen.drawn.toString());
    }

    @Test
    public void zPausesTheTypingWhereOtherCodesDoNot() throws Exception {
        TypewriterText box = new TypewriterText(game, FONT);
        int plain = typed(box, "a[A]b");
        int paused = typed(box, "a[Z]b");
        // Both texts are five characters long, so the only difference is the code: [Z] costs four
        // extra ticks where [A] costs none.
        assertEquals(4, paused - plain);
        Pen pen = new Pen();
        box.paint(pen);
        // The [Z] code, like [A], is not drawn, and b keeps the default white.
        assertEquals("a=ffffff b=ffffff ", pen.drawn.toString());
    }

    @Test
    public void theTextKeepsItsPaceWhenCalledEveryFrameAndAfterASkip() throws Exception {
        TypewriterText box = new TypewriterText(game, FONT);
        String text = "歪歪大学毕业了，可惜才高八斗的歪歪居然没有找到满意的工作。";
        box.start(text, null, 3);
        set(box, "charDelayMillis", 500L);
        long end = System.currentTimeMillis() + 100;
        while (System.currentTimeMillis() < end) box.advanceByTime(); // frames come faster than ticks
        assertTrue("only the tick due at the start", num(box, "tickCount") <= 1);
        box.finish(); // a key skips the text
        assertEquals("all of it shows at once", text.length(), num(box, "charIndex"));
        int ticks = num(box, "tickCount");
        long skipped = System.currentTimeMillis();
        // Polls every 5 ms until a new tick lands; the 5000 ms bound is ten times the delay, so
        // slow machines still pass while a stalled clock fails.
        while (num(box, "tickCount") == ticks) {
            box.advanceByTime();
            Thread.sleep(5);
        }
        assertTrue("the next tick comes a tick after the skip",
                System.currentTimeMillis() - skipped < 5000);
    }

    @Test
    public void formatTextFillsInMeTargetAndSecondTarget() throws Exception {
        // formatText is private, so it is reached by reflection; its arguments are the template
        // and the values for <M>, <T> and <K>, in that order.
        Method format = TycoonPlayer.class.getDeclaredMethod("formatText",
                String.class, String.class, String.class, String.class);
        format.setAccessible(true);
        assertEquals("歪歪付100给皮皮", format.invoke(yy, "<M>付<T>给<K>", "歪歪", "100", "皮皮"));
        // Null values leave their placeholders empty.
        assertEquals("：", format.invoke(yy, "<M>：<T><K>", null, null, null));
        assertEquals("unknown codes are dropped", "ab", format.invoke(yy, "a<X>b", "歪歪", "1", "2"));
        // A '<' with no closing '>' is kept as plain text.
        assertEquals("a<", format.invoke(yy, "a<", "歪歪", null, null));
    }

    @Test
    public void theDialogSlidesInThenTakesYesOrNo() throws Exception {
        DialogBox dialog = new DialogBox(Image.createImage("/mbk.png"), FONT);
        int[] yes = {LEFT_SOFT, LEFT, 8};
        int[] no = {RIGHT_SOFT, RIGHT};
        // The first three rounds answer yes, the last two no; each answer plays six redraw frames
        // before the choice comes out.
        for (int i = 0; i < yes.length + no.length; i++) {
            dialog.show("保存目前进度？");
            dialog.onKey(i < yes.length ? yes[i] : no[i - yes.length]);
            for (int frame = 0; frame < 6; frame++) {
                assertEquals(DialogBox.STATE_REDRAW, dialog.pollResult());
            }
            assertEquals(i < yes.length ? DialogBox.CHOICE_YES : DialogBox.CHOICE_NO, dialog.pollResult());
            assertTrue(dialog.isHidden());
        }
        dialog.show("保存目前进度？");
        dialog.onKey('5');
        dialog.onKey(UP);
        // Ten polls are more than the slide-in needs, so the dialog is waiting for a key when
        // checked.
        for (int frame = 0; frame < 10; frame++) dialog.pollResult();
        assertEquals("other keys do not answer", DialogBox.CHOICE_NONE, dialog.pollResult());
        assertFalse(dialog.isHidden());
    }
}
