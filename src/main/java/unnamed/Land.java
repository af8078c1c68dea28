/*
 * Models one board property. Fixed attributes come from a stream in a set order, while the
 * changing game state (value, power, state, level, route) is written back by save with the grid
 * position. state chooses the building kind: -2 is the initial state, -1 is unowned, 0-2 and 4-6
 * are levelled buildings capped at level 3, and 3 is a kind with no upgrade cost. computeToll
 * reads the tile type from GameScreen.current.board and combines it with state, level and value or
 * power. It scales the fee by counts over the owner's items, where the owner is found by scanning
 * every player. Images are picked from shared static fields by state and level.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Land {
	public String name;
	public byte[] layerIds;
	public byte height;
	public byte objectId = -1;
	public int value;
	public int power;
	public byte category;
	public byte route;
	public byte[][] links;
	public byte offsetX;
	public byte offsetY;
	/**
	 * -2 makes raisePrice and cutPrice do nothing, and makes countSameType compare tile types
	 * instead of states.
	 */
	public byte state = -2;
	public byte level = 0;
	public byte col;
	public byte row;
	public byte waitTurns = 0;
	public Land nextLand;
	public byte tag = -1;
	/**
	 * Shared by every Land; they start null, and selectImage returns whatever is stored in them.
	 */
	public static Image imageNone;
	public static Image imageFarm1;
	public static Image imageFarm2;
	public static Image imageFarm3;
	public static Image imageShop1;
	public static Image imageShop2;
	public static Image imageShop3;
	public static Image imageHouse1;
	public static Image imageHouse2;
	public static Image imageHouse3;
	public static Image imageStation;

	/**
	 * size sets how many raw bytes load reads into layerIds; it must match the stream layout, or
	 * every later field shifts.
	 */
	public Land(byte col, byte row, int size, DataInputStream stream) {
		this.col = col;
		this.row = row;
		// Must be allocated before load, because readFully fills exactly layerIds.length bytes.
		layerIds = new byte[size];
		load(stream);
	}

	/**
	 * The read order here is the stream format: UTF name, layerIds, height, objectId, int value,
	 * int power, category, route, one skipped byte, a link count with that many 2-byte pairs, then
	 * offsetX and offsetY. An IOException is only printed, so the fields after the failure keep
	 * their defaults.
	 */
	private void load(DataInputStream stream) {
		try {
			name = stream.readUTF();
			stream.readFully(layerIds);
			height = stream.readByte();
			objectId = stream.readByte();
			value = stream.readInt();
			power = stream.readInt();
			category = stream.readByte();
			route = stream.readByte();
			// this byte is read but not kept
			stream.readByte();
			byte linkCount = stream.readByte();
			// The count is a signed byte, so zero or a negative count reads no pairs and leaves
			// links null.
			if (linkCount > 0) {
				links = new byte[linkCount][2];

				for (int linkIndex = 0; linkIndex < links.length; linkIndex++)
					stream.readFully(links[linkIndex]);
			}

			offsetX = stream.readByte();
			offsetY = stream.readByte();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Writes col, row, value, power, state, level and route in that order; name, layers and links
	 * are not written. Exceptions are printed and swallowed, so a failure can leave a partial
	 * record in the stream.
	 */
	public final void save(DataOutputStream stream) {
		try {
			stream.writeByte(col);
			stream.writeByte(row);
			stream.writeInt(value);
			stream.writeInt(power);
			stream.writeByte(state);
			stream.writeByte(level);
			stream.writeByte(route);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public final boolean isOperational() {
		// True for the six building states while level is 2 or less, so one more step up to the
		// cap of 3 is still possible.
		return (state == 0 || state == 1 || state == 2 || state == 4 || state == 5 || state == 6) && level <= 2;
	}

	public final boolean isUnowned() {
		if (state == -1)
			return true;
		return false;
	}

	/**
	 * Only building states change. level is clamped at 3, so upgrade(2) from level 2 ends at 3.
	 */
	public final void upgrade(int amount) {
		if (state == 0 || state == 1 || state == 2 || state == 4 || state == 5 || state == 6) {
			level += amount;
			if (level >= 3)
				level = 3;
		}

	}

	/**
	 * When level reaches 0 or below, state becomes -1 and level keeps the computed value. For
	 * example, level 1 demoted by 2 ends at level -1 with state -1.
	 */
	public final void demote(int amount) {
		if (state == 0 || state == 1 || state == 2 || state == 4 || state == 5 || state == 6) {
			level -= amount;
			if (level <= 0)
				state = -1;
		}

	}

	/**
	 * Skipped for state -2. Otherwise value grows, the square flashes on the board, and a message
	 * shows the amount.
	 */
	public final void raisePrice(int amount) {
		if (state != -2) {
			value += amount;
			GameScreen.current.board.flashSelection(col, row);
			GameScreen.current.messageBox.show(null, name, String.valueOf(amount), "m地價上漲$金幣！", "face02.png");
		}

	}

	public final void cutPrice(int amount) {
		if (state != -2) {
			value -= amount;
			GameScreen.current.board.flashSelection(col, row);
			GameScreen.current.messageBox.show(null, name, String.valueOf(amount), "m地價下跌$金幣！", "face02.png");
			// The message reports the requested amount even when clamping removes less. For
			// example, value 300 cut by 500 shows 500 and ends at 0.
			if (value < 0)
				value = 0;
		}

	}

	/**
	 * Uses a labelled block to map state and level to an image. -1 gives imageNone, and 3 gives
	 * imageStation at any level. The pairs 0/4, 1/5 and 2/6 pick the level 1-3 farm, shop or house
	 * image. Any other combination returns null.
	 */
	private static Image selectImage(int landState, int landLevel) {
		Image image = null;
		lookup: {
			if (landState == -1) {
				image = imageNone;
				break lookup;
			}
			if (landState == 0 || landState == 4) {
				switch (landLevel) {
				case 1:
					image = imageFarm1;
					break lookup;
				case 2:
					image = imageFarm2;
					break lookup;
				case 3:
					image = imageFarm3;
					break lookup;
				default:
					break lookup;
				}
			}

			if (landState == 1 || landState == 5) {
				switch (landLevel) {
				case 1:
					image = imageShop1;
					break lookup;
				case 2:
					image = imageShop2;
					break lookup;
				case 3:
					image = imageShop3;
					break lookup;
				default:
					break lookup;
				}
			}

			if (landState == 2 || landState == 6) {
				switch (landLevel) {
				case 1:
					image = imageHouse1;
					break;
				case 2:
					image = imageHouse2;
					break;
				case 3:
					image = imageHouse3;
					break;
				default:
					break lookup;
				}
			}

			if (landState == 3)
				image = imageStation;
		}

		return image;
	}

	public final Image getImage() {
		return selectImage(state, level);
	}

	public final MapCharacter findOwner() {
		// Linear search using equals; returns the first player whose items hold this land, or
		// null.
		for (int playerIndex = 0; playerIndex < GameScreen.current.players.size(); playerIndex++) {
			MapCharacter player = (MapCharacter) GameScreen.current.players.elementAt(playerIndex);

			for (int itemIndex = 0; itemIndex < player.items.size(); itemIndex++) {
				if (player.items.elementAt(itemIndex).equals(this))
					return player;
			}
		}

		return null;
	}

	/**
	 * The tile type comes first, and only type-2 tiles branch on state. States 0 and 4 scale by
	 * countSameType, and -1, 1, 2, 5 and 6 by countSameRoute. Example: state 1, value 1000, level
	 * 2, with 3 lands on the same route, gives 1000*80/100*3 = 2400.
	 */
	public final int computeToll(MapCharacter visitor) {
		MapTile tile = GameScreen.current.board.tileAt(col, row);
		int toll = 0;
		switch (tile.type) {
		case 2:
			switch (state) {
			case -1: {
				int routeCount;
				if ((routeCount = countSameRoute()) > 1)
					GameScreen.current.messageBox.show(new StringBuffer().append("有").append(routeCount).append(
							"個地產在同路段，付金幣X").append(routeCount).append("倍。").toString());

				// Division comes last here, so value 1000 with 2 route lands gives 200.
				toll = value * routeCount / 10;
				break;
			}
			case 0: {
				int typeCount;
				if ((typeCount = countSameType()) > 1)
					GameScreen.current.messageBox.show(new StringBuffer().append("全地圖共有").append(typeCount).append(
							"間彩虹屋，付金幣X").append(typeCount).append("倍。").toString());

				// Division by 100 happens before the multiply by typeCount: value 1000, level 1
				// and 2 lands give 150*2 = 300.
				toll = value * (15 * level) / 100 * typeCount;
				break;
			}
			case 1: {
				int routeCount;
				if ((routeCount = countSameRoute()) > 1)
					GameScreen.current.messageBox.show(new StringBuffer().append("有").append(routeCount).append(
							"個地產在同路段，付金幣X").append(routeCount).append("倍。").toString());

				toll = value * (40 * level) / 100 * routeCount;
				break;
			}
			case 2: {
				int routeCount;
				if ((routeCount = countSameRoute()) > 1)
					GameScreen.current.messageBox.show(new StringBuffer().append("有").append(routeCount).append(
							"個地產在同路段，付金幣X").append(routeCount).append("倍。").toString());

				GameScreen.current.messageBox.show(
						new StringBuffer().append("甜點屋休息").append(level).append("天。").toString(), "face02.png");
				// The visitor also gains level turns in statusTimes on top of the coin toll.
				visitor.statusTimes += level;
				toll = value * (20 * level) / 100 * routeCount;
				break;
			}
			case 3: {
				GameScreen.current.messageBox.show(findOwner().name, null, null,
						"n的玻璃屋商店，現在跟地主玩猜骰子遊戲，猜對了就不用付金幣囉。", "face02.png");
				GameScreen.current.messageBox.show("骰子1~6，請猜一個吧！", "face02.png");
				int guess = 0;
				Sprite diceSprite;
				// When computerControlled is false the guess comes from chooseDiceNumber. Otherwise
				// it is random and shown for one second.
				if (!visitor.computerControlled) {
					guess = GameScreen.current.chooseDiceNumber();
				} else {
					guess = Resources.randomInt(6) + 1;
					diceSprite = Resources.loadSprite("/images/system/selectdice.png", 6, 2);
					GameScreen.current.drawDiceChoices(diceSprite, guess - 1);
					GameScreen.current.flush();
					Resources.sleep(1000);
				}

				int diceResult = Resources.randomInt(6);
				GameScreen.current.showDiceResult(diceResult);
				// The roll is shifted by one before comparing, the same offset used to build the
				// computer's guess.
				if (guess == diceResult + 1) {
					GameScreen.current.messageBox.show(visitor.name, null, null,
							"n真厲害，猜對啦，過路費全免！", "face02smile.png");
					toll = 0;
				} else {
					GameScreen.current.messageBox.show(visitor.name, null, null,
							"n，猜錯囉，乖乖付金幣吧！", "face02woops.png");
					// A wrong guess costs 80% of value, so value 1000 costs 800.
					toll = value * 80 / 100;
				}
				break;
			}
			case 4: {
				int typeCount;
				if ((typeCount = countSameType()) > 1)
					GameScreen.current.messageBox.show(new StringBuffer().append("全地圖共有").append(typeCount).append(
							"朵花，扣體力值X").append(typeCount).append("倍。").toString());

				// Power tolls multiply fully before dividing by 3: power 30, level 2 and 1 land
				// give 120/3 = 40.
				toll = power * (1 * level) * typeCount * 2 / 3;
				break;
			}
			case 5: {
				int routeCount;
				if ((routeCount = countSameRoute()) > 1)
					GameScreen.current.messageBox.show(new StringBuffer().append("有").append(routeCount).append(
							"個燈同路段，扣體力值X").append(routeCount).append("倍。").toString());

				toll = power * (3 * level) * routeCount * 2 / 3;
				break;
			}
			case 6: {
				int routeCount;
				if ((routeCount = countSameRoute()) > 1)
					GameScreen.current.messageBox.show(new StringBuffer().append("有").append(routeCount).append(
							"個貝殼同路段，扣體力值X").append(routeCount).append("倍。").toString());

				GameScreen.current.messageBox.show(
						new StringBuffer().append("停留").append(level).append("天。").toString(), "face02.png");
				visitor.statusTimes += level;
				toll = power * (2 * level) * routeCount * 2 / 3;
				break;
			}
			default:
				toll = value / 10;
			}
			break;
		// Tile type 3 charges a flat 500 and adds one turn to statusTimes.
		case 3:
			++visitor.statusTimes;
			GameScreen.current.messageBox.show("停留一天。", "face02.png");
			toll = 500;
			break;
		case 4: {
			GameScreen.current.messageBox.show("過路費為點數＊500，快擲骰子決定要付的金額吧。");
			int rolled = GameScreen.current.rollDice(true);
			GameScreen.current.messageBox.show(
					new StringBuffer().append("擲出的點數為").append(rolled).append("。").toString());
			// A roll of 4 costs 2000.
			toll = rolled * 500;
			break;
		}
		case 8: {
			int stationCount;
			if ((stationCount = countSameType()) > 1)
				GameScreen.current.messageBox.show(new StringBuffer().append("有").append(stationCount).append(
						"個車站， 過路費500*").append(stationCount).append("倍。").toString());

			// Charges 500 per land counted by countSameType; 3 counted lands give 1500.
			toll = 500 * stationCount;
			break;
		}
		case 9:
			if (GameScreen.current.season == 0 || GameScreen.current.season == 1)
				GameScreen.current.messageBox.show("旺季機票價錢加倍。", "face02.png");

			// Seasons 0 and 1 charge 2000, seasons 2 and 3 charge 1000, and any other season falls
			// back to value / 10.
			switch (GameScreen.current.season) {
			case 0:
				toll = 2000;
				break;
			case 1:
				toll = 2000;
				break;
			case 2:
				toll = 1000;
				break;
			case 3:
				toll = 1000;
				break;
			default:
				toll = value / 10;
			}
			break;
		default:
			toll = value / 10;
		}

		return toll;
	}

	/**
	 * Includes this land when the owner holds it, so a lone property on its route returns 1. Each
	 * item is cast to Land, so the owner's items must all be Land here.
	 */
	private int countSameRoute() {
		MapCharacter owner = findOwner();
		int count = 0;

		for (int itemIndex = 0; itemIndex < owner.items.size(); itemIndex++) {
			Land item = (Land) owner.items.elementAt(itemIndex);
			if (route == item.route)
				count++;
		}

		return count;
	}

	/**
	 * For a land in state -2, compares the board tile type of each owned item with this land's
	 * tile. Otherwise it counts items with the same state. Like countSameRoute, the count includes
	 * this land.
	 */
	private int countSameType() {
		MapCharacter owner = findOwner();
		int count = 0;

		for (int itemIndex = 0; itemIndex < owner.items.size(); itemIndex++) {
			Land item = (Land) owner.items.elementAt(itemIndex);
			MapTile itemTile;
			MapTile ownTile;
			if (state == -2) {
				itemTile = GameScreen.current.board.tileAt(item.col, item.row);
				ownTile = GameScreen.current.board.tileAt(col, row);
				if (itemTile.type == ownTile.type)
					count++;
			} else if (state == item.state)
				count++;
		}

		return count;
	}

	public final int nextUpgradeCost() {
		return upgradeCost(state);
	}

	/**
	 * Cost of reaching level + 1 under the given state, which need not be this land's own state.
	 * For example, state 1 at level 1 asks upgradeCostType1(2) = 1800. State 3 costs 0, and at
	 * level 3 or under an unknown state the other branches give -1.
	 */
	public final int upgradeCost(int landState) {
		int nextLevel = level + 1;

		int cost;
		switch (landState) {
		case 0:
			cost = upgradeCostType0(nextLevel);
			break;
		case 1:
			cost = upgradeCostType1(nextLevel);
			break;
		case 2:
			cost = upgradeCostType2(nextLevel);
			break;
		case 3:
			cost = 0;
			break;
		case 4:
			cost = upgradeCostType4(nextLevel);
			break;
		case 5:
			cost = upgradeCostType5(nextLevel);
			break;
		case 6:
			cost = upgradeCostType6(nextLevel);
			break;
		default:
			cost = -1;
		}

		return cost;
	}

	/**
	 * Level 1 is free and levels 2 and 3 cost the same; any other target returns -1. Types 2, 4, 5
	 * and 6 share the 1500 table.
	 */
	public static int upgradeCostType0(int targetLevel) {
		switch (targetLevel) {
		case 1:
			return 0;
		case 2:
			return 1200;
		case 3:
			return 1200;
		default:
			return -1;
		}
	}

	public static int upgradeCostType1(int targetLevel) {
		switch (targetLevel) {
		case 1:
			return 0;
		case 2:
			return 1800;
		case 3:
			return 1800;
		default:
			return -1;
		}
	}

	public static int upgradeCostType2(int targetLevel) {
		switch (targetLevel) {
		case 1:
			return 0;
		case 2:
			return 1500;
		case 3:
			return 1500;
		default:
			return -1;
		}
	}

	public static int upgradeCostType4(int targetLevel) {
		switch (targetLevel) {
		case 1:
			return 0;
		case 2:
			return 1500;
		case 3:
			return 1500;
		default:
			return -1;
		}
	}

	public static int upgradeCostType5(int targetLevel) {
		switch (targetLevel) {
		case 1:
			return 0;
		case 2:
			return 1500;
		case 3:
			return 1500;
		default:
			return -1;
		}
	}

	public static int upgradeCostType6(int targetLevel) {
		switch (targetLevel) {
		case 1:
			return 0;
		case 2:
			return 1500;
		case 3:
			return 1500;
		default:
			return -1;
		}
	}

	/**
	 * Blocks while it draws at this land's isometric screen position. If landLevel > 1, it first
	 * redraws the previous level's image one line at a time from the top, then the new image from
	 * the bottom. Each line paints the next smoke frame, flushes and sleeps 30 ms. Two
	 * 40-pixel-high images take about 2.4 s, plus a final 500 ms pause.
	 */
	public final void playSmokeAnimation(int landState, int landLevel) {
		Sprite sprite = Resources.loadSprite("/images/system/smoke.png", 3, 1);
		Image image = selectImage(landState, landLevel);
		int screenX = TileMap.isoX(col, row) + GameScreen.cameraX;
		int screenY = GameScreen.current.board.isoY(col, row) + GameScreen.cameraY;
		int shiftRight = 1;
		int shakeX = 0;
		sprite.setPosition(screenX, screenY - 5);
		if (landLevel > 1) {
			Image previousImage = selectImage(landState, landLevel - 1);
			// Centres the image over the tile step width and lifts it so its bottom sits on the
			// tile height.
			int drawX = screenX
					- (previousImage.getWidth() - TileMap.stepHalfWidth) / 2;
			int drawY = screenY - (previousImage.getHeight() - TileMap.tileHeight);

			for (int line = 0; line < previousImage.getHeight(); line++) {
				GameScreen.current.board.renderWithOverlay(previousImage, col, row, line,
						shakeX, drawY);
				sprite.paint(GameScreen.current.graphics);
				sprite.nextFrame();
				// shiftRight flips each line, so shakeX alternates between drawX and drawX + 1 and
				// the image wobbles by one pixel.
				shakeX = shiftRight != 0 ? drawX++ : drawX--;
				GameScreen.current.flush();
				Resources.sleep(30);
				shiftRight = shiftRight != 0 ? 0 : 1;
			}
		}

		int drawX = screenX - (image.getWidth() - TileMap.stepHalfWidth) / 2;
		int drawY = screenY - (image.getHeight() - TileMap.tileHeight);

		// Runs from the bottom row upward, the reverse of the loop above.
		for (int line = image.getHeight() - 1; line >= 0; line--) {
			GameScreen.current.board.renderWithOverlay(image, col, row, line,
					shakeX, drawY);
			sprite.paint(GameScreen.current.graphics);
			sprite.nextFrame();
			shakeX = shiftRight != 0 ? drawX++ : drawX--;
			GameScreen.current.flush();
			Resources.sleep(30);
			shiftRight = shiftRight != 0 ? 0 : 1;
		}

		GameScreen.current.board.renderWithOverlay(image, col, row, 0, shakeX, drawY);
		GameScreen.current.flush();
		Resources.sleep(500);
	}

	public final void showOwnerMessage() {
		MapCharacter owner;
		// The message differs depending on whether findOwner finds a holder.
		if ((owner = findOwner()) != null)
			GameScreen.current.messageBox.show(owner.name, name, null,
					"m，這裡是n的地盤喔！", "face02.png");
		else
			GameScreen.current.messageBox.show(null, name, null,
					"m目前沒有地主喔！", "face02.png");
	}

	/**
	 * Text for building states 0-6 only; any other state returns null.
	 */
	public static String getRuleText(int landState) {
		switch (landState) {
		case 0:
			return "收比較少的金幣，全部的地圖連鎖收費喔。";
		case 1:
			return "收比較多的金幣，同路段的房屋就會連鎖收費喔。(但是不包含路段中的彩虹屋)";
		case 2:
			return "收少量的金幣，還會停留1~3回合喔，採同路段連鎖收費喔。(但是不包含區段中的彩虹屋)";
		case 3:
			return "經過的客人需與主人賭骰子，猜對了就可免付金幣喔，但是猜錯了就要賠給主人超多的金幣。(玻璃屋不能升級喔)";
		case 4:
			return "扣比較少的體力值，全部的地圖連鎖加成喔。";
		case 5:
			return "扣比較多的體力值，同路段的陷阱就會連鎖扣取體力值喔。(但是不包含路段中的食人花)";
		case 6:
			return "扣少量體力值，還會停留1~3回合喔，採路段連鎖加成喔。(但是不包含路段中的食人花)";
		default:
			return null;
		}
	}
}
