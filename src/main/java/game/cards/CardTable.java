/*
 * Runs one client's view of a multi-seat card betting hand on a MIDP canvas. onMessage sends
 * server command 601 to onPlayAction, which applies one seat's move, and command 25 to
 * restoreState, which rebuilds the whole table; startRound sets up the opening deal. The per-seat
 * arrays hands, seatStatus, usedCoins and canUseCoins are written by those handlers and read by
 * the paint methods and by buildOptions. Keys and pointer move a selection through the option bar
 * (client state 102) or the bet menu (104), and a choice ends in sendAction, which sends command
 * 601 and gives up the turn. A Timer started by startTimer ticks every 200 ms to count down
 * popups, slide the option bar in and request repaints; initLayout has to run first because it
 * allocates the arrays that resetState and the handlers use.
 */
package game.cards;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.BaseCanvas;
import game.GameBase;
import game.GameConfig;
import game.UrlParams;

/**
 * 对战的游戏桌.
 *
 */
public final class CardTable extends GameBase {
	
	/**
	 * 每个座位的手牌
	 */
	Vector hands[];
	/**
	 * 每个座位的游戏状态
	 */
	static int seatStatus[];
	
	/**
	 * 各座位的位置
	 */
	int seatPositions[][];
	
	/**
	 * 按钮的窗口大小
	 */
	static int buttonWidth, buttonHeight;
	
	/**
	 * 按钮y位置
	 */
	static int buttonY;
	/**
	 * Top-left corner of the bet menu image imageMa, centred on screen by initLayout; every
	 * betButtons rectangle is an offset from this point.
	 */
	static int menuX,menuY;
	/**
	 * 下注区域的按钮范围
	 */
	static int betButtons[][];
	
	/**
	 * Card face sheet laid out as 7 columns by 4 rows; loadImages derives cardWidth and cardHeight
	 * from its size and paintCard picks cells from it.
	 */
	static Image imageCards;
	static Image imageCardBack;
	static Image imageButton;
	static Image imageMa;
	/**
	 * Hand marker drawn centred on the bet menu button at betIndex.
	 */
	static Image imageEnableHand;
	
	/**
	 * Coins each seat can still put in; every call, raise or all-in moves coins from this array
	 * into usedCoins.
	 */
	int canUseCoins[];
	/**
	 * Coins each seat has put into this hand; their sum is the pot that paintCoins and
	 * getPendingCoins report.
	 */
	int usedCoins[];
	int cardWidth;
	/**
	 * Stays 0 until loadImages succeeds, and initLayout reads it for buttonY and the bottom seat
	 * row, so the layout depends on the image load.
	 */
	int cardHeight = 0;
	
	/**
	 * Option codes kept as the strings "0" to "3", parsed back with Integer.parseInt both for
	 * choosing and for picking the button image cell.
	 */
	Vector options;
	
	/**
	 * optionIndex indexes options in state 102; betIndex indexes the five betButtons rows in state
	 * 104.
	 */
	int optionIndex;	
	int betIndex;
	/**
	 * The option bar enters from the right edge: scrollX is its left edge and scrollSpeed the
	 * pixels it moves left per timer tick, 0 once it has settled.
	 */
	int scrollSpeed;
	int scrollX;
	
	/**
	 * Coins the player adds on top of usedCoins in the bet menu; a confirmed raise sends betAmount
	 * + usedCoins as the new total.
	 */
	int betAmount;
	/**
	 * Stays -1 until startRound or restoreState reads the dealer seat from a message.
	 */
	int dealerIndex = -1;
	/**
	 * Total stake a seat needs to be level with the table: 4 after the ante, raised by code 1 and
	 * set to 54 by an all-in.
	 */
	int currentBet;
	/**
	 * Betting round; after a full deal each hand holds round + 1 cards, and maxBetSteps caps
	 * stakes by it.
	 */
	int round;
	/**
	 * Copy of timeLeft taken whenever the countdown is reset, so getPendingCoins can measure how
	 * much of the current turn has run.
	 */
	int lastTimeLeft = 0;
	
	/**
	 * 游戏结束了吗?
	 */
	boolean gameOver;
	
	/**
	 * 获胜者
	 */
	static int winnerIndex;
	/**
	 * Set by sendAction and cleared when the server echoes this seat's move; while set, paintTimer
	 * and the bet menu draw nothing.
	 */
	boolean actionSent;
	
	/**
	 * Timer and task are static, so one countdown is shared by all instances; startTimer cancels
	 * the previous pair before scheduling a new one.
	 */
	static Timer timer;
	static TimerTask timerTask;
	
	/**
	 * Set by loadImages when a card is at least 25 px wide; picks the overlapped hand layout and
	 * moves names and the top-seat timer.
	 */
	boolean largeCards = false;
	String popupText = "";
	/**
	 * 字符弹出的剩余时间
	 */
	int popupTimer = 0;
	/**
	 * Seat whose side of the screen the popup is drawn on; -1 after a reset.
	 */
	int popupSeat;
	boolean painting = false;
	/**
	 * Countdown start value; startRound and restoreState replace it with the server's
	 * ChuPaiMaxDelay.
	 */
	static int maxDelay = 66;
	/**
	 * Every image path in loadImages is built from the resource prefix set here.
	 */
	public CardTable() {
		//应该就是取当前目录 ：/g/，资源文件都在这个目录下
		GameBase.resourcePath = "/g/";
	}
	
	/**
	 * Allocates the per-seat arrays and loads the images, then computes the fixed screen geometry:
	 * option bar row, seat anchors for four screen sides, and the bet menu hit boxes.
	 */
	public final void initLayout() {
		//每个人都有自己的牌
		hands = new Vector[GameConfig.seatCount];
		options = new Vector();
		for ( int i = 0; i < hands.length; ++i ) {
			hands[i] = new Vector();
		}
		//下注按钮
		betButtons = new int[5][4];
		//每人能用的金币数
		canUseCoins = new int[GameConfig.seatCount];
		//每人已经使用的金币数
		usedCoins = new int[GameConfig.seatCount];			
		// A failed load is only printed and the layout goes on; cardHeight and cardWidth then keep
		// their earlier values.
		try{
			loadImages();
		}catch( Exception e ) {
			System.out.println("e="+e.toString());
		}
		
		//初始化每个玩家状态
		seatStatus = new int[GameConfig.seatCount];
		//建议图片的大小
		buttonWidth = 17;
		buttonHeight = 17;
		// Puts the option bar just above the bottom hand: for example screenHeight 320 and
		// cardHeight 30 give 320 - 30 - 6 - 17 = 267, lifted further by the soft button height on
		// touch screens.
		buttonY = BaseCanvas.screenHeight - cardHeight - 6 - buttonHeight;
		if ( BaseCanvas.hasPointer ) {
			buttonY -= GameBase.softButtonHeight;
		}

		//座位位置
		seatPositions = new int[4][2];
		menuX = (BaseCanvas.screenWidth - imageMa.getWidth()) / 2;
		menuY = (BaseCanvas.screenHeight - imageMa.getHeight()) / 2;
		int ty = 0;
		if ( BaseCanvas.hasPointer ) {
			ty = GameBase.softButtonHeight;
		}
		// The indices here are screen sides, not seats: 0 bottom, 1 right, 2 top, 3 left, the same
		// relative location that the paint methods compute from mySeat.
		seatPositions[2][0] = (BaseCanvas.screenWidth - GameBase.avatarSheetWidth / 40) / 2 - cardWidth * 2 - 13;
		seatPositions[2][1] = 3;
		// The bottom row sits 3 px above the screen edge less one card height, and is lifted by
		// the soft button height on touch screens.
		seatPositions[0][1] = BaseCanvas.screenHeight - 3 - cardHeight - ty;
		// The left and right seats share one y, centred on the avatar height.
		seatPositions[1][1] = seatPositions[3][1] = BaseCanvas.screenHeight / 2 - GameBase.avatarSize / 2;
		seatPositions[1][0] = BaseCanvas.screenWidth - 3 - GameBase.avatarSheetWidth / 40 - cardWidth * 2 - 13;
		seatPositions[3][0] = 3 + GameBase.avatarSheetWidth / 40 + 5;
		
		//菜单的下注区
		betButtons[0][0] = menuX + 20;
		// Each row is {x, y, width, height}. adjustBet reads rows 0 and 1 as +1 and +10, row 2 as
		// reset to the minimum, row 3 as confirm and row 4 as back, with the top two and bottom
		// three forming two rows of the menu.
		betButtons[0][1] = menuY + 24;
		betButtons[0][2] = 25;
		betButtons[0][3] = 23;
		betButtons[1][0] = menuX + 50;
		betButtons[1][1] = menuY + 24;
		betButtons[1][2] = 25;
		betButtons[1][3] = 23;
		//最小
		betButtons[2][0] = menuX + 0;
		betButtons[2][1] = menuY + 50;
		betButtons[2][2] = 31;
		betButtons[2][3] = 15;
		//确认加注
		betButtons[3][0] = menuX + 32 ;
		betButtons[3][1] = menuY + 50;
		betButtons[3][2] = 31;
		betButtons[3][3] = 15;
		//返回
		betButtons[4][0] = menuX + 63 ;
		betButtons[4][1] = menuY + 50;
		betButtons[4][2] = 31;
		betButtons[4][3] = 15;
	}

	/**
	 * Empties the hands and clears selection, scrolling and popup state; timeLeft -1 makes
	 * paintTimer draw "00".
	 */
	public final void resetState() {
		GameBase.timeLeft = -1;
		lastTimeLeft = GameBase.timeLeft;
		for ( int i = 0; i < hands.length; ++i ) {
			hands[i].removeAllElements();
		}
		optionIndex = 0;
		// Preselects the +10 button for the next time the bet menu opens.
		betIndex = 1;
		scrollSpeed = 0;
		actionSent = false;
		popupText = "";
		popupTimer = 0;
		popupSeat = -1;
	}
	
	
	/**
	 * Sets up the opening deal: seat statuses, ante, two cards per seat, then the first turn goes
	 * to the dealer.
	 */
	protected final void startRound( UrlParams msg ) {
		painting = false;
		resetState();
		//设置每个人的游戏状态
		for ( int i = 0; i < GameConfig.seatCount; ++i ) {
			// A user id of "-2" gets status 100, which every paint method and nextActivePlayer
			// skip; all other seats start at 101.
			if ( GameBase.seatUserIds[i].equals("-2") ) {
				seatStatus[i] = 100;
			} else {
				seatStatus[i] = 101;
			}
		}
		gameOver = false;
		//哪个人是我自己
		GameBase.mySeat = Integer.parseInt( msg.getParam("myTurn") );
		//哪个人是庄啊
		dealerIndex = msg.getIntParam("ZhuangJia_Idx");
		// The dealer acts first in round 1.
		GameBase.currentTurn = dealerIndex;
		maxDelay = Integer.parseInt( msg.getParam("ChuPaiMaxDelay") );
		
		//阅读每个人可使用的金币数
		for ( int i = 0; i < canUseCoins.length; ++i ) {
			canUseCoins[i] = msg.getIntParam("CanUse" + Integer.toString(i));
		}
		round = 1;
		
		//给牌
		String raw = msg.getParam("PaiList");
		// With round 1 each seat gets round + 1 = 2 cards, and PaiList is seat-major: with 4 seats
		// slices 0 and 1 go to seat 0 and slices 2 and 3 to seat 1, since i / 2 gives the seat.
		String slices[] = new String[GameConfig.seatCount * ( round + 1 )];
		splitPaiList( raw, slices, GameConfig.seatCount*(round + 1) );
		for ( int i = 0;i < slices.length; ++i ) {
			hands[i / (round + 1)].addElement(new Card(slices[i]));
		}
		
		//每个在座玩家先投入4个金币
		for ( int i = 0; i < usedCoins.length; ++i ) {
			// Each occupied seat antes 4 coins, which matches currentBet = 4, so nobody owes
			// anything when the first turn begins.
			if ( ( GameBase.seatUserIds[i].equals("-2") ) == false ) {
				usedCoins[i] = 4;
				canUseCoins[i] -= 4;
			} else {
				usedCoins[i] = 0;
			}
		}
		currentBet = 4;
		
		// Status 102 marks the seat whose turn it is; nextActivePlayer also treats it as active.
		seatStatus[GameBase.currentTurn] = 102;
		
		//轮到我了, 设置我可以选的结果状态
		if ( GameBase.currentTurn == GameBase.mySeat ) {
			// On the local player's turn the option bar is rebuilt and starts just off the right
			// edge, sliding in 10 px per tick.
			GameBase.clientState = 102;
			buildOptions();
			scrollX = BaseCanvas.screenWidth;
			scrollSpeed = 10;
		} else {
			GameBase.clientState = 101;
		}
		
		//启动Timer
		startTimer();
		GameBase.timeLeft = maxDelay;
		lastTimeLeft = GameBase.timeLeft;
		
		// A repaint is requested only when no paint is running; otherwise the running paint
		// already shows the new state.
		if ( painting == false ) {
			GameBase.requestRepaint();
		}
	}
	/**
	 * 手牌的数据拆出来.
	 * @param raw 服务器来的原始数据
	 * @param slices 拆分后的
	 * @param slicesNum 片数
	 */
	private static final void splitPaiList( String raw, String slices[], int slicesNum ) {
		// Cuts raw at each ';' into slicesNum pieces; the last piece takes the rest of the string.
		// "a;b;c" with 3 gives "a" (saved 2), "b" (saved 4), then indexOf returns -1 and
		// substring(4) gives "c".
		int offset = 0, saved = 0;
		for ( int i = 0; i < slicesNum; ++i ) {
			if ( ( offset = raw.indexOf( ';', saved ) ) == -1 ) {
				slices[i] = new String(raw.substring(saved));
			} else {
				slices[i] = new String(raw.substring(saved, offset));
			}
			// Step past the ';' so the next search and slice begin after it.
			offset++;
			saved = offset;
		}
	}
	
	private final void loadImages() throws IOException {
		//扑克图片
		imageCards = Image.createImage(GameBase.resourcePath + "cards.png");
		// The sheet is 4 rows by 7 columns, so a 210 x 160 sheet gives 30 x 40 cards.
		cardHeight = imageCards.getHeight() / 4;
		cardWidth = imageCards.getWidth() / 7;
		//手机卡的大小判断出貌似就这里用来了
		if ( cardWidth >= 25 ) {
			// Card width alone chooses between the overlapped large layout and the side-by-side
			// small one.
			largeCards = true;
		}
		//按钮图片
		imageButton =  Image.createImage(GameBase.resourcePath + "imgButton.png");
		//码
		imageMa =  Image.createImage(GameBase.resourcePath + "imgMa.png");
		imageCardBack =  Image.createImage(GameBase.resourcePath + "CardBack.png");
		imageEnableHand = Image.createImage(GameBase.resourcePath + "EnableHand.png");

	}
	
	/**
	 * 根据现在的轮次得到最大的下注数额
	 * @return 下注上限
	 */
	final int maxBetSteps() {
		// Cap on a seat's total stake for the current round: 16 in round 1, 29 in round 2, and 54
		// for round 3 and for any other value; 54 is also the all-in total used elsewhere.
		int betSteps = 0;
		switch( round ) {
			case 1: {
				betSteps = 16;
				break;
			}
			case 2: {
				betSteps = 29;
				break;
			}
			case 3: {
				betSteps = 54;
				break;
			}
			case 4: {
				betSteps = 54;
				break;
			}
			default: {
				betSteps = 54;
				break;
			}
		}
		return betSteps;
	}
	
	final void buildOptions() {
		// Rebuilt from scratch on each turn. Code "3" is appended unconditionally at the end, so
		// it is always the last option and the list is never empty.
		options.removeAllElements();
		//跟 0
		if ( dealerIndex != GameBase.mySeat) {
			// Calling needs the gap currentBet - usedCoins to be covered: currentBet 10, used 4
			// and 6 coins left gives 6 >= 6, so "0" is offered. It is withheld from the dealer,
			// off turn, and once the bet is already 54.
			if ( canUseCoins[GameBase.mySeat] >= (currentBet - usedCoins[GameBase.mySeat]) ) {
				if ( GameBase.currentTurn == GameBase.mySeat && currentBet != 54) {
					options.addElement("0");
				}
			}
		}
		//调注 1
		int liftUpBound = maxBetSteps();
		if ( currentBet < liftUpBound ) {
			// Raising needs strictly more coins than the call gap: with the same 6 coins against a
			// gap of 6 the test fails and "1" is not offered. It is also withheld once currentBet
			// reaches the round cap.
			if (canUseCoins[GameBase.mySeat] > (currentBet - usedCoins[GameBase.mySeat] ) ) {
				options.addElement("1");
			}
		}
		//第三轮及以上出现 梭哈 2
		if ( (round == 3 || round == 4 ) ) {
			// All-in is offered only in rounds 3 and 4, and only if the coins left can lift
			// usedCoins to 54: used 20 needs 34 coins.
			if ((54 - usedCoins[GameBase.mySeat]) <= canUseCoins[GameBase.mySeat] ) {
				options.addElement("2");
			}
		}
		//不要了
		options.addElement("3");
	}

	public final void onPointerReleased(int x, int y) {
		// After the hand ends any release resets seat statuses from the user ids and sets client
		// state -4, exactly as a key press does.
		if ( this.gameOver ) {
			for ( int i = 0; i < GameConfig.seatCount; ++i ) {
				if (( GameBase.seatUserIds[i].equals("-2") )) {
					seatStatus[i] = 100;
				} else {
					seatStatus[i] = 101;
				}
			}
			GameBase.clientState = -4;
			return;
		}
		// In the waiting state only the soft button responds to a tap.
		if ( GameBase.clientState == -2 ) {
			if ( GameBase.isInRect( x, y, GameBase.softButtonX, GameBase.softButtonY, GameBase.softButtonWidth , GameBase.softButtonHeight ) ) {
				GameBase.softButtonPressed();
				return;
			}
		}
		// Outside the local player's turn the remaining taps do nothing.
		if ( GameBase.currentTurn != GameBase.mySeat ) {
			return;
		}
		if ( GameBase.clientState == 102 ) {
			for ( int i = 0; i < options.size(); ++i ) {
				int n = Integer.parseInt((String)options.elementAt(i));
				// Buttons sit at scrollX + i * 18 (width 17 plus a 1 px gap): scrollX 200 puts i =
				// 2 at x 236. A first tap selects a button; a tap on the button already selected
				// chooses it.
				if ( GameBase.isInRect( x, y, this.scrollX + i * (buttonWidth+1), buttonY, buttonWidth, buttonHeight ) ) {
					if ( this.optionIndex == i ) {
						chooseOption( n );
					} else {
						optionIndex = i;
					}
				}
			}
			return;
		} else if ( GameBase.clientState == 104 ) {
			// Bet menu buttons act on the first tap, and only the first rectangle hit is used.
			for ( int i = 0; i < betButtons.length; ++i ) {
				if ( GameBase.isInRect( x, y, betButtons[i][0], betButtons[i][1], betButtons[i][2], betButtons[i][3]) ) {
					this.adjustBet(i);
					return;
				}
			}
		}
	}
	
	/**
	 * Presses are ignored while waiting, so the soft button is handled only by onPointerReleased.
	 */
	public final void onPointerPressed(int x, int y) {
		if ( GameBase.clientState == -2 ) {
			return;
		}	
		// A press counts as no key and no game action: only "any key" after the hand ends.
		onKeyPressed( 0, 0 );
	}
	
	/**
	 * Same end-of-hand reset as onPointerReleased; after that only the local player's turn takes
	 * keys.
	 */
	public final void onKeyPressed( int keyCode, int gameAction ) {
		if ( this.gameOver ) {
			for ( int i = 0; i < GameConfig.seatCount; ++i ) {
				if ( GameBase.seatUserIds[i].equals("-2") ) {
					seatStatus[i] = 100;
				} else {
					seatStatus[i] = 101;
				}
			}
			GameBase.clientState = -4;
			return;
		}
		if ( GameBase.currentTurn != GameBase.mySeat ) {
			return;
		}
		switch( gameAction ) {
		// UP from the bottom row (betIndex 2 to 4) jumps to +10 at index 1; DOWN from the top row
		// jumps to the confirm button at index 3. Both do nothing outside the bet menu.
		case Canvas.UP: {
			if ( GameBase.clientState == 104 ) {
				if ( betIndex > 1 ) {
					betIndex = 1;
					return;
				}
			}
			break;
		}
		// LEFT and RIGHT cycle through whichever list the client state shows.
		case Canvas.LEFT: {
			selectPrevious();
			return;
		}
		case Canvas.DOWN: {
			if ( GameBase.clientState == 104 ) {
				if ( this.betIndex <= 1 ) {
					this.betIndex = 3;
					return;
				}
			}
			break;
		}
		case Canvas.RIGHT: {
			selectNext();
			return;
		}
		// FIRE chooses the highlighted option in state 102, or applies the highlighted bet button
		// in state 104.
		case Canvas.FIRE: {
			if ( GameBase.clientState == 102) {
				chooseOption( Integer.parseInt((String)this.options.elementAt(this.optionIndex) ) );
				return;
			} else if ( GameBase.clientState == 104 ) {
				adjustBet(betIndex);
			}
			break;
		}
		}
	}

	/**
	 * 选择下一个按钮.
	 */
	final void selectNext() {
		// Moves forward and wraps to the first entry; the bound is options in state 102 and the
		// five bet buttons in state 104.
		if ( GameBase.clientState == 102 ) {
			if ( this.optionIndex < (this.options.size() - 1) ) {
				this.optionIndex++;
			} else {
				this.optionIndex = 0;
			}
		} else if ( GameBase.clientState == 104 ) {
			if ( this.betIndex < (betButtons.length - 1 ) ) {
				this.betIndex++;
			} else {
				this.betIndex = 0;
			}
		}
		if ( this.painting == false ) {
			GameBase.requestRepaint();
		}
	}
	
	/**
	 * Moves back and wraps to the last entry of the same list that selectNext uses.
	 */
	final void selectPrevious() {
		if ( GameBase.clientState == 102 ) {
			if ( this.optionIndex > 0 ) {
				this.optionIndex--;
			} else {
				this.optionIndex = this.options.size() - 1;
			}
		} else if ( GameBase.clientState == 104 ) {
			if ( this.betIndex > 0 ) {
				this.betIndex--;
			} else {
				this.betIndex = betButtons.length - 1;
			}					
		}
		if ( this.painting == false ) {
			GameBase.requestRepaint();
		}		
	}
	
//CHU PAI 0 跟 1: 调注 2: 梭哈 3: 不要了
	final void chooseOption( int option ) {
		// Codes 0, 2 and 3 send at once and hide the bar by parking it at the right edge. Code 1
		// only opens the bet menu and sends nothing; adjustBet sends later.
		switch( option ) {
			//跟
			case 0: {
				showPopup("跟", GameBase.mySeat);
				scrollSpeed = 0;
				scrollX = BaseCanvas.screenWidth;
				sendAction( 0, 0 );
				BaseCanvas.playSound(2);
				break;
			}
			//选择调注的额度
			case 1: {
				scrollSpeed = 0;
				scrollX = BaseCanvas.screenWidth;
				// The menu opens at the call amount: currentBet 10 and used 4 give 6.
				betAmount = currentBet - usedCoins[GameBase.mySeat];
				betIndex = 0;
				GameBase.clientState = 104;
				break;
			}
			case 2: {
				showPopup("梭", GameBase.mySeat);
				scrollSpeed = 0;
				scrollX = BaseCanvas.screenWidth;
				BaseCanvas.playSound(2);
				sendAction( 2,0 );
				break;
			}
			case 3: {
				showPopup("不要了", GameBase.mySeat);
				scrollSpeed = 0;
				scrollX = BaseCanvas.screenWidth;
				BaseCanvas.playSound(2);
				sendAction( 3, 0 );
				break;
			}
		}
	}
	//CHU PAI CODE 1调注
	final void adjustBet( int item ) {
		//选中
		betIndex = item;
		//最大能下注的数量
		int maxBets = maxBetSteps() - usedCoins[GameBase.mySeat];
		switch( item ) {
			//加1
			case 0: {
				if ( canUseCoins[GameBase.mySeat] < maxBets ) {
					maxBets = canUseCoins[GameBase.mySeat];					 
				}
				if (betAmount + 1 > maxBets) {
					betAmount = maxBets;
				} else {
					betAmount++;
				}
				break;
			}
			//加10
			case 1: {
				if ( canUseCoins[GameBase.mySeat] < maxBets ) {
					maxBets = canUseCoins[GameBase.mySeat];					 
				}
				if (betAmount + 10 > maxBets) {
					betAmount = maxBets;
				} else {
					betAmount += 10;	
				}
				break;
			}
			//重置为最小
			case 2: {
				betAmount = currentBet - usedCoins[GameBase.mySeat];
				break;
			}
			//加注
			case 3: {
				// Confirm sends only if betAmount is above the call amount. currentBet 10, used 4,
				// betAmount 8 shows "加:2" and sends a total of 12; otherwise only a prompt is
				// shown.
				if ( betAmount > (currentBet - usedCoins[GameBase.mySeat]) ) {
					showPopup("加:" + Integer.toString(betAmount - (currentBet - usedCoins[GameBase.mySeat])), GameBase.mySeat);
					BaseCanvas.playSound(2);
					sendAction( 1, betAmount + usedCoins[GameBase.mySeat] );
				} else {
					showPopup("请加注!", GameBase.mySeat);
				}
				break;
			}
			//返回选择
			case 4: {
				// Back returns to the option bar with freshly built options and slides it in
				// again.
				GameBase.clientState = 102;
				buildOptions();
				scrollX = BaseCanvas.screenWidth;
				scrollSpeed = 10;
				break;
			}
		}
	}

	/**
	 * popupTimer is counted down once per 200 ms timer tick, so 5 keeps the text for about one
	 * second.
	 */
	public final void showPopup( String txt, int seat ) {
		popupText = txt;
		popupTimer = 5;
		popupSeat = seat;
	}
	
	/**
	 * Builds "601&t=<code>", adding "&v=<total stake>" only for a raise (code 1).
	 */
	public final void sendAction( int t, int v ) {
		StringBuffer sb = new StringBuffer();
		sb.append(601);
		sb.append("&t="+t);
		if ( t == 1 ) {
			sb.append("&v=" + v );
		}
		BaseCanvas.getNetwork().sendMessage(sb.toString());
		// currentTurn -1 stops local input and hides the options until the server names the next
		// seat; a 5 second countdown stands in meanwhile.
		GameBase.currentTurn = -1;
		GameBase.timeLeft = 5;
		lastTimeLeft = GameBase.timeLeft;
		actionSent = true;
	}
	
	public final void paintGame( Graphics g ) {
		// While painting is set, timer ticks and selection changes do not queue another repaint.
		// The finally clears the flag on every way out: the early returns and a paint step that throws.
		painting = true;
		try{
			g.setColor(2716939);
			g.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
			
			for ( int i = 0; i < GameConfig.seatCount; ++i ) {
				paintSeat( g, i );
			}
			
			if ( BaseCanvas.hasPointer  ) {
				g.drawImage(GameBase.softButtonImage, GameBase.softButtonX, GameBase.softButtonY, Graphics.TOP | Graphics.LEFT);
			}
			
			//如果现在是等待的状态
			if ( GameBase.clientState == -2 ) {
				paintWaiting( g );
				return;
			}
			
			//游戏进行中的状态
			if ( GameBase.clientState < 100 || GameBase.clientState > 106 ) {
				// Only client states 100 to 106 draw the table layer; other states show seats and
				// the soft button alone.
				return;
			}
			paintTimer( g );
			if ( this.largeCards ) {
				paintLargeHands( g );
			} else {
				paintSmallHands( g );
			}
			paintCoins( g );
			paintOptions( g );
			paintResult( g );
			paintPopup( g );
		} catch ( Exception e ) { 
			e.printStackTrace();
		} finally {
			painting = false;
		}
	}
	
	
	/**
	 * Shown only after the hand ends, below centre: the winner's name or a message for the local
	 * player, then a prompt to press any key.
	 */
	final void paintResult( Graphics g ) {
		if ( this.gameOver == false ) {
			return;
		}
		g.setColor(65280);
		String s = "";
		if ( winnerIndex != GameBase.mySeat ) {
			s = GameBase.playerNames[winnerIndex] + " 赢了！";
		} else {
			s = "你赢了！";
		}
		g.drawString(s, BaseCanvas.screenWidth / 2, BaseCanvas.screenHeight / 2 + GameBase.avatarSize, Graphics.TOP | Graphics.HCENTER );
		g.drawString("任意键继续...", BaseCanvas.screenWidth / 2, g.getFont().getHeight() + 2 + BaseCanvas.screenHeight / 2 + GameBase.avatarSize, Graphics.TOP | Graphics.HCENTER );		
	}
	final void paintCoins( Graphics g ) {
		// The pot is the sum of usedCoins, drawn near the centre and shifted left by one digit
		// width.
		int cx = BaseCanvas.screenWidth / 2, cy = BaseCanvas.screenHeight / 2 - GameBase.avatarSize + 3;
		cx -= BaseCanvas.font.stringWidth("5");
				
		int totalCoins = 0;
		for ( int i = 0; i < usedCoins.length; ++i ) {
			totalCoins += usedCoins[i];
		}
		
		paintCoinCount( g, totalCoins, cx, cy );
		
		g.setColor(16711680);
		int tx = 0, ty = BaseCanvas.screenHeight - 3 - GameBase.lineHeight;
		// The local player's remaining and staked coins go right of centre; the x depends on
		// whether three cards fit in half the width left of the avatar term.
		if ( (cardWidth + 2) * 3 < ((BaseCanvas.screenWidth - GameBase.avatarSheetWidth / 40 ) / 2 ) ) {
			tx = (BaseCanvas.screenWidth - GameBase.avatarSheetWidth / 40) / 2 + GameBase.avatarSheetWidth / 40 + 5;
		} else {
			tx = BaseCanvas.screenWidth / 2 + GameBase.avatarSheetWidth / 40 + 5;
		}
		g.drawString("余:" + canUseCoins[GameBase.mySeat], tx, ty, Graphics.TOP | Graphics.LEFT);
		g.drawString("投:" + usedCoins[GameBase.mySeat], tx, ty - (3 + GameBase.lineHeight ), Graphics.TOP | Graphics.LEFT);
	}
	final void paintPopup( Graphics g ) {
		if ( this.popupTimer <= 0 ) {
			return;
		}
		// loc turns a seat into a screen side relative to the player: 0 bottom, 1 right, 2 top, 3
		// left. With 4 seats, mySeat 2 and popupSeat 1, (1 + 4 - 2) % 4 = 3, which is left. The
		// panel width is fixed from "不要了".
		int w = BaseCanvas.font.stringWidth("不要了") + 12, h = BaseCanvas.font.getHeight() + 12, x = (BaseCanvas.screenWidth - w) /2, y = BaseCanvas.screenHeight/ 2 - GameBase.avatarSize, loc = (this.popupSeat + this.hands.length - GameBase.mySeat) % this.hands.length;
		switch( loc ) {
			case 0 :
				y = BaseCanvas.screenHeight - h - 3;
				break;
			case 1:
				x = BaseCanvas.screenWidth - w - 3;
			 	break;
			case 2:
				y = 3;
				break;
			case 3:
				x = 3;
				break;
			default: 
				break;
		}
		// Draws the panel on the side computed above, with the text centred in it.
		GameBase.drawPanel(g, x, y, w, h);
		g.drawString( this.popupText, x + w / 2, y + 3 , Graphics.TOP | Graphics.HCENTER );
	}
	// 下注
	final void paintOptions( Graphics g ) {
		// The bar and the bet menu are drawn only on the local player's turn.
		if ( GameBase.currentTurn != GameBase.mySeat ) {
			return;
		}
		if ( GameBase.clientState == 102 ) {
			for ( int i = 0; i < options.size(); ++i ) {
				
				int n = Integer.parseInt( (String) options.elementAt( i ) );
				// The option code picks the cell of a 4 x 1 button strip, so each code has its own
				// icon regardless of where it sits in the list.
				GameBase.drawImageCell( g, imageButton, this.scrollX + i * (buttonWidth + 1), buttonY, 4, 1, n, 0);
			}
			g.setColor(65280);
			// Two nested rectangles give a 2 px highlight around the selected button.
			g.drawRect(this.scrollX + this.optionIndex * (buttonWidth + 1), buttonY, buttonWidth, buttonHeight );
			g.drawRect(this.scrollX + this.optionIndex * (buttonWidth + 1) - 1, buttonY - 1, buttonWidth + 2, buttonHeight + 2);
		} else if ( GameBase.clientState == 104 ) {
			// The bet menu is hidden once a raise has been sent.
			if ( this.actionSent ) {
				return;
			}
			g.drawImage(imageMa, menuX, menuY, Graphics.TOP | Graphics.LEFT);
			GameBase.drawOutlinedString(g, 6291882, 16711680, 16711680, String.valueOf(this.betAmount), menuX + 41, menuY + 14, Graphics.TOP | Graphics.LEFT);
			g.drawImage(imageEnableHand, betButtons[this.betIndex][0] + betButtons[this.betIndex][2] / 2, betButtons[this.betIndex][1] + betButtons[this.betIndex][3] / 2, Graphics.TOP | Graphics.HCENTER);
		}
	}
	final void paintCoinCount( Graphics g, int coinCount, int x, int y ) {
		GameBase.drawOutlinedString(g, 6291882,16777215,16777215, String.valueOf(coinCount),x, y, Graphics.TOP | Graphics.LEFT);
	}
	/**
	 * 绘制扑克的点数.
	 * @param c 扑克数据
	 * @param g 图像环境
	 * @param x X位置
	 * @param y Y位置
	 */
	public final void paintCard( Card c, Graphics g, int x, int y ) {
		// A null card draws nothing.
		if ( c == null ) {
			return;
		}
		try {
			// rank - 6 gives the column, so ranks 6 to 12 fill the seven columns of a suit row.
			// Suit 2, rank 9: i 3, j 17, drawn at column 3, row 2.
			int i = c.rank - 6;
			int j = c.suit * 7 + i;
			
			int rows = imageCards.getHeight() / cardHeight;
			// Any exception while drawing is swallowed and the card is simply left out.
			GameBase.drawSheetCell( g, imageCards.getWidth(), imageCards.getHeight(), imageCards, x, y, 7, rows, j % 7, j / 7 );
		} catch ( Exception ex ) {
		}		
	}
	/**
	 * Side-by-side layout. loc turns a seat into a screen side relative to the local player, and
	 * seats with status 100 are skipped.
	 */
	final void paintSmallHands( Graphics g ) {
		for ( int i = 0; i < hands.length; ++i ) {
			if ( seatStatus[i] == 100 ) {
				continue;
			}
			int x = 0, y = 0, loc = (i + hands.length - GameBase.mySeat) % hands.length;
			for ( int j = 0; j < hands[i].size(); ++j ) {
				switch ( loc ) {
					case 0: {
						// The bottom hand ends at screen centre: two 30 px cards sit at centre -
						// 62 and centre - 31.
						x = BaseCanvas.screenWidth / 2 - (cardWidth + 1) * ( hands[i].size() - j );
						y = seatPositions[loc][1];
						break;
					}
					case 1: {
						x = BaseCanvas.screenWidth - (cardWidth + 1) * ( hands[i].size() - j );
						y = BaseCanvas.screenHeight / 2 + 2;
						break;
					}
					case 2: {
						x = BaseCanvas.screenWidth / 2 - (cardWidth + 1) * ( hands[i].size() - j ) - 3;
						y = seatPositions[2][1] + 10;
						break;
					}
					case 3: {
						x = 1 + (cardWidth + 2) * j;
						y = BaseCanvas.screenHeight / 2;						
						break;
					}
				}
				// The first card of every other seat stays face down until the hand ends.
				if ( i != GameBase.mySeat && j == 0 && this.gameOver == false ) {
					g.drawImage( imageCardBack, x, y, Graphics.TOP | Graphics.LEFT);
				} else {
					paintCard((Card) hands[i].elementAt(j), g, x, y);
				}
			}
		}
	}
	/**
	 * Overlapped layout: each card is offset 14 px from the one before, and the last card is drawn
	 * whole.
	 */
	final void paintLargeHands( Graphics g ) {
		for ( int i = 0; i < hands.length; ++i ) {
			if ( seatStatus[i] == 100 ) {
				continue;
			}
			int x = 0, y = 0;
			int loc = (i + hands.length - GameBase.mySeat) % hands.length;
			for ( int j = 0; j < hands[i].size(); ++j ) {
				int index = 0;
				switch( loc ) {
					case 0: {
						// The last card ends at screen centre: x = centre - cardWidth - 14 *
						// (cards after it).
						x = BaseCanvas.screenWidth / 2 - (cardWidth) - 14 * ( hands[i].size() - 1 - j );
						y = seatPositions[loc][1];
						break;
					}
					case 1: {
						x = BaseCanvas.screenWidth - 3 - (cardWidth) - 14 * ( hands[i].size() - 1 - j );
						y = BaseCanvas.screenHeight / 2 + 2;
						break;
					}
					case 2: {
						x = BaseCanvas.screenWidth / 2 - (cardWidth) - 14 * ( hands[i].size() - 1 - j );
						y = seatPositions[2][1] + 10;
						break;												
					}
					case 3: {
						x = 3 + 14 * j;
						y = BaseCanvas.screenHeight / 2 + 2;
						break;
					}
				}
				if ( i != GameBase.mySeat && j == 0 && this.gameOver == false ) {
					g.drawImage( imageCardBack, x, y, Graphics.TOP | Graphics.LEFT);
				} else {
					paintCard((Card) hands[i].elementAt(j), g, x, y);
				}
			}
		}
	}
	
	/**
	 * Draws the two-digit countdown next to the seat whose turn it is; nothing after this seat has
	 * sent its action or once the hand ends.
	 */
	private final void paintTimer( Graphics g ) {
		if ( this.actionSent || this.gameOver ) {
			return;
		}
		int loc = (GameBase.currentTurn + hands.length - GameBase.mySeat) % hands.length;
		int x = 12;
		int y = 0;
		switch ( loc ) {
			case 0: {
				x = BaseCanvas.screenWidth / 4;
				y = buttonY + 3;
				break;
			}
			case 1: {
				x = BaseCanvas.screenWidth - 5 - 16;
				y = BaseCanvas.screenHeight / 2 - GameBase.avatarSize - 4 - 3 - 16;
				break;
			}
			case 2: {
				if ( largeCards ) {
					x = BaseCanvas.screenWidth / 2;
					y = GameBase.avatarSize + 7;
				} else {
					x = BaseCanvas.screenWidth / 2 + GameBase.avatarSheetWidth / 40 + 17;
					y = 5;
				}
				break;
			}
			case 3: {
				x = 5;
				y = BaseCanvas.screenHeight / 2 - GameBase.avatarSize - 4 - 3 - 16;
				break;
			}
		}
		// Values of 10 and more use their first two characters, 0 to 9 get a leading '0', and
		// negative values show "00".
		char tens = '0', ones = '0';
		if ( GameBase.timeLeft >= 10 ) {
			tens = Integer.toString(GameBase.timeLeft).charAt(0);
			ones = Integer.toString(GameBase.timeLeft).charAt(1);
		} else if ( GameBase.timeLeft >= 0 ) {
			ones = Integer.toString(GameBase.timeLeft).charAt(0);
		}
		
        drawDigit(tens, x, y, 7, 13, -16711936, true, true, g);
        drawDigit(ones, x + 9, y, 7, 13, -16711936, true, true, g);
	}
	
	/**
	 * Draws one seat's avatar box and name on the side given by loc.
	 */
	public final void paintSeat( Graphics g, int seat ) {
		int x = 0, y = 0, tx =0, ty = 0, h = BaseCanvas.font.getHeight();
		int loc = (seat + this.hands.length - GameBase.mySeat) % this.hands.length;
		// The local player's own avatar is drawn only in the waiting state.
		if ( seat == GameBase.mySeat ) {
			if ( GameBase.clientState != -2 ) {
				return;
			}
		}
		// Empty seats (status 100) and seats with a negative seatPlayers entry are not drawn.
		if ( seatStatus[seat] == 100 ) {
			return;
		}
		if ( GameBase.seatPlayers[seat] < 0 ) {
			return;
		}
		switch( loc ) {
			case 0: {
				x = BaseCanvas.screenWidth / 2;
				y = BaseCanvas.screenHeight - GameBase.avatarSize - 4;
				if ( BaseCanvas.hasPointer ) {
					y -= GameBase.softButtonHeight;
				}
				break;
			}
			case 1: {
				x = BaseCanvas.screenWidth - GameBase.avatarSheetWidth / 40 - 4;
				y = BaseCanvas.screenHeight / 2 - GameBase.avatarSize - 4;
				tx = x - 15;
				ty = y - h - 4;
				// In the large layout the name goes below the avatar, and during play also below
				// the cards.
				if ( this.largeCards ) {
					if ( GameBase.clientState == -2 ) {
						ty = y + GameBase.avatarSize + 4;
					} else {
						ty = y + GameBase.avatarSize + cardHeight + 4;
					}
				}
				break;
			}
			case 2: {
				x = BaseCanvas.screenWidth / 2;
				y = 3;
				tx = x + GameBase.avatarSheetWidth / 40 + 7;
				ty = 5;
				break;
			}
			case 3: {
				x = 3;
				y = BaseCanvas.screenHeight / 2 - GameBase.avatarSize - 4;
				tx = 3;
				ty = y - h - 4;
				if ( this.largeCards ) {
					if ( GameBase.clientState == -2 ) {
						ty = y + GameBase.avatarSize + 4;
					} else {
						ty = y + GameBase.avatarSize + cardHeight + 4;
						
					}
				}
				break;
			}
		}
		
		// Status 105, set when a seat sends code 3, greys the avatar box.
		if ( seatStatus[seat] == 105 ) {
			g.setColor(128, 128, 128);
		} else {
			g.setColor(0, 51, 0);
		}
		g.fillRect(x - 2, y - 2, GameBase.avatarSize + 4, GameBase.avatarSize + 4);
		g.setColor(0, 153, 0);
		g.drawRect(x - 2, y - 2, GameBase.avatarSize + 4, GameBase.avatarSize + 4);

		// Status 106, set when a seat sends code 4, leaves the box without an avatar.
		if ( seatStatus[seat] != 106 ) {
			GameBase.drawAvatar(g, seat, x, y, false);
		}
		
		if ( loc != 0 ) {
			// The name is left out for the current seat during play in the small layout; every
			// other case draws it, except at the bottom.
			if ( GameBase.currentTurn == seat && GameBase.clientState >= 100 && GameBase.clientState <= 106 && this.gameOver == false && this.largeCards == false ) {

			} else {
				g.setColor(0);
				g.drawString(GameBase.playerNames[seat], tx, ty, Graphics.TOP | Graphics.LEFT);
			}
		}
	}
	
	/**
	 * Centres a panel sized to the waiting text plus 2 px padding on each side.
	 */
	final void paintWaiting( Graphics g ) {
		int w = g.getFont().stringWidth(GameBase.waitingText) + 4,
			h = g.getFont().getHeight() + 4,
			x = (BaseCanvas.screenWidth - w) / 2,
			y = (BaseCanvas.screenHeight - h) / 2;
		GameBase.drawPanel( g, x, y, w, h );
		g.setColor(0);
		g.drawString( GameBase.waitingText, x + 2, y + 2, Graphics.TOP | Graphics.LEFT );
	}

	/**
	 * Rebuilds the table from a full snapshot (command 25): turn, round, stakes, statuses and
	 * hands.
	 */
	private final void restoreState(UrlParams msg) {
		System.out.println("doVerifyMsg");
		this.resetState();
		GameBase.mySeat = Integer.parseInt(msg.getParam("myTurn"));
		this.dealerIndex = msg.getIntParam("ZhuangJia_Idx");
		GameBase.currentTurn = msg.getIntParam("CurwhosTurn" );
		GameBase.clientState = msg.getIntParam("CurClientState" );
		maxDelay = Integer.parseInt(msg.getParam("ChuPaiMaxDelay"));
		int usedTime = msg.getIntParam("CurwhosTurnUseTime");
		// The countdown resumes from what the current seat has left: 66 - 20 gives 46.
		GameBase.timeLeft = maxDelay - usedTime;
		this.lastTimeLeft = GameBase.timeLeft;
		
		this.round = msg.getIntParam("CurrentLun" );
		this.currentBet = msg.getIntParam("CurrCoin" );
		
		for ( int i = 0; i < usedCoins.length; ++i ) {
			usedCoins[i] = msg.getIntParam("Used"+Integer.toString(i));
		}
		for ( int i = 0; i < canUseCoins.length; ++i ) {
			canUseCoins[i] = msg.getIntParam("CanUse"+Integer.toString(i));
		}
		for ( int i = 0; i < GameConfig.seatCount; ++i ) {
			seatStatus[i] = msg.getIntParam("Status"+Integer.toString(i));
		}
		
		String raw = msg.getParam("PaiList");
		String slices[] = new String[GameConfig.seatCount*(this.round+1)];
		splitPaiList( raw, slices, GameConfig.seatCount*(this.round+1));
		
		for ( int i = 0;i < slices.length; ++i ) {
			// A "0" slice leaves that card slot empty and is not added to the hand.
			if ( slices[i].equals("0") ) {
				continue;
			}
			this.hands[i / (this.round+1)].addElement(new Card(slices[i]));
		}
		
		this.optionIndex = 0;
		this.betIndex = 0;
		this.actionSent = false;
		this.scrollSpeed = 0;
		
		this.popupText = "";
		this.popupTimer = 0;
		this.popupSeat = -1;
		
		this.betAmount = 0;
		// The client state follows the local seat's status, overriding CurClientState, unless it
		// is the local turn, which switches to the option bar.
		GameBase.clientState = seatStatus[GameBase.mySeat];
		
		if ( GameBase.currentTurn == GameBase.mySeat ) {
			GameBase.clientState = 102;
			this.buildOptions();
			this.scrollX = BaseCanvas.screenWidth;
			this.scrollSpeed = 10;
		}
		this.startTimer();
		
		if ( this.painting == false ) {
			GameBase.requestRepaint();
		}
	}
	
	/**
	 * Returns the next seat after startIndex, wrapping, whose status is 101, 102 or 103. It
	 * returns startIndex if none is found, and -1 if startIndex is out of range.
	 */
	public static final int nextActivePlayer(int startIndex) {
		if ( startIndex < 0 || startIndex >= GameConfig.seatCount ) {
			return -1;
		}
		int next = startIndex + 1;
		while( true ) {					
			if ( (next %= GameConfig.seatCount) == startIndex ) {
				return startIndex;
			}
			// With 4 seats, start 3 and statuses [105, 100, 101, 101], seat 0 (105) and seat 1
			// (100) are skipped and seat 2 is returned.
			switch( seatStatus[next] ) {
				case 101:
				case 102:
				case 103:
					return next % GameConfig.seatCount;
			}
			next++;
		}
	}
	
	/**
	 * Applies one seat's move (command 601): stakes, next turn, statuses, new cards on a round
	 * change, and the result when the hand ends.
	 */
	private final void onPlayAction( UrlParams msg )  {
		BaseCanvas.playSound(0);
		int index = Integer.parseInt(msg.getParam("idx"));
		int actionCode = Integer.parseInt(msg.getParam("t"));
		int stake = Integer.parseInt(msg.getParam("v"));
		int showState = msg.getIntParam("isStageEnd");
		this.dealerIndex = msg.getIntParam("zhuang");
		int gameRound = msg.getIntParam("lun");
		// The server echoes the local move here, which clears actionSent and applies the coin
		// change sent earlier.
		if ( index == GameBase.mySeat ) {
			this.actionSent = false;

			if ( actionCode == 0 ) {//跟
				// A call pays only the gap up to currentBet.
				int neededCoins = this.currentBet - this.usedCoins[GameBase.mySeat];
				this.canUseCoins[GameBase.mySeat] -= neededCoins;
				this.usedCoins[GameBase.mySeat] += neededCoins;
				GameBase.clientState = 101;
				GameBase.timeLeft = maxDelay;
				this.lastTimeLeft = GameBase.timeLeft;
				// A changed round hands the turn to the dealer to open it; otherwise it goes to
				// the next active seat.
				if ( this.round != gameRound ) {
					GameBase.currentTurn = this.dealerIndex;
				} else {
					GameBase.currentTurn = nextActivePlayer( index );
				}
				seatStatus[GameBase.mySeat] = 101;
				seatStatus[GameBase.currentTurn] = 102;
				
			} else if ( actionCode == 1 ) {//调注
				// The stake is the new total: used 4 and stake 12 take 8 from the coins left.
				this.canUseCoins[GameBase.mySeat] -= stake - this.usedCoins[GameBase.mySeat];
				this.currentBet = stake;	
				this.usedCoins[GameBase.mySeat] = stake;
				GameBase.clientState = 101;
				GameBase.timeLeft = maxDelay;
				this.lastTimeLeft = GameBase.timeLeft;
				GameBase.currentTurn = nextActivePlayer( index );
				seatStatus[GameBase.mySeat] = 101;
				seatStatus[GameBase.currentTurn] = 102;
				
			} else if ( actionCode == 2 ) {//梭哈
				// All-in moves the local state to 103. The turn advances only within the same
				// round; on a round change it stays as it was.
				GameBase.clientState = 103;
				this.canUseCoins[GameBase.mySeat] -= 54 - this.usedCoins[GameBase.mySeat];
				this.usedCoins[GameBase.mySeat] = 54;
				this.currentBet = 54;
				GameBase.timeLeft = maxDelay;
				this.lastTimeLeft = GameBase.timeLeft;
				if ( this.round == gameRound ) {
					GameBase.currentTurn = nextActivePlayer( index );
					seatStatus[GameBase.currentTurn] = 102;
					seatStatus[GameBase.mySeat] = 101;
				}
				
			} else if ( actionCode == 3 ) {//不要了
				// Folding (code 3) sets status 105 on this seat and passes the turn on.
				GameBase.clientState = 105;
				GameBase.timeLeft = maxDelay;
				this.lastTimeLeft = GameBase.timeLeft;
				seatStatus[GameBase.mySeat] = 105;
				if ( this.round == gameRound ) {
					GameBase.currentTurn = nextActivePlayer( index );
				} else {
					GameBase.currentTurn = this.dealerIndex;
				}
				seatStatus[GameBase.currentTurn] = 102;
				seatStatus[GameBase.mySeat] = 105;
			}
		}else {
			// Another seat moved: the local selection is reset and the move shows as a popup on
			// that seat's side.
			this.optionIndex = 0;
			this.betIndex = 1;
			if ( actionCode == 0 ) {//跟
				showPopup("跟", index );
				int neededCoins = this.currentBet - this.usedCoins[index];
				this.canUseCoins[index] -= neededCoins;
				this.usedCoins[index] = this.currentBet;
				GameBase.timeLeft = maxDelay;
				this.lastTimeLeft = GameBase.timeLeft;
				if ( this.round != gameRound ) {
					GameBase.currentTurn = this.dealerIndex;
				} else {
					GameBase.currentTurn = nextActivePlayer( index );
				}
				seatStatus[index] = 101;
				seatStatus[GameBase.currentTurn] = 102;
				
			} else if ( actionCode == 1 ) {//调注
				// The popup shows only the coins added, not the new total.
				showPopup(Integer.toString(stake - this.usedCoins[index]), index );
				int neededCoins = stake - this.usedCoins[index];
				this.canUseCoins[index] -= neededCoins;
				this.usedCoins[index] = stake;
				this.currentBet = stake;	
				GameBase.timeLeft = maxDelay;
				this.lastTimeLeft = GameBase.timeLeft;
				GameBase.currentTurn = nextActivePlayer( index );
				seatStatus[index] = 101;
				seatStatus[GameBase.currentTurn] = 102;
				
			} else if ( actionCode == 2 ) {//梭哈
				showPopup("梭", index );
				int neededCoins = 54 - this.usedCoins[index];
				this.canUseCoins[index] -= neededCoins;
				this.usedCoins[index] = 54;
				this.currentBet = 54;	
				GameBase.timeLeft = maxDelay;
				this.lastTimeLeft = GameBase.timeLeft;
				if ( this.round == gameRound ) {
					GameBase.currentTurn = nextActivePlayer( index );
					seatStatus[GameBase.currentTurn] = 102;
					seatStatus[index] = 101;
				}
				
			} else if ( actionCode == 3 ) {//不要了
				showPopup("不要了", index );
				GameBase.timeLeft = maxDelay;
				this.lastTimeLeft = GameBase.timeLeft;
				if ( this.round == gameRound ) {
					GameBase.currentTurn = nextActivePlayer( index );
				} else {
					GameBase.currentTurn = this.dealerIndex;
				}
				seatStatus[GameBase.currentTurn] = 102;
				seatStatus[index] = 105;
			} else if ( actionCode == 4 ) {//逃跑
				showPopup("逃跑", index );
				GameBase.timeLeft = maxDelay;
				this.lastTimeLeft = GameBase.timeLeft;
				// Code 4 marks the seat's user id "-2", so the next startRound treats it as empty;
				// the turn moves on only if it was that seat's.
				GameBase.seatUserIds[index] = "-2";
				if ( GameBase.currentTurn == index ) {
					if ( this.round == gameRound ) {
						GameBase.currentTurn = nextActivePlayer( index );
					} else {
						GameBase.currentTurn = this.dealerIndex;
					}
					seatStatus[GameBase.currentTurn] = 102;
				}
				seatStatus[index] = 106;
			}
		}
		
		// A round change deals one card per seat, appended from a seatCount-long PaiList; "0"
		// slices are skipped.
		if ( this.round != gameRound ) {
			this.round = gameRound;
			String raw = msg.getParam("PaiList");
			String slices[] = new String[GameConfig.seatCount];
			splitPaiList( raw, slices, GameConfig.seatCount);
			for ( int i = 0;i < slices.length; ++i ) {
				if ( slices[i].equals("0") ) {
					continue;
				}
				this.hands[i].addElement(new Card(slices[i]));
			}
		}
		// The option bar opens for the local player only if the hand has not ended with this move.
		if ( GameBase.currentTurn == GameBase.mySeat ) {
			if ( showState != 1 ) {
				GameBase.clientState = 102;
				this.buildOptions();
				this.scrollX = BaseCanvas.screenWidth;
				this.scrollSpeed = 10;
			}
		}
		
		// At the end of the hand every card is shown: hands are rebuilt from the full list with
		// round + 1 cards per seat, then the winner and result are recorded and gameOver is set.
		if ( showState == 1 ) {
			for ( int i = 0; i < hands.length; ++i ) {
				hands[i].removeAllElements();
			}
			String raw = msg.getParam("PaiList");
			String slices[] = new String[GameConfig.seatCount*(this.round+1)];
			splitPaiList( raw, slices, GameConfig.seatCount*(this.round+1));
		
			for ( int i = 0;i < slices.length; ++i ) {
				if ( slices[i].equals("0") == false ) {
					this.hands[i / (this.round+1)].addElement(new Card(slices[i]));
				}
			}
			winnerIndex = Integer.parseInt(msg.getParam("isWin"));
			GameBase.applyResult( msg );
			this.gameOver = true;
		}
	}
	
	/**
	 * The leading integer picks the handler: 601 for a move, 25 for a snapshot; other commands are
	 * ignored.
	 */
	public final void onMessage( UrlParams msg ) {
		int cmd = msg.getLeadingInt();
		switch( cmd ) {
			case 601: {
				this.onPlayAction( msg );
				return;
			}
			case 25: {
				this.restoreState( msg );
				break;
			}
		}
	}
	
	/**
	 * imageButton doubles as the released flag, so a second call returns at once; the timer and
	 * its task are cancelled too.
	 */
	public final void releaseImages() {
		if ( imageButton == null ) {
			return;
		}
		imageButton = null;
		imageCards = null;
		imageCardBack = null;
		imageMa = null;

		if ( timerTask != null ) {
			timerTask.cancel();
		}
		timerTask = null;
		if ( timer != null ) {
			timer.cancel();
		}
		timer = null;
	}

	/**
	 * Returns the pot only while another seat's turn has run at least 10 below the last reset
	 * (lastTimeLeft 66, timeLeft 55 gives 11), otherwise 0.
	 */
	public final int getPendingCoins() {
		if ( GameBase.currentTurn == -1 || GameBase.currentTurn == GameBase.mySeat ) {
			return 0;
		}
		if ( this.lastTimeLeft - GameBase.timeLeft < 10 ) {
			return 0;
		}
		int totalCoins = 0;
		for ( int i = 0; i < this.usedCoins.length; ++i ) {
			totalCoins += this.usedCoins[i];
		}
		return totalCoins;
	}

	/**
	 * When the countdown reaches 0 on the local turn in states 102, 103 or 104, the player folds
	 * with code 3.
	 */
	public final void onTimeout() {
		if ( GameBase.clientState == 102
				|| GameBase.clientState == 104
				|| GameBase.clientState == 103 ) {
			if ( GameBase.timeLeft == 0 ) {
				if ( GameBase.currentTurn == GameBase.mySeat ) {
					chooseOption(3);
				}
			}
		}
	}
	/**
	 * Cancels any earlier task and timer, then runs a new task at once and every 200 ms after
	 * that.
	 */
	private final void startTimer() {
		if (timerTask != null) {
			timerTask.cancel();
		}
		timerTask = new TimerTask() {
			// Ticks since this task began; every 5 ticks is about one second.
			int ticks     = 0;
			
			public final void run() {
				if ( GameBase.clientState < 100 || GameBase.clientState > 106 ) {
					return;
				}
				// The popup counts down on every tick in states 100 to 106, even when no repaint
				// follows.
				if ( popupTimer > 0 ) {
					popupTimer--;
				}
				this.ticks++;
				// While waiting (101) the table is repainted only every fifth tick.
				if ( GameBase.clientState == 101 ) {
					if ( this.ticks % 5 != 0 ) {
						return;
					}
				} else if ( GameBase.clientState == 102 ) {
					// A settled option bar repaints every fifth tick; a sliding one moves and
					// repaints on every tick.
					if ( scrollSpeed == 0 ) {
						if ( this.ticks % 5 != 0 ) {
							return;
						}
					} else if ( scrollSpeed > 0 && BaseCanvas.screenWidth - scrollX > ( buttonWidth +1 ) * options.size() +5 ) {
						// The slide stops with the bar 5 px from the right edge: 3 options are 3 *
						// 18 + 5 = 59 px wide, so on a 240 px screen it stops at 181.
						scrollX = BaseCanvas.screenWidth - (( buttonWidth +1 )* options.size() + 5);
						scrollSpeed = 0;
					} else {
						scrollX -= scrollSpeed;
					}
				}
				if ( painting == false ) {
					GameBase.requestRepaint();
				}
			}
		};
		// The old timer is cancelled before a new one is made, so only one countdown thread runs.
		if ( timer != null ) {
			timer.cancel();
		}
	
		timer = new Timer();
		// No initial delay and a 200 ms period; the tick counts above depend on this period.
		timer.schedule(timerTask , 0, 200);
	}
}
