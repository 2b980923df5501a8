/*
 * Drives the first city's special road cells and the skill menu through the running game. With the
 * frame loop frozen, the tests place YY one step from a junction, run a single update on the test
 * thread, then read the typed text and the player's fields by reflection. The two junction tests
 * loop until each outcome has appeared once. They reset cash, mood and travel turns before every
 * roll so each assertion starts from known values. The skill tests thaw the game, open the menu
 * with the right soft key and check the mood cost, the steps walked and the level gain.
 */
package Rich;

import static org.junit.Assert.*;

import org.junit.Test;

// Level 0 (芙蓉镇): (10,5) is a finance junction, (1,5) a chance junction, (1,1) a stock junction.
public class EventTest extends Phone {

    // Frozen: YY ends its walk on (x, y) in one frame of its own.
    static void stepOnto(int x, int y) throws Exception {
        // lastStepTo leaves YY one frame from the end of its walk, and calling update directly
        // while frozen runs exactly that frame, so the junction's outcome is set before this
        // returns.
        lastStepTo(x, y);
        yy.update(game, screen);
    }

    // The number the text shows in [C]...
    static int shown() throws Exception {
        String t = text();
        // Parses the digits between "[C]" and the next '['. For "x[C]300[A]", indexOf gives 1,
        // from is 4, and the substring up to the '[' at 7 is "300".
        int from = t.indexOf("[C]") + 3;
        return Integer.parseInt(t.substring(from, t.indexOf('[', from)));
    }

    /**
     * Sums the first column of each skillLevels row; the chance test compares this before and
     * after a roll to spot a newly taught level.
     */
    static int skills() throws Exception {
        int sum = 0;
        int[][] levels = (int[][]) get(yy, "skillLevels");
        for (int i = 0; i < levels.length; i++) sum += levels[i][0];
        return sum;
    }

    // Thaws the frozen game and opens the skill menu with the right soft key.
    static void openSkills() throws Exception {
        thaw();
        press(RIGHT_SOFT);
        until("the skill menu", () -> yy.getState() == MENU);
    }

    @Test
    public void financeJunctionsPayOrChargeWhatTheTextSays() throws Exception {
        newGame(0);
        freeze();
        String[] signs = {"领取利息+", "返还+", "补交税金-", "罚款-", "奖金+"};
        boolean[] seen = new boolean[signs.length];
        // left counts the outcomes not yet seen, and i only bounds the tries, so an outcome that
        // never comes up fails after 500 rolls instead of looping forever.
        for (int i = 0, left = signs.length; left > 0; i++) {
            assertTrue("all five outcomes come up", i < 500);
            set(yy, "cash", 50000);
            stepOnto(10, 5);
            assertEquals(PAUSE, yy.getState());
            // Finds the sign whose text, without its trailing + or -, appears in the message; if
            // none matches, k runs past the array and the test ends with an exception.
            int k = 0;
            while (text().indexOf(signs[k].substring(0, signs[k].length() - 1)) < 0) k++;
            // The sign's last character picks the direction: 500 shown after 罚款 means cash of
            // 50000 must become 49500.
            int delta = signs[k].endsWith("+") ? shown() : -shown();
            assertEquals(signs[k], 50000 + delta, yy.getCash());
            // A zero amount would pass the cash check in either direction, so the amount must also
            // be positive.
            assertTrue(shown() > 0);
            if (!seen[k]) {
                seen[k] = true;
                left--;
            }
        }
        thaw();
    }

    @Test
    public void chanceJunctionsTravelPayHurtHealSickenOrTeach() throws Exception {
        newGame(0);
        freeze();
        String[] marks = {"短期旅游", "获利", "车祸", "何首乌", "上吐下泄", "比尔"};
        boolean[] seen = new boolean[marks.length];
        for (int i = 0, left = marks.length; left > 0; i++) {
            assertTrue("all six outcomes come up", i < 500);
            set(yy, "cash", 50000);
            set(yy, "mood", 50);
            set(yy, "pendingTurns", 0);
            // Taken before the step so the 比尔 case can see a gain of exactly one level.
            int skills = skills();
            stepOnto(1, 5);
            int k = 0;
            while (text().indexOf(marks[k]) < 0) k++;
            switch (k) {
                case 0:
                    // For travel, the turns left equal the number shown, and mood rises 20 per
                    // turn from 50, capped at 100; 3 turns would give 110, so 100.
                    assertEquals(shown(), num(yy, "pendingTurns"));
                    assertEquals(Math.min(100, 50 + 20 * shown()), num(yy, "mood"));
                    break;
                case 1:
                    // Both money outcomes also take a further 100 beyond the amount shown.
                    assertEquals(50000 + shown() - 100, yy.getCash());
                    break;
                case 2:
                    assertEquals(50000 - shown() - 100, yy.getCash());
                    break;
                case 3:
                    assertEquals(100, num(yy, "mood"));
                    break;
                case 4:
                    assertEquals(0, num(yy, "mood"));
                    break;
                // Only the teaching outcome is left, and it must add exactly one level across all
                // skills.
                default:
                    assertEquals(skills + 1, skills());
            }
            if (!seen[k]) {
                seen[k] = true;
                left--;
            }
        }
        set(yy, "pendingTurns", 0);
        // The travel turns were cleared just before, so the thawed game does not start with YY
        // away.
        thaw();
    }

    @Test
    public void theSkillMenuSpaceWalksTheStepsChosen() throws Exception {
        newGame(0);
        freeze();
        set(yy, "mood", 90);
        openSkills();
        assertEquals(7, ((String[][]) get(yy, "menuItems")).length);
        int steps = num(yy, "spaceWalkSteps");
        press(RIGHT);
        press(RIGHT);
        // Two right presses advance the chosen count twice, wrapping within 1..6; a stored 4
        // becomes (4+2)%6+1 = 1.
        steps = (steps + 2) % 6 + 1;
        // Read before the skill is used so the drop in mood can be checked.
        int cost = yy.getSkillCost(0);
        press(LEFT_SOFT);
        until("太空步", () -> text() != null && text().indexOf("太空步") > 0);
        assertEquals(MOVE, yy.getState());
        assertEquals(90 - cost, num(yy, "mood"));
        assertTrue(text().indexOf("正好走了[C]" + steps + "[A]步") > 0);
        // stepsWalked counts one per cell moved, which proves the walk matches the count in the
        // message.
        assertEquals(steps, stepsWalked());
    }

    @Test
    public void skillsCostMoodByLevelAndNeedEnoughOfIt() throws Exception {
        newGame(0);
        freeze();
        int[][] levels = (int[][]) get(yy, "skillLevels");
        levels[0][0] = 1;
        // The cost falls as the level rises: level 1 costs 40 and level 6 costs 20.
        assertEquals(40, yy.getSkillCost(0));
        levels[0][0] = 6;
        assertEquals(20, yy.getSkillCost(0));
        levels[0][0] = 1000;
        // A huge level bottoms out at 1, while an unlearnt skill or an index past the skills costs
        // 999.
        assertEquals("never below 1", 1, yy.getSkillCost(0));
        levels[0][0] = 0;
        assertEquals("not learnt", 999, yy.getSkillCost(0));
        assertEquals(999, yy.getSkillCost(7));

        levels[0][0] = 1;
        set(yy, "mood", 39);
        openSkills();
        press(LEFT_SOFT);
        // A refused skill leaves the state unchanged, so there is nothing to wait for; the pause
        // gives the press time to act.
        Thread.sleep(300);
        assertEquals("too tired for 太空步", MENU, yy.getState());
        assertEquals(39, num(yy, "mood"));
        press(RIGHT_SOFT); // 走啦
        until("back to the dice", () -> yy.getState() == DECIDE);
    }

    @Test
    public void usingASkillOftenRaisesItsLevelAndStormFlattensARivalsHouse() throws Exception {
        newGame(0);
        freeze();
        int[][] levels = (int[][]) get(yy, "skillLevels");
        levels[3][0] = 1;
        levels[3][1] = 4; // used (1+1)^2 times: the next use teaches it
        // PP (owner 2) holds lot (2,2) at stage 2, just below the cell YY is placed on.
        lot(2, 2, 2, 2);
        set(yy, "cellX", 2);
        set(yy, "cellY", 1);
        set(yy, "mood", 100);
        openSkills();
        // Three downs move from the first entry to the fourth, the one whose row is primed in
        // levels[3].
        press(DOWN);
        press(DOWN);
        press(DOWN);
        press(LEFT_SOFT); // 干吧: 暴风骤雨
        until("the storm", () -> text() != null && text().indexOf("暴风骤雨") > 0);
        assertEquals(DECIDE, yy.getState());
        // The storm clears the buildings but leaves the lot owned by PP.
        assertEquals(0, map.getStage(cell(2, 2)));
        assertEquals(2, map.getOwner(cell(2, 2)));
        assertTrue(text().indexOf("把一处[F]皮皮[A]的房屋夷为平地") > 0);
        assertTrue(text().indexOf("[C]暴风骤雨[H]技巧有了大幅度提高") > 0);
        // The use that reached the threshold raises the level to 2 and starts the count over at 0.
        assertEquals(2, levels[3][0]);
        assertEquals(0, levels[3][1]);
    }
}
