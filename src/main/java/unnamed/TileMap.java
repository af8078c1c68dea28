/*
 * Builds and draws an isometric board of square cells from three stream resources. The constructor
 * sets up static building images by map name, then initialize reads the map file, the style file
 * named by the map's styleId, and the shared object file, in that order, before linking cells
 * through nextLand. render paints sky bands, then the cells from back to front, with each cell's
 * layers, building, objects and players, and steps tile animation once every four calls.
 * flashSelection and highlightFor block for 20 frames while toggling fields that drawCell reads to
 * paint the selection cursor. The remaining methods are coordinate and cell queries; only
 * hasTileAt checks bounds.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class TileMap
{
	//每层的地形设置
	public MapTile tileLayers[];
	/**
	 * Frame counter from 0 to 3; advanceAnimation advances the tile frames only when it wraps.
	 */
	public byte animTick;
	//横向格子数
	public byte size;
	//单个格子上限层数
	public byte maxStack;
	//地图皮肤编号 mapstyle
	public byte styleId;
	//地图名字
	public String mapName;
	//当前地图分区
	public Land cells[];
	/**
	 * Allocated as size by size by 6 in initialize; clearDepthBuffer sets slots 0 to 4 of each
	 * cell to -1.
	 */
	public short overlayIds[][][];
	public Graphics canvasGraphics;
	//单个地形图块的宽高
	public int pixelWidth;
	public int pixelHeight;
	
	//实际每格格子宽度
	public static byte stepHalfWidth = 60;
	public static byte tileHeight = 28;
	//格子厚度
	public static byte layerHeight = 38;
	//格子堆叠厚度
	public static byte stackOffset = 10;
	//沿X轴方向 两个格子间隔
	public static byte stepX = 32;
	//沿Y轴方向 两个格子间隔
	public static byte stepY = 16;
	//有角色站立时的偏移
	public static byte hoverRaise = 2;
	//主界面
	public GameScreen game;
	//地图物件组
	public MapObject mapObjects[];
	//所有技能效果组
	public SkillEffect mapEffects[];
	//----------------------------------------
	//角色出生点
	public byte startX, startY;
	//持续的天气特效
	public byte weather;
	//本章限定回合
	public int timeLimit;
	public boolean isNight;
	public boolean canFly;
	//能否渲染台阶地形
	public boolean hasBridge;
	//通关奖励的金币
	public int goldReward;
	
	//生成的建筑数据组
	public Building buildings[];
	/**
	 * Set only when the map file's flag before it is true; an empty value makes playMusic stop the
	 * music.
	 */
	public String musicTrack = "";
	
	public byte spawnX, spawnY;
	/**
	 * One RGB value per horizontal sky band: 32 are read from the map file and drawn by
	 * drawSkyBars, and setSkyGradient can overwrite them.
	 */
	public int[] skyColors = new int[32];
	
	/**
	 * game and canvasGraphics are set before initialize because it writes game.margin and passes
	 * this to each SkillEffect.
	 */
	public TileMap(String name, GameScreen main, Graphics g)
	{
		game = main;
		canvasGraphics = g;
		mapName = name;
		//加载不同地面的图片
		loadMapArt(name);
		
		initialize();
	}
	
	/**
	 * Sets Land's shared static images, so they outlive this map. map0 and any unknown name leave
	 * them as they were, and map2 does not set imageStation, so an earlier value stays.
	 */
	private static void loadMapArt(String n)
	{
		if(n.equals("map0"))
		{
			return;
		}
		else if(n.equals("map1"))
		{
			Land.imageNone = Resources.loadImage("/images/build/canbuild.png");
			Land.imageFarm1 = Resources.loadImage("/images/build/house1.png");
			Land.imageFarm2 = Resources.loadImage("/images/build/house2.png");
			Land.imageFarm3 = Resources.loadImage("/images/build/house3.png");
			Land.imageShop1 = Resources.loadImage("/images/build/office1.png");
			Land.imageShop2 = Resources.loadImage("/images/build/office2.png");
			Land.imageShop3 = Resources.loadImage("/images/build/office3.png");
			Land.imageHouse1 = Resources.loadImage("/images/build/tourism1.png");
			Land.imageHouse2 = Resources.loadImage("/images/build/tourism2.png");
			Land.imageHouse3 = Resources.loadImage("/images/build/tourism3.png");
			Land.imageStation = Resources.loadImage("/images/build/gamble1.png");
		}
		else if(n.equals("map2"))
		{
			Land.imageNone = Resources.loadImage("/images/build/canbuild.png");
			Land.imageFarm1 = Resources.loadImage("/images/build/flower1.png");
			Land.imageFarm2 = Resources.loadImage("/images/build/flower2.png");
			Land.imageFarm3 = Resources.loadImage("/images/build/flower3.png");
			Land.imageShop1 = Resources.loadImage("/images/build/oil1.png");
			Land.imageShop2 = Resources.loadImage("/images/build/oil2.png");
			Land.imageShop3 = Resources.loadImage("/images/build/oil3.png");
			Land.imageHouse1 = Resources.loadImage("/images/build/seashell1.png");
			Land.imageHouse2 = Resources.loadImage("/images/build/seashell2.png");
			Land.imageHouse3 = Resources.loadImage("/images/build/seashell3.png");
		}
	}

	/**
	 * Order matters: readStyleFile opens the file named by the styleId that readMapFile reads, and
	 * the linking loop needs both cells and tileLayers. The margin is, for example, 5*10+50 = 100
	 * when maxStack is 5.
	 */
	private void initialize()
	{
		readMapFile();
		readStyleFile();
		readThingFile();
		//地形堆叠层
		overlayIds = new short[size][size][6];
		game.margin = maxStack*stackOffset + 50;//底部的margin
		
		// Index i maps back to coordinates as the inverse of cellIndex; with size 8, i=19 gives
		// x=3, y=2.
		for(int i=0;i<cells.length;i++)
		{
			int x = i%size;
			int y = i/size;
			
			MapTile tile = tileAt(x, y);
			if (tile != null)
			{
				// For a type-2 cell, category 0 to 3 picks the right, left, upper or lower
				// neighbour. That neighbour's nextLand points back at this cell, and this cell's
				// state becomes -1.
				if (tile.type == 2)
				{
					Land cur = cellAt(x, y);
					Land forward = null;
					
					switch (cellAt(x, y).category)
					{
				case 0://右边
					forward = cellAt(x + 1, y);
					break;
				case 1://左边
					forward = cellAt(x - 1, y);
					break;
				case 2://上边
					forward = cellAt(x, y - 1);
					break;
				case 3://下边
					forward = cellAt(x, y + 1);
					break;
				default:
					break;
					}
					
					// forward stays null for a category outside 0 to 3, and the cell is then left
					// unlinked.
					if (forward != null)
					{
						cur.state = -1;
						forward.nextLand = cur;
					}
				}
				else if (tile.type == 3 || tile.type == 4 || tile.type == 8 || tile.type == 9)
				{
					Land cur = cellAt(x, y);
					Land forward = null;
					
					if (cur.links != null)
					{
						for (int i2=0;i2<cur.links.length;i2++)
						{
							if( (forward = cellAt(cur.links[i2][0], cur.links[i2][1])) != null )
							{
								cur.state = -2;
								cur.level = 1;
								forward.nextLand = cur;
							}
						}
					}
				}
			}
		}
	}
	
	public final void playMusic() 
	{
		if(!musicTrack.equals(""))
		{
			Resources.playMusic(musicTrack, -1);
		}
		else
		{
			Resources.stopMusic();
		}
	}
	
	/**
	 * Field order here is the map file format. On any exception the trace is printed and the
	 * fields not yet read keep their defaults.
	 */
	private void readMapFile()
	{	
		try
		{
			java.io.DataInputStream mapinfo = new java.io.DataInputStream(
				this.getClass().getResourceAsStream("/file/map/" + mapName));
			
			size = mapinfo.readByte();
			maxStack = mapinfo.readByte();//单个格子上限层数
			styleId = mapinfo.readByte();
			
			// One Land per cell, read in row-major order; size 8 gives 64 records, each
			// constructor reading its own data from the stream.
			cells = new Land[size * size];
			for (int i = 0; i < cells.length; i++)
			{
				cells[i] = new Land((byte)(i % size), (byte)(i / size), maxStack, mapinfo);
			}
			
			for(int i=0;i<skyColors.length;i++)
			{
				skyColors[i] = mapinfo.readInt();
			}
			
			if(mapinfo.readBoolean())
				musicTrack = mapinfo.readUTF();
			
			startX = mapinfo.readByte();
			startY = mapinfo.readByte();
			
			weather = mapinfo.readByte();
			timeLimit = mapinfo.readInt();
			isNight = mapinfo.readBoolean();
			canFly = mapinfo.readBoolean();
			hasBridge = mapinfo.readBoolean();
			goldReward = mapinfo.readInt();
			spawnX = mapinfo.readByte();
			spawnY = mapinfo.readByte();
			
			// One byte that is read and ignored.
			mapinfo.readByte();
			
			// The count is a single byte, and each following int is an id that MainCanvas.audio
			// resolves to a Building.
			byte len = mapinfo.readByte();
			buildings = new Building[len];
			for(int i=0;i<buildings.length;i++)
			{
				buildings[i] = MainCanvas.audio.getBuilding(mapinfo.readInt());
			}
			
			mapinfo.close();
			
			
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * The first byte is the tile count. The array has one extra slot so that index 0 stays null
	 * and layer id 0 can mean empty air, as drawCell treats it.
	 */
	private void readStyleFile()
	{
		java.io.DataInputStream mapinfo = new java.io.DataInputStream(
				this.getClass().getResourceAsStream("/file/mapstyle/" + styleId));
		
		try
		{
			tileLayers = new MapTile[mapinfo.readByte() + 1];
			
			for(int i=1;i<tileLayers.length;i++)
			{
				int pictureId = mapinfo.readInt();
				tileLayers[i] = MainCanvas.audio.getPicture(pictureId).createTile();
			}
			mapinfo.close();
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}
		
		// pixelWidth and pixelHeight are taken from tile 1, so the style needs at least one tile.
		pixelWidth = tileLayers[1].getWidth();
		pixelHeight = tileLayers[1].getHeight();
	}

	/**
	 * Objects come from one shared file: a count byte, then records read by each MapObject
	 * constructor. The five SkillEffects are indexed 0 to 4 by a cell's tag in drawObjects.
	 */
	private void readThingFile()
	{
		try
		{
			java.io.DataInputStream in = new java.io.DataInputStream(
					this.getClass().getResourceAsStream("/file/mapthing"));

			mapObjects = new MapObject[in.readByte()];
			
			for (int d=0;d<mapObjects.length;d++)
			{
				mapObjects[d] = new MapObject(in);
			}

			in.close();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		mapEffects = new SkillEffect[5];
		for(byte i=0;i<5;i++)
		{
			mapEffects[i] = new SkillEffect(this, i);
		}
	}
	
	//--------------------------------------------------------
	//绘制
	//--------------------------------------------------------
	public int clipLeft = -stepHalfWidth*2, clipTop = -tileHeight*2,
				clipRight = MainCanvas.screenWidth +stepHalfWidth, 
				clipBottom = MainCanvas.screenHeight + tileHeight;

	/**
	 * Index of the cell that gets the cursor; -1 means none.
	 */
	public int selectedCell = -1;
	/**
	 * Holds Land entries. A cell is marked when its route equals highlightDistrict or its state
	 * equals highlightKind, and -1 disables each test.
	 */
	public Vector highlightItems;
	public int highlightDistrict = -1;
	public int highlightKind = -1;
	public Sprite selectionCursor = Resources.loadSprite("/images/map/tilew.png", 1, 1);
	public boolean showHighlight = false;
	/**
	 * Runs 20 frames with j = i % 10, so the cursor flag is on for j 0 to 4 and off for 5 to 9,
	 * twice over. The last pass (i=19, j=9) leaves showHighlight false.
	 */
	public final void flashSelection(int tx, int ty)
	{
		selectedCell = cellIndex(tx, ty);
		for(int i=0;i<20;i++)
		{
			int j = i % 10;
			this.showHighlight = (j >=0&&j <= 4);
			GameScreen.current.waitFrame();
		}
		selectedCell = -1;
	}
	
	/**
	 * An owner with state 0 highlights cells by state; any other state highlights by route. All
	 * the selection fields are cleared after the 20 frames.
	 */
	public final void highlightFor(Vector items, Land owner)
	{
		highlightItems = items;
		if(owner.state == 0)
		{
			highlightKind = owner.state;
		}
		else
		{
			highlightDistrict = owner.route;
		}
		for(int i=0;i<20;i++)
		{
			int j = i % 10;
			showHighlight = (j >=0&&j <= 4);
			GameScreen.current.waitFrame();
		}
		highlightDistrict = -1;
		highlightKind = -1;
		highlightItems = null;
	}
	
	
	/**
	 * Draws a 128-pixel panel in which each cell is (128-8)/size pixels, for example 12 for size
	 * 10, filled 1 pixel inside its square. Owned cells use the owner's nameColor, other cells use
	 * the tile color, and type-0 or tileless cells are left unfilled.
	 */
	public final void drawMinimap(int color)
	{
		final int wid = 128;
		final int x = Resources.centerX(wid), y = Resources.centerY(wid);
		final int tileW = (wid - 8) / size;
		final int tileH = (wid - 8) / size;
		final int offsetX = Resources.centerX(tileW * size), offsetY = Resources.centerY(tileH * size);
		int px, py;
		
		UiDraw.drawPanel(color, x, y, wid, wid);
		
		canvasGraphics.setColor(255, 0, 0);
		MapTile tile;
		MapCharacter owner;
		int index;
		
		for(int tx = size - 1;tx>=0;tx--)
			for(int ty = 0;ty<size;ty++)
			{
				index = cellIndex(tx, ty);
				if( (tile = tileAt(tx, ty)) != null )
				{
					px = offsetX + tx * tileW;
					py = offsetY + ty * tileH;
					if( (owner = this.cells[index].findOwner()) != null )
						canvasGraphics.setColor(owner.nameColor);
					else if(tile.type != 0)
						canvasGraphics.setColor(tile.color);
					else
						continue;
					
					canvasGraphics.fillRect(px+1, py+1, tileW-2, tileH-2);
				}
			}
	}
	
	/**
	 * Loops x downward and y upward, which raises (size - x + y) in isoY, so cells further down
	 * the screen are painted later and overlap the ones behind them. A cell outside the clip
	 * rectangle is skipped along with its objects and players.
	 */
	public final void render()
	{		
		int px, py;
		int x, y;
		drawSkyBars(game.graphics);
		for (x = size - 1; x >= 0; x--)//画地
		{
			for (y = 0; y < size; y++)
			{
				px = isoX(x, y) + GameScreen.cameraX;
				py = isoY(x, y) + GameScreen.cameraY;
				
				if(!isOnScreen(px, py))continue;//调入屏幕内
				
				if(hasActorAt(x, y))
				{
					// A cell with a player on it is drawn hoverRaise pixels lower.
					py += hoverRaise;//浮动
				}
				
				drawCell(x, y, px, py);
				drawObjects(canvasGraphics, x, y, px, py);
				drawActors(game.players, x, y, px, py);
			}
		}
		
		advanceAnimation();
	}

	/**
	 * Same pass as render, but the building at cell (col, row) is replaced by img at (imageX,
	 * imageY+cut), with cut px cut from its bottom. No highlight or hover offset is applied.
	 */
	public final void renderWithOverlay(Image img, int col, int row, int cut, int imageX, int imageY)
	{
		int sx, sy;
		int px, py;
		drawSkyBars(game.graphics);
		
		for (int x = size - 1; x >= 0; x--)
		{
			for (int y = 0; y < size; y++)
			{
				sx = isoX(x, y) + GameScreen.cameraX;
				sy = isoY(x, y) + GameScreen.cameraY;
				if(!isOnScreen(sx, sy))continue;
				
				int index = cellIndex(x, y);
				final byte cellH = heightAt(x, y);
				MapTile tileGfx;
				
				for (int z = 0; z < Math.min(maxStack, cellH+1); z++)
				{
					if(cells[index].layerIds[z] > 0){
						px = sx;
						py = sy - z*stackOffset;
						
						tileLayers[cells[index].layerIds[z]].setPosition(px, py);
						tileGfx = tileLayers[cells[index].layerIds[z]];
						
						drawLayer(tileGfx, index);
						if(tileGfx.showsBuilding())
						{
							Land land = this.cellAt(x, y);
							if(col == x && row == y)
							{
								GameScreen.current.graphics.drawRegion(img, 
											0, 0, img.getWidth(), img.getHeight() - cut, 
												Sprite.TRANS_NONE, imageX, imageY + cut, 0);
							}
							else
							{
								Image lImg = land.getImage();
								int w = sx - (lImg.getWidth() - stepHalfWidth) / 2;
								int h = sy - (lImg.getHeight() - tileHeight);
								canvasGraphics.drawImage(lImg, w, h, 0);
							}
						}
					}
				}	
				
				drawObjects(canvasGraphics, x, y, sx, sy);
				drawActors(game.players, x, y, sx, sy);
			}
		}
		
		advanceAnimation();
	}

	/**
	 * Row-major with no bounds check; with size 8, (3,2) gives 19.
	 */
	public final int cellIndex(int x, int y)
	{ 
		return y*size + x ; 
	}
	
	/**
	 * Left and top bounds are inclusive, right and bottom exclusive.
	 */
	private boolean isOnScreen(int x, int y)
	{
		return x >= clipLeft && x < clipRight
				&& y >= clipTop && y < clipBottom;
	}
	
	/**
	 * Draws layers z from 0 to min(maxStack, height+1)-1, each raised stackOffset pixels; height 2
	 * gives py, py-10 and py-20. A null land or image returns from the whole method, so higher
	 * layers of that cell are not drawn.
	 */
	private void drawCell(int x, int y, int px, int py){
		final byte cellH = heightAt(x, y);
		MapTile tileGfx;
		
		for (int z = 0; z < Math.min(maxStack, cellH+1); z++)
		{
			int index = cellIndex(x, y);
			if(cells[index].layerIds[z] > 0){//0是空气
				tileLayers[cells[index].layerIds[z]].setPosition(px, py - z*stackOffset);
				tileGfx = tileLayers[cells[index].layerIds[z]];
				
				drawLayer(tileGfx, index);
				
				if(showHighlight)
				{
					//选择指针
					if(index == selectedCell)
					{	
						selectionCursor.setPosition(tileGfx.getX(),tileGfx.getY());
						selectionCursor.paint(canvasGraphics);
					}
				
					if(highlightItems != null)
					{
						// When both are set, the route test takes priority over the state test.
						if(highlightDistrict != -1)
						{
							for(int d=0;d<highlightItems.size();d++)
							{
								Land land = (Land) highlightItems.elementAt(d);
								if(cellIndex(land.col, land.row) == index
										&& highlightDistrict == land.route)
								{
									selectionCursor.setPosition(tileGfx.getX(),tileGfx.getY());
									selectionCursor.paint(canvasGraphics);
								}
							}
						}
						else if(highlightKind != -1)
						{
							for(int d=0;d<highlightItems.size();d++)
							{
								Land land = (Land) highlightItems.elementAt(d);
								if(cellIndex(land.col, land.row) == index
										&& highlightKind == land.state)
								{
									selectionCursor.setPosition(tileGfx.getX(),tileGfx.getY());
									selectionCursor.paint(canvasGraphics);
								}
							}
						}
					}
				}
					
				if(tileGfx.showsBuilding())
				{
					Land land = this.cellAt(x, y);
					if(land == null) return;
					Image img = land.getImage();
					if(img == null) return;
					// The building is centred on the tile and its bottom is lifted to the tile
					// height; an 80 by 60 image draws at (px-10, py-32).
					int w = px - (img.getWidth() - stepHalfWidth) / 2;
					int h = py - (img.getHeight() - tileHeight);
					canvasGraphics.drawImage(img, w, h, 0);
				}
			}
		}		
	}
	
	/**
	 * The owner's tileSprite is drawn in place of the tile, at the tile's position. The cell's own
	 * owner comes first, then the owner of the land its nextLand points to.
	 */
	private void drawLayer(MapTile tile, int index)
	{
		Sprite layer = tile;
		MapCharacter owner;
		if((owner = cells[index].findOwner()) != null){
			owner.tileSprite.setPosition(tile.getX(), tile.getY());
			layer = owner.tileSprite;
		}
		else if(cells[index].nextLand != null)
		{
			if((owner = cells[index].nextLand.findOwner()) != null){
				owner.tileSprite.setPosition(tile.getX(), tile.getY());
				layer = owner.tileSprite;
			}
		}
		//layer paint
		layer.paint(canvasGraphics);
	}
	
	/**
	 * Other players on the cell are drawn first and the current player last, so it is on top. When
	 * more than one player shares the cell, vector index 0 to 3 moves a player 10 pixels up,
	 * right, left or down, and index 4 or more gets no shift. nexty carries the current player's
	 * index to its own draw and stays -1, with no shift, otherwise.
	 */
	private void drawActors(Vector v, int x, int y, int px, int py){
		MapCharacter actor;
		MapCharacter user = game.currentPlayerObj();
		int nexty = -1;
		for(int i=0;i<v.size();i++){
			actor = (MapCharacter)v.elementAt(i);			
			if(actor.tX == x && actor.tY == y){
				int ax = px + actor.posX;
				int ay = py + actor.posY;
				if(game.countPlayersAt(x, y) > 1)
				{	
					switch(i)
					{
					case 0://北
						ay -= 10;
						break;
					case 1://东
						ax += 10;
						break;
					case 2://西
						ax -= 10;
						break;
					case 3://南
						ay += 10;
						break;
					default:
						break;
					}
					if(actor.equals(user))
						nexty = i;
				}
				if(!actor.equals(user))
					actor.render(canvasGraphics, ax, ay);
			}		
		}
		if(user.tX == x && user.tY == y){
			py += user.posY;
			px += user.posX;
			if(game.hasPlayerAt(x, y))
			{
				switch(nexty)
				{
				case 0://北
					py -= 10;
					break;
				case 1://东
					px += 10;
					break;
				case 2://西
					px -= 10;
					break;
				case 3://南
					py += 10;
					break;
				default:
					break;
				}
			}
			
			user.render(canvasGraphics, px, py);
		}
	}

	/**
	 * An objectId or tag of 0 or more indexes mapObjects or mapEffects, and a negative value draws
	 * nothing.
	 */
	private void drawObjects(Graphics g, int x, int y, int px, int py)
	{
		int index = y * size + x;
		if(cells[index].objectId >= 0){
			mapObjects[cells[index].objectId].draw(g, px, py, cells[index]);
		}
		if(cells[index].tag >= 0)
		{
			mapEffects[cells[index].tag].draw(g, px, py);
		}
	}
	
	/**
	 * Reads GameScreen.current rather than this map's game field.
	 */
	private static boolean hasActorAt(int x, int y){
		MapCharacter actor;
		for(int i=0;i<GameScreen.current.players.size();i++){
			actor = (MapCharacter)GameScreen.current.players.elementAt(i);
			if(actor.tX == x && actor.tY == y){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * animTick runs 0, 1, 2, 3; on the call that finds 3 it resets and steps every tile from index
	 * 1, so frames change once per four renders.
	 */
	private void advanceAnimation() 
	{
		if (animTick < 3) {
			animTick++;
		} else {
			//重置动画
			animTick = 0;
			
			for (int i=1;i<tileLayers.length;i++)
			{
				tileLayers[i].nextFrame();
			}
		}
	}
	
	//--------------------------------------------------------
	//特诊获取
	//--------------------------------------------------------
	//由xy返回一个地宫图像 实际渲染
	public final MapTile tileAt(int x, int y)
	{
		MapTile tile = null;
		int index = cellIndex(x, y);
		final byte cellH = heightAt(x, y);
		
		for (int z = cellH; z >= 0; z--)
		{
			if(cells[index].layerIds[z] <= 0){
				continue;
			}
			
			if( (tile = tileLayers[cells[index].layerIds[z]]) != null )
				break;
		}
		
		return tile;
	}
	//由xy返回对应格子
	public final Land cellAt(int x, int y)
	{
		int index = cellIndex(x, y);
		return cells[index];
	}
	//返回格子是否存在连接
	public final boolean isLinked(MapCharacter player)
	{
		Land cell = cellAt(player.tX, player.tY);
		return cell.nextLand != null;
	}
	//是否与格子相连接
	public final boolean isFreeLinked(MapCharacter player)
	{
		Land cell = cellAt(player.tX, player.tY);

		if(cell.nextLand != null)
		{
			 return cell.nextLand.findOwner() == null;
		}
		
		return false;
	}
	
	//--------------------------------------------------------
	//背景
	//--------------------------------------------------------	
	private void drawSkyBars(Graphics g)
	{
		final int barH = MainCanvas.screenHeight/skyColors.length + 1;
		for(int i=0;i<skyColors.length;i++)
		{
			g.setColor(skyColors[i]);
			g.fillRect(0,i*barH,MainCanvas.screenWidth,barH);
		}
	}
	//渐变
	public final void setSkyGradient(int fromR,int fromG,int fromB,int toR,int toG,int toB)
	{
		final int difR = (toR - fromR)/skyColors.length;
		final int difG = (toG - fromG)/skyColors.length;
		final int difB = (toB - fromB)/skyColors.length;
		for(int i=0;i<skyColors.length;i++)
		{
			skyColors[i] = ((fromR+i*difR) & 0xFF)<<16 | ((fromG+i*difG) & 0xFF)<<8 | (fromB+i * difB) & 0xFF;
		}
	}
	
	//--------------------------------------------------------
	//格子特征
	//--------------------------------------------------------
	//返回格子初始像素cell
	public static int isoX(int x, int y){ return (x+y)*stepX; }
	//返回格子厚度像素cell
	public final int isoY(int x, int y)
	{
		final byte cellH = heightAt(x, y);
		return (size - x + y) * stepY - (cellH * stackOffset);
	}
	//返回高度值cell
	public final byte heightAt(int x, int y)
	{
		int index = y * size + x;
		return cells[index].height;
	}
	//返回地图总宽度整块
	public final int mapPixelWidth()
	{
		return (stepHalfWidth)*size;
	}
	//返回地图总高度整块
	public final int mapPixelHeight()
	{
		// The extra 50 matches the fixed part of the bottom margin set in initialize.
		return 50+(tileHeight)*size;
	}
	
	public final void clearDepthBuffer()
	{
		for(int x = 0;x<overlayIds.length;x++)
		{
			for(int y=0;y<overlayIds.length;y++)
			{
				for(int z=0;z<5;z++)
				{
					overlayIds[x][y][z] = -1;
				}
			}
		}
	}
	
	/**
	 * Returns false for coordinates off the map instead of indexing cells.
	 */
	public final boolean hasTileAt(int x, int y)
	{
		if(x < 0 || x >= size || y < 0 || y >= size)
			return false;
		
		MapTile tile = tileAt(x, y);
		if(tile != null)
			return true;
		
		return false;
	}
	
	/**
	 * Positive when the second cell is higher than the first.
	 */
	public final int heightDifference(int x1, int y1, int x2, int y2){
		return heightAt(x2, y2) - heightAt(x1, y1);
	}
	
	/**
	 * Cells off the map, with no tile, or with type 0, 2, 3, 4, 8 or 9 are not road. Every other
	 * type is road, which characters walk on.
	 */
	public final boolean isRoad(int x, int y){
		MapTile tile = null;
		if(!hasTileAt(x, y)){
			return false;
		}else if( (tile = tileAt(x, y)) == null ){
			return false;
		}else if(tile.type == 0 
				|| tile.type == 2 || tile.type == 3 
				|| tile.type == 4 || tile.type == 8 || tile.type == 9){
			return false;
		}
		return true;
	}

	/**
	 * False when any player stands on the cell.
	 */
	public final boolean isCellFree(byte x, byte y)
	{
		MapCharacter player;
		for(byte i = 0;i<game.players.size();i++)
		{
			player = (MapCharacter) game.players.elementAt(i);
			if(player.tX == x && player.tY == y)return false;
		}
		return true;
	}

	/**
	 * Only tag -1 counts as empty.
	 */
	public final boolean isEmptyThing(byte x, byte y)
	{
		if(cellAt(x, y).tag == -1)
		return true;
		return false;
	}
}
