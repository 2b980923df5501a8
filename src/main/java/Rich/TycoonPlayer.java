/*
 * Drives one seat of a Monopoly-style board game as a tick-driven state machine; player number 1
 * is the human seat and every other number is computer-run. update dispatches on state: start
 * placement, a dice-spinning decide phase, cell-by-cell walking, resolving the landing cell (land
 * purchase or rent, stock trading, cash and chance events), and a short pause that hands the turn
 * to the next player. All players share one player array, the board, the random source and the
 * typewriter message box, so one player's actions directly change another's cash, travel turns and
 * mood. Human input arrives through onKey, which only sets fields such as stepCounter, subState
 * and selection for the next update to consume. save and load write and read the same int
 * sequence, and drawPlayer, drawHud and the full-screen tables render from the same state.
 */
package Rich;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TycoonPlayer 
{
	/**
	 * Sprite position in map pixels; the camera offset is added at draw time.
	 */
	private int spriteX;
	private int spriteY;
	/**
	 * Row of frameTable for the current facing; -1 hides the sprite in drawPlayer.
	 */
	private int direction;
	/**
	 * One of the STATE_ constants, or -1 while the seat is inactive; update, onKey and all drawing
	 * branch on it.
	 */
	private int state; // 状态
	private int cellX;
	private int cellY;
	private int cash; // 资金
	/**
	 * Countdown used by tickWait to flip walkFrame once every three calls.
	 */
	private int waitTicks;
	private int playerNumber; // 玩家编号
	/**
	 * Shared counter whose meaning depends on state: pause frames left in STATE_PAUSE, dice frames
	 * left in STATE_DECIDE, and the interpolation sub-step 0 to 6 between two cells in STATE_MOVE.
	 */
	private int stepCounter;
	private int targetX;
	private int targetY;	// 要走的下一个点
	private Image spriteSheet = null; // 图像
	/**
	 * One less than the cells to walk: advanceMove walks one cell and decrements it until it drops
	 * below zero, so 0 walks one cell and 5 walks six. drawNameTag also uses it to pick the dice
	 * icon frame.
	 */
	private int rollValue=0; // 剩余步数
	private CityMap board; // 在哪个地图
	private int walkFrame=0; // 行走动画帧 (0/1)
	private String playerName;
    /**
     * Price computed by landOnCell and charged later by update if the human accepts the purchase
     * or upgrade dialog.
     */
    private int lastPrice=0;
    private int mood=0; // 体力
    /**
     * Cycled through 0 to 5 in the skill menu; like rollValue, it is one less than the cells
     * walked.
     */
    private int spaceWalkSteps=0; // 太空步选定的步数
    public static final int STATE_START = 0; // 准备开局阶段
    public static final int STATE_DECIDE = 1; // 决策阶段
    public static final int STATE_MOVE = 2; // 在走的时候
    public static final int STATE_DIALOG = 3; // 询问是否购买土地
    public static final int STATE_PAUSE = 4; // 相关事件执行时
    public static final int STATE_RESULT = 5; // 询问是否盖楼
    public static final int STATE_TRADE = 6; // 交易阶段
    private int frameWidth;
    private int frameHeight;
    private Image diceIcon;
    private Image statIcon;
    private final int maxDepth = 6;
    /**
     * Sprite frame codes per direction and walk frame. The low four bits pick one of the four
     * sheet columns and bit 4 (value 16) asks for a horizontally mirrored draw, so 18 means column
     * 2 mirrored.
     */
    private int[][] frameTable =
        {
            {
                0, 1
            }, {
                2, 18
            }, {
                16, 17
            }, {
                3, 19
            }
        };
	public static final int STATE_MENU=7; // 技能菜单
    /**
     * One entry per stock row of board.getPrices: [0] is the average purchase price and [1] the
     * number of shares held. Shares are bought in lots of 50 and always sold all at once.
     */
    private int[][] holdings=
        {
        {0, 0},
        {0, 0},
        {0, 0},
        {0, 0},
        {0, 0},
        {0, 0},
        {0, 0},
        {0, 0},
        {0, 0},
        {0, 0}
        };
    public static final int STATE_WON = 8; // 赢了
    public static final int STATE_ENDED = 9;
    private boolean isComputer;
	private TycoonPlayer[] players; // 所有玩家
	private TypewriterText messageBox;
    private String[] messages=null;
    private DialogBox popup;
    private Font font;
   
    /**
     * Out-parameter that board.pickNextStep and board.findNeighbor fill with the coordinates of
     * the next cell or the neighbouring lot.
     */
    private int[] targetCell = new int[2];
    private int pendingTurns = 0; // 旅游中还需等待的回合数
    private int partner=0; // 相遇时会触发对话的对手编号
    private int encounterCount=0; // 相遇的次数
    /**
     * Chance event texts indexed by the case numbers in applyChanceEvent. formatText replaces the
     * <M> and <T> codes and copies the bracketed tags unchanged.
     */
    private static String[] eventTexts=
		{
        "[F]<M>[A]：李大夫，近来身体多有不适，不知是不是病了？\n[P]李大夫给[F]<M>[P]探了探脉。。\n[F]李大夫[A]：没啥大问题，是太累了，建议休息几天\n[F]<M>[P]决定作一次[C]<T>[P]天的短期旅游。",
        "[F]<M>[A]：陈半仙，看看我近来运气如何？\n[F]陈半仙[A]：这个，天机不可泄露。。\n[P]<M>掏出100元交给[F]陈半仙[A]\n[F]陈半仙[A]：恭喜，恭喜，近来有以外之财。\n[F]<M>[P]店面高价转让，获利[C]<T>[P]元。",
        "[F]<M>[A]：陈半仙，我近来运气如何？\n[F]陈半仙[A]：这个，老规矩啦。。\n[F]<M>[P]掏出100元交给[F]陈半仙[A]\n[F]陈半仙[A]：不好了，近日有无妄之灾。\n[F]<M>[P]遭遇车祸，治疗花费[C]<T>[P]元",
        "[P]听说[F]<M>[P]从一江湖郎中买了一只千年何首乌，吃了后精神百倍，不眠不休。",
        "[P]听说[F]<M>[P]乱吃蒙古大夫开的偏方，上吐下泄，休息了几天才好一点",
        "[F]<M>[A]：比尔先生，比尔先生。。。\n[F]比尔[A]：(冷淡的)我姓盖茨，你有事吗？\n[F]<M>[A]：先生商界奇才，天上少有，世上无双。我对先生的敬仰之心，有如滔滔江水，绵绵不绝，又如。。。\n[F]比尔[A]：你说话挺招人喜欢，这样吧，我教你一点东西。\n[F]<M>[P]学到一些[C]<T>[P]的技能。"
        };
    /**
     * Indexed by the case numbers in applyCashEvent, so the order must match those cases.
     */
    private static String[] financeTexts =
        {
        "银行派发利息，[F]<M>[A]领取利息金额[C]<T>[A]元。",
        "政府鼓励民营企业发展，返还[F]<M>[A]税金[C]<T>[A]元。",
        "政府严厉打击偷税，[F]<M>[A]补交税金[C]<T>[A]元",
        "[F]<M>[A]违章建房，被市政罚款[C]<T>[A]元",
        "[F]<M>[A]被评为市十佳民营企业家，获取奖金[C]<T>[A]元。" };
    private static String[] skillColumns=
        {
        "计谋",
        "耗体力",
        "等级"
		};
    private static String skillUpText="\n[H]通过不断实践，[F]<M>[H]的[C]<T>[H]技巧有了大幅度提高。";
  
    /**
     * Rows indexed by skill kind: [0] is the menu name and [1] the result text. The row order must
     * match skillCosts, skillLevels and the cases in canUseSkill and useSkill.
     */
    private static String[][] menuItems=
		{
        {"太空步", "[F]<M>[A]使出[C]太空步[A]绝技，正好走了[C]<T>[A]步，哇！老师，有人作弊呢。"},
        {"养家糊口", "[F]<M>[A]在快餐店洗18小时盘子挣了[C]<T>[A]元，有家的人不容易啊。"},
        {"巧取豪夺", "[F]<M>[A]使出[C]巧取豪夺[A]绝技，把[F]<T>[A]的土地据为己有。\n[F]<T>[A]：真无耻啊。\n[F]<M>[A]：我付钱了啊。"},
        {"暴风骤雨", "[F]<M>[A]使出[C]暴风骤雨[A]绝技，把一处[F]<T>[A]的房屋夷为平地。\n[F]<M>[A]：好爽啊。。。\n[F]<T>[A]：没品位。"},
        {"苦口婆心", "[F]<M>[A]：[F]<T>[A],工作辛苦啊。\n[F]<T>[A]：是啊，真想休息几天\n[F]<M>[A]：不如出去转转，调整一下？\n[F]<T>[A]：你说的有道理。\n[P]([F]<T>[P]听从[F]<M>[P]的劝告，决定出去旅游[C]<K>[P]天)"},
        {"妙手空空", "[F]<M>[A]使出[C]妙手空空[A]绝技，从[F]<T>[A]处偷到[C]<K>[A]元。\n[F]<T>[A]：我要报警啦。"},
        {"欺行霸市", "[F]<M>[A]撕下温情默默的假面孔，顿时露出一幅[C]欺行霸市[A]真面目，顿时路人侧目。[F]<M>[A]：谁碰我，我砍谁！\n[P]看来[C]<T>[P]个回合内没人敢碰了。"}};
    /**
     * Initial skill levels that reset copies, one row per player number starting at 1 and one
     * column per skill. A 0 leaves that skill unusable, because getSkillCost returns 999 for it.
     */
    private static int[][] startSkillLevels=
        {
	    {1, 3, 1, 0, 0, 1,0},
	    {0, 1, 3, 1, 0, 0,1},
	    {0, 0, 1, 3, 2, 0,0}
	    };
    /**
     * Per skill: [0] is the level and [1] the uses since the last level-up.
     */
    private int[][] skillLevels=
        {
        {0, 0},
        {0, 0},
        {0, 0},
        {0, 0},
        {0, 0},
        {0, 0},
        {0, 0}
        };
    private static String rentText="[P]但是[F]<M>[A]眼一瞪，挽起衣袖，露出左臂醒目的青龙纹身。\n[F]<M>[A]：怎么？我的钱也要收，活的不耐烦了。我还缺钱花呢。\n[F]<T>[P]一下焉了，反而奉上500元保护费";
    /**
     * Base mood cost of each skill before the level discount applied in getSkillCost.
     */
    private static int[] skillCosts= { 40,12,100,60,40,30,70 };
    /**
     * Row labels of the stats table; row k shows getStat(k), so the order must match its cases.
     */
    private static String[] categoryNames=
        {
        "现金",
        "土地",
        "房产",
        "股票",
        "体力",
        "友好",
        "总计"
		};
    private int lockTurns=0; // 欺行霸市剩余回合
    /**
     * Indexed directly by landOnCell, tradeStocks and handleTrade; reordering the entries breaks
     * those lookups.
     */
    private static String[] tradeTexts=
		{
        "地价<T>，购买？",
        "造价<T>，盖楼？",
        "[F]<M>[A]旅游中还有[C]<T>[A]天",
        "地主[F]<M>[A]旅游中，免付租金。\n[F]<T>[A]：哇，真走运",
        "本地属于[F]<M>[A]，需要支付[C]<T>[A]元租金\n",
        "[F]<M>[A]卖出一些[C]<T>[A]公司的股票",
        "[F]<M>[A]买进一些[C]<T>[A]公司的股票"
		};
    private static String[] stockColumns=
        {
        "公司",
        "现价",
        "涨幅",
        "持有"
		};
    
    /**
     * Conversation lines shown when this player's partner steps onto its cell; null disables
     * encounters.
     */
    private String[] dialogLines=null;
	/**
	 * Highlighted row, shared by the stock screen and the skill menu and reset to 0 when either
	 * opens.
	 */
	private int selection;
    /**
     * Pending input action set by the key handlers and consumed by handleTrade or handleMenu: 0
     * none, 1 buy or use, 2 sell or leave, 3 leave, 4 redraw only.
     */
    private int subState=0; // 子状态
    private int moveKind=0; // 1: 停在股票格, 2: 路过股票格
    
    /**
     * Only player number 1 is human. The sprite sheet is loaded from a resource named after
     * spriteName and cut into four equal-width frames. The seat stays inactive at state -1 until
     * start is called.
     */
    public TycoonPlayer(int playerNumber, String spriteName, CityMap board,
			String playerName, TycoonPlayer[] players, TypewriterText text,
			Image diceIcon, Image frameImage, Font font,Image statIcon) throws Exception
    {
        this.font = font;
        popup = new DialogBox(frameImage, font);
        
        this.statIcon=statIcon;
        this.playerNumber = playerNumber;
        this.diceIcon = diceIcon;
        this.board = board;
        this.players = players;
        messageBox = text;

        isComputer = (playerNumber != 1);
        this.playerName = playerName;
        spriteSheet = Image.createImage("/"+spriteName+".png");
        frameWidth = spriteSheet.getWidth() / 4;
        frameHeight = spriteSheet.getHeight();

        state = -1;
    }
    
    String getPlayerName()
    {
    	return playerName;
    }
    int getCash()
    {
    	return cash;
    }

    /**
     * Must read exactly the int sequence that save writes, including state a second time. An
     * inactive or ended seat saved only its state, so reading stops right after it.
     */
    void load(DataInputStream inputStream) throws Exception
    {
      	
      	state=inputStream.readInt();
      	if(state==-1||state==STATE_ENDED)
      	{
      		return;
      	}
      	
      	for(int i=0;i<holdings.length;i++)
        {
        	holdings[i][0]=inputStream.readInt();
        	holdings[i][1]=inputStream.readInt();
        }
        for(int i =0;i<skillLevels.length;i++ )
        {
        	skillLevels[i][0]=inputStream.readInt();
        	skillLevels[i][1]=inputStream.readInt();
        }
        direction=inputStream.readInt();
 		walkFrame=inputStream.readInt();
 		cash=inputStream.readInt();
 		encounterCount=inputStream.readInt();
 		mood=inputStream.readInt();
 		state=inputStream.readInt();
 		
 		selection=inputStream.readInt();
 		cellX=inputStream.readInt();
 		cellY=inputStream.readInt();
 		targetX=inputStream.readInt();
 		targetY=inputStream.readInt();
 		waitTicks=inputStream.readInt();
 		spriteX=inputStream.readInt();
 		spriteY=inputStream.readInt();
 		  		
 		stepCounter=inputStream.readInt();
 		rollValue=inputStream.readInt();
 		lastPrice=inputStream.readInt();
 		pendingTurns=inputStream.readInt();
 		lockTurns=inputStream.readInt();
 		moveKind=inputStream.readInt();
 		
 		// Hides the sprite of a seat that is out of the game.
 		if(isOver()){
 	      		direction=-1;
 	    	}
    }

    /**
     * Writes state first so load can stop early for an inactive or ended seat; every later field
     * must stay in the same order as in load.
     */
    void save(
          DataOutputStream outputStream) throws Exception
    {
    	 
    	outputStream.writeInt(state);
      	if(state==-1||state==STATE_ENDED)return; // 不保存一些信息
      	 
        
        for(int i=0;i<holdings.length;i++)
        {
        	outputStream.writeInt(holdings[i][0]);
        	outputStream.writeInt(holdings[i][1]);
        }
        for(int i =0;i<skillLevels.length;i++ )
        {
        	outputStream.writeInt(skillLevels[i][0]);
        	outputStream.writeInt(skillLevels[i][1]);
        }
        
         outputStream.writeInt(direction);
         outputStream.writeInt(walkFrame);
         outputStream.writeInt(cash);
         outputStream.writeInt(encounterCount);
         outputStream.writeInt(mood);
         outputStream.writeInt(state);
         
         
         outputStream.writeInt(selection);
         outputStream.writeInt(cellX);
         outputStream.writeInt(cellY);
         outputStream.writeInt(targetX);
         outputStream.writeInt(targetY);
         outputStream.writeInt(waitTicks);
         outputStream.writeInt(spriteX);
         outputStream.writeInt(spriteY);
         outputStream.writeInt(stepCounter);
         outputStream.writeInt(rollValue);
         outputStream.writeInt(lastPrice);
         outputStream.writeInt(pendingTurns);
         outputStream.writeInt(lockTurns);
         outputStream.writeInt(moveKind);

          
    }

    /**
     * Puts the seat into STATE_START with empty stock holdings, the given cash and full mood. Code
     * in this class reads messages[0] at placement, [1] for cannot-afford, [2] and [3] for rent
     * replies, [4] at cash of zero or less, and [5] for the last seat standing. Skill levels are
     * not touched here; reset handles them.
     */
    void start(int cash,String[] messages,String[] dialogLines,int partner)
    {
    	for(int i=0; i<this.holdings.length;i++)
    	{
    		holdings[i][0]=0;
    		holdings[i][1]=0;
    	}
       state = STATE_START;
       this.messages = messages;
       this.partner=partner;
       this.dialogLines=dialogLines;
       walkFrame = 0;
       this.cash=cash;
       encounterCount=0;
       mood=100;
       selection=0;
       subState=0;
    }

    /**
     * Places the player on a random cell, aims it at its first step, centres the camera and shows
     * the opening message. It then pauses, so the turn passes on through STATE_PAUSE.
     */
    private void beginTurn(GameController gameController)
    {
        cellX = board.pickRandomColumn();
        cellY = board.pickRandomRow(cellX);
        spriteX = board.cellCenterX(cellX);
        spriteY = board.cellCenterY(cellY);
        direction = board.pickNextStep(cellX, cellY, direction, 
        		targetCell);
        targetX = targetCell[0];
        targetY = targetCell[1];
        
        walkFrame = 0;
        board.centerCamera(spriteX, spriteY);
        messageBox.start(messages[0], null, 2);
        waitTicks = 2;
       
        startCooldown();
    }
    
    /**
     * Enters STATE_PAUSE for four update calls. When the count runs out, update moves to
     * STATE_DECIDE, rolls fresh dice and hands the turn to the next player.
     */
    private void startCooldown()
    {
    	state = STATE_PAUSE;
        stepCounter = 4;
    }
    

    /**
     * Returns true and flips walkFrame on every third call, giving a two-frame walk cycle slower
     * than the tick rate.
     */
    private boolean tickWait()
    {
        if (waitTicks > 0)
        {
            waitTicks--;
            return false;
        }
        walkFrame=1-walkFrame;
        waitTicks = 2;
        return true;
    }
   
    boolean isWon(){
    	return state==STATE_WON; 
    }
    boolean isOver()
    {
    	return state==STATE_ENDED||state==-1;
    }
    
    /**
     * Counts the seats still in play, this one included; decideAction declares a winner when the
     * count is 1.
     */
    int countActivePlayers()
    {
    	int count=0;
    	for(int i=0;i<players.length;i++)
    	{
    		if(players[i].isOver()) continue;
    		count++;
    	}
    	return count;
    }
    
    /**
     * Runs once per tick during the decide phase. Order matters: losing on cash at or below zero
     * is checked before winning, and travel uses up the whole turn before any skill or dice logic
     * runs.
     */
    private void decideAction(GameController gameController,GameScreen screen)
    {
    	if(this.cash<=0)
    	{ // 认输了
    		messageBox.start(messages[4], null, 3);
    		// Hands the turn on and frees all of this player's land before the seat is marked
    		// ended.
    		gameController.nextPlayer();
    		board.clearOwner(this.playerNumber);
    		state=STATE_ENDED;    		
    		return;
    	}
    	if(this.countActivePlayers()==1)
    	{
    		messageBox.start(messages[5], null, 3);
    		state=STATE_WON;
    		return;
    	}
    	if(pendingTurns>0)
   		{ // 旅游中
   		messageBox.start(formatText(tradeTexts[2],this.playerName,pendingTurns+"",null), null, 2);
   		startCooldown();
   		pendingTurns--;
   		return;
   		}
    	
      
        if (isComputer)
        { // 电脑随机使用技能
            // Draws 0 to 19, so a skill is tried only for kinds 1 to 6, about 30 percent of ticks;
            // space walk (kind 0) is never chosen by the computer.
            int kind =Math.abs(board.nextRandom()) % 20;
        	if(kind>0&&kind<skillCosts.length&&canUseSkill(kind))
        	{ 
        		// The last skill (kind 6) is used only when cash is under 20000 and rivals' total
        		// house stages exceed both this player's house stages and its land count.
        		if(kind==skillCosts.length-1)
        		{
        			int myHouses=getStat(2);
        			int myLand=getStat(1);
        			int others=0;
        			for(int i=0;i<players.length;i++)
        		    {
        			    // Sums house stages over active players other than this one.
        			    if(players[i]==this||players[i].isOver())continue;
        				others+=players[i].getStat(2);
        		    }
        			
        			if(cash<20000&&others>myHouses&&others>myLand)
        			{
        				useSkill(kind);
        			}
        		}
        		else if(kind==1)
        		{ // 需要体力
        			// With cash of at least 15000 and mood at 90 or less, the computer skips the
        			// earning skill and also the dice logic for this tick.
        			if(cash>=15000&&mood<=90)
        					return;
        			useSkill(kind);
        		}
        		else
        			useSkill(kind);
        		return;
        		
        	}
        
        }
    		
        // While stepCounter is above 4 the dice face is rerolled every tick, which animates the
        // dice. A human's counter stays high until a key sets it to 4.
        if(stepCounter>4)
            rollValue =Math.abs(board.nextRandom()) % 6;
        if (stepCounter == 0)
        {
            state = STATE_MOVE;  
            
        	// Walking restores mood by 1 plus a random amount below 7 minus rollValue, so short
        	// rolls restore more: rollValue 5 gives 1 or 2, and rollValue 0 gives 1 to 7.
        	mood+=1+Math.abs(board.nextRandom()) % (7-rollValue);
        	if(mood>100)
        		mood=100;
        
        }
        else if(stepCounter>0)
        {
        	// Computer dice count down on their own; a human's count down only from 4, after
        	// onKey, and the move starts at 0.
        	if(isComputer)
        	stepCounter--;
        	else if(stepCounter<=4)
        	stepCounter--;
        }
    }
    

    /**
     * Interpolates linearly between the current and target cell centres in sixths: with source x
     * 10, target x 40 and stepCounter 3, the sprite sits at 10 + 30 * 3 / 6 = 25.
     */
    private void interpolatePosition()
    {
        int srcX = board.cellCenterX(cellX);
        int srcY = board.cellCenterY(cellY);
        int dstX = board.cellCenterX(targetX);
        int dstY = board.cellCenterY(targetY);
        spriteX = srcX + (dstX - srcX) * stepCounter / 6;
        spriteY = srcY + (dstY - srcY) * stepCounter / 6;
    }

    /**
     * One tick of walking. At stepCounter 0 it picks the next cell, and steps 1 to 5 slide the
     * sprite. On the next tick it commits the cell, snaps to the target at step 6, resets to 0 and
     * spends one unit of rollValue.
     */
    private void advanceMove(GameController gameController)
    {
    	// Reached when the landing cell had no handler and left the state in STATE_MOVE; this ends
    	// the turn.
    	if(rollValue<0)
    	{
    		startCooldown();
    		return;
    	}
        tickWait();
        board.markDirty();
        if (stepCounter == 0)
        {
            int nextDirection = board.pickNextStep(cellX, cellY,
                    direction, targetCell);
            if (nextDirection != direction)
                direction = nextDirection;
            
            targetX = targetCell[0];
            targetY = targetCell[1];
            stepCounter++;
            interpolatePosition();
        }
        else if (stepCounter < 5)
        {
            stepCounter++;
            interpolatePosition();
        }
        else
        {
            cellX = targetX;
            cellY = targetY;
            
            stepCounter++;
            interpolatePosition();
            stepCounter = 0; 
            
            rollValue--;
            // A value below zero means this was the last cell of the roll: with rollValue 2, this
            // branch runs on the third arrival.
            if(rollValue<0)
            { // 走完了，处理所在格
            	resolveCell(gameController);
            }
            else
            { // 路过股票格
            	// Passing a stock cell opens trading mid-walk; moveKind 2 makes tradeStocks and
            	// handleTrade resume walking instead of ending the turn.
            	if (board.getBuildingType(cellX, cellY) == 1) {
            		this.moveKind=2;
            		tradeStocks();            		
            	}
            }
        }
    }
    
    /**
     * Handles the lot next to the landing cell. findNeighbor fills targetCell with the lot's
     * coordinates, which become targetX and targetY, so a later dialog answer in update buys or
     * upgrades that same lot. Owner 0 means unowned.
     */
    private void landOnCell(
    		GameController gameController)
    {
    	int lot = board.findNeighbor(cellX,
                cellY, targetCell);
    	targetX= targetCell[0];
    	targetY= targetCell[1];
    	if(lot<0)
    	{ // 说明没有地皮，只能跳过
    		 startCooldown();
    		return;
    	}
    	int kind = board.getOwner(lot);
    	int level=board.getStage(lot);
    	lastPrice = board.getValue(lot);
    	// Buying costs the base value plus scaleCost at the current stage; an upgrade instead
    	// costs scaleCost at the next stage.
    	int deltaPrice = board.scaleCost(lastPrice,level );
    	
    	if(kind==0)
    	{
    	    lastPrice += deltaPrice; // 总的价格就是原价+涨价
    	    if (this.cash < lastPrice)
            { // 钱不够
                // 直接跳过
                startCooldown();
                // Only the human sees the cannot-afford message; the computer simply ends its
                // turn.
                if (!isComputer)
                {
                    
                    messageBox.start(messages[1],
                            null, 2);
                }
            }
    	    else if(isComputer)
    	    { // 直接买进
    	    	// The computer buys whenever it can afford the lot.
    	    	board.setOwner(this.targetX, this.targetY,this.playerNumber);
    	    	this.cash-=lastPrice;
    	    	startCooldown();
    	    }    	    
    	    else
    	    { // 弹出购买询问
    	        popup.show(
    	                formatText(tradeTexts[0], "",lastPrice + "",null)); 

    	        state = STATE_DIALOG;                       
    	    }                                

    	}
    	else  if( kind==this.playerNumber) 
    	{ // 自己的地可以盖楼
    		lastPrice=board.scaleCost(lastPrice, level+1);
    		if(cash<lastPrice)
            { // 买不起 
    			startCooldown();
    			if(!isComputer)
                messageBox.start(messages[1],null, 2);
            }
    		else if(level>=3)
    		{ // 已是最高等级
    			// Stage 3 or above is the top, so the turn just ends.
    			startCooldown();
    		}
    		else if(isComputer)
    		{
    			this.cash-=lastPrice;
    			board.advanceStage(targetX, targetY, false);
    			startCooldown();
    			
    		}	
    		else
    		{	
    	        popup.show(formatText(tradeTexts[1], "",lastPrice + "",null));               
    	        state = STATE_RESULT;
    		}
    	}
    	else if(players[kind-1].pendingTurns>0)
    	{ // 地主旅游中，不收租金
    		// Owner numbers start at 1, so the owner is players[kind - 1]. In this message <M> is
    		// the owner and <T> the visitor.
    		messageBox.start(formatText(tradeTexts[3],players[kind-1].getPlayerName(),playerName,null), null, 2);
    		startCooldown();
    	}
    	else
    	{ // 否则收租金 
    		 // Rent is whatever board.sumAdjacentYield reports for the owner around this cell.
    		 int rent = board.sumAdjacentYield(kind, cellX, cellY);
    		 // While lockTurns is positive, the visitor pays nothing and instead takes 500 from
    		 // the owner. The rent message still shows the amount that would have been due.
    		 if(this.lockTurns>0)
    		 { // 欺行霸市：反收保护费
    			 this.cash+=500;
    			 players[kind-1].cash-=500;
    			messageBox.start(formatText(tradeTexts[4],players[kind-1].getPlayerName(),rent+"",null)+formatText(rentText,playerName,players[kind-1].playerName,null), null, 3);    			 
    		 }
    		 else
    		 {
    		 this.cash-=rent;
    		 players[kind-1].cash+= rent;	
    		 String text=formatText(tradeTexts[4],players[kind-1].getPlayerName(),rent+"",null);
    		 // The reply text depends on the amount: rent under 1600 uses messages[2], anything
    		 // higher uses messages[3].
    		 if(rent<1600)
    		 {
    			 text+=formatText(messages[2], players[kind-1].playerName,null,null);
    		 }
    		 else
    		 {
    			 text+=formatText(messages[3], players[kind-1].playerName,null,null);
    		 }
    			 messageBox.start(text, null, 3);
    		 }
    		 startCooldown();       		
    	
    	}
    }
    


	int getCellY() 	{
		return cellY;
	}

	int getCellX() 	{
		return cellX;
	}

	/**
	 * Tells whether the sprite lies in the left half of the screen once the camera offset is
	 * applied.
	 */
	boolean isLeftHalf() {
		return spriteX + board.getCameraX() < GameCanvas.screenWidth / 2;
		
	}
	
	/**
	 * Humans get the interactive stock screen. The computer sells its best position when the gain
	 * exceeds 200; otherwise it buys 50 shares of the best rising stock if cash exceeds three
	 * times their cost. Afterwards moveKind decides between ending the turn (stopped on the cell)
	 * and walking on (passing).
	 */
	private void tradeStocks() 
	{
		if(!isComputer)
		{
			// 进入交易状态
			state = STATE_TRADE;
			selection = 0;    
			subState=0;
			return;
		}
		
		// Each price row holds the current price in [0] and the change in [2], both in hundredths,
		// as formatMoney shows. One share costs price / 100, so 50 shares cost price / 2.
		int[][] prices = board.getPrices();
    	String[] names = board.getDistrictNames(); 
    	int maxYield = 0; 
    	int bestIdx = -1; 
    	int maxValue=0; 
    	int maxValueIdx=-1;
    	// maxValueIdx starts at row 0 and moves to any later row with a higher change whose price
    	// is below 80000; bestIdx is the held row with the highest paper gain.
    	for (int i = 0; i < holdings.length; i++)
    	{
    		if(maxValueIdx<0)
    			{
    				maxValueIdx=i;
    				maxValue=prices[i][2];
    			}
    		else if(maxValue<prices[i][2] && prices[i][0]<80000 ) 
    		{
    			maxValueIdx=i;
    			maxValue=prices[i][2];
    		}
    				
    		if (holdings[i][1] > 0)
    		{
    			// Paper gain in whole money: price 3000, average 2000 and 50 shares give (3000 -
    			// 2000) * 50 / 100 = 500, enough to trigger a sale.
    			int yield = (prices[i][0] -holdings[i][0]) * holdings[i][1] / 100;
    			if (bestIdx < 0) 
    			{
    				bestIdx = i; 
    				maxYield = yield;
    			} 
    			else if (maxYield < yield)
    			{
    				bestIdx = i;
    				maxYield = yield;
    			}
    		}
    	} 
    	int buyLimit = prices[maxValueIdx][0] / 2;
    	if (maxYield > 200)
    	{ 
    		// 卖掉
    		String text = formatText(
                    tradeTexts[5],
                    playerName,
                    names[bestIdx] , null);
    		 messageBox.start(text, null, 2);
            // Selling converts every share at the current price: 50 shares at 3000 return 1500.
            cash+=prices[bestIdx][0]*holdings[bestIdx][1]/100;
            holdings[bestIdx][0]=0;
            holdings[bestIdx][1]=0;
            
    	}
    	else if(cash>3*buyLimit)
    	{ // 买进
    		
    		 String text = formatText(
                     tradeTexts[6],
                     playerName,
                     names[maxValueIdx] , null);
    		 messageBox.start(text, null, 2);
    		 cash-=buyLimit;
    		 // The new average is the share-weighted mean: 50 held at 1000 plus 50 bought at 2000
    		 // gives (2000 * 50 + 1000 * 50) / 100 = 1500.
    		 holdings[maxValueIdx][0]=(prices[maxValueIdx][0] *50+holdings[maxValueIdx][0]*holdings[maxValueIdx][1])/(50+holdings[maxValueIdx][1]);
    		 holdings[maxValueIdx][1]+=50;
    	}
    	  if(moveKind==1)
    		  startCooldown();
       	  else
    	  {
    		  state = STATE_MOVE; 
    		  stepCounter=0;
    	  }
    	
	}

	/**
	 * True in the states that wait for the human to answer a dialog, the stock screen or the skill
	 * menu.
	 */
	boolean isBusy() {
		// 等待玩家操作的状态
		
		switch (state) {
		case STATE_DIALOG:
		case STATE_RESULT:
		case STATE_TRADE:
		case STATE_MENU:
			return true;
		}
		return false;
	}

	/**
	 * Picks one of the five finance events. The percentage events scale with cash and the others
	 * with board.getPriceLevel. Interest, for example, adds 1 to 4 percent of cash: cash 10000 and
	 * a draw of 3 give 4 percent, 400.
	 */
	private void applyCashEvent() {
		int kind=Math.abs(board.nextRandom()) % financeTexts.length;
		int value=0;
		switch(kind)
		{
			case 0: // 银行利息
				value = (Math.abs(board.nextRandom()) % 4 + 1) * this.cash / 100;
				cash += value;
				break;
			case 1: // 返还税金
				value =(Math.abs(board.nextRandom()) % 4000 + 100) * board.getPriceLevel();				
				cash += value;
				break;
			case 2: // 补交税金
				value = (Math.abs(board.nextRandom()) % 4 + 1) * this.cash / 100;
				cash -= value;
				break;
			case 3: // 违章罚款
			{
				value = (Math.abs(board.nextRandom()) % 3000 + 100) * board.getPriceLevel();				
				cash -= value;
				break;
			}
			case 4: // 奖金
				value = (Math.abs(board.nextRandom()) % 8 * 200  + 200) * board.getPriceLevel();				
				cash += value;
				break;
		}
		
		String text = formatText(financeTexts[kind], playerName, value+"",null);	
		messageBox.start(text, null, 3);
		startCooldown();
	}

    /**
     * Draws the walking sprite with its feet 6 pixels below the cell centre, clipped to a single
     * frame.
     */
    void drawPlayer(Graphics g)
    {
        if (direction == -1||state==-1)
            return;
       
        if (state==STATE_TRADE||state==STATE_MENU) { // 交易时不画
        	return; 
        }
        int ulx = spriteX + board.getCameraX() - (frameWidth >> 1);
        int uly = spriteY + board.getCameraY() + 6;
        // A mirrored draw flips the whole sheet, so column fr appears at position 3 - fr and the
        // offset is measured from the right.
        boolean mirror = (frameTable[direction][walkFrame] >> 4) != 0;
        int fr = (frameTable[direction][walkFrame]) & 0x0F;
        g.setClip(ulx,
                uly - frameHeight, frameWidth,
                frameHeight + 1);
        if (!mirror)
        {
            g.drawImage(spriteSheet, ulx
                    - fr * frameWidth, uly, Graphics.BOTTOM
                    | Graphics.LEFT);
        }
        else
        {
            DirectUtils
                    .getDirectGraphics(g)
                    .drawImage(
                            spriteSheet,
                            ulx
                                    - (3 - fr)
                                    * frameWidth,
                            uly,
                            Graphics.BOTTOM
                                    | Graphics.LEFT,
                            DirectGraphics.FLIP_HORIZONTAL);
        }

        // Restores the full-screen clip for whatever is drawn next.
        g.setClip(0, 0, GameCanvas.screenWidth,
                GameCanvas.screenHeight);
    }
    
    /**
     * Draws the bottom status line (price level, then cash and mood, each behind its icon). Once
     * the current message has finished typing, it also draws the overlay for the current state.
     */
    void drawHud(Graphics g)
    {
    	if(state==STATE_START) return;
        int rowHeight = font.getHeight() + 2;
       
        {
        	// 画出物价、现金和体力
        	String text="物价:"+this.board.getPriceLevel();
        	int left=2; 
        	int y=GameCanvas.screenHeight-rowHeight;	            
	           	
            g.setColor(0xffffff);                 
            // Each string is drawn twice, white one pixel down and to the right, then dark red on
            // top, giving a shadow.
            g.drawString(text, left + 1,y+2, Graphics.TOP| Graphics.LEFT);
            g.setColor(0x6F0000);                 
            g.drawString(text, left,y+1, Graphics.TOP| Graphics.LEFT);
            left += 2 + font.stringWidth(text);// 这样才不会叠						            
           	int numbers[] = { cash, mood };          
            int imgSize=statIcon.getHeight();
            for (int j = 0; j < numbers.length; j++)
            {
            	// The icon strip holds one icon per value; shifting it left by j icons and
            	// clipping to one icon shows the j-th.
            	g.setClip(left, y,imgSize , rowHeight);
                g.drawImage(statIcon, left - j*imgSize , y+rowHeight/2, Graphics.VCENTER|Graphics.LEFT);
                g.setClip(0, 0, GameCanvas.screenWidth,
                        GameCanvas.screenHeight);
                left += imgSize+1;
            
            	text = numbers[j]+"";
            		 g.setColor(0xffffff);
	                 
	                 g.drawString(text, left + 1, y+2, Graphics.TOP
	                         | Graphics.LEFT);
	                 g.setColor(0x6F0000);
	                 g.drawString(text, left, y+1, Graphics.TOP
	                         | Graphics.LEFT);
	                 left += 4 + font.stringWidth(text);
            }

        }
        if (!messageBox.isFinished())
            return;
       
        switch (state)
        {
        case STATE_DIALOG:
       
          {
            popup.draw(g);
          }
            break;
        case STATE_DECIDE:
        	drawNameTag(g);
            break;            
        case STATE_RESULT:
        	// 升级
        	 popup.draw(g);
             
            break;
        case STATE_TRADE:
        	
        	drawTradeScreen(g);
        	break;
        	
        case STATE_MENU:
        drawMenu(g);
        break;
        }
    }
    
    /**
     * Formats a value in hundredths with one decimal: 1234 gives "12.3". For -10 to -99 the
     * integer part is 0, which carries no sign, so "-" is added: -45 gives "-0.4", while -5 gives
     * "0".
     */
    private String formatMoney(int value)
    {
    	String text=(value>-100&&value<=-10?"-":"")+(value/100); // 跌幅不足1%时补上负号
    	int tenths=Math.abs((value % 100)/10);
    	if(tenths>0)
    	{
    		text+="."+tenths;
    	}
    	return text;	
    }

   
    /**
     * Applies the action queued by handleTradeInput and returns true when the screen needs a
     * redraw. Buying, selling or leaving each close the screen and resume the turn the same way
     * tradeStocks does.
     */
    private boolean handleTrade() {
		if (selection < 0 || selection > holdings.length)
		{
			return false;
		}
    	int[][] prices = board.getPrices();
    	String[] names = board.getDistrictNames();
        switch(subState)
        {
        case 0:
        	return false;
        	
        case 1:  // 买进
        	subState=0;
        	// Buying takes 50 shares and needs more cash than their cost of half the price.
        	if(this.cash<=prices[selection][0]/2) 
        		 	return false;
            holdings[selection][0]=(holdings[selection][0] *holdings[selection][1]+prices[selection][0] *50)/(50+holdings[selection][1]);
            holdings[selection][1]+=50;
            cash-=prices[selection][0] /2;

            String text = formatText(
                    tradeTexts[6],
                    playerName,
                    names[selection], null);
  		    messageBox.start(text, null, 2);
        	if(moveKind==1)
        		startCooldown();
        	else
        	{
        		state = STATE_MOVE; 
        		stepCounter=0;
        	}
            board.markDirty();
            return true;
        case 2:  // 卖出
        	subState=0;
       	 	if(holdings[selection][1]<=0)
       	 		return false;
            this.cash+=prices[selection][0]*holdings[selection][1]/100; 	
            holdings[selection][0]=0;
            holdings[selection][1]=0;
     	   
            String text1 = formatText(
                    tradeTexts[5],
                    playerName,
                    names[selection], null);
    		messageBox.start(text1, null, 2);
        	if(moveKind==1)
        		startCooldown();
        	else
        	{
        		state = STATE_MOVE; 
        		stepCounter=0;
        	}
            board.markDirty();
            return true;
        case 3:  // 走啦
        	subState=0;
        	
        	if(moveKind==1)
        		startCooldown();
        	else
        	{
        		state = STATE_MOVE; 
        		stepCounter=0;
        	}            
            return true;
        case 4: // 返回状态继续
        	subState=0;
        	return true;
        	 
        }
        return false;
    	
    }
    
    /**
     * Returns the first other active player standing on this cell, or null.
     */
    private TycoonPlayer findPlayerOnCell()
    {
    	for(int i=0;i<players.length;i++)
    	{
    		if(players[i]==this) continue;
    		if(players[i].isOver()) continue;
    		if(players[i].cellX==cellX&&players[i].cellY==cellY) return players[i];
    	}
    	return null;    	
    }
    /**
     * Mood cost shrinks as the level rises: base 40 costs 40 * 5 / 5 = 40 at level 1 and 40 * 5 /
     * 10 = 20 at level 6, never below 1. Level 0 or an unknown kind returns 999, above the mood
     * cap of 100, so such skills can never be used.
     */
    int getSkillCost(  int kind  )
    {
    	
    	if(kind>=0&&kind<skillCosts.length)
    	{
    		if(skillLevels[kind][0]>0)
    		{
    		int value=skillCosts[kind]*5/(4+skillLevels[kind][0]);
    		
    		if(value<1) value=1;
    		return value;    		
    		}
    		else
    		{
    			return 999;
    		}	
    	}
    	else	
    	return 999;
    }
    /**
     * Checks mood first, then the situation the skill needs; kinds 0 and 6 need only mood.
     */
    private boolean canUseSkill(int kind){
    	if(mood<getSkillCost(kind))
    		return false;
    	switch(kind)
    	{
    	case 1: // 养家糊口
    		return board.isNearRoad(cellX, cellY);
    	case 2: // 巧取豪夺
    		{
    			// Taking a rival's neighbouring lot requires cash of at least its value plus
    			// cumulativeCost for its stage; useSkill then pays that price divided by the skill
    			// level.
    			int lot = board.findNeighbor(cellX,
                        cellY, targetCell);
    			if(lot<0) return false;
    				int value =board.getOwner(lot);
    				if(value==0||value==this.playerNumber)
    					return false;
    				int price=board.getValue(lot);
    			 	int bonus=board.getStage(lot);
    			 	price+=board.cumulativeCost(price,bonus);
    			 	if(this.cash<price) return false;
    				
    			 	break;    			
    		}
    	case 3: // 暴风骤雨
    	{
    		int lot = board.findNeighbor(cellX,
                    cellY, targetCell);
			if(lot<0) return false;
				int value =board.getOwner(lot);
				if(value==0||value==this.playerNumber)
					return false;
				
			int bonus=board.getStage(lot);
			if(bonus<=0) return false; // 没有房屋不能拆
			break;    			
		}
    	case 5: // 妙手空空
    	{
    		// 同一格的其他玩家要有足够的钱
    		TycoonPlayer other=findPlayerOnCell();
    		if(other==null) return false;
    		if(other.cash<2000) return false;
    		break;    			
		}
    	case 4: // 苦口婆心
    	{
    		// 同一格要有其他玩家
    		TycoonPlayer other=findPlayerOnCell();
    		if(other==null) return false;
    		
    		break;    			
		}
    	}
    	return true;
    }
    
    /**
     * Pays the mood cost and applies the effect, with every branch setting the next state. The use
     * is then counted, the skill may level up, and the combined text is shown.
     */
    private void useSkill(int kind)
    {
    	String text1 = "";
    	  String text2 = "";
    	  mood-=getSkillCost(kind);
    	  if(mood>100){
    	  state = STATE_DECIDE;
    	  return;
    	  }
    	 int level=skillLevels[kind][0]; // 等级
    	 
    	 switch(kind)
    	 {
    	 case 0: // 太空步
			 // Walks exactly the chosen number; the text shows spaceWalkSteps + 1 as the cells
			 // walked.
			 rollValue=spaceWalkSteps;
			 text1=(spaceWalkSteps+1)+"";
			 state = STATE_MOVE;  
	         stepCounter = 0;
             break; 
         case 1:  // 养家糊口
             // Earns a random 0 to 399 plus 200 per level: level 2 gives 400 to 799.
             int value =Math.abs(board.nextRandom()) % 400 + 200 * level;
 		     cash+=value;
 		     text1+=value;
			state = STATE_DECIDE;
            break;
    	 case 2: // 巧取豪夺
    		 int lot=board.findNeighbor(cellX,cellY, targetCell);
    		int idx=board.getOwner(lot);
    		 int price=board.getValue(lot);
    		 int bonus=board.getStage(lot);
    		 price+=board.cumulativeCost(price,bonus);  
    		 // The owner receives the price divided by the skill level: price 3000 at level 3 pays
    		 // 1000.
    		 int unit=price/level;
    		 cash-=unit;
    		 players[idx-1].cash+=unit;
    		 board.setOwner(targetCell[0],targetCell[1],playerNumber);
    		 text1=players[idx-1].getPlayerName();    		 
    		 state = STATE_DECIDE;    		 
    		 break;
    	 case 3: // 暴风骤雨
    		 int flattened = board.findNeighbor(cellX,
                     cellY, targetCell);
			 // Calls advanceStage with true on the neighbouring lot, where the upgrade path passes
			 // false; the owner is read afterwards only for the message.
			 board.advanceStage(targetCell[0], targetCell[1], true);
			 idx = board.getOwner(flattened);
			 text1=players[idx-1].getPlayerName();    		 
    		 state = STATE_DECIDE;    
			 break;
		 case 4: // 苦口婆心
			 TycoonPlayer player =findPlayerOnCell();
			 // Sends the other player travelling for a random 0 to 3 turns plus the level, each
			 // turn adding 10 mood up to 100; decideAction spends those turns.
			 int turns=Math.abs(board.nextRandom()) % 4+level;
			
			 player.pendingTurns+=turns;
			 player.mood+=turns*10;
			 if(player.mood>100) player.mood=100;
	   		 text1=player.getPlayerName();
	   		 text2+=turns;
	   		 state = STATE_DECIDE;
			 break;
		 case 5: // 妙手空空
			 player =findPlayerOnCell();
			  // Takes a random 0 to 1799 plus 600 per level from the player on this cell.
			  value =Math.abs(board.nextRandom()) % 1800 + 600*level;
			  this.cash+=value;
			  player.cash-=value;
			  state = STATE_DECIDE;
		   	  text1=player.getPlayerName();
		   	  text2+=value;
		   	  
			 break;
		case 6: // 欺行霸市
			 // Grants rent immunity for a random 0 to 3 turns plus the level; STATE_PAUSE
			 // decrements it at the end of each turn.
			 this.lockTurns=Math.abs(board.nextRandom()) % 4+level;
			 
		   	 state = STATE_DECIDE;
		   	 text1=this.lockTurns+"";
			 break;	 
    	 }
    	
    	String text = formatText(menuItems[kind][1], playerName, text1,text2);
    	skillLevels[kind][1]+=1;
    	int target=(skillLevels[kind][0]+1);
    	
    	// 使用次数足够后技能升级
    	if(skillLevels[kind][1]>target*target)
    	{
    		skillLevels[kind][0]+=1;  
    		skillLevels[kind][1]=0;
    		text+=formatText(skillUpText,playerName,menuItems[kind][0],null);
    	}
        messageBox.start(text,
         null, 3);
      
    	 
    }
    
    /**
     * Called on each other player with the mover as the argument. It fires when the mover stands
     * on this player's cell and is this player's chosen partner, shows a random conversation line
     * and counts the encounter on this player.
     */
    private boolean tryNeighborEvent(TycoonPlayer player)
    {  
    	if(dialogLines==null||isOver()) return false;  		
    	// 与指定的对手在同一格相遇时触发对话
        if (cellX == player.cellX
                && cellY == player.cellY&&partner==player.playerNumber)
        {
        	encounterCount++;
            int randVal = Math.abs(board.nextRandom())
                    % dialogLines.length;
            messageBox.start(dialogLines[randVal], 
                    null, 3);

            return true;
        }
        return false;
    }
    
    
    private void applyChanceEvent()
    { // 随机的机会事件
    
    	String text="";
    	// Draws 0 to 6 for six events and folds 6 onto the last, so the skill lesson comes up
    	// twice as often as each other event.
    	int kind=Math.abs(board.nextRandom()) % (eventTexts.length+1);
    	if(kind> eventTexts.length-1)
    	{
    		kind=	eventTexts.length-1; 		
    	}
    	switch(kind)
    	{
    	case 0: // 外出旅游
    		// Travel lasts 1 to 4 turns and restores 20 mood per turn, capped at 100.
    		int turns=Math.abs(board.nextRandom()) % 4+1;
    		this.pendingTurns=turns;
    		mood+=20*turns;
    		if(mood>100)
    			mood=100;
    		text+=turns;
    		break;
    	case 1: // 意外之财
    	
			// The gain and loss cases take the remainder before Math.abs, then add 100 and scale
			// by the price level; both also deduct the 100 paid to the fortune teller in the text.
			int value =(Math.abs(board.nextRandom() % 2000) + 100) * board.getPriceLevel();	
			cash += value;
			cash -= 100;
    		text+=value;
			
    		break;
    	case 2: // 车祸
    		value =(Math.abs(board.nextRandom() % 2000) + 100) * board.getPriceLevel();	
			cash -= value;
    		
			cash -= 100;
    		text+=value;
			
    		
    		break;
    	case 3: // 何首乌
    		mood=100;
    		break;    		
    	case 4: // 乱吃偏方
    		mood=0; 
    		break;
    	case 5: // 盖茨教技能
    		
    		// Raises a random skill by one level, which can make a level-0 skill usable.
    		int idx=Math.abs(board.nextRandom()) % skillLevels.length; 
    		skillLevels[idx][0]++;
    		text=menuItems[idx][0];
    		break;
   		
    	}
    	
    	String message = formatText(eventTexts[kind], playerName, text,null);
    	messageBox.start(message, null,  3);
    	startCooldown(); 
    	
    }
    
    /**
     * Handles the final cell of a walk. An encounter conversation takes priority and ends the
     * turn; otherwise the building type decides: -1 land, 1 stock market, 2 finance event, 3
     * chance event. Any other type leaves the state in STATE_MOVE, where the negative rollValue
     * check in advanceMove ends the turn.
     */
    private void resolveCell(GameController gameController)  {
        for(int i=0;i<players.length;i++)
        {
        	if(players[i] == this) 
        		continue;
        	// The mover is passed to each other player, whose own partner and dialog lines decide
        	// whether a conversation fires.
        	if(players[i].tryNeighborEvent(this))
        	{	
        		startCooldown();
        		return;
        	}
        }
        switch (board.getBuildingType(cellX,
                cellY))
        {
        case -1:
            landOnCell(gameController);
            break;
        case 1:
            // Stopping on a stock cell sets moveKind 1, so trading ends the turn afterwards.
            moveKind=1; 
        	tradeStocks();
            break;
        case 2:
        	applyCashEvent();           
            break;
        case 3:        	
        	applyChanceEvent();
            break; 
        }
    }

    /**
     * Advances this player by one tick and returns whether the screen should be redrawn. An ended
     * or inactive seat is parked at -1 and returns false. Every other active state makes the
     * camera follow the sprite, and its result is the default return value.
     */
    boolean update(GameController gameController,GameScreen screen)
    {
        if (state == STATE_ENDED||state == -1)
        {
            state = -1;
            return false;
        }
        boolean finished = false;
        // STATE_START skips camera following, since the position is only set by beginTurn.
        if (state != STATE_START)
        {
            finished = board.centerCamera(spriteX, spriteY);
        }
        switch (state)
        {       
        case STATE_START:
            beginTurn(gameController);
            finished = true;
            break;
        case STATE_DECIDE:
            decideAction(gameController,screen);
            finished = true;
            break;
        case STATE_MOVE:           
            advanceMove(gameController);
            finished = true;
            break;
        
        case STATE_DIALOG:
            switch (popup.pollResult())
            {
            // A yes charges lastPrice and takes the lot, then falls through to the no case, so
            // both answers end the turn.
            case DialogBox.CHOICE_YES:
            	this.cash-=lastPrice;
            	board.setOwner(targetX, targetY,this.playerNumber);
            case DialogBox.CHOICE_NO:
            	startCooldown();
                finished = true;
                break;
            // Only repaints; the dialog keeps waiting for an answer.
            case DialogBox.STATE_REDRAW:
                finished = true;
            	break;
            default:
            	
            }
            break;
        case STATE_PAUSE:
            if (stepCounter > 0)
                stepCounter--;
            else
            {
            
            	state = STATE_DECIDE;
                // Prepares the next turn: a dice countdown of 10 plus a draw modulo 4, and a fresh
                // dice value from 0 to 5. The turn is handed on only while cash is positive; a
                // player at zero or below keeps the turn so decideAction can end the seat and pass
                // the turn itself.
                stepCounter = board.nextRandom() % 4 + 10;
                rollValue =Math.abs(board.nextRandom()) % 6;
            	if(this.lockTurns>0)
            	{
            		this.lockTurns--;
            	}
            	if(cash>0)
            	{
            
            	gameController.nextPlayer();
            	}
            	finished=true;
            	
            }
            break;
        case STATE_RESULT:
        	switch (popup.pollResult())
            {
            // Same pattern as the purchase dialog: a yes pays and builds one stage, then falls
            // through to end the turn.
            case DialogBox.CHOICE_YES:
            	this.cash-=lastPrice;
            	board.advanceStage(targetX, targetY,false);
            case DialogBox.CHOICE_NO:
            	startCooldown();
                finished = true;
                break;
            case DialogBox.STATE_REDRAW:
                finished = true;
            	break;
            default:
            	
            }
            break;
        
        case STATE_TRADE:
        	if(handleTrade())
        	{           
        		finished=true;
        	}             
            break;
        case STATE_MENU:
        	if(handleMenu())
                { 
            	finished=true;
                }
        	break;
        }
        return finished;
    }

    /**
     * Returns the seat to inactive, clearing travel, rent immunity, encounters and message tables
     * and refilling mood. With resetSkills, the levels go back to this player number's row of
     * startSkillLevels and the use counts to 0.
     */
    void reset(boolean resetSkills)
    { 
    	
        
        popup.reset();
        if(resetSkills)
        {
        
        for(int i=0;i<skillLevels.length;i++)
        {
        	skillLevels[i][0]=startSkillLevels[playerNumber-1][i];
        	skillLevels[i][1]=0;
        }        
       }
        partner=0;
        this.direction=-1;
        state=-1;
        messages=null;
        this.dialogLines=null;
        this.encounterCount=0;
        this.pendingTurns=0;        
        this.lockTurns=0;
        mood=100;        
        
    }

    /**
     * Draws the name tag in the top left with the dice icon beside the name. rollValue picks the
     * icon from the horizontal strip, so the dice appear to spin while stepCounter is above 4.
     */
    private void drawNameTag(Graphics g)
    {
        Font font2 = g.getFont();
        String text = playerName;

        int textLen = font2.stringWidth(text);

        int iconSide = diceIcon.getHeight();
        int wid = 3 + textLen + iconSide + 3;
        int dlogHei = font2.getHeight() + 4;
        if (dlogHei < iconSide + 4)
        {
            dlogHei = iconSide + 4;
        }

        popup.drawButton(1, 1, wid, dlogHei, g, text, 
				true, false,true);       

        // 按剩余步数显示图标帧
        int col = textLen + 5;
        int y = (dlogHei - iconSide) / 2 + 1;
        g.setClip(col, y, iconSide, iconSide);
        g.drawImage(diceIcon, col - rollValue * iconSide, y, Graphics.TOP
                | Graphics.LEFT);
        g.setClip(0, 0, GameCanvas.screenWidth,
                GameCanvas.screenHeight);
    }
    
    int getState()
    {
    	return state;
    }
    
    /**
     * Full-screen skill menu showing each skill's name, mood cost and level, with the space walk
     * row showing the chosen step count. Unusable skills are greyed out, and costs above 100 (the
     * 999 value) show as "---".
     */
    private void drawMenu(Graphics g)
    {
        int lineH = font.getHeight() + 2;
        // 标题
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.screenWidth,
                GameCanvas.screenHeight);

        popup.drawButton(0, 0, GameCanvas.screenWidth,
                lineH + 2, g, null,
                        true, false, false);
        int wid=GameCanvas.screenWidth/5;
        int x = 0;
        for (int j = 0; j < skillColumns.length; j++)
        {
            g.setColor(0xffffff);
            g.drawString(skillColumns[j], x + 1 + 2+wid*2*j, 2, Graphics.TOP
                    | Graphics.LEFT);
            g.setColor(0x000000);
            g.drawString(skillColumns[j], x + 2 +wid*2*j , 1, Graphics.TOP
                    | Graphics.LEFT);

        }

        int tox = x;
        int toy = 0 + lineH + 2;
        // Scrolls so the selected row stays about four rows above the bottom: the first drawn row
        // is selection + 4 minus the rows that fit, never below 0.
        int start = selection+4-GameCanvas.screenHeight/
        lineH;
        if(start<0) start=0;
        
        
        for (int i = start; i < menuItems.length; i++)
        {
            if (i == selection)
            {
                g.setColor(0xFFFFAF);
                g.drawRect(0, toy, GameCanvas.screenWidth-1, lineH-1);
            }
            g.setColor(canUseSkill(i)?0xFFFFEF:0x7F7F7F);
            if(i==0)
	            g.drawString(menuItems[i][0]+"("+(spaceWalkSteps+1)+")",  tox + 0, toy + 1,
	                    Graphics.TOP | Graphics.LEFT);
	        else
	            g.drawString(menuItems[i][0],  tox + 0, toy + 1,
                        Graphics.TOP | Graphics.LEFT);
            
            if(getSkillCost(i)>100)
            	 g.drawString("---", tox +wid*2+10, toy + 1, Graphics.TOP
                         | Graphics.LEFT);
            else            
            	g.drawString(getSkillCost(i)+"", tox +wid*2+10, toy + 1, Graphics.TOP
                    | Graphics.LEFT);
            
            g.drawString(skillLevels[i][0]+"", tox +wid*4+5, toy + 1, Graphics.TOP
                    | Graphics.LEFT);
            toy += lineH;           

        }
        
        tox = (GameCanvas.screenWidth) / 2;
        toy = GameCanvas.screenHeight - lineH - 3;
   
        String yes = "干吧";
        
        {
            int len = font.stringWidth(yes) + 8;
            int space = (GameCanvas.screenWidth - 2 * len) / 4;
           
            // The use button appears only when the selected skill can be used; the leave button is
            // always drawn.
            if (this.canUseSkill(selection))
            popup.drawButton(tox - len - space, toy, len, lineH + 2,
                    g, yes, true, true,true);
            
          
             popup.drawButton(tox + space, toy, len, lineH + 2,
             g, "走啦", true, true,true);
           
        }

    }

    /**
     * Returns the value for stats row kind, matching categoryNames: 0 or unknown is cash, 1 land
     * count, 2 total house stages, 3 stock value, 4 mood, 5 encounters, and 6 cash plus land value
     * plus stock value.
     */
    int getStat(int kind){
    	switch(kind)
    	{
    	case 1: // 土地
    		return board.countOwned(this.playerNumber);
    	case 2: // 房产
    		return board.sumStagesOfOwner(this.playerNumber);  
    	case 3: // 股票市值
    		int assets=0;
    		int[][] prices = board.getPrices();
        	for(int i=0;i<holdings.length;i++)
        	{
        		if(holdings[i][1]>0)
        		{
        			assets+=prices[i][0]*holdings[i][1];
        		}
        	}
        	// Dividing once at the end keeps the fractions that the per-row division in case 6
        	// drops.
        	return assets/100;
    	case 4: // 体力
    		return mood;
    	case 5: // 相遇次数
    		return encounterCount;
    	case 6: // 总资产
    		int total=cash+ board.sumValueOfOwner(this.playerNumber);
    		prices = board.getPrices();
        	for(int i=0;i<holdings.length;i++)
        	{
        		if(holdings[i][1]>0)
        		{
        			total+=prices[i][0]*holdings[i][1]/100;
        		}
        	}
    		return total;
    	default:
    		return this.cash;	
    	}
    	
    }
    /**
     * Full-screen comparison table of up to three active players, one column each after the label
     * column.
     */
    void drawStatsTable(Graphics g)
    {
        int lineH = font.getHeight() + 2;
        // 标题
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.screenWidth,
                GameCanvas.screenHeight);

        popup.drawButton(0, 0, GameCanvas.screenWidth,
                lineH + 2, g, null,
                        true, false, false);
        int x = 2;
        int cols=0;
        TycoonPlayer[] temp={null,null,null};
        for(int i=0;i<players.length;i++)
        {
        	if(players[i].isOver()) continue;
        	temp[cols++]=players[i];
        	// Only three columns are kept; any further active players are not shown.
        	if(cols>=temp.length) break;
        }
        int wid=GameCanvas.screenWidth/(cols+1);
        String name=""; 
        for (int j = -1; j <cols; j++)
        {
        	name=j==-1?"种类":temp[j].getPlayerName();
            g.setColor(0xffffff);
            g.drawString(name, x + 1 , 1+1, Graphics.TOP
                    | Graphics.LEFT);
            g.setColor(0x000000);
            g.drawString(name, x , 1, Graphics.TOP
                    | Graphics.LEFT);
            x += wid;
        }

        int toy = 0 + lineH + 2;
        String text="";
        
        for(int k=0;k<TycoonPlayer.categoryNames.length;k++)
        {
        	 if (k % 2 == 0)				 
     		{
                 g.setColor(0xffffff);
     		}
	        else
	        {
	        	g.setColor(0xFFFFAF);	            
	     	} 
	        g.drawString(TycoonPlayer.categoryNames[k] , 2, toy, Graphics.TOP | Graphics.LEFT);
	        x=wid+2;	        
	        for(int j=0;j<cols;j++)
	        {
	        	int value=temp[j].getStat(k);
	        	// Values above 10000 are shown in units of 万 with one decimal: 123456 gives 12.3万.
	        	if(value>10000)
	        	text=(value/10000)+"."+(value%10000)/1000+"万";
	        	else
	        	text=value+"";
	        	g.drawString( text, x, toy, Graphics.TOP | Graphics.LEFT);
	        	x += wid;
	        }
	        toy+=lineH;
        }

    }
   
    /**
     * Full-screen stock screen listing each company's price, change and holding, followed by the
     * cash box and buttons; it reads the same selection that handleTradeInput moves.
     */
    private void drawTradeScreen(Graphics g)
    {
        int lineH = font.getHeight() + 2;
        int[][] prices = board.getPrices();
    	String[] names = board.getDistrictNames();
        // 标题
    	g.setColor(0);
	    g.fillRect(0, 0, GameCanvas.screenWidth,
                GameCanvas.screenHeight);
	    popup.drawButton(0, 0, GameCanvas.screenWidth,
                lineH + 2, g, null,
                        true, false, false);
        int wid=GameCanvas.screenWidth/4-1;
        int x = 0;
        for (int j = 0; j < stockColumns.length; j++)
        {
            g.setColor(0xffffff);
            g.drawString(stockColumns[j], x + 1 + 2+wid*j, 2, Graphics.TOP
                    | Graphics.LEFT);
            g.setColor(0x000000);
            g.drawString(stockColumns[j], x + 2 +wid*j , 1, Graphics.TOP
                    | Graphics.LEFT);

        }

        int tox = x;
        int toy = 0 + lineH + 2;
         
        // Scrolls the same way as drawMenu, but counts the rows below the header.
        int start = selection+4-
        (GameCanvas.screenHeight-lineH)/ lineH;
        int y=toy;
        if(start<0) start=0;
        for (int i = start; i < holdings.length; i++)
        {
            
            if (i == selection)
            { 
                g.setColor(0xFFFFAF);
                g.drawRect(0, y, GameCanvas.screenWidth-1, lineH-1);
            }
            // 红涨绿跌
            if(prices[i][2]/10 ==0)            	
            {
            	g.setColor(0xFFFFFF);
            }
            else
            {
            	g.setColor(prices[i][2]>0?0xFF3F3F:0x3FFF3F); 
            }            	
            g.drawString(names[i],tox+0,y+1,Graphics.TOP|Graphics.LEFT);            
            g.drawString(formatMoney(prices[i][0]),tox+wid,y+1,Graphics.TOP|Graphics.LEFT);
            g.drawString(formatMoney(prices[i][2])+"%",tox+wid*2+2,y+1,Graphics.TOP|Graphics.LEFT);
               
            if(holdings[i][1]>0)
            {
            // Holding column: shares held, then the average purchase price.
            g.drawString(holdings[i][1]+"/"+formatMoney(holdings[i][0]),
            		tox+wid*3,y,Graphics.TOP|Graphics.LEFT);
            }            			
            
            y+=lineH;           

        }
        tox = (GameCanvas.screenWidth) / 2;
        toy = GameCanvas.screenHeight - lineH * 2 - 6;
        String text="现金:"+cash;
        int dlogWidth=font.stringWidth(text)+4;
        int ox=GameCanvas.screenWidth - dlogWidth-4;
        g.setColor(0x00);
 		g.fillRect(ox, toy, dlogWidth, lineH);
 		g.setColor(0xffffff);
 		g.drawRect(ox, toy, dlogWidth, lineH);
         g.setColor(0xFFFF7F);
         g.drawString(text, ox+2, toy+1, Graphics.TOP | Graphics.LEFT);
        
        toy=toy+lineH+2;
        {
            String yes="买进";
            int len = font.stringWidth(yes) + 8;
            int space = (GameCanvas.screenWidth - 2 * len) / 4;            
            // The buy button appears only when cash exceeds the cost of 50 shares; the second
            // button sells when shares are held and otherwise leaves.
            if(this.cash>prices[selection][0]/2)
                popup.drawButton(tox - len - space, toy, len, lineH + 2,g, yes, true, true,true);             
            popup.drawButton(tox + space, toy, len, lineH + 2, g,holdings[selection][1]>0?"卖出":"走啦",true,true,true);
            toy+=lineH;
        }

    }

    
   
	/**
	 * Translates a key into a subState for handleTrade: codes -7 and -4 sell when shares are held
	 * and leave otherwise, -6 and -3 buy, and -2 and -1 move the selection down and up within the
	 * rows.
	 */
	private void handleTradeInput(int keyCode) {
        switch (keyCode)
        {        		
        	case -7:
        	case -4:
        		if(holdings[selection][1]>0)
        		{
        			subState=2;
        		}
        		else
        		{
        			subState=3;
        		}
        		break;
        	case -6:
        	case -3:            		
        		subState=1;
        		break;	
        	case -2:
        		if(selection+1<holdings.length)
        		{
        			selection+=1;
            		subState=4;
        		}
        		break;
    		case -1:
        		if(selection>0)
        		{
            		selection--;
            		subState=4;
        		}
        		break;
        }
	}
/**
 * Same idea for the skill menu: -6 uses and -7 leaves. On the space walk row, -4 and -3 instead
 * cycle the step choice through 0 to 5 with wraparound; on other rows, -3 uses and -4 leaves.
 */
private void handleMenuInput(int keyCode) {
        switch (keyCode)
        {        		
        	case -7:
        		subState=2;
        		break;
        	case -6:
        		subState=1;
        		break;
        	case -4:	
        		if(selection==0)
        		{
        			spaceWalkSteps+=1;
        			if(spaceWalkSteps>5)
        			{
        				spaceWalkSteps=0;        				
        			}
        			subState=4;
        		}
        		else
        		{
        			subState=2;
        		}
        		break;        		             		
        	case -3:
        		if(selection==0)
        		{
        			spaceWalkSteps-=1;
        			if(spaceWalkSteps<0)
        			{
        				spaceWalkSteps=5;        				
        			}
        			subState=4;
        		}
        		else
        		{
        			subState=1;
        		}
        		break;
        	case -2:
        		if(selection+1<menuItems.length)
        		{
        			selection+=1;
            		subState=4;
        		}
        		break;
    		case -1:
        		if(selection>0)
        		{
            		selection--;
            		subState=4;
        		}
        		break;
        }
	}
	/**
	 * Ignored for computer players. During the decide phase, key -7 opens the skill menu unless
	 * the player is travelling; any other key stops the dice by setting stepCounter to 4, after
	 * which decideAction counts down and starts walking.
	 */
	void onKey(
	        int keycode)
	{
	    if (!isComputer)
	    {
	        switch (state)
	        {
	        case STATE_DECIDE:
	        		if(keycode==-7&&pendingTurns<=0) // 旅游中不能使用技能
	        		{
	        		state= STATE_MENU; 
	        		selection=0;
	        		subState=4;	        		
	        		break;
	        		}
	        		stepCounter=4;
	            break;
	        case STATE_DIALOG:
	        case STATE_RESULT:
	            popup.onKey(keycode);
	            break;
	        
	        case STATE_TRADE:
	        	handleTradeInput(keycode);
	            break;
	        
	        case STATE_MENU:
		        	handleMenuInput(keycode);
		            break;
	       
	        }
	    }
	}
	        
	/**
	 * Copies text, replacing <M>, <T> or <K> with own, targetText or targetText2 and dropping the
	 * code when that argument is null. Every '<' followed by at least two characters consumes
	 * three characters. For example, "地价<T>，购买？" with targetText "3000" gives "地价3000，购买？".
	 */
	private String formatText(String text,String own,String targetText,String targetText2) {
        String result = "";
        for (int i = 0; i < text.length(); i++)
        {
            char ch = text.charAt(i);
            if (ch == '<' && i + 2 < text.length())
            {
                if (text.charAt(i + 2) == '>')
                {
                    char code = text.charAt(i + 1);
                    if (code == 'M')
                    {
                        if (own!= null)
                            result += own;
                    }
                    else if(code =='K')
                    {
                        if (targetText2 != null)
                            result += targetText2;
                    }
                    else if (code == 'T')
                    {
                        if (targetText != null)
                            result += targetText;
                    }
                }
                i += 2;
            }
            else
            {
                result += ch;
            }
        }
        return result;
    }

	/**
	 * Applies the action queued by handleMenuInput: 1 uses the selected skill if allowed, 2
	 * returns to the decide phase, and 4 only redraws. Returns true when the screen changed.
	 */
	private boolean handleMenu() {
		switch(subState)
        {
        case 0:
        	return false;
        	
        case 1:  // 干吧
        	if(!this.canUseSkill(this.selection))
        		return false;
        	
        	this.useSkill(selection);
            board.markDirty();
            return true;
        case 2:  // 走啦
        	state = STATE_DECIDE;
        	board.markDirty();
        	return true;
        case 4: // 返回状态继续
        	subState=0;
        	return true;
        	 
        }
        return false;
		
	}
	
}
