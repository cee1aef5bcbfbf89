/*
 * Moves a sprite across the 32 px tile grid of a BattleScreen, one neighbouring tile at a time.
 * chooseStep picks the target tile from a direction, advance moves the pixel position 16 px per
 * call towards it and snaps onto it when reached, and the constructor and advance keep the map
 * camera centred on the sprite. draw blits it relative to the camera.
 */
package rpg.game;

public class MovingSprite {
  int pixelX = 0;
  int pixelY = 0;
  int tileX;
  int tileY;
  BattleScreen map;
  /**
   * -1 means no step is in progress; chooseStep picks a new step only then.
   */
  int targetX = -1;
  int targetY = -1;
  public MovingSprite(BattleScreen map, int startX, int startY){
	    this.map = map;
	    this.tileX = startX;
	    this.tileY = startY;
	    this.pixelX = tileX * 32;
	    this.pixelY = tileY * 32;
	    this.map.centerCamera(pixelX, pixelY);
  }
  /**
   * Takes the row before the column, and resets the pixel position to the current tile so movement
   * starts from it.
   */
  public void setTarget(int targetY, int targetX) {
	this.targetX = targetX;
	this.targetY = targetY;
	this.pixelX = tileX * 32;
	this.pixelY = tileY * 32;
}

public void chooseStep(byte orientation) {
	
	if (this.targetX == -1) {
      this.targetX = (this.tileX + GameConfig.dirDx[orientation]);
      // A step off either edge keeps the current column or row. Example: at tileX 0 facing left,
      // targetX -1 is replaced by 0.
      if ((this.targetX < 0) || (this.targetX == this.map.mapCols)) {
        this.targetX = this.tileX;
      }
      this.targetY =   (this.tileY + GameConfig.dirDy[orientation]);
      if ((this.targetY < 0) || (this.targetY == this.map.mapRows)) {
        this.targetY = this.tileY;
      }
	}
}

// moves half a tile per call towards the target and snaps to it on arrival
public void advance() {
	if ((this.targetX == -1) || (this.targetY == -1))
	      return;
		    
	// Example: from tile 2 to 3, pixelX goes 64, 80, 96, and the check below then snaps tileX to 3
	// and clears the target.
	if ((Math.abs(pixelX - tileX * 32) < Math.abs((targetX - tileX) * 32)))
		    pixelX += (targetX > tileX ? 1 : (targetX == tileX ? 0 : -1)) * 16;
		    
	if (Math.abs(pixelY - tileY * 32) < Math.abs((targetY - tileY) * 32) )
		    pixelY += (targetY > tileY ? 1 : (targetY == tileY ? 0 : -1)) * 16;
		    
	if ((Math.abs(pixelX - tileX * 32) >= Math.abs((targetX - tileX) * 32)) && (Math.abs(pixelY - tileY * 32) >= Math.abs((targetY - tileY) * 32)))
	    {
		      tileX = targetX;
		      tileY = targetY;
		      pixelX = tileX * 32;
		      pixelY = tileY * 32;
		      targetX = -1;
		      targetY = -1;
		    }
	this.map.centerCamera(pixelX, pixelY);
}

public void draw() {
		int currentmode = (int)(map.canvas.tickCount / 3L) % 1;
	    GfxUtil.drawImageClipped(map.canvas.backGraphics, map.directionImage, 34 * currentmode, 0, pixelX  -  map.cameraX - 5, 
	    										pixelY  -  map.cameraY - 6, 42, 44);
   }
}
