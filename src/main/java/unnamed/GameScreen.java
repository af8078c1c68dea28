/*
 * Runs one board-game session on a tile map, from building the board and characters to the end of
 * the game. The first constructor builds them fresh from a map name; the second rebuilds them from
 * a saved record. play then loops over turns. Each turn the current MapCharacter moves by the
 * menu, by dice or by a card, movePlayer settles the tile it lands on, defeated players are
 * removed and advanceTurn picks the next index. Many animation loops call renderFrame, which draws
 * the board and eases the static camera toward the cursor cell, then flush. Item cards and traps
 * live in the static MainCanvas.items and MainCanvas.traps lists, which saving and loading share
 * and which play empties when it returns.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends BaseScreen
{
	/**
	 * Points at the live screen from the start of either constructor, which is before the TileMap
	 * is built, until play returns and sets it back to null.
	 */
	public static GameScreen current;
	/**
	 * Border in pixels that clampCameraX and clampCameraY allow around the map. This file never
	 * assigns it, so it keeps the int default of 0 unless other code sets it.
	 */
	public int margin;
	public TileMap board;
	/**
	 * Cell that the camera follows. cursor.row takes a character's tX and cursor.column its tY, as
	 * setCursorPosition(player.tX, player.tY) shows.
	 */
	public ItemRow cursor;
	/**
	 * Index 0 is the local player in a new game. removeElementAt shifts every later character down
	 * one place, and currentPlayer indexes this list.
	 */
	public Vector players = new Vector();
	/**
	 * Index into players of the character whose turn it is. It is saved as a single byte and
	 * wrapped to 0 by advanceTurn.
	 */
	public int currentPlayer = 0;
	/**
	 * Pixel offset added to board coordinates when drawing, shared statically. updateCamera eases
	 * it and the setters clamp it through clampCameraX.
	 */
	public static int cameraX;
	public static int cameraY;
	public Sprite dice1;
	public Sprite dice2;
	/**
	 * Slot 0 marks a valid card target and slot 1 a blocked one. initSprites fills both, and
	 * chooseCardTarget picks between them per frame.
	 */
	public Sprite[] skillSprites = new Sprite[2];
	/**
	 * Sheet of 5 columns and 2 rows. drawSelector draws frames 0..4 for unselected menu options
	 * and frame option+5 for the selected one.
	 */
	public Sprite selectSprite = Resources.loadSprite("/images/system/ing_sel.png", 5, 2);
	public Sprite numberSprite = Resources.loadSprite("/images/system/ing_num.png", 10, 1);
	/**
	 * Frame 1 is drawn beside the hp figure on map2 and frame 0 beside the money figure, in
	 * showScoreBoard.
	 */
	public Sprite hpIcon = Resources.loadSprite("/images/system/nthp.png", 1, 2);
	public Image doneImage = Resources.loadImage("/images/system/wan.png");
	public Image infoFrame = Resources.loadImage("/images/system/info_frame.png");
	public Image viewImage = Resources.loadImage("/images/system/view.png");
	public boolean gameOver = false;
	/**
	 * Number of turns per season in advanceTurn. For example, elapsed 65 gives 65/30 = 2, then 2 %
	 * 4 = 2.
	 */
	public int seasonLength = 30;
	/**
	 * Count of completed turns, raised once per advanceTurn and saved as an int.
	 */
	public int elapsed;
	/**
	 * Season index 0..3 that selects the sky gradient in applySeasonTint.
	 */
	public byte season;
	public MessageBox messageBox = new MessageBox();
	/**
	 * Stays true for a new game so that play shows the welcome messages, score board and banner.
	 * The loading constructor clears it.
	 */
	public boolean firstTurn = true;
	/**
	 * Inclusive range of opponent type ids set by setMapBounds. For a map name it does not know,
	 * both stay 0, so the constructor loop adds one opponent of type 0.
	 */
	public byte startIndex;
	public byte endIndex;
	/**
	 * Indexed by item type 0..8. Computer players only ever use indexes 0..3 here, because the
	 * random trap value doubles as the index.
	 */
	public String[] itemNames = new String[]{
			"\u6bd2\u860b\u679c",
			"\u73bb\u7483\u978b",
			"\u925b\u7b46\u67f5\u6b04",
			"\u9b54\u529b\u70b8\u85e5",
			"\u4ed9\u5973\u795d\u798f\u5361",
			"\u5927\u578b\u62c9\u9738\u5361",
			"\u64b2\u514b\u9ede\u6578\u5361",
			"\u4efb\u610f\u9580",
			"\u9b54\u5e7b\u6383\u628a\u5361"
	};
	/**
	 * Per-option offsets of the five menu cards from the character sprite, indexed by the option
	 * number 0..4 and shared by drawSelector and animateThrow.
	 */
	public byte[] cardOffsetX;
	public byte[] cardOffsetY;
	public boolean landing;
	/**
	 * Set by applyCard when a card has already moved the character. playTurnMenu reads it and
	 * clears it.
	 */
	public boolean cardMoved;
	public Sprite bigNumberSprite;
	/**
	 * renderFrame draws this value whenever it is 0 or more and the current character's status is
	 * not 7. This file only ever assigns 0 to it.
	 */
	public int bigNumberValue;

	/**
	 * Order matters here. The board must exist before characters read startX and startY,
	 * setMapBounds must run before the opponent loop, and initSprites needs the board for the
	 * ItemRow. Every character starts with money equal to board.timeLimit.
	 */
	public GameScreen(String map, MainCanvas canvas, Graphics graphics)
	{
		super(canvas, graphics);
		this.cardOffsetX = new byte[]{-12, 10, 27, 37, 27};
		this.cardOffsetY = new byte[]{-20, -5, 15, 35, 55};
		this.landing = false;
		this.bigNumberSprite = Resources.loadSprite("/images/system/bignumber.png", 10, 1);
		this.bigNumberValue = 0;
		Image diceImage = Resources.loadImage("/images/system/dice.png");
		// The dice image holds six equal-width faces side by side. Both dice share it, so face n
		// is frame n, counted from 0.
		this.dice1 = new Sprite(diceImage, diceImage.getWidth() / 6, diceImage.getHeight());
		this.dice2 = new Sprite(diceImage, diceImage.getWidth() / 6, diceImage.getHeight());
		GameScreen.current = this;
		this.board = new TileMap(map, this, graphics);
		// Type 0 is the local character. Like every character it is created with the flag true,
		// and refreshPlayers clears the flag afterwards.
		MapCharacter localPlayer = new MapCharacter(0, this.board.startX, this.board.startY, true);
		localPlayer.money = this.board.timeLimit;
		this.players.addElement(localPlayer);
		this.setMapBounds(map);

		for (int i = this.startIndex; i <= this.endIndex; ++i)
		{
			MapCharacter opponent = new MapCharacter(i, this.board.startX, this.board.startY, true);
			opponent.money = this.board.timeLimit;
			this.players.addElement(opponent);
		}

		this.refreshPlayers();
		// Appends seven {type, 1} entries, one for each type except 3 and 7. The list is only
		// appended to, so it relies on play or the quit path having emptied it after any earlier
		// game.
		initCardDeck();
		this.initSprites();
	}

	/**
	 * Builds the screen from the save record instead of a map name. loadGame creates the board and
	 * every character. If it fails it sets gameOver, and play then returns at once.
	 */
	public GameScreen(MainCanvas canvas, Graphics graphics)
	{
		super(canvas, graphics);
		this.cardOffsetX = new byte[]{-12, 10, 27, 37, 27};
		this.cardOffsetY = new byte[]{-20, -5, 15, 35, 55};
		this.landing = false;
		this.bigNumberSprite = Resources.loadSprite("/images/system/bignumber.png", 10, 1);
		this.bigNumberValue = 0;
		Image diceImage = Resources.loadImage("/images/system/dice.png");
		this.dice1 = new Sprite(diceImage, diceImage.getWidth() / 6, diceImage.getHeight());
		this.dice2 = new Sprite(diceImage, diceImage.getWidth() / 6, diceImage.getHeight());
		GameScreen.current = this;
		this.loadGame();
		this.initSprites();
		// The welcome sequence in play is skipped when resuming a saved game.
		this.firstTurn = false;
	}

	/**
	 * Must run after board is set, because the ItemRow cursor is built from it.
	 */
	private void initSprites()
	{
		this.cursor = new ItemRow(this.graphics, this.board, this);
		Image frameImage = Resources.loadImage("/images/skill/useSkillFrame.png");
		this.skillSprites[0] = new Sprite(frameImage, frameImage.getWidth(), frameImage.getHeight());
		Image blockedImage = Resources.loadImage("/images/skill/cantUseSkill.png");
		this.skillSprites[1] = new Sprite(blockedImage, blockedImage.getWidth(), blockedImage.getHeight());
	}

	/**
	 * Chooses which opponent type ids join the map. For example, map1 gives startIndex 3 and
	 * endIndex 4, so the constructor adds opponents of types 3 and 4.
	 */
	private void setMapBounds(String map)
	{
		if (map.equals("map0"))
		{
			this.startIndex = 1;
			this.endIndex = 2;
		} else if (map.equals("map1"))
		{
			this.startIndex = 3;
			this.endIndex = 4;
		} else
		{
			if (!map.equals("map2"))
			{
				return;
			}

			this.startIndex = 5;
			this.endIndex = 7;
		}

	}

	private void refreshPlayers()
	{
		// Every character is created with computerControlled true. Only players[0] is switched to
		// false, and that flag selects the menu and dialog path in play.
		MapCharacter localPlayer = (MapCharacter) this.players.elementAt(0);
		localPlayer.computerControlled = false;

		for (int i = 0; i < this.players.size(); ++i)
		{
			MapCharacter player = (MapCharacter) this.players.elementAt(i);
			// Every character, the local one included, takes its facing from board.weather.
			player.setDirection(this.board.weather);
		}

		System.gc();
	}

	/**
	 * Static because it only fills MainCanvas.items. It is called from the new-game constructor
	 * only, and loaded games restore the list from the record instead.
	 */
	private static void initCardDeck()
	{
		System.out.println("initcard");
		MainCanvas.items.addElement(new byte[]{0, 1});
		MainCanvas.items.addElement(new byte[]{1, 1});
		MainCanvas.items.addElement(new byte[]{2, 1});
		MainCanvas.items.addElement(new byte[]{4, 1});
		MainCanvas.items.addElement(new byte[]{5, 1});
		MainCanvas.items.addElement(new byte[]{6, 1});
		MainCanvas.items.addElement(new byte[]{8, 1});
	}

	/**
	 * Record layout, which loadGame must read back in the same order: UTF map name, byte
	 * currentPlayer, int elapsed, byte season, byte item count then {type, count} pairs, byte
	 * trap count then {col, row, tag} triples, byte player count then each MapCharacter.save
	 * block. Counts are single bytes and readByte is signed, so only 0..127 entries per list read
	 * back as written.
	 */
	private void saveGame(boolean showResult)
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeUTF(this.board.mapName);
			// Written as a byte and read back with readByte, so this index must stay within
			// 0..127.
			out.writeByte(this.currentPlayer);
			out.writeInt(this.elapsed);
			out.writeByte(this.season);
			out.writeByte(MainCanvas.items.size());

			int i;
			byte[] entry;
			for (i = 0; i < MainCanvas.items.size(); ++i)
			{
				entry = (byte[]) MainCanvas.items.elementAt(i);
				out.writeByte(entry[0]);
				out.writeByte(entry[1]);
			}

			out.writeByte(MainCanvas.traps.size());

			for (i = 0; i < MainCanvas.traps.size(); ++i)
			{
				entry = (byte[]) MainCanvas.traps.elementAt(i);
				out.writeByte(entry[0]);
				out.writeByte(entry[1]);
				out.writeByte(entry[2]);
			}

			out.writeByte(this.players.size());

			MapCharacter player;
			for (i = 0; i < this.players.size(); ++i)
			{
				player = (MapCharacter) this.players.elementAt(i);
				player.save(out);
			}

			// The bytes are taken before the streams are closed. Closing a ByteArrayOutputStream
			// does not discard its contents either way.
			byte[] data = bytes.toByteArray();
			out.close();
			bytes.close();
			// Writes record id 1 of the current slot, the same id that loadGame reads.
			Resources.saveRecord(MainCanvas.saveSlot, data, 1);
		}
		catch (Exception e)
		{
			// Any exception while encoding or writing ends up here. saveGame never throws, so the
			// turn loop goes on after a failed save.
			UiDraw.showMessage("\u5132\u5b58\u5931\u6557");
		}

		if (showResult)
		{
			UiDraw.showMessage("\u5132\u5b58\u5b8c\u6210");
		}

	}

	/**
	 * Appends to the shared MainCanvas.items and MainCanvas.traps instead of replacing them.
	 * Both lists are emptied when a game ends or is quit, so this expects them to be empty on
	 * entry.
	 */
	private void loadGame()
	{
		try
		{
			// The store is closed as soon as record 1 is copied out, and parsing then works only
			// on the in-memory bytes.
			RecordStore store = Resources.openRecordStore(MainCanvas.saveSlot);
			byte[] record = store.getRecord(1);
			store.closeRecordStore();
			ByteArrayInputStream bytes = new ByteArrayInputStream(record);
			DataInputStream in = new DataInputStream(bytes);
			// The board is built first from the saved map name, because restoring traps looks up
			// its cells and MapCharacter(in) comes after it.
			this.board = new TileMap(in.readUTF(), this, this.graphics);
			this.currentPlayer = in.readByte();
			this.elapsed = in.readInt();
			this.season = in.readByte();
			byte itemCount = in.readByte();

			int i;
			byte first;
			byte second;
			for (i = 0; i < itemCount; ++i)
			{
				first = in.readByte();
				second = in.readByte();
				MainCanvas.items.addElement(new byte[]{first, second});
			}

			// i is reused to hold the trap count; the player count after it is read into its own
			// variable.
			i = in.readByte();

			for (int j = 0; j < i; ++j)
			{
				first = in.readByte();
				second = in.readByte();
				byte tag = in.readByte();
				MainCanvas.traps.addElement(new byte[]{first, second, tag});
				// Saved traps also restore the tag of their board cell. The board must
				// already be built from the map name read above.
				Land land = this.board.cellAt(first, second);
				land.tag = tag;
			}

			int playerCount = in.readByte();

			for (int j = 0; j < playerCount; ++j)
			{
				// Each MapCharacter(in) reads its own block from the stream, so the loop has to
				// run in the same order in which saveGame called player.save.
				MapCharacter player = new MapCharacter(in);
				this.players.addElement(player);
			}

			in.close();
			bytes.close();
		}
		catch (Exception e)
		{
			UiDraw.showMessage("\u8b80\u53d6\u5931\u6557");
			// play returns at once, and the cards and traps read so far are dropped.
			this.gameOver = true;
			Resources.releaseResources();
		}

	}

	public final void play()
	{
		// Set when loading failed, in which case nothing is drawn and the shared lists are left as
		// loadGame left them.
		if (this.gameOver)
		{
			return;
		}

		this.applySeasonTint();
		this.board.playMusic();
		MapCharacter player = this.currentPlayerObj();
		this.setCursorPosition(player.tX, player.tY);
		// The screen is prepared behind the fade: tint, music and a camera jump to the current
		// character.
		UiDraw.fadeOut(10);
		if (this.firstTurn)
		{
			// Each character in turn gets the camera before the welcome messages, ending on
			// players[0].
			this.moveCameraToPlayer();
			if (this.board.mapName.equals("map0"))
			{
				this.messageBox.show("\u6b61\u8fce\u4f86\u5230\u300c\u5091\u514b\u8207\u9b54\u8c46\u300d\u7684\u795e\u7955\u68ee\u6797\uff0c\u8cfd\u8dd1\u9014\u4e2d\u6709\u731c\u8b0e\u904a\u6232\u53ca\u5076\u767c\u4e8b\u4ef6", "face02.png");
				this.messageBox.show("\u6700\u5148\u8dd1\u5230\u7d42\u9ede\u7684\u4eba\uff0c\u5373\u53ef\u7372\u5f97\u52dd\u5229\u5594\uff01GO\uff01", "face02smile.png");
			} else if (this.board.mapName.equals("map1"))
			{
				this.messageBox.show("\u6b61\u8fce\u4f86\u5230\u300c\u7070\u59d1\u5a18\u5922\u5e7b\u57ce\u5821\u300d\uff0c\u5728\u5922\u5e7b\u738b\u570b\u88e1\u8cb7\u5730\u84cb\u623f\u5c4b\uff0c\u9014\u4e2d\u9084\u6703\u9047\u5230\u8a31\u591a\u6709\u8da3\u7684\u4e8b\u4ef6\u548c\u5c0f\u904a\u6232", "face02.png");
				this.messageBox.show("\u8d95\u5feb\u52aa\u529b\u8cfa\u9322\u6210\u70ba\u5922\u5e7b\u57ce\u5821\u4e2d\u7684\u5927\u5bcc\u8c6a\u5427\uff01", "face02smile.png");
			} else if (this.board.mapName.equals("map2"))
			{
				this.messageBox.show("\u6b61\u8fce\u4f86\u5230\u300c\u611b\u9e97\u7d72\u706b\u5c71\u6b77\u96aa\u300d\uff0c\u9019\u662f\u4e00\u500b\u81ea\u7531\u6df7\u6230\u7684PK\u7af6\u8cfd\uff0c\u7528\u91d1\u5e63\u8cfc\u8cb7\u5730\u7522\u8a2d\u7f6e\u9677\u9631\uff0c\u5c0d\u624b\u8e29\u5230\u9677\u9631\u5c31\u6703\u640d\u5931\u9ad4\u529b\u503c", "face02.png");
				this.messageBox.show("\u53ea\u8981\u6253\u6557\u6240\u6709\u5c0d\u624b\uff0c\u5c31\u53ef\u7372\u5f97\u6700\u5f8c\u7684\u52dd\u5229\uff01\u6e96\u5099\u597d\u4e86\u55ce\uff01GO\uff01", "face02smile.png");
			}

			this.waitFrame();
			this.showScoreBoard();
			this.showIntro();
		}

		while (!this.gameOver)
		{
			System.gc();
			player = this.currentPlayerObj();
			this.snapCursorTo(player.tX, player.tY);
			// A character's status is cleared only once both the status and the slow counters have
			// run out.
			if (player.statusTimes <= 0 && player.slowTimes <= 0)
			{
				player.clearStatus();
			}

			if (player.isReady())
			{
				// A positive slowTimes forces a one-step move each turn until it counts down to 0.
				if (player.slowTimes > 0)
				{
					this.messageBox.show(player.name, null, null, "\u4e82\u8d701\u6b65", "face02.png");
					this.movePlayer(1);
					--player.slowTimes;
				} else if (!player.computerControlled)
				{
					// Characters with computerControlled false autosave at the start of every menu
					// turn, without the completion message.
					this.saveGame(false);
					this.playTurnMenu();
				} else
				{
					// Only values 0..3 place a trap, and that value is both the trap type and the
					// itemNames index. Values 4..14 skip straight to the dice.
					byte trap = (byte) Resources.randomInt(15);
					if (trap <= 3)
					{
						MapCharacter localPlayer = (MapCharacter) this.players.elementAt(0);
						// The target cells are gathered around players[0], not around the computer
						// character that is acting, with the argument 10.
						Vector cells = localPlayer.collectReachable(10);
						if (cells.size() != 0)
						{
							byte[] cell = (byte[]) cells.elementAt(Resources.randomInt(cells.size()));
							Land land = this.board.cellAt(cell[0], cell[1]);
							addTrap(cell[0], cell[1], trap);
							this.messageBox.show(player.name, null, null, "使用了" + this.itemNames[trap], "face02.png");
							// The cell tag is set after the message, and the trap is also added to
							// MainCanvas.traps so that the next save keeps it.
							land.tag = trap;
							// Shows the trap cell for one second, then brings the cursor back to
							// the acting character.
							this.moveCursorTo(cell[0], cell[1]);
							Resources.sleep(1000);
							this.moveCursorTo(player.tX, player.tY);
						}
					}

					// A computer turn always ends with a one-die roll and move, whether or not it
					// placed a trap.
					int steps = this.rollDice(false);
					this.movePlayer(steps);
				}
			} else
			{
				// Only the message differs between status ids 0..3. No move happens, and
				// statusTimes counts down in advanceTurn.
				switch (player.statusId)
				{
					case 0:
						this.messageBox.show(player.name, null, null, "n\u604d\u795e\u4e2d\uff01(\u505c\u7559\u6216\u4e82\u8d70\u72c0\u614b\u4e2d)", "face02.png");
						break;
					case 1:
						this.messageBox.show(player.name, null, null, "n\u6b63\u5728\u4f4f\u9662\u4e2d\uff0c\u9084\u8981\u7b49" + player.statusTimes + "\u5929\u624d\u80fd\u52d5\u5594\uff01", "face02.png");
						break;
					case 2:
						this.messageBox.show(player.name, null, null, "n\u6b63\u5728\u5750\u7262\u4e2d\uff0c\u9084\u8981\u7b49" + player.statusTimes + "\u5929\u624d\u80fd\u52d5\u5594\uff01", "face02.png");
						break;
					case 3:
						this.messageBox.show(player.name, null, null, "n\u6688\u5012\u4e2d\uff0c\u9084\u8981\u7b49" + player.statusTimes + "\u56de\u624d\u80fd\u52d5\u5594\uff01", "face02.png");
				}
			}

			// This removes at most one character per call, and the turn index advances after it.
			this.removeBankruptPlayer();
			this.advanceTurn();
			Resources.sleep(500);
			// advanceTurn has already set season from elapsed. Once elapsed passes 10, this block
			// moves it one more step and wraps 3 to 0. For example, elapsed 31 gives 1 from
			// advanceTurn and 2 after this block.
			if (this.elapsed > 10)
			{
				++this.season;
				if (this.season >= 4)
				{
					this.season = 0;
				}

				this.applySeasonTint();
			}

			MapCharacter winner;
			// findFinishedPlayer returns the last qualifying character in list order.
			if ((winner = this.findFinishedPlayer()) != null)
			{
				// When the finisher has computerControlled false, the win screen is shown; otherwise
				// the lose screen is shown.
				if (!winner.computerControlled)
				{
					this.messageBox.show(winner.name, null, null, "n\u5df2\u7d93\u9054\u6210\u76ee\u6a19\u56c9\uff0c\u606d\u559c\u7372\u52dd\uff01", "face02.png");
					Resources.playMusic("win.mid", 1);
					Image winImage = Resources.loadImage("/images/system/win.png");
					this.clearScreen();

					// The win image is redrawn every 100 ms until pollKey reports any key.
					while (this.pollKey() == 0)
					{
						this.graphics.drawImage(winImage, Resources.centerX(winImage.getWidth()), Resources.centerY(winImage.getHeight()), 0);
						this.flush();
						Resources.sleep(100);
					}
				} else
				{
					this.showLose();
				}

				this.pollKey();
				// Setting gameOver ends the loop, and the shared lists are cleared below.
				this.gameOver = true;
			}
		}

		// The item and trap lists are static on MainCanvas, so they are cleared however the game
		// ended. This keeps them from leaking into the next game or doubling on the next load.
		MainCanvas.items.removeAllElements();
		MainCanvas.traps.removeAllElements();
		GameScreen.current = null;
	}

	/**
	 * Each of the three tests applies only when its board flag is set. With all three flags false
	 * every character qualifies, so the last one in players is returned. Example: with only
	 * isNight set and goldReward 5000, a character with 5200 money qualifies and one with 4999
	 * does not.
	 */
	private MapCharacter findFinishedPlayer()
	{
		MapCharacter finished = null;

		for (int i = 0; i < this.players.size(); ++i)
		{
			MapCharacter player = (MapCharacter) this.players.elementAt(i);
			if ((!this.board.isNight || player.money >= this.board.goldReward) && (!this.board.canFly || this.players.size() == 1) && (!this.board.hasBridge || player.tX == this.board.spawnX && player.tY == this.board.spawnY))
			{
				finished = player;
			}
		}

		return finished;
	}

	/**
	 * Walks from the end so that the index used for removal still points at the right character.
	 * It acts only when board.canFly is set and stops after the first removal, returning true. The
	 * lands of the removed character go back to level 0 and state -1 so that others can buy them.
	 */
	private boolean removeBankruptPlayer()
	{
		for (int i = this.players.size() - 1; i >= 0; --i)
		{
			MapCharacter player = (MapCharacter) this.players.elementAt(i);
			if (player.isDefeated() && this.board.canFly)
			{
				this.moveCursorTo(player.tX, player.tY);
				if (this.board.mapName.equals("map1"))
				{
					this.messageBox.show(player.name, null, null, "n\u91d1\u5e63\u4e0d\u8db3\uff0c\u88ab\u6dd8\u6c70\u56c9\uff01\u5148\u5230\u65c1\u908a\u4f11\u606f\u5427\uff01", "face02.png");
				} else if (this.board.mapName.equals("map2"))
				{
					this.messageBox.show(player.name, null, null, "n\u9ad4\u529b\u503c\u4e0d\u8db3\uff0c\u88ab\u6dd8\u6c70\u56c9\uff01\u5148\u5230\u65c1\u908a\u4f11\u606f\u5427\uff01", "face02.png");
				}

				UiDraw.slideIn(player, Resources.loadSprite("/images/system/overcar.png", 3, 1));
				// For the local character, showLose also sets gameOver, so the play loop ends
				// after this turn.
				if (!player.computerControlled)
				{
					this.showLose();
				}

				for (int j = 0; j < player.items.size(); ++j)
				{
					Land land = (Land) player.items.elementAt(j);
					land.level = 0;
					land.state = -1;
				}

				player.items.removeAllElements();
				this.players.removeElementAt(i);
				return true;
			}
		}

		return false;
	}

	/**
	 * Picks a message by map name, plays the lose music, then redraws the lose image every 100 ms
	 * until any key. Callers rely on it setting gameOver.
	 */
	private void showLose()
	{
		if (this.board.mapName.equals("map0"))
		{
			this.messageBox.show(null, null, null, "\u5df2\u6709\u4eba\u5230\u9054\u7d42\u9ede \uff0c\u60a8\u9019\u6b21\u7684\u6311\u6230\u5931\u6557\u4e86\uff01", "face02woops.png");
		} else if (this.board.mapName.equals("map1"))
		{
			this.messageBox.show(null, null, null, "\u91d1\u5e63\u4e0d\u8db3\uff0c\u60a8\u9019\u6b21\u7684\u6311\u6230\u5931\u6557\u4e86\uff01", "face02woops.png");
		} else if (this.board.mapName.equals("map2"))
		{
			this.messageBox.show(null, null, null, "\u9ad4\u529b\u503c\u4e0d\u8db3\uff0c\u60a8\u9019\u6b21\u7684\u6311\u6230\u5931\u6557\u4e86\uff01", "face02woops.png");
		}

		Resources.playMusic("lose.mid", 1);
		Image loseImage = Resources.loadImage("/images/system/lose.png");

		while (this.pollKey() == 0)
		{
			this.graphics.drawImage(loseImage, Resources.centerX(loseImage.getWidth()), Resources.centerY(loseImage.getHeight()), 0);
			this.flush();
			Resources.sleep(100);
		}

		this.gameOver = true;
	}

	/**
	 * The banner starts off-screen to the left and moves 10 px a frame until it reaches the
	 * centre, so it can pass the centre by up to 9 px. It then steps back 3 px in each of three
	 * frames, holds for a second, and moves 10 px a frame until it leaves the right edge.
	 */
	private void showIntro()
	{
		Sprite banner = Resources.loadSprite("/images/system/start.png", 1, 1);
		int stopX = Resources.centerX(banner.getWidth());
		int y = Resources.centerY(banner.getHeight());
		banner.setPosition(-banner.getWidth(), y);

		while (banner.getX() < stopX)
		{
			this.renderFrame();
			banner.paint(this.graphics);
			banner.move(10, 0);
			this.flush();
		}

		for (int i = 0; i < 3; ++i)
		{
			this.renderFrame();
			banner.paint(this.graphics);
			banner.move(-3, 0);
			this.flush();
			Resources.sleep(30);
		}

		Resources.sleep(1000);

		while (banner.getX() < MainCanvas.screenWidth)
		{
			this.renderFrame();
			banner.paint(this.graphics);
			banner.move(10, 0);
			this.flush();
		}

	}

	/**
	 * Goes from the last character to the first, so the camera ends on players[0]. It waits only
	 * until the horizontal gap is under 10 px, which is when updateCamera's one-tenth step becomes
	 * 0.
	 */
	private void moveCameraToPlayer()
	{
		for (int i = this.players.size() - 1; i >= 0; --i)
		{
			MapCharacter player = (MapCharacter) this.players.elementAt(i);
			this.cursor.row = player.tX;
			this.cursor.column = player.tY;

			while ((this.clampCameraX(this.cursor.isoX()) - GameScreen.cameraX) / 10 != 0)
			{
				this.waitFrame();
			}
		}

	}

	/**
	 * The first three values of every gradient are white. Case 3 falls into an empty default, so a
	 * season outside 0..3 leaves the current sky as it is.
	 */
	private void applySeasonTint()
	{
		switch (this.season)
		{
			case 0:
				this.board.setSkyGradient(255, 255, 255, 119, 253, 149);
				return;
			case 1:
				this.board.setSkyGradient(255, 255, 255, 28, 189, 298);
				return;
			case 2:
				this.board.setSkyGradient(255, 255, 255, 225, 112, 91);
				return;
			case 3:
				this.board.setSkyGradient(255, 255, 255, 198, 198, 198);
			default:
		}
	}

	/**
	 * Menu turn of a character whose flag is false. It returns after a dice move or a card that
	 * moved the character, or when gameOver is set, for example by quitting from the system menu.
	 * Other options such as the score board or the map come back to the loop.
	 */
	private void playTurnMenu()
	{
		MapCharacter player = this.currentPlayerObj();
		this.animateThrow(player);
		// The menu opens on option 1, the dice roll.
		int selected = 1;
		this.clearScreen();

		while (!this.gameOver)
		{
			this.snapCursorTo(player.tX, player.tY);
			this.drawSelector(player, selected, 0);
			switch (this.pollKey())
			{
				// Key -7 enters free camera mode, then glides the cursor back to the character.
				case -7:
					this.moveCursor();
					this.moveCursorTo(player.tX, player.tY);
					break;
				case -5:
					switch (selected)
					{
						case 0:
							this.showScoreBoard();
							break;
						case 1:
							this.movePlayer(this.rollDice(false));
							return;
						case 2:
							this.openItemMenu();
							if (this.cardMoved)
							{
								this.cardMoved = false;
								return;
							}
							break;
						case 3:
							this.showMap();
							break;
						case 4:
							this.showSystemMenu();
					}
					break;
				// Keys -2 and -1 cycle through options 0..4 with wraparound, with a two-frame
				// slide of the new card.
				case -2:
					++selected;
					if (selected > 4)
					{
						selected = 0;
					}

					this.drawSelector(player, selected, 2);
					break;
				case -1:
					--selected;
					if (selected < 0)
					{
						selected = 4;
					}

					this.drawSelector(player, selected, 2);
					break;
				// The keys '#', '*', '1', '3', '7' and '9' only act while MainCanvas.loaded is set.
				case Canvas.KEY_POUND:
					if (MainCanvas.loaded)
					{
						// Swaps facing 0 with 1 and 2 with 3.
						switch (player.direct)
						{
							case 0:
								player.setDirection((byte) 1);
								break;
							case 1:
								player.setDirection((byte) 0);
								break;
							case 2:
								player.setDirection((byte) 3);
								break;
							case 3:
								player.setDirection((byte) 2);
						}
					}
					break;
				case Canvas.KEY_STAR:
					if (MainCanvas.loaded)
					{
						// Starts at index 1, so every character except players[0] loses 5000.
						for (int i = 1; i < this.players.size(); ++i)
						{
							MapCharacter opponent = (MapCharacter) this.players.elementAt(i);
							opponent.money -= 5000;
						}
					}
					break;
				case Canvas.KEY_NUM1:
					if (MainCanvas.loaded)
					{
						this.movePlayer(1);
					}
					break;
				case Canvas.KEY_NUM3:
					if (MainCanvas.loaded)
					{
						this.movePlayer(2);
					}
					break;
				case Canvas.KEY_NUM7:
					if (MainCanvas.loaded)
					{
						MapCharacter first = (MapCharacter) this.players.firstElement();
						first.money += 50000;
					}
					break;
				case Canvas.KEY_NUM9:
					if (MainCanvas.loaded)
					{
						for (int i = 1; i < this.players.size(); ++i)
						{
							MapCharacter opponent = (MapCharacter) this.players.elementAt(i);
							// A money value of -1 is what these characters are left with; removal
							// depends on isDefeated and board.canFly.
							opponent.money = -1;
						}
					}
			}

			Resources.sleep(30);
		}

	}

	/**
	 * Draws slide+1 frames. The selected card starts step*2 px to the right and eases back to rest
	 * on the last frame, so slide 2 gives offsets of 4, 2 and 0 px. Unselected cards are drawn
	 * first, so the selected one sits on top.
	 */
	private void drawSelector(MapCharacter player, int selected, int slide)
	{
		for (int step = slide; step >= 0; --step)
		{
			this.renderFrame();
			player.drawLabel(this.graphics);

			int option;
			for (option = 4; option >= 0; --option)
			{
				if (selected != option)
				{
					this.selectSprite.setFrame(option);
					this.selectSprite.setPosition(player.chrSprite.getX() + 30 + this.cardOffsetX[option], player.chrSprite.getY() + player.chrSprite.getHeight() - 90 + this.cardOffsetY[option]);
					this.selectSprite.paint(this.graphics);
				}
			}

			this.selectSprite.setFrame(selected + 5);
			this.selectSprite.setPosition(player.chrSprite.getX() + 30 + this.cardOffsetX[selected] + step * 2, player.chrSprite.getY() + player.chrSprite.getHeight() - 90 + this.cardOffsetY[selected]);
			this.selectSprite.paint(this.graphics);
			this.graphics.drawImage(this.viewImage, MainCanvas.screenWidth - this.viewImage.getWidth(), MainCanvas.screenHeight - this.viewImage.getHeight(), 0);
			this.flush();
		}

	}

	/**
	 * Cards 0..3 fly out from the sprite's top-left in five frames. Each step is one fifth of the
	 * distance and the last frame is step 4, so the cards stop at four fifths of the way and
	 * drawSelector then draws them at rest. Each frame lasts at least 40 ms.
	 */
	private void animateThrow(MapCharacter player)
	{
		int startX = player.chrSprite.getX();
		int startY = player.chrSprite.getY();
		// Integer division truncates toward zero, so a distance of 52 px gives 10 px per step.
		int stepX0 = (player.getCenterX() + 30 + this.cardOffsetX[0] - startX) / 5;
		int stepX1 = (player.getCenterX() + 30 + this.cardOffsetX[1] - startX) / 5;
		int stepX2 = (player.getCenterX() + 30 + this.cardOffsetX[2] - startX) / 5;
		int stepX3 = (player.getCenterX() + 30 + this.cardOffsetX[3] - startX) / 5;
		int stepY0 = (player.getCenterY() + this.cardOffsetY[0] - startY) / 5;
		int stepY1 = (player.getCenterY() + this.cardOffsetY[1] - startY) / 5;
		int stepY2 = (player.getCenterY() + this.cardOffsetY[2] - startY) / 5;
		int stepY3 = (player.getCenterY() + this.cardOffsetY[3] - startY) / 5;

		for (int step = 0; step < 5; ++step)
		{
			int frameTime = this.renderFrame();
			player.drawLabelAt(this.graphics, player.chrSprite.getX() - 35 - step, player.chrSprite.getY() + player.chrSprite.getHeight() - step);

			for (int option = 3; option >= 0; --option)
			{
				this.selectSprite.setFrame(option);
				switch (option)
				{
					case 0:
						this.selectSprite.setPosition(startX + stepX0 * step, startY + stepY0 * step + player.chrSprite.getHeight() - 90);
						break;
					case 1:
						this.selectSprite.setPosition(startX + stepX1 * step, startY + stepY1 * step + player.chrSprite.getHeight() - 90);
						break;
					case 2:
						this.selectSprite.setPosition(startX + stepX2 * step, startY + stepY2 * step + player.chrSprite.getHeight() - 90);
						break;
					case 3:
						this.selectSprite.setPosition(startX + stepX3 * step, startY + stepY3 * step + player.chrSprite.getHeight() - 90);
				}

				this.selectSprite.paint(this.graphics);
			}

			this.flush();
			if (frameTime < 40)
			{
				Resources.sleep(40 - frameTime);
			}
		}

	}

	/**
	 * Free camera. Keys -4 and -3 change column and keys -2 and -1 change row, each clamped to
	 * 0..size-1, and -7 or -5 leaves. The camera follows the cursor through renderFrame.
	 */
	private void moveCursor()
	{
		menuLoop:
		while (true)
		{
			this.renderFrame();
			this.graphics.setColor(0, 255, 0);
			this.graphics.drawRect(0, 0, MainCanvas.screenWidth - 1, MainCanvas.screenHeight - 1);
			if (MainCanvas.loaded)
			{
				this.graphics.drawString(this.currentPlayerObj().tX + "  " + this.currentPlayerObj().tY, 50, 0, 0);
			}

			this.flush();
			switch (this.pollKey())
			{
				case -7:
				case -5:
					break menuLoop;
				case -4:
					++this.cursor.column;
					if (this.cursor.column >= this.board.size)
					{
						this.cursor.column = (byte) (this.board.size - 1);
					}
					break;
				case -3:
					--this.cursor.column;
					if (this.cursor.column < 0)
					{
						this.cursor.column = 0;
					}
					break;
				case -2:
					--this.cursor.row;
					if (this.cursor.row < 0)
					{
						this.cursor.row = 0;
					}
					break;
				case -1:
					++this.cursor.row;
					if (this.cursor.row >= this.board.size)
					{
						this.cursor.row = (byte) (this.board.size - 1);
					}
			}

			Resources.sleep(30);
		}

	}

	/**
	 * Moves the current character and settles its landing. Status 7, which the teleport card sets,
	 * skips stepping and only clears the status, so movePlayer(0) then just settles the new cell.
	 * The branch chosen depends on the board's link tests, whether the character is on an item
	 * tile, and the land's state.
	 */
	private void movePlayer(int steps)
	{
		MapCharacter player = this.currentPlayerObj();
		if (player.status != 7)
		{
			player.moveSteps(steps, false);
		} else
		{
			player.clearStatus();
		}

		// A character removed by the move itself does not trigger its tile or any landing dialog.
		if (!this.removeBankruptPlayer())
		{
			this.board.tileAt(player.tX, player.tY).trigger();
			this.maybeTriggerEvent();
			current.snapCursorTo(player.tX, player.tY);
			// Every dialog below works on the land linked from this cell (nextLand), not on the
			// cell itself.
			Land land = this.board.cellAt(player.tX, player.tY).nextLand;
			if (!this.removeBankruptPlayer())
			{
				// While landing is true, renderFrame also draws the current player's label during
				// the landing dialogs.
				this.landing = true;
				int accepted;
				// Land that is free to buy. The character is offered it only if it can pay
				// land.value, the human by a prompt and the computer by shouldPay.
				if (this.board.isFreeLinked(player))
				{
					this.board.flashSelection(land.col, land.row);
					land.showOwnerMessage();
					if (player.money >= land.value)
					{
						accepted = 0;
						if (!player.computerControlled)
						{
							if (this.messageBox.askBuy(null, land.name, String.valueOf(land.value), "m\u552e\u50f9\uff1a$\u91d1\u5e63 \u8981\u8cb7\u55ce\uff1f", "face02.png"))
							{
								accepted = 1;
							}
						} else if (shouldPay(land.value, player))
						{
							accepted = 1;
						}

						if (accepted != 0)
						{
							this.offerProperty(player, land, land.value);
						}
					} else
					{
						this.messageBox.show(null, land.name, String.valueOf(land.value), "m\uff0c\u5730\u50f9$\u91d1\u5e63\uff0c\u4f60\u8eab\u4e0a\u4e0d\u5920\u91d1\u5e63\u8cfc\u8cb7\u5594\uff01", "face02.png");
					}
				} else if (this.board.isLinked(player))
				{
					this.board.flashSelection(land.col, land.row);
					land.showOwnerMessage();
					if (player.isOnItemTile())
					{
						// The human path checks money only after the prompt, while the computer
						// checks it before shouldPay. payRent then charges nextUpgradeCost and
						// raises the level by one.
						if (land.isOperational())
						{
							accepted = 0;
							if (!player.computerControlled)
							{
								if (this.messageBox.askBuy(null, null, String.valueOf(land.nextUpgradeCost()), "\u5347\u7d1a\u50f9\u683c\uff1a$\u91d1\u5e63\uff0c\u8981\u5347\u7d1a\u55ce\uff1f", "face02.png"))
								{
									if (player.money < land.nextUpgradeCost())
									{
										this.messageBox.show("\u7cdf\u7cd5\uff0c\u91d1\u5e63\u4e0d\u5920\uff0c\u4e0d\u80fd\u5347\u7d1a\u5594\uff01", "face02woops.png");
									} else
									{
										accepted = 1;
									}
								}
							} else if (player.money >= land.nextUpgradeCost() && shouldPay(land.nextUpgradeCost(), player))
							{
								accepted = 1;
							}

							if (accepted != 0)
							{
								payRent(player, land);
							}
						} else if (land.isUnowned())
						{
							byte buildType;
							// Building on unowned land needs at least 1200 money before any
							// building type is even offered.
							if (player.money >= 1200)
							{
								buildType = 0;
								accepted = 0;
								if (!player.computerControlled)
								{
									if (this.messageBox.ask("\u53ef\u4ee5\u84cb\u65b0\u623f\u5b50\u5594\uff0c\u8981\u84cb\u55ce\uff1f", "face02.png"))
									{
										// chooseBuilding returns 0 or more every time, so this
										// loop is left only by confirming an affordable building.
										// Picking one the character cannot afford shows a message
										// and opens the chooser again.
										while ((buildType = this.chooseBuilding(this.board.mapName, player)) >= 0)
										{
											if (player.money >= land.upgradeCost(buildType))
											{
												this.messageBox.show(Land.getRuleText(buildType));
												if (this.messageBox.ask("\u78ba\u5b9a\u8981\u84cb\u55ce\uff1f", "face02.png"))
												{
													accepted = 1;
													break;
												}
											} else
											{
												this.messageBox.show("\u62b1\u6b49\u5462\uff0c\u4f60\u91d1\u5e63\u4e0d\u5920\u5594\uff01", "face02woops.png");
											}
										}
									}
								} else if ((buildType = (byte) Resources.randomInt(4)) >= 0 && shouldPay(land.upgradeCost(buildType), player) && player.money >= land.upgradeCost(buildType))
								{
									accepted = 1;
								}

								if (accepted != 0)
								{
									buyCell(player, land, buildType);
								}
							} else
							{
								this.messageBox.show("你身上的錢不夠，還要賺多一點才能蓋新房子喔！");
							}
						} else if (land.state == 3)
						{
							current.messageBox.show("\u9ab0\u5b501~6\uff0c\u8acb\u731c\u4e00\u500b\u5427\uff01", "face02.png");
							int guess;
							if (!player.computerControlled)
							{
								guess = current.chooseDiceNumber();
							} else
							{
								guess = Resources.randomInt(6) + 1;
								Sprite diceChoices = Resources.loadSprite("/images/system/selectdice.png", 6, 2);
								current.drawDiceChoices(diceChoices, guess - 1);
								current.flush();
								Resources.sleep(1000);
							}

							int rolled = Resources.randomInt(6);
							current.showDiceResult(rolled);
							if (guess == rolled + 1)
							{
								player.money += land.value * 30 / 100;
								current.messageBox.show(player.name, null, null, "n\u771f\u68d2\uff0c\u731c\u5c0d\u5566\uff0c\u53d6\u5f97\u5730\u50f9\u4e09\u6210\u7684\u79df\u91d1\uff0c" + land.value * 30 / 100 + "\u91d1\u5e63\uff01", "face02smile.png");
							} else
							{
								current.messageBox.show(player.name, null, null, "n\u5509\uff0c\u731c\u932f\u56c9\uff01", "face02woops.png");
							}
						}

						this.handleBusStop(land, player);
					} else
					{
						MapCharacter owner = land.findOwner();
						this.board.highlightFor(owner.items, land);
						if (owner.isReady())
						{
							int toll;
							if ((toll = land.computeToll(player)) > 0)
							{
								if (this.board.mapName.equals("map2"))
								{
									// On map2 the toll comes out of hp. If hp is too low it
									// becomes 0, and when board.canFly is off no removal happens,
									// so the character stays at 0 hp.
									if (player.hp < toll)
									{
										player.hp = 0;
										if (this.removeBankruptPlayer())
										{
											return;
										}
									} else
									{
										player.hp -= toll;
										this.messageBox.show(player.name, null, String.valueOf(toll), "n\u640d\u5931$\u9ede\u9ad4\u529b\u3002", "face02.png");
									}
								} else
								{
									// Money below the toll is set to 0 first, so the payment below
									// becomes 0 and nothing is sent to the owner. For example, 300
									// money against a 500 toll gives nothing to the owner, while
									// 800 money pays 500.
									if (player.money < toll)
									{
										player.money = 0;
										if (this.removeBankruptPlayer())
										{
											return;
										}
									}

									int paid;
									if ((paid = player.money >= toll ? toll : player.money) > 0)
									{
										player.money -= paid;
										owner.money += paid;
										this.messageBox.show(player.name, null, String.valueOf(paid), "n\u4ed8$\u91d1\u5e63\u904e\u8def\u8cbb\u3002", "face02.png");
									}

									// Only the money path checks the bus stop after a toll; the hp
									// path on map2 does not.
									this.handleBusStop(land, player);
								}
							}
						} else
						{
							this.messageBox.show(owner.name, null, null, "n\u505c\u7559\u4e2d\u3002", "face02.png");
						}
					}
				}

				this.landing = false;
			}
		}
	}

	/**
	 * Draws one 40 px row per character, bottom row first. map2 rows show hp, the other maps show
	 * the name label, and every map except map0 adds a money line. Any key returns.
	 */
	private void showScoreBoard()
	{
		this.clearScreen();
		Sprite bar = Resources.loadSprite("/images/system/scorebar.png", 1, 1);
		int x = Resources.centerX(bar.getWidth());
		int y = Resources.centerY(bar.getHeight());
		bar.setPosition(x, y);

		while (true)
		{
			bar.paint(this.graphics);

			for (int i = this.players.size() - 1; i >= 0; --i)
			{
				MapCharacter player = (MapCharacter) this.players.elementAt(i);
				this.graphics.drawImage(player.head, x + 20, y + 10 + i * 40, 0);
				if (this.board.mapName.equals("map2"))
				{
					this.hpIcon.setFrame(1);
					this.hpIcon.setPosition(x + 70, y + 20 + i * 40);
					this.hpIcon.paint(this.graphics);
					player.drawHpBar(this.graphics, x + 95, y + 20 + i * 40);
					UiDraw.drawNumberRight(this.numberSprite, player.hp, x + 155, y + 18 + i * 40);
				} else
				{
					MapCharacter.nameLabel.setFrame(player.type);
					MapCharacter.nameLabel.setPosition(x + 70, y + 10 + i * 40);
					MapCharacter.nameLabel.paint(this.graphics);
				}

				if (!this.board.mapName.equals("map0"))
				{
					this.hpIcon.setFrame(0);
					this.hpIcon.setPosition(x + 70, y + 35 + i * 40);
					this.hpIcon.paint(this.graphics);
					UiDraw.drawNumberRight(this.numberSprite, player.money, x + 135, y + 30 + i * 40);
					this.graphics.drawImage(this.doneImage, x + 143, y + 30 + i * 40, 0);
				}
			}

			this.flush();
			if (this.pollKey() != 0)
			{
				return;
			}

			Resources.sleep(30);
		}
	}

	/**
	 * Redraws the minimap every 30 ms until any key.
	 */
	private void showMap()
	{
		while (true)
		{
			this.board.drawMinimap(0);
			this.flush();
			if (this.pollKey() != 0)
			{
				return;
			}

			Resources.sleep(30);
		}
	}

	/**
	 * Four options: 0 closes, 1 opens the help pages, 2 sets the volume and 3 asks whether to
	 * quit. Sub-screens repaint over this one, so the screen is cleared after each of them.
	 */
	private void showSystemMenu()
	{
		Image frame = Resources.loadImage("/images/system/systemrect.png");
		Sprite marker = Resources.loadSprite("/images/system/system_select.png", 1, 1);
		Sprite options = Resources.loadSprite("/images/system/select2.png", 2, 4);
		int x = Resources.centerX(frame.getWidth());
		int y = Resources.centerY(frame.getHeight());
		int selected = 0;
		// Each option row is the sheet height plus 5 px, and the block of four is centred
		// vertically and then raised 2 px.
		int optionsTop = Resources.centerY((options.getHeight() + 5) * 4) - 2;
		this.clearScreen();

		while (true)
		{
			this.renderFrame();
			this.graphics.drawImage(frame, x, y, 0);

			for (int i = 0; i < 4; ++i)
			{
				if (selected == i)
				{
					marker.setPosition(x + 17, y + 16 + i * (options.getHeight() + 5));
				}

				marker.paint(this.graphics);
			}

			for (int i = 0; i < 4; ++i)
			{
				if (selected == i)
				{
					options.setFrame(i * 2);
				} else
				{
					options.setFrame(i * 2 + 1);
				}

				options.setPosition(Resources.centerX(options.getWidth()), optionsTop + i * (options.getHeight() + 5));
				options.paint(this.graphics);
			}

			this.flush();
			switch (this.pollKey())
			{
				case -5:
					switch (selected)
					{
						case 0:
							return;
						case 1:
							this.showSelectMenu(frame);
							break;
						case 2:
							UiDraw.showVolume();
							break;
						case 3:
							// Quitting also clears the shared item and trap lists. The menu
							// closes whether or not the player confirms.
							if (UiDraw.askYesNo("\u8981\u96e2\u958b\u904a\u6232\u55ce?", false))
							{
								this.gameOver = true;
								MainCanvas.items.removeAllElements();
								MainCanvas.traps.removeAllElements();
							}
							return;
					}

					this.clearScreen();
					break;
				case -2:
					++selected;
					if (selected > 3)
					{
						selected = 0;
					}
					break;
				case -1:
					--selected;
					if (selected < 0)
					{
						selected = 3;
					}
			}
		}
	}

	private void openItemMenu()
	{
		// The selection screen is always built for players[0], and applyCard ignores a null
		// result.
		SkillScreen skillScreen = new SkillScreen(MainCanvas.instance, (MapCharacter) this.players.elementAt(0));
		skillScreen.trueVersion = false;
		skillScreen.loadImages();
		this.applyCard(skillScreen.runSelection(new boolean[0]));
	}

	/**
	 * card[0] is the item type. Types below 4 place a trap on a chosen cell. Type 4 does nothing.
	 * Type 5 rolls two dice. Type 6 picks a move of 1..6. Type 7 teleports to a chosen cell. Type
	 * 8 clears tags within range 6. A card is consumed only when the current player has
	 * computerControlled false and the effect went through.
	 */
	private void applyCard(byte[] card)
	{
		if (card != null)
		{
			// Trap cards end here: after chooseCardTarget none of the type checks below match.
			if (card[0] < 4)
			{
				if (this.chooseCardTarget(card[0]) && !this.currentPlayerObj().computerControlled)
				{
					consumeItem(new byte[]{card[0], 1});
				}
			} else if (card[0] == 4)
			{
				return;
			}

			if (card[0] == 5)
			{
				this.applySkill(card[0], this.currentPlayerObj());
				int steps = this.rollDice(true);
				this.movePlayer(steps);
				// cardMoved tells playTurnMenu that this card already moved the player, so the turn
				// ends without the normal roll.
				this.cardMoved = true;
				if (!this.currentPlayerObj().computerControlled)
				{
					consumeItem(new byte[]{card[0], 1});
				}
			} else if (card[0] == 6)
			{
				int steps;
				if ((steps = this.chooseDiceNumber()) != 0)
				{
					this.applySkill(card[0], this.currentPlayerObj());
					this.movePlayer(steps);
					this.cardMoved = true;
					if (!this.currentPlayerObj().computerControlled)
					{
						consumeItem(new byte[]{card[0], 1});
					}
				}
			} else if (card[0] == 7)
			{
				// Target mode 4 first tags the cell with 4 and adds no trap, and the next line
				// sets the tag to -1.
				if (this.chooseCardTarget(4))
				{
					this.board.cellAt(this.cursor.row, this.cursor.column).tag = -1;
					MapCharacter player = this.currentPlayerObj();
					// The target is copied before applySkill, because applySkill calls
					// setCursorPosition and moves the cursor onto the character.
					byte row = this.cursor.row;
					byte column = this.cursor.column;
					this.applySkill(card[0], player);
					// Status 7 makes the movePlayer(0) inside teleportPlayer skip stepping and
					// settle the new cell only.
					player.status = 7;
					this.teleportPlayer(row, column);
					this.cardMoved = true;
					if (!this.currentPlayerObj().computerControlled)
					{
						consumeItem(new byte[]{card[0], 1});
					}
				}
			} else if (card[0] == 8)
			{
				this.applySkill(card[0], this.currentPlayerObj());
				MapCharacter player = this.currentPlayerObj();
				// Every cell on the path with range 6 plays the effect, loses its tag and drops
				// its saved trap entry.
				Vector cells = player.collectPath(6);
				for (int i = 0; i < cells.size(); ++i)
				{
					byte[] cell = (byte[]) cells.elementAt(i);
					this.playSkillEffect((byte) 8, cell[0], cell[1], 5, -35);
					this.board.cellAt(cell[0], cell[1]).tag = -1;
					removeTrap(cell[0], cell[1]);
				}

				if (!this.currentPlayerObj().computerControlled)
				{
					consumeItem(new byte[]{card[0], 1});
				}
			}

		}
	}

	/**
	 * The cursor steps only when isRoad returns true for the next cell, then is clamped to
	 * 0..size-1. Confirming needs a cell that is both free and empty of things. Trap types below 4
	 * are also recorded in MainCanvas.traps so that they are saved.
	 */
	private boolean chooseCardTarget(int card)
	{
		Image backImage = Resources.loadImage("/images/skill/back.png");

		while (true)
		{
			this.renderFrame();
			// A cell is valid only if it is both free and empty of things. The same test guards
			// confirming with -5, so a blocked cell ignores the key.
			if (this.board.isCellFree(this.cursor.row, this.cursor.column) && this.board.isEmptyThing(this.cursor.row, this.cursor.column))
			{
				// Previews the effect for this card type at the cursor cell, drawn in screen
				// coordinates.
				this.board.mapEffects[card].draw(this.graphics, TileMap.isoX(this.cursor.row, this.cursor.column) + GameScreen.cameraX, this.board.isoY(this.cursor.row, this.cursor.column) + GameScreen.cameraY);
				this.skillSprites[0].setPosition(this.cursor.isoX() + GameScreen.cameraX, this.cursor.isoY() + GameScreen.cameraY - this.skillSprites[0].getHeight() + this.board.pixelHeight);
				this.skillSprites[0].paint(this.graphics);
			} else
			{
				this.skillSprites[1].setPosition(this.cursor.isoX() + GameScreen.cameraX, this.cursor.isoY() + GameScreen.cameraY - this.skillSprites[1].getHeight() + this.board.pixelHeight);
				this.skillSprites[1].paint(this.graphics);
			}

			this.graphics.drawImage(backImage, MainCanvas.screenWidth - backImage.getWidth(), MainCanvas.screenHeight - backImage.getHeight(), 0);
			this.graphics.setColor(0, 255, 0);
			this.graphics.drawRect(0, 0, MainCanvas.screenWidth - 1, MainCanvas.screenHeight - 1);
			if (MainCanvas.loaded)
			{
				this.graphics.drawString(this.currentPlayerObj().tX + "  " + this.currentPlayerObj().tY, 50, 0, 0);
			}

			this.flush();
			switch (this.pollKey())
			{
				case -7:
					return false;
				case -5:
					if (!this.board.isCellFree(this.cursor.row, this.cursor.column) || !this.board.isEmptyThing(this.cursor.row, this.cursor.column))
					{
						break;
					}

					this.board.cellAt(this.cursor.row, this.cursor.column).tag = (byte) card;
					if (card < 4)
					{
						addTrap(this.cursor.row, this.cursor.column, (byte) card);
					}

					return true;
				case -4:
					if (this.board.isRoad(this.cursor.row, this.cursor.column + 1))
					{
						++this.cursor.column;
					}

					if (this.cursor.column >= this.board.size)
					{
						this.cursor.column = (byte) (this.board.size - 1);
					}
					break;
				case -3:
					if (this.board.isRoad(this.cursor.row, this.cursor.column - 1))
					{
						--this.cursor.column;
					}

					if (this.cursor.column < 0)
					{
						this.cursor.column = 0;
					}
					break;
				case -2:
					if (this.board.isRoad(this.cursor.row - 1, this.cursor.column))
					{
						--this.cursor.row;
					}

					if (this.cursor.row < 0)
					{
						this.cursor.row = 0;
					}
					break;
				case -1:
					if (this.board.isRoad(this.cursor.row + 1, this.cursor.column))
					{
						++this.cursor.row;
					}

					if (this.cursor.row >= this.board.size)
					{
						this.cursor.row = (byte) (this.board.size - 1);
					}
			}
		}
	}

	/**
	 * Plays one effect sheet centred horizontally on the character. Every skill above 4 shares
	 * sheet 5. Sheets 0, 4 and 5 sit above or at the head and sheets 1..3 at the feet.
	 * playAnimation blocks until the sheet has played once.
	 */
	public final void applySkill(byte skill, MapCharacter player)
	{
		this.setCursorPosition(player.tX, player.tY);
		Sprite effect;
		if (skill > 4)
		{
			(effect = Resources.loadSprite("/images/skilleffect/5.png", 8, 1)).setPosition(player.getScreenX() + GameScreen.cameraX + (player.chrSprite.getWidth() - effect.getWidth()) / 2, player.getScreenY() + GameScreen.cameraY - effect.getHeight());
			this.playAnimation(effect);
		} else if (skill == 4)
		{
			(effect = Resources.loadSprite("/images/skilleffect/4.png", 8, 1)).setPosition(player.getScreenX() + GameScreen.cameraX + (player.chrSprite.getWidth() - effect.getWidth()) / 2, player.getScreenY() + GameScreen.cameraY - effect.getHeight() / 4);
			this.playAnimation(effect);
		} else if (skill == 3)
		{
			(effect = Resources.loadSprite("/images/skilleffect/3.png", 8, 1)).setPosition(player.getScreenX() + GameScreen.cameraX + (player.chrSprite.getWidth() - effect.getWidth()) / 2, player.getScreenY() + GameScreen.cameraY + player.chrSprite.getHeight() - effect.getHeight());
			this.playAnimation(effect);
		} else if (skill == 2)
		{
			(effect = Resources.loadSprite("/images/skilleffect/2.png", 7, 1)).setPosition(player.getScreenX() + GameScreen.cameraX + (player.chrSprite.getWidth() - effect.getWidth()) / 2, player.getScreenY() + GameScreen.cameraY + player.chrSprite.getHeight() - effect.getHeight());
			this.playAnimation(effect);
		} else if (skill == 1)
		{
			(effect = Resources.loadSprite("/images/skilleffect/1.png", 4, 1)).setPosition(player.getScreenX() + GameScreen.cameraX + (player.chrSprite.getWidth() - effect.getWidth()) / 2, player.getScreenY() + GameScreen.cameraY + player.chrSprite.getHeight() - effect.getHeight());
			this.playAnimation(effect);
		} else
		{
			(effect = Resources.loadSprite("/images/skilleffect/0.png", 7, 1)).setPosition(player.getScreenX() + GameScreen.cameraX + (player.chrSprite.getWidth() - effect.getWidth()) / 2, player.getScreenY() + GameScreen.cameraY - effect.getHeight());
			this.playAnimation(effect);
		}

	}

	/**
	 * Same sheet choice as applySkill, but the effect is drawn at the cell's projected position
	 * plus the given offsets. Card 8 passes offsets of 5 and -35.
	 */
	private void playSkillEffect(byte skill, byte col, byte row, int offsetX, int offsetY)
	{
		this.setCursorPosition(col, row);
		Sprite effect;
		if (skill > 4)
		{
			(effect = Resources.loadSprite("/images/skilleffect/5.png", 8, 1)).setPosition(TileMap.isoX(col, row) + GameScreen.cameraX + offsetX, this.board.isoY(col, row) + GameScreen.cameraY + offsetY);
			this.playAnimation(effect);
		} else if (skill == 4)
		{
			(effect = Resources.loadSprite("/images/skilleffect/4.png", 8, 1)).setPosition(TileMap.isoX(col, row) + GameScreen.cameraX + offsetX, this.board.isoY(col, row) + GameScreen.cameraY + offsetY);
			this.playAnimation(effect);
		} else if (skill == 3)
		{
			(effect = Resources.loadSprite("/images/skilleffect/3.png", 8, 1)).setPosition(TileMap.isoX(col, row) + GameScreen.cameraX + offsetX, this.board.isoY(col, row) + GameScreen.cameraY + offsetY);
			this.playAnimation(effect);
		} else if (skill == 2)
		{
			(effect = Resources.loadSprite("/images/skilleffect/2.png", 7, 1)).setPosition(TileMap.isoX(col, row) + GameScreen.cameraX + offsetX, this.board.isoY(col, row) + GameScreen.cameraY + offsetY);
			this.playAnimation(effect);
		} else if (skill == 1)
		{
			(effect = Resources.loadSprite("/images/skilleffect/1.png", 4, 1)).setPosition(TileMap.isoX(col, row) + GameScreen.cameraX + offsetX, this.board.isoY(col, row) + GameScreen.cameraY + offsetY);
			this.playAnimation(effect);
		} else
		{
			(effect = Resources.loadSprite("/images/skilleffect/0.png", 7, 1)).setPosition(TileMap.isoX(col, row) + GameScreen.cameraX + offsetX, this.board.isoY(col, row) + GameScreen.cameraY + offsetY);
			this.playAnimation(effect);
		}

	}

	/**
	 * Moves on one frame each time more than 100 ms has built up, and stops when nextFrame wraps
	 * back to frame 0. An 8-frame sheet therefore plays each frame once, roughly 110 ms each. The
	 * closing pollKey swallows any key pressed during the effect.
	 */
	private void playAnimation(Sprite animation)
	{
		long frameElapsed = 0L;

		while (true)
		{
			long frameStart = System.currentTimeMillis();
			this.renderFrame();
			animation.paint(this.graphics);
			this.graphics.setColor(0, 255, 0);
			this.graphics.drawRect(0, 0, MainCanvas.screenWidth - 1, MainCanvas.screenHeight - 1);
			this.flush();
			Resources.sleep(10);
			if ((frameElapsed += System.currentTimeMillis() - frameStart) > 100L)
			{
				animation.nextFrame();
				frameElapsed = 0L;
				if (animation.getFrame() == 0)
				{
					break;
				}
			}
		}

		this.pollKey();
	}

	/**
	 * Help pages. A nonzero result from choose moves on to the next page, and option 3 returns to
	 * the system menu.
	 */
	private void showSelectMenu(Image frame)
	{
		Sprite options = Resources.loadSprite("/images/system/select3.png", 2, 4);
		int x = Resources.centerX(frame.getWidth());
		int y = Resources.centerY(frame.getHeight());
		int selected = 0;
		int optionsTop = Resources.centerY(options.getHeight() * 4) - 2;
		this.clearScreen();

		while (true)
		{
			this.renderFrame();
			this.graphics.drawImage(frame, x, y, 0);

			for (int i = 0; i < 4; ++i)
			{
				if (selected == i)
				{
					options.setFrame(i * 2);
				} else
				{
					options.setFrame(i * 2 + 1);
				}

				options.setPosition(Resources.centerX(options.getWidth()), optionsTop + i * options.getHeight());
				options.paint(this.graphics);
			}

			this.flush();
			switch (this.pollKey())
			{
				case -5:
					switch (selected)
					{
						case 0:
							if (this.messageBox.choose("\u5927\u5bb6\u8f2a\u6d41\u9ab0\u9ab0\u5b50\u6c7a\u5b9a\u524d\u9032\u683c\u6578\uff0c\u904a\u6232\u6c92\u6709\u6642\u9593\u9650\u5236\uff0c\u53ea\u8981\u6bd4\u5176\u4ed6\u4eba\u5148\u9054\u6210\u95dc\u5361\u689d\u4ef6\uff0c\u5c31\u53ef\u4ee5\u7372\u5f97\u52dd\u5229\u56c9\uff01") != 0)
							{
								this.messageBox.choose("你可以在系統選單中查詢關卡的過關條件喔！");
							}
							break;
						case 1:
							if (this.messageBox.choose("\u300c\u5091\u514b\u8207\u9b54\u8c46\u300d\u68ee\u6797\u8cfd\u8dd1\u4e2d\uff0c\u6700\u5148\u5230\u9054\u7d42\u9ede\u8005\u5373\u53ef\u7372\u52dd\u3002") != 0 && this.messageBox.choose("\u300c\u7070\u59d1\u5a18\u5922\u5e7b\u57ce\u5821\u300d\u5bcc\u8c6a\u738b\u570b\u4e2d\uff0c\u8d0f\u5149\u6240\u6709\u5c0d\u624b\u7684\u91d1\u5e63\u5373\u53ef\u7372\u52dd\u3002") != 0)
							{
								this.messageBox.choose("\u300c\u611b\u9e97\u7d72\u706b\u5c71\u6b77\u96aa\u300d\u5c0d\u6230\u7af6\u8cfd\u4e2d\uff0c\u6263\u5149\u5c0d\u624b\u9ad4\u529b\u503c\u5373\u53ef\u7372\u52dd\u3002");
							}
							break;
						case 2:
							if (this.messageBox.choose("如果想看清楚對手的位置或者整張地圖的景色的話，只要按右軟鍵之後，就可以自由的操作鏡頭囉！") != 0)
							{
								this.messageBox.choose("再按一次右軟鍵鏡頭又能夠回到角色身上囉！");
							}
							break;
						case 3:
							return;
					}

					this.clearScreen();
					break;
				case -2:
					++selected;
					if (selected > 3)
					{
						selected = 0;
					}
					break;
				case -1:
					--selected;
					if (selected < 0)
					{
						selected = 3;
					}
			}
		}
	}

	/**
	 * Reads keys through MainCanvas.instance.getKeyStates instead of pollKey. It returns 0 on key
	 * -7, otherwise the chosen face 1..6 on -5, and keys -4 and -3 cycle through six faces.
	 */
	public final int chooseDiceNumber()
	{
		Sprite dice = Resources.loadSprite("/images/system/selectdice.png", 6, 2);
		int selected = 0;
		this.clearScreen();

		while (true)
		{
			this.drawDiceChoices(dice, selected);
			this.flush();
			switch (MainCanvas.instance.getKeyStates())
			{
				case -7:
					return 0;
				case -5:
					return selected + 1;
				case -4:
					++selected;
					if (selected >= 6)
					{
						selected = 0;
					}
					break;
				case -3:
					--selected;
					if (selected < 0)
					{
						selected = 5;
					}
			}

			Resources.sleep(30);
		}
	}

	public final void drawDiceChoices(Sprite dice, int selected)
	{
		// The panel is six dice wide plus 4 px on each side, and as tall as two dice plus one line
		// for the title.
		int width = 6 * dice.getWidth() + 8;
		int height = 2 * dice.getHeight() + Resources.lineHeight();
		int x = Resources.centerX(width);
		int y = Resources.centerY(height);
		String title = "\u8acb\u9078\u64c7";
		int titleX = Resources.centerX(Resources.textWidth(title));
		int titleY = y + 4;
		UiDraw.drawWhitePanel(x, y, width, height);
		this.graphics.drawString(title, titleX, titleY, 0);

		for (int i = 0; i < 6; ++i)
		{
			if (selected == i)
			{
				// The second row of the sheet, frames 6..11, holds the highlighted faces.
				dice.setFrame(i + 6);
			} else
			{
				dice.setFrame(i);
			}

			dice.setPosition(x + 4 + i * dice.getWidth(), y + Resources.lineHeight() + 4);
			dice.paint(this.graphics);
		}

	}

	/**
	 * When the board has buildings, each landing has a 20-in-100 chance to activate one building
	 * picked at random.
	 */
	private void maybeTriggerEvent()
	{
		if (this.board.buildings.length > 0 && Resources.randomInt(100) < 20)
		{
			int index = Resources.randomInt(this.board.buildings.length);
			this.board.buildings[index].activate();
		}

	}

	/**
	 * season comes from elapsed, for example 95/30 = 3, then 3 % 4 = 3. When the index wraps to 0,
	 * every character that is not ready loses one statusTimes, never going below 0, so those
	 * counters count full rounds rather than single turns.
	 */
	private void advanceTurn()
	{
		++this.elapsed;
		this.season = (byte) (this.elapsed / this.seasonLength % 4);
		++this.currentPlayer;
		if (this.currentPlayer >= this.players.size())
		{
			this.currentPlayer = 0;

			for (int i = 0; i < this.players.size(); ++i)
			{
				MapCharacter player = (MapCharacter) this.players.elementAt(i);
				if (!player.isReady())
				{
					--player.statusTimes;
					if (player.statusTimes < 0)
					{
						player.statusTimes = 0;
					}
				}
			}
		}

	}

	/**
	 * Two dice give 2..12 and one die gives 1..6. The faces are passed on 0-based because they are
	 * sprite frames.
	 */
	public final int rollDice(boolean twoDice)
	{
		if (twoDice)
		{
			int first = Resources.randomInt(6);
			int second = Resources.randomInt(6);
			this.showDiceRoll(first, second);
			return first + second + 2;
		} else
		{
			int face = Resources.randomInt(6);
			this.showDiceResult(face);
			return face + 1;
		}
	}

	/**
	 * Both dice start at the same spot and make three bounces that get smaller, with the sideways
	 * step going -3, -2, -1. Each bounce has five rising frames and six falling frames, so bounce
	 * 4 rises 80 px and falls 120 px, a net drop of 40 px. The final frame shows the real faces
	 * for 500 ms.
	 */
	private void showDiceRoll(int first, int second)
	{
		int x = MainCanvas.screenWidth - 50;
		this.dice1.setPosition(x, 50);
		this.dice2.setPosition(x, 50);
		int offset = -3;

		int bounce;
		int step;
		for (bounce = 4; bounce >= 2; --bounce)
		{
			for (step = 4; step >= 0; --step)
			{
				int frameTime = this.renderFrame();
				this.moveDice(this.dice1, offset, -step * bounce * 2);
				this.moveDice(this.dice2, offset - 1, -step * (bounce - 1) * 2);
				this.flush();
				if (frameTime < 30)
				{
					Resources.sleep(30 - frameTime);
				}
			}

			for (step = 0; step < 6; ++step)
			{
				int frameTime = this.renderFrame();
				this.moveDice(this.dice1, offset, step * bounce * 2);
				this.moveDice(this.dice2, offset - 1, step * (bounce - 1) * 2);
				this.flush();
				if (frameTime < 30)
				{
					Resources.sleep(30 - frameTime);
				}
			}

			++offset;
		}

		this.renderFrame();
		Resources.resetSprite(this.dice1, Sprite.TRANS_NONE);
		this.dice1.setFrame(first);
		this.dice1.paint(this.graphics);
		Resources.resetSprite(this.dice2, Sprite.TRANS_NONE);
		this.dice2.setFrame(second);
		this.dice2.paint(this.graphics);
		this.flush();
		Resources.sleep(500);
	}

	/**
	 * One-die form of showDiceRoll, started just beside the current character's sprite.
	 */
	public final void showDiceResult(int face)
	{
		MapCharacter player = this.currentPlayerObj();
		int x = player.chrSprite.getX() + 50;
		int y = player.chrSprite.getY() + player.chrSprite.getHeight() - 70;
		this.dice1.setPosition(x, y);
		int offset = -3;

		int bounce;
		int step;
		for (bounce = 4; bounce >= 2; --bounce)
		{
			for (step = 4; step >= 0; --step)
			{
				int frameTime = this.renderFrame();
				this.moveDice(this.dice1, offset, -step * bounce * 2);
				this.flush();
				if (frameTime < 30)
				{
					Resources.sleep(30 - frameTime);
				}
			}

			for (step = 0; step < 6; ++step)
			{
				int frameTime = this.renderFrame();
				this.moveDice(this.dice1, offset, step * bounce * 2);
				this.flush();
				if (frameTime < 30)
				{
					Resources.sleep(30 - frameTime);
				}
			}

			++offset;
		}

		this.renderFrame();
		Resources.resetSprite(this.dice1, Sprite.TRANS_NONE);
		this.dice1.setFrame(face);
		this.dice1.paint(this.graphics);
		this.flush();
		Resources.sleep(500);
	}

	/**
	 * Sprite.setTransform keeps the reference pixel fixed and may shift the top-left corner, so
	 * the saved position is restored before the move.
	 */
	private void moveDice(Sprite dice, int dx, int dy)
	{
		int x = dice.getX();
		int y = dice.getY();
		dice.setTransform(randomTransform());
		dice.setPosition(x, y);
		dice.move(dx, dy);
		dice.setFrame(Resources.randomInt(6));
		dice.paint(this.graphics);
	}

	/**
	 * The default branch cannot be reached with randomInt(3).
	 */
	private static int randomTransform()
	{
		switch (Resources.randomInt(3))
		{
			case 0:
				return Sprite.TRANS_ROT90;
			case 1:
				return Sprite.TRANS_ROT180;
			case 2:
				return Sprite.TRANS_ROT270;
			default:
				return Sprite.TRANS_NONE;
		}
	}

	/**
	 * Counts every character, visible or not, unlike countPlayersAt.
	 */
	public final boolean hasPlayerAt(int col, int row)
	{
		for (int i = 0; i < this.players.size(); ++i)
		{
			MapCharacter p = (MapCharacter) this.players.elementAt(i);
			if (p.tX == col && p.tY == row)
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Only visible characters on the cell are counted.
	 */
	public final int countPlayersAt(int col, int row)
	{
		int count = 0;

		for (int i = 0; i < this.players.size(); ++i)
		{
			MapCharacter p = (MapCharacter) this.players.elementAt(i);
			if (p.tX == col && p.tY == row && p.visible)
			{
				++count;
			}
		}

		return count;
	}

	/**
	 * Vector.elementAt throws if currentPlayer is not a valid index at the moment of the call.
	 */
	public final MapCharacter currentPlayerObj()
	{
		return (MapCharacter) this.players.elementAt(this.currentPlayer);
	}

	/**
	 * Places the cursor on the cell under the screen point and sets the camera straight to the
	 * clamped point, with no easing. It then draws one frame and sleeps to fill 30 ms, returning
	 * the time slept, or the draw time if that was longer. For example, a 12 ms frame sleeps and
	 * returns 18.
	 */
	public final int updateAndWait(int screenX, int screenY)
	{
		long startTime = System.currentTimeMillis();
		this.findCellUnderCursor(screenX, screenY);
		GameScreen.cameraX = this.clampCameraX(screenX);
		GameScreen.cameraY = this.clampCameraY(screenY);
		this.renderFrame();
		this.flush();
		long elapsed;
		int remaining;
		if ((elapsed = System.currentTimeMillis() - startTime) < 30L)
		{
			Resources.sleep(remaining = (int) (30L - elapsed));
			return remaining;
		} else
		{
			return (int) elapsed;
		}
	}

	/**
	 * Same 30 ms pacing as updateAndWait, but it leaves the cursor alone and lets renderFrame ease
	 * the camera.
	 */
	public final int waitFrame()
	{
		long startTime = System.currentTimeMillis();
		this.renderFrame();
		this.flush();
		long elapsed;
		int remaining;
		if ((elapsed = System.currentTimeMillis() - startTime) < 30L)
		{
			Resources.sleep(remaining = (int) (30L - elapsed));
			return remaining;
		} else
		{
			return (int) elapsed;
		}
	}

	/**
	 * Returns the milliseconds spent drawing, without flushing. The camera moves after drawing, so
	 * each frame uses the camera position from the call before.
	 */
	public final int renderFrame()
	{
		long startTime = System.currentTimeMillis();
		this.board.render();
		if (this.landing)
		{
			this.currentPlayerObj().drawLabel(this.graphics);
		}

		if (this.bigNumberValue >= 0 && this.currentPlayerObj().status != 7)
		{
			UiDraw.drawNumberLeft(this.bigNumberSprite, this.bigNumberValue, 0, MainCanvas.screenHeight - this.bigNumberSprite.getHeight());
		}

		this.updateCamera();
		return (int) (System.currentTimeMillis() - startTime);
	}

	/**
	 * Each call closes one tenth of the gap, using integer division. A gap of 95 px gives a step
	 * of 9, and once the gap is under 10 px the camera stops.
	 */
	private void updateCamera()
	{
		int targetX = this.clampCameraX(this.cursor.isoX());
		int targetY = this.clampCameraY(this.cursor.isoY());
		GameScreen.cameraX += (targetX - GameScreen.cameraX) / 10;
		GameScreen.cameraY += (targetY - GameScreen.cameraY) / 10;
	}

	private void setCameraPos(int x, int y)
	{
		this.setCameraY(y);
		this.setCameraX(x);
	}

	/**
	 * Jumps the camera straight to the clamped centre of the new cursor cell, with no easing.
	 */
	public final void setCursorPosition(byte row, byte column)
	{
		this.cursor.row = row;
		this.cursor.column = column;
		GameScreen.cameraX = this.clampCameraX(this.cursor.isoX());
		GameScreen.cameraY = this.clampCameraY(this.cursor.isoY());
		this.setCameraPos(this.cursor.isoX(), this.cursor.isoY());
	}

	/**
	 * Linear glide over duration frames. Each step is truncated, so the last frame before the end
	 * falls short and the final setCameraPos jumps the rest. For example, 95 px over 20 frames
	 * moves 4 px per frame, reaching 76 px, then jumps to 95.
	 */
	private void animateCursorTo(byte row, byte column, int duration)
	{
		int targetScreenX = TileMap.isoX(row, column);
		int targetScreenY = this.board.isoY(row, column);
		int startScreenX = this.cursor.isoX();
		int startScreenY = this.cursor.isoY();

		for (int step = 0; step < duration; ++step)
		{
			int stepX = (targetScreenX - startScreenX) / duration;
			int stepY = (targetScreenY - startScreenY) / duration;
			this.setCameraPos(startScreenX + stepX * step, startScreenY + stepY * step);
			this.findCellUnderCursor(startScreenX + stepX * step, startScreenY + stepY * step);
			this.waitFrame();
		}

		this.cursor.row = row;
		this.cursor.column = column;
		this.setCameraPos(targetScreenX, targetScreenY);
	}

	/**
	 * A glide of 20 frames, each paced to at least 30 ms by waitFrame.
	 */
	public final void moveCursorTo(byte row, byte column)
	{
		this.animateCursorTo(row, column, 20);
	}

	/**
	 * Sets the cursor at once and lets the camera ease there, waiting only on the horizontal gap,
	 * as in moveCameraToPlayer.
	 */
	public final void snapCursorTo(byte row, byte column)
	{
		this.cursor.row = row;
		this.cursor.column = column;

		while ((this.clampCameraX(this.cursor.isoX()) - GameScreen.cameraX) / 10 != 0)
		{
			this.waitFrame();
		}

	}

	/**
	 * Tries the highest stack level first, so where tiles overlap on screen the taller tile wins.
	 * If no level matches, the cursor keeps its old cell.
	 */
	private void findCellUnderCursor(int screenX, int screenY)
	{
		for (int stackLevel = this.board.maxStack - 1; stackLevel >= 0; --stackLevel)
		{
			byte tileCol = (byte) this.cellX(screenX, screenY, stackLevel);
			byte tileRow = (byte) this.cellY(screenX, screenY, stackLevel);
			if (this.board.hasTileAt(tileCol, tileRow) && this.board.heightAt(tileCol, tileRow) == stackLevel)
			{
				this.cursor.row = tileCol;
				this.cursor.column = tileRow;
				return;
			}
		}

	}

	/**
	 * Reverses the isometric projection. The stack level first shifts the point down by
	 * stackOffset per level, then x minus twice the centred y, scaled by stepHalfWidth, gives the
	 * column. cellY uses x plus twice y.
	 */
	private int cellX(int screenX, int screenY, int stackLevel)
	{
		screenY += stackLevel * TileMap.stackOffset;
		return (screenX - (screenY - TileMap.tileHeight * this.board.size / 2) * 2 + TileMap.stepHalfWidth * this.board.size) / TileMap.stepHalfWidth - this.board.size;
	}

	private int cellY(int screenX, int screenY, int stackLevel)
	{
		screenY += stackLevel * TileMap.stackOffset;
		return (screenX + (screenY - TileMap.tileHeight * this.board.size / 2) * 2 + TileMap.stepHalfWidth * this.board.size) / TileMap.stepHalfWidth - this.board.size;
	}

	private void setCameraX(int x)
	{
		GameScreen.cameraX = this.clampCameraX(x);
	}

	private void setCameraY(int y)
	{
		GameScreen.cameraY = this.clampCameraY(y);
	}

	/**
	 * centered would put the cursor cell at the middle of the screen. min keeps the left map edge
	 * from moving further right than margin, and max keeps the right edge on screen. With a 240 px
	 * screen, margin 0 and a 600 px map, the result always lies in -360..0.
	 */
	private int clampCameraX(int x)
	{
		int centered = MainCanvas.screenWidth / 2 - x - TileMap.stepHalfWidth / 2;
		int upper = Math.min(centered, this.margin);
		int lower = MainCanvas.screenWidth - this.margin - this.board.mapPixelWidth();
		return Math.max(upper, lower);
	}

	private int clampCameraY(int y)
	{
		// Same clamp as clampCameraX, but the centre is pushed 50 px lower and one tile height
		// higher.
		int centered = MainCanvas.screenHeight / 2 - y - TileMap.tileHeight + 50;
		int upper = Math.min(centered, this.margin);
		int lower = MainCanvas.screenHeight - this.margin - this.board.mapPixelHeight();
		return Math.max(upper, lower);
	}

	/**
	 * Only the first entry of a matching type is used. Its count drops by item[1], and the entry
	 * is removed at 0 or below. The method returns false when no entry has that type.
	 */
	public static boolean consumeItem(byte[] item)
	{
		for (byte i = 0; i < MainCanvas.items.size(); ++i)
		{
			byte[] entry = (byte[]) MainCanvas.items.elementAt(i);
			if (entry[0] == item[0])
			{
				entry[1] -= item[1];
				if (entry[1] <= 0)
				{
					MainCanvas.items.removeElementAt(i);
				}

				return true;
			}
		}

		return false;
	}

	/**
	 * Charges the next level's cost before upgrading, with money floored at 0, then plays the
	 * smoke animation for the new state and level.
	 */
	private static void payRent(MapCharacter player, Land land)
	{
		player.money -= land.nextUpgradeCost();
		if (player.money < 0)
		{
			player.money = 0;
		}

		land.upgrade(1);
		land.playSmokeAnimation(land.state, land.level);
	}

	/**
	 * The cost depends on the buildType argument and is charged before state is set. Money is
	 * floored at 0, and then the land takes the new state and rises one level.
	 */
	private static void buyCell(MapCharacter player, Land land, byte buildType)
	{
		land.playSmokeAnimation(buildType, 1);
		player.money -= land.upgradeCost(buildType);
		if (player.money < 0)
		{
			player.money = 0;
		}

		land.state = buildType;
		land.upgrade(1);
	}

	/**
	 * Entries are {col, row, tag}. removeTrap drops only the first entry matching col and row.
	 */
	private static void addTrap(byte col, byte row, byte tag)
	{
		MainCanvas.traps.addElement(new byte[]{col, row, tag});
	}

	public static void removeTrap(byte col, byte row)
	{
		for (int i = 0; i < MainCanvas.traps.size(); ++i)
		{
			byte[] entry = (byte[]) MainCanvas.traps.elementAt(i);
			if (entry[0] == col && entry[1] == row)
			{
				MainCanvas.traps.removeElementAt(i);
				return;
			}
		}

	}

	/**
	 * Resetting bigNumberValue to 0 keeps it drawn. movePlayer(0) settles the landing at the new
	 * cell, relying on status 7 set by the caller.
	 */
	private void teleportPlayer(byte row, byte column)
	{
		this.currentPlayerObj().moveTo(row, column);
		this.bigNumberValue = 0;
		this.movePlayer(0);
	}

	/**
	 * With computerControlled false, the loop has no exit until a building is confirmed:
	 * chooseBuilding only returns a type of 0 or more. The land price is paid here, and buyCell
	 * then charges the building cost on top. Adding the land to player.items lets
	 * removeBankruptPlayer release it later.
	 */
	private void offerProperty(MapCharacter player, Land land, int price)
	{
		byte buildType = -1;
		int confirmed = 0;
		if (!player.computerControlled)
		{
			do
			{
				if ((buildType = this.chooseBuilding(this.board.mapName, this.currentPlayerObj())) >= 0)
				{
					this.messageBox.show(Land.getRuleText(buildType));
					if (this.messageBox.ask("\u78ba\u5b9a\u8981\u84cb\u55ce\uff1f", "face02.png"))
					{
						confirmed = 1;
						player.items.addElement(land);
						player.money -= price;
						if (player.money < 0)
						{
							player.money = 0;
						}
					} else
					{
						confirmed = 0;
					}
				}
			} while (confirmed == 0);
		} else
		{
			// A computer on map1 builds types 0..3 and one on map2 builds types 4..6. On any other
			// map buildType stays -1, so the land is paid for and owned but nothing is built.
			if (this.board.mapName.equals("map1"))
			{
				buildType = (byte) Resources.randomInt(4);
			} else if (this.board.mapName.equals("map2"))
			{
				buildType = (byte) (Resources.randomInt(3) + 4);
			}

			player.items.addElement(land);
			player.money -= price;
			if (player.money < 0)
			{
				player.money = 0;
			}
		}

		if (buildType != -1)
		{
			buyCell(player, land, buildType);
			this.messageBox.show(player.name, land.name, null, "\u606d\u559cn\u6210\u70bam\u7684\u5730\u4e3b\u3002", "face02smile.png");
		}

	}

	private void handleBusStop(Land land, MapCharacter player)
	{
		// Tile type 8 acts as a transfer point. Its owner may choose to transfer, a computer owner
		// half the time, while any other character is always moved to land.offsetX and
		// land.offsetY.
		if (this.board.tileAt(land.col, land.row).type == 8)
		{
			boolean teleport = false;
			if (land.findOwner().equals(player))
			{
				if (!player.computerControlled)
				{
					if (this.messageBox.ask("\u8cb7\u5230\u8eca\u7ad9\u53ef\u4ee5\u9078\u64c7\u8981\u4e0d\u8981\u50b3\u9001\u5594\uff0c\u8981\u50b3\u9001\u55ce\uff1f", "face02.png"))
					{
						teleport = true;
					}
				} else if (Resources.randomInt(2) == 0)
				{
					teleport = true;
				}
			} else
			{
				this.messageBox.show("\u975e\u5730\u4e3b\uff0c\u5f37\u5236\u50b3\u9001\uff01", "face02.png");
				teleport = true;
			}

			if (teleport)
			{
				this.moveCursorTo(land.offsetX, land.offsetY);
				player.setTilePosition(land.offsetX, land.offsetY);
				this.waitFrame();
				Resources.sleep(1500);
			}
		}

	}

	/**
	 * Compares the price with current money as a truncated percentage: above 90 never pays, 61..90
	 * pays with 40% chance, 21..60 with 70% and 20 or less with 90%. For example, 500 against 1000
	 * money is 50, so 70%.
	 */
	private static boolean shouldPay(int price, MapCharacter player)
	{
		int percent;
		if ((percent = price * 100 / player.money) > 90)
		{
			return false;
		} else if (percent > 60 && percent <= 90)
		{
			return Resources.randomInt(100) < 40;
		} else if (percent > 20 && percent <= 60)
		{
			return Resources.randomInt(100) < 70;
		} else
		{
			return percent <= 20 ? Resources.randomInt(100) < 90 : false;
		}
	}

	/**
	 * map1 offers types 0..3 starting at 0, and every other map offers types 4..6 starting at 4.
	 * Keys -4 and -3 cycle with wraparound and nudge the matching arrow 2 px for one frame, and
	 * only -5 returns, so the result is always 0 or more.
	 */
	private byte chooseBuilding(String map, MapCharacter player)
	{
		Sprite arrows = Resources.loadSprite("/images/system/cs_arr.png", 2, 1);
		int rightPressed = 0;
		int leftPressed = 0;
		boolean houseSet = false;
		if (map.equals("map1"))
		{
			houseSet = true;
		} else if (map.equals("map2"))
		{
			houseSet = false;
		}

		byte buildType;
		Image image;
		int cost;
		String title;
		if (houseSet)
		{
			buildType = 0;
			image = Resources.loadImage("/images/build/house.png");
			cost = Land.upgradeCostType0(1);
			title = "\u5f69\u8679\u5c4b";
		} else
		{
			buildType = 4;
			image = Resources.loadImage("/images/build/flower.png");
			cost = Land.upgradeCostType4(1);
			title = "\u98df\u4eba\u82b1";
		}

		this.clearScreen();

		while (true)
		{
			this.renderFrame();
			UiDraw.drawWhitePanel(0, 0, MainCanvas.screenWidth, 100);
			arrows.setFrame(0);
			arrows.setPosition(MainCanvas.screenOffsetX + 55, 51);
			if (leftPressed != 0)
			{
				arrows.move(-2, 0);
				leftPressed = 0;
			}

			arrows.paint(this.graphics);
			arrows.setFrame(1);
			arrows.setPosition(MainCanvas.screenOffsetX + 168, 51);
			if (rightPressed != 0)
			{
				arrows.move(2, 0);
				rightPressed = 0;
			}

			arrows.paint(this.graphics);
			this.graphics.setColor(42, 97, 136);
			this.graphics.drawString(title, Resources.centerX(Resources.textWidth(title)), 10, 0);
			int imageX = Resources.centerX(image.getWidth());
			int imageY = 80 - image.getHeight();
			this.graphics.drawImage(image, imageX, imageY, 0);
			if (player.money < cost)
			{
				// The red cross marks a building the player cannot afford at level 1.
				this.graphics.setColor(0xFF0000);
				this.graphics.drawLine(imageX, imageY, imageX + image.getWidth(), imageY + image.getHeight());
				this.graphics.drawLine(imageX, imageY + image.getHeight(), imageX + image.getWidth(), imageY);
			}

			this.flush();
			int key;
			if ((key = this.pollKey()) != 0)
			{
				switch (key)
				{
					case -5:
						return buildType;
					case -4:
						buildType++;
						if (houseSet)
						{
							if (buildType > 3)
							{
								buildType = 0;
							}
						} else if (buildType > 6)
						{
							buildType = 4;
						}

						rightPressed = 1;
						break;
					case -3:
						buildType--;
						if (houseSet)
						{
							if (buildType < 0)
							{
								buildType = 3;
							}
						} else if (buildType < 4)
						{
							buildType = 6;
						}

						leftPressed = 1;
				}

				switch (buildType)
				{
					case 0:
						image = Resources.loadImage("/images/build/house.png");
						cost = Land.upgradeCostType0(1);
						title = "\u5f69\u8679\u5c4b";
						break;
					case 1:
						image = Resources.loadImage("/images/build/office.png");
						cost = Land.upgradeCostType1(1);
						title = "\u7cd6\u679c\u5c4b";
						break;
					case 2:
						image = Resources.loadImage("/images/build/tourism.png");
						cost = Land.upgradeCostType2(1);
						title = "\u751c\u9ede\u5c4b";
						break;
					case 3:
						image = Resources.loadImage("/images/build/gamble.png");
						// Type 3 is listed at cost 0, so it is never crossed out.
						cost = 0;
						title = "\u73bb\u7483\u5c4b";
						break;
					case 4:
						image = Resources.loadImage("/images/build/flower.png");
						cost = Land.upgradeCostType4(1);
						title = "\u98df\u4eba\u82b1";
						break;
					case 5:
						image = Resources.loadImage("/images/build/oil.png");
						cost = Land.upgradeCostType5(1);
						title = "\u5438\u8840\u6cb9\u71c8";
						break;
					case 6:
						image = Resources.loadImage("/images/build/seashell.png");
						cost = Land.upgradeCostType6(1);
						title = "\u8c9d\u6bbc\u7cbe";
				}
			}

			Resources.sleep(30);
		}
	}
}
