/*
 * Builds and runs one level of a hidden-object scene: a 320x320 scrollable world with background
 * tiles, scattered decoration units and a list of named units the player must find with a cursor.
 * create picks the mode from the level, and loadResources loads the sheets. buildBackground,
 * placeItems, placeDecorations and initEffects then fill the world; buildBackground and
 * placeDecorations return false while work remains, so a caller repeats them until they return
 * true. Every placement goes through tryPlaceFrom, which rejects overlaps and inserts into the
 * depth-sorted placed array that paint draws back to front. update turns held keys into 16.16
 * fixed-point cursor motion with friction and camera follow, and handles presses as captures or
 * misses. paint draws the layers inside a dirty rectangle that updateBounds computes from the
 * cursor or the running animation.
 */
import javax.microedition.lcdui.Graphics;

public final class LevelScene extends Screen implements GameTables {
   /**
    * Sub-step of buildBackground in mode 2: 0 until the background tiles are laid, then 1 so the
    * next call returns true.
    */
   private byte subStage;
   /**
    * Current case of placeDecorations for this scene's mode; it advances after each finished case
    * and on the fall-through from a setup case into its work case.
    */
   private byte step;
   /**
    * Number of filled rows in drawCalls; addTile writes at this index and then increments it.
    */
   private int drawCount;
   /**
    * Background tiles as rows of {frame, x, y} in world coordinates, read through the indexType,
    * indexX and indexY columns; the array has 150 rows.
    */
   private int[][] drawCalls;
   private static int indexType;
   private static int indexX;
   private static int indexY;
   /**
    * Top-left corners of three 84x48 areas, allocated only for mode 0.
    */
   private Point[] zones;
   /**
    * Number of moving balls; it is non-zero only after initEffects in mode 1, so the ball loops in
    * update and paint do nothing in other modes.
    */
   private byte ballCount;
   private Sprite[] balls;
   /**
    * Work left in the current placeDecorations case, kept between calls so that a case stopped by
    * the 850 ms limit resumes where it left off.
    */
   private int stepCounter;
   /**
    * Multiplied by 250 to give the cursor velocity while a direction key is held: 6 gives 1500.
    */
   private int speedLevel;
   private int friction;
   /**
    * Distance from a view edge at which the camera re-centres on the cursor.
    */
   private short margin;
   /**
    * Set once the cursor moves or a press happens, and never cleared here; update only scrolls the
    * camera after that.
    */
   boolean playerActed;
   boolean missed;
   private Sequencer cursorSprite;
   private Sequencer missSprite;
   public int playerX;
   public int playerY;
   /**
    * Dirty rectangle in screen coordinates as {x, y, width, height}, filled by updateBounds and
    * used by paint to clip.
    */
   private int[] bounds;
   private int missX;
   private int missY;
   private int targetX;
   private int targetY;
   /**
    * Cursor world position in 16.16 fixed point; playerX and playerY are its integer parts.
    */
   private final Point playerPos;
   /**
    * Cursor velocity; each update adds 250 times this value to playerPos, so 1500 moves about 5.7
    * pixels.
    */
   public final Point playerVel;
   private Engine engine;
   private byte difficulty;
   private byte mode;
   private byte level;
   private SpriteFrame tileSet;
   private SpriteFrame spriteSheet;
   /**
    * Every placed unit, kept in ascending sortY order by insertSorted; it holds 300 entries.
    */
   private Unit[] placed;
   private int placedCount;
   /**
    * Frame of the sixth named unit from addStandardUnits, or -1 when no such unit was added.
    */
   public byte chosenType;
   public boolean active;
   /**
    * True once no unit in units is left unchecked; recomputed after each capture.
    */
   public boolean allCaptured;
   public Unit captured;
   /**
    * Index in units of the last captured unit, or -1; paint includes its rectangle in the clip
    * while its effect runs.
    */
   private int capturedIndex;
   /**
    * Named units the player can capture, up to 15; each is also in placed.
    */
   public Unit[] units;
   public int unitCount;
   public byte bonusUnitCount;
   /**
    * True only if the player owns every reward item listed for this level; placeItems clears it
    * for each missing item.
    */
   public boolean allPlaced;
   /**
    * Frame repeated over the whole view by fillTiled, or -1 for none.
    */
   private int backgroundTile;
   /**
    * RGB fill drawn under everything, or -1 for none.
    */
   private int backgroundColor;
   private Point spacing;
   /**
    * World box of the candidate unit in tryPlaceFrom, grown by spacing on each side.
    */
   private int[] unitBox;
   private int[] placedBox;
   private Point scratchPoint;

   static {
      byte[][] layout = new byte[][]{{13, 14}, {13, 20}, {13, 12}, {13, 20}};
      // Column order of each drawCalls row: frame, then x, then y.
      indexType = 0;
      indexX = 1;
      indexY = 2;
      new Point();
      new Point();
   }

   /**
    * Lays out the static background for the scene's mode and returns true when done. Mode 2 needs
    * two calls: the first lays tiles and returns false. Mode 0 also picks the three zone corners
    * that placeInZone and overlapsZone depend on.
    */
   public final boolean buildBackground() {
      switch(this.mode) {
      case 0: {
         int tileWidth = this.spriteSheet.getFrameWidth(14);
         int tileHeight = this.spriteSheet.getFrameHeight(14);

         // The grid starts a random amount up to one tile left of and above the origin, so the
         // pattern is shifted differently each build but still covers the whole world.
         for(int x = -Engine.randomInt(tileWidth); x < this.contentWidth; x += tileWidth) {
            for(int y = -Engine.randomInt(tileHeight); y < this.contentHeight; y += tileHeight) {
               // Each cell gets frame 14 or 15 at random.
               this.addTile(Engine.randomInt(2) + 14, x, y);
            }
         }

         Point zoneSize = new Point(84, 48);
         Point zoneEnd = new Point();
         Point otherEnd = new Point();
         int frameWidth = this.spriteSheet.getFrameWidth(0);
         int frameHeight = this.spriteSheet.getFrameHeight(0);

         // Each zone is sampled again until its 84x48 box overlaps none of the zones already
         // placed; the loop has no attempt cap, so it runs until it finds a free spot.
         for(int zone = 0; zone < 3; ++zone) {
            boolean free = false;

            while(!free) {
               this.zones[zone].x = Engine.randomRange(-frameWidth, this.contentWidth - frameWidth);
               this.zones[zone].y = Engine.randomRange(-frameHeight, this.contentHeight - frameHeight);
               free = true;

               for(int other = 0; other < zone; ++other) {
                  zoneEnd.x = this.zones[zone].x + zoneSize.x;
                  zoneEnd.y = this.zones[zone].y + zoneSize.y;
                  otherEnd.x = this.zones[other].x + zoneSize.x;
                  otherEnd.y = this.zones[other].y + zoneSize.y;
                  if (Engine.overlapsPoints(this.zones[zone], zoneEnd, this.zones[other], otherEnd)) {
                     free = false;
                     break;
                  }
               }
            }

            // Four frame-0 tiles mark each zone. From corner (x, y) they land at (x, y), (x+42,
            // y+1), (x+30, y+25) and (x-12, y+24).
            Point corner = new Point(this.zones[zone].x, this.zones[zone].y);
            this.addTile(0, corner.x, corner.y);
            corner.x += 42;
            ++corner.y;
            this.addTile(0, corner.x, corner.y);
            corner.x -= 12;
            corner.y += 24;
            this.addTile(0, corner.x, corner.y);
            corner.x -= 42;
            --corner.y;
            this.addTile(0, corner.x, corner.y);
         }

         return true;
      }
      case 1:
         // Mode 1 uses no drawCalls; paint repeats frame 18 over the view instead.
         this.backgroundTile = 18;
         return true;
      case 2:
         // Mode 2 lays the same random tile grid as mode 0 on the first call, and returns true on
         // the second.
         switch(this.subStage) {
         case 0: {
            int tileWidth = this.spriteSheet.getFrameWidth(14);
            int tileHeight = this.spriteSheet.getFrameHeight(14);

            for(int x = -Engine.randomInt(tileWidth); x < this.contentWidth; x += tileWidth) {
               for(int y = -Engine.randomInt(tileHeight); y < this.contentHeight; y += tileHeight) {
                  this.addTile(Engine.randomInt(2) + 14, x, y);
               }
            }

            ++this.subStage;
            return false;
         }
         default:
            return true;
         }
      default:
         // Mode 3 has nothing to build: draw tiles GameState.digitSheet over the whole view.
         return true;
      }
   }

   /**
    * Appends one background tile at world position (x, y); paint draws the rows in the order they
    * were added.
    */
   private void addTile(int type, int x, int y) {
      this.drawCalls[this.drawCount][indexType] = type;
      this.drawCalls[this.drawCount][indexX] = x;
      this.drawCalls[this.drawCount][indexY] = y;
      ++this.drawCount;
   }

   /**
    * Named units are placed first, while the world is empty, and before placeDecorations fills it.
    * allPlaced ends false if any listed item is not owned. bonusUnitCount counts only the bonus
    * units.
    */
   public final boolean placeItems() {
      // Mode 3 adds only the five fixed units, so chosenType stays -1 there.
      if (this.mode != 3) {
         this.addStandardUnits(true);
      } else {
         this.addStandardUnits(false);
      }

      byte[] unitIds;
      // Extra units for the mode come from Engine.modeExtraUnitIds; the table is skipped in mode
      // 3, when the mode is past its end and when the row is null.
      if (this.mode < Engine.modeExtraUnitIds.length && this.mode != 3 && (unitIds = Engine.modeExtraUnitIds[this.mode]) != null) {
         for(int i = 0; i < unitIds.length; ++i) {
            this.addItemUnit(unitIds[i]);
         }
      }

      this.allPlaced = true;
      byte[] items;
      // Each reward item of the level becomes a highlighted named unit if the player has that
      // achievement; a highlighted capture plays sound 15 instead of 18.
      if (this.level < Engine.levelRewards.length && (items = Engine.levelRewards[this.level]) != null) {
         for(int i = 0; i < items.length; ++i) {
            if (this.engine.hasAchievement(items[i])) {
               Unit unit = this.addItemUnit(Engine.rewardUnitIds[items[i]]);
               unit.highlighted = true;
               ++this.bonusUnitCount;
            } else {
               this.allPlaced = false;
            }
         }
      }

      if (this.mode == 0) {
         for(int i = 0; i < this.unitCount; ++i) {
            Unit unit = this.units[i];
            int[] box = unit.getBounds();
            box[0] += unit.position.x;
            box[1] += unit.position.y;
            box[2] += unit.position.x;
            box[3] += unit.position.y;
            this.overlapsZone(box);
         }

         return true;
      }

      return true;
   }

   /**
    * Runs one case of a per-mode state machine on each call and returns false until step moves
    * past the last case, when it returns true. Setup cases (for example case 2 in mode 0) set
    * stepCounter, advance step and fall through into their work case. A work case that hits the
    * 850 ms limit returns without advancing step, so the next call re-enters it directly with the
    * remaining count.
    */
   public final boolean placeDecorations() {
      switch(this.mode) {
      case 0:
         switch(this.step) {
         case 0:
            // Case 0 in every mode adds the border units; only mode 2 leaves out the bottom piece.
            this.addBorders(true);
            break;
         case 1:
            // Calls placeInZone exactly three times per zone. When the 850 ms check fires,
            // stepCounter takes the remaining count and the outer loop restarts the inner one
            // instead of returning; once the count is used up, remaining ends at -1 and the outer
            // loop exits.
            for(int zone = 0; zone < 3; ++zone) {
               this.stepCounter = 3;

               while(this.stepCounter > 0) {
                  int remaining = (byte)this.stepCounter;
                  long start = System.currentTimeMillis();

                  while(true) {
                     int current = remaining;
                     remaining = current - 1;
                     if (current > 0) {
                        this.placeInZone((byte)zone);
                        if (System.currentTimeMillis() - start <= 850L) {
                           continue;
                        }
                     }

                     this.stepCounter = remaining;
                     break;
                  }
               }
            }
            break;
         case 2:
            // Mode 0 scatters a random number of single decorations, from frame 11 plus a random
            // offset, each flipped at random.
            this.stepCounter = Engine.randomRange(10, 21);
            ++this.step;
         case 3: {
            long start = System.currentTimeMillis();

            // The counter is decremented before the placement, so a unit placed just before a
            // timeout is already counted and is not placed again on the next call.
            while(--this.stepCounter >= 0) {
               int type = Engine.randomInt(3);
               type += 11;
               this.scatter((byte)type, (byte)1, Engine.randomInt(2) == 1);
               if (System.currentTimeMillis() - start > 850L) {
                  return false;
               }
            }
            break;
         }
         case 4:
            // The count depends on difficulty: 30, 52 or 67 units.
            this.stepCounter = this.baseUnitCount();
            ++this.step;
         case 5:
            // placeRandomUnits returns what it could not place within its time budget, so this
            // case repeats until nothing is left.
            this.stepCounter = this.placeRandomUnits(this.stepCounter);
            if (this.stepCounter > 0) {
               return false;
            }
            break;
         default:
            return true;
         }

         // A finished case advances step and still returns false, so the call after the last work
         // case reaches default and returns true.
         ++this.step;
         return false;
      case 1:
         switch(this.step) {
         case 0:
            this.addBorders(true);
            break;
         case 1:
            this.stepCounter = Engine.randomRange(10, 16);
            ++this.step;
         case 2: {
            long start = System.currentTimeMillis();

            while(--this.stepCounter >= 0) {
               int type = Engine.randomInt(2);
               type += 8;
               this.scatter((byte)type, (byte)1, Engine.randomInt(2) == 1);
               if (System.currentTimeMillis() - start > 850L) {
                  return false;
               }
            }
            break;
         }
         case 3:
            this.stepCounter = Engine.randomRange(10, 16);
            ++this.step;
         case 4: {
            long start = System.currentTimeMillis();

            while(--this.stepCounter >= 0) {
               int type = Engine.randomInt(8);
               type += 10;
               this.scatter((byte)type, (byte)1, Engine.randomInt(2) == 1);
               if (System.currentTimeMillis() - start > 850L) {
                  return false;
               }
            }
            break;
         }
         case 5:
            this.stepCounter = this.baseUnitCount();
            ++this.step;
         case 6:
            this.stepCounter = this.placeRandomUnits(this.stepCounter);
            if (this.stepCounter > 0) {
               return false;
            }
            break;
         default:
            return true;
         }

         ++this.step;
         return false;
      case 2:
         switch(this.step) {
         case 0:
            this.addBorders(false);
            break;
         case 1:
            this.stepCounter = Engine.randomRange(15, 26);
            ++this.step;
         case 2: {
            long start = System.currentTimeMillis();

            while(--this.stepCounter >= 0) {
               // Frames run from 8 upward; frames 14 and above are never flipped.
               int type = Engine.randomInt(10) % 6 + 8;
               boolean flip = type < 14 ? Engine.randomInt(2) == 1 : false;
               this.scatter((byte)type, (byte)1, flip);
               if (System.currentTimeMillis() - start > 850L) {
                  return false;
               }
            }
            break;
         }
         case 3:
            this.stepCounter = this.baseUnitCount();
            ++this.step;
         case 4:
            this.stepCounter = this.placeRandomUnits(this.stepCounter);
            if (this.stepCounter > 0) {
               return false;
            }
            break;
         default:
            return true;
         }

         ++this.step;
         return false;
      case 3:
         switch(this.step) {
         case 0:
            this.addBorders(true);
            break;
         case 1:
            // Mode 3 scatters no decorations and places 50 units more than the difficulty count,
            // all from tileSet frames 25 onward.
            this.stepCounter = this.baseUnitCount() + 50;
            ++this.step;
         case 2:
            this.stepCounter = this.placeRandomUnits(this.stepCounter);
            if (this.stepCounter > 0) {
               return false;
            }
            break;
         default:
            return true;
         }

         ++this.step;
         return false;
      default:
         return false;
      }
   }

   /**
    * In mode 1, creates one ball sprite per ball, running horizontally across the world at a
    * random height; other modes create nothing. Always returns true.
    */
   public final boolean initEffects() {
      switch(this.mode) {
      case 1:
         // Difficulty 1 gives 15 balls, 2 gives 30 and any other value gives 45.
         this.ballCount = this.difficulty == 1 ? (byte)15 : (this.difficulty == 2 ? (byte)30 : (byte)45);
         this.balls = new Sprite[this.ballCount];

         for(byte i = 0; i < this.ballCount; ++i) {
            int y = Engine.randomRange(-this.spriteSheet.getFrameHeight(6), this.contentHeight);
            // Bit 1 of the index picks the direction and bit 0 the frame: balls 0 and 1 run left
            // to right, 2 and 3 right to left, and frames 6 and 7 alternate.
            boolean fromRight = (i >> 1 & 1) == 1;
            // Start and end points share the same y; the off-screen end is placed one frame-7
            // width left of the world, so the ball leaves fully before wrapping.
            this.balls[i] = new Sprite(this.spriteSheet, 6 + (i & 1), (short)(this.engine.screenSize.y >> 5), (short)(this.engine.screenSize.x >> 1), (short)Engine.randomInt(360), fromRight ? new Point(this.contentWidth, y) : new Point(-this.spriteSheet.getFrameWidth(7), y), fromRight ? new Point(-this.spriteSheet.getFrameWidth(7), y) : new Point(this.contentWidth, y), 40000 + Engine.randomRange(-20000, 20000));
            this.balls[i].rewind();
            this.balls[i].setPercent(Engine.randomInt(256));
         }

         return true;
      default:
         return true;
      }
   }

   // Places up to count units, stopping after about 850 ms; returns how many are left.
   private int placeRandomUnits(int count) {
      // The count check comes before the time check. With count 30, placing 12 before the 850 ms
      // limit returns 18; when count is already 0 it returns -1, which callers treat as done
      // because they test only for values above zero.
      long start = System.currentTimeMillis();

      do {
         int current = count;
         count = current - 1;
         if (current <= 0) {
            return count;
         }

         if (this.mode == 0) {
            // Mode 0 places random units outside the three zones through placeInZone with index 3.
            this.placeInZone((byte)3);
         } else {
            Point pos = new Point();
            new Point();
            new Point();
            boolean flip = Engine.randomInt(2) == 1;
            switch(this.mode) {
            case 1: {
               // Up to five tries. The sampled point is the unit's bottom centre, so the frame is
               // shifted left by half its width and up by its full height. Sampling y up to one
               // frame height past the world lets bottoms reach below the edge.
               Point spot = new Point();

               for(int attempt = 0; attempt < 5; ++attempt) {
                  spot.x = Engine.randomInt(this.contentWidth);
                  spot.y = Engine.randomInt(this.contentHeight + this.spriteSheet.getFrameHeight(0));
                  byte frame = (byte)Engine.randomRange(0, 4);
                  spot.x -= this.spriteSheet.getFrameWidth(frame) >> 1;
                  spot.y -= this.spriteSheet.getFrameHeight(frame);
                  if (this.tryPlace(frame, spot, flip) != null) {
                     break;
                  }
               }
               break;
            }
            case 2: {
               Point childPos = new Point();
               boolean grouped = Engine.randomInt(2) == 1;
               // childFlip is used for the parent placement and is always false for a grouped
               // unit.
               boolean childFlip = !grouped && Engine.randomInt(2) == 1;

               for(byte attempt = 0; attempt < 5; ++attempt) {
                  pos.x = Engine.randomInt(this.contentWidth);
                  pos.y = Engine.randomInt(this.contentHeight + this.spriteSheet.getFrameHeight(0));

                  byte frame;
                  do {
                     // A grouped parent needs a frame with at least one marker, so frames without
                     // markers are drawn again.
                     frame = (byte)Engine.randomRange(0, 1 + (grouped ? 6 : 7));
                  } while(grouped && this.spriteSheet.countMarkers(frame, -1) == 0);

                  // Mode 2 anchors at the bottom-right corner, shifting by the full frame width
                  // rather than half.
                  pos.x -= this.spriteSheet.getFrameWidth(frame);
                  pos.y -= this.spriteSheet.getFrameHeight(frame);
                  if (this.tryPlace(frame, pos, childFlip) != null) {
                     if (grouped) {
                        // Up to five tries attach a single child; the loop breaks on the first
                        // success, so a parent gets at most one child.
                        for(byte child = 0; child < 5; ++child) {
                           byte childFrame;
                           do {
                              childFrame = (byte)Engine.randomRange(0, 7);
                           } while(this.spriteSheet.countMarkers(childFrame, -1) == 0);

                           // The child is aligned marker to marker, with the child's marker x
                           // measured from its right edge and its y negated. With the parent at
                           // (100, 200), parent marker (10, 5), child marker (4, 3) and child
                           // width 20, the child lands at (94, 202).
                           int[] childAnchor = this.spriteSheet.getMarkers(childFrame, null, 0, -1);
                           childAnchor[0] -= this.spriteSheet.getFrameWidth(childFrame);
                           childAnchor[1] = -childAnchor[1];
                           int[] parentAnchor = this.spriteSheet.getMarkers(frame, null, 0, -1);
                           childPos.x = pos.x + parentAnchor[0] + childAnchor[0];
                           childPos.y = pos.y + parentAnchor[1] + childAnchor[1];
                           if (this.tryPlace(childFrame, childPos, true) != null) {
                              break;
                           }
                        }
                     }
                     // The attempt loop ends once the parent is placed, whether or not a child was
                     // added.
                     break;
                  }
               }
               break;
            }
            case 3:
               for(byte attempt = 0; attempt < 5; ++attempt) {
                  byte kind = (byte)Engine.randomInt(5);
                  pos.x = Engine.randomInt(this.contentWidth);
                  // Mode 3 draws from tileSet frames 25 to 29, anchored at the bottom centre like
                  // mode 1.
                  pos.y = Engine.randomInt(this.contentHeight + this.tileSet.getFrameHeight(kind + 25));
                  pos.x -= this.tileSet.getFrameWidth(kind + 25) >> 1;
                  pos.y -= this.tileSet.getFrameHeight(kind + 25);
                  if (this.tryPlaceFrom(this.tileSet, (byte)(kind + 25), pos, flip) != null) {
                     break;
                  }
               }
               break;
            default:
               break;
            }
         }
      } while(System.currentTimeMillis() - start <= 850L);

      return count;
   }

   /**
    * Places one unit from spriteSheet and returns it, or null after five rejected tries. Zones 0
    * to 2 place frames from 9 upward inside that zone, inset by half the sample size. Any higher
    * zone index places frames from 1 upward at a random spot whose sample box touches no zone.
    * Zones are only allocated in mode 0.
    */
   private Unit placeInZone(byte zone) {
      boolean flip = Engine.randomInt(2) == 1;
      Point zoneSize = new Point(84, 48);
      // The sample box is half the width and an eighth of the height of frame 8, and half holds
      // half of each.
      Point size = new Point(this.spriteSheet.getFrameWidth(8) >> 1, this.spriteSheet.getFrameHeight(8) >> 3);
      Point half = new Point(size.x >> 1, size.y >> 1);
      Point topLeft = new Point();
      Point bottomRight = new Point();

      for(byte attempt = 0; attempt < 5; ++attempt) {
         Point spot = new Point();
         byte frame;
         if (zone >= 3) {
            int[] box = new int[]{0, 0, 0, 0};

            // Spots are sampled again until the box around them clears every zone; this inner loop
            // has no attempt cap.
            do {
               spot.x = Engine.randomInt(this.contentWidth);
               spot.y = Engine.randomInt(this.contentHeight + size.y);
               topLeft.x = spot.x - half.x;
               topLeft.y = spot.y - half.y;
               bottomRight.x = spot.x + half.x;
               bottomRight.y = spot.y + half.y;
               box[0] = topLeft.x;
               box[1] = topLeft.y;
               box[2] = bottomRight.x;
               box[3] = bottomRight.y;
            } while(this.overlapsZone(box));

            frame = (byte)Engine.randomRange(1, 9);
         } else {
            spot.x = Engine.randomRange(this.zones[zone].x + half.x, this.zones[zone].x + zoneSize.x - half.x);
            spot.y = Engine.randomRange(this.zones[zone].y + half.y, this.zones[zone].y + zoneSize.y - half.y);
            frame = (byte)Engine.randomRange(9, 11);
         }

         spot.x -= this.spriteSheet.getFrameWidth(frame) >> 1;
         spot.y -= this.spriteSheet.getFrameHeight(frame);
         Unit unit = this.tryPlace(frame, spot, flip);
         if (unit != null) {
            return unit;
         }
      }

      return null;
   }

   /**
    * Tests the box, given as {left, top, right, bottom} in world coordinates, against each of the
    * three 84x48 zone rectangles.
    */
   private boolean overlapsZone(int[] box) {
      Point zoneSize = new Point(84, 48);
      Point boxStart = new Point(box[0], box[1]);
      Point boxEnd = new Point(box[2], box[3]);
      Point zoneEnd = new Point();

      for(int zone = 0; zone < 3; ++zone) {
         zoneEnd.x = this.zones[zone].x + zoneSize.x;
         zoneEnd.y = this.zones[zone].y + zoneSize.y;
         if (Engine.overlapsPoints(boxStart, boxEnd, this.zones[zone], zoneEnd)) {
            return true;
         }
      }

      return false;
   }

   /**
    * The three zones exist only in mode 0; the placement code for mode 0 indexes them directly.
    * Levels 0..9 are played in mode level / 3: levels 0..2 in mode 0, 3..5 in mode 1, 6..8 in
    * mode 2 and the last level 9 in the special mode 3. The level picks the bonus items.
    */
   public static LevelScene create(byte level, byte difficulty) {
      // The mode is level / 3 by integer division, so levels 0 to 2 share mode 0.
      LevelScene scene = new LevelScene((byte)(level / 3), difficulty);
      scene.level = level;
      scene.step = 0;
      scene.subStage = 0;
      // -1 marks "no background tile" and "no background colour" for paint.
      scene.backgroundTile = -1;
      scene.drawCount = 0;
      scene.backgroundColor = -1;
      switch(scene.mode) {
      case 0:
         scene.zones = new Point[3];

         for(int i = 0; i < scene.zones.length; ++i) {
            scene.zones[i] = new Point();
         }
         break;
      case 1:
         scene.ballCount = 0;
         break;
      default:
         break;
      }

      return scene;
   }

   private LevelScene(byte mode, byte difficulty) {
      super(false);
      // Fixed capacities: 150 background tiles, 300 placed units and 15 named units.
      this.drawCalls = new int[150][3];
      this.bounds = new int[4];
      this.spacing = new Point();
      this.unitBox = new int[]{0, 0, 0, 0};
      this.placedBox = new int[]{0, 0, 0, 0};
      this.scratchPoint = new Point();
      this.mode = mode;
      this.difficulty = difficulty;
      this.playerPos = new Point();
      this.playerVel = new Point();
      this.engine = GloftWALL.instance.engine;
      // The world is always 320x320 pixels, whatever the screen size.
      this.contentWidth = 320;
      this.contentHeight = 320;
      this.active = false;
      this.allCaptured = false;
      this.captured = null;
      this.capturedIndex = -1;
      this.bonusUnitCount = 0;
      this.chosenType = -1;
      this.allPlaced = false;
      this.placed = new Unit[300];
      this.placedCount = 0;
      this.units = new Unit[15];
      this.unitCount = 0;
   }

   /**
    * Modes 0, 1 and 2+ each load their sheet from a different path, with the index relative to
    * that path's first mode. The shared tile set uses palette 1 only in mode 0; draw switches it
    * temporarily to palette 0 for the cursor sprites.
    */
   public final boolean loadResources() {
      if (this.mode < 1) {
         Engine.openResource("/6");
         this.spriteSheet = Engine.createSprite(0 + this.mode, 1);
         SpriteFrame.allocCache(0, 3);
         this.spriteSheet.prepare(0);
         Engine.closeResource();
      } else if (this.mode < 2) {
         Engine.openResource("/7");
         this.spriteSheet = Engine.createSprite(0 + (this.mode - 1), 1);
         SpriteFrame.allocCache(0, 3);
         this.spriteSheet.prepare(0);
         Engine.closeResource();
      } else {
         Engine.openResource("/8");
         this.spriteSheet = Engine.createSprite(0 + (this.mode - 2), 1);
         SpriteFrame.allocCache(0, 3);
         this.spriteSheet.prepare(0);
         Engine.closeResource();
      }

      Engine.openResource("/8");
      GameState.arrowFont = Engine.createSprite(1, 0);
      // tileSet and GameState.arrowFont refer to the same sprite, which is why unloadResources
      // clears both.
      this.tileSet = GameState.arrowFont;
      if (this.mode == 0) {
         this.tileSet.setPalette(1);
      } else {
         this.tileSet.setPalette(0);
      }

      SpriteFrame.allocCache(3, 2);
      this.tileSet.prepare(3);
      Engine.closeResource();
      this.speedLevel = 6;
      this.friction = 320;
      // On a 240x320 screen the margin is 240 >> 3 = 30 pixels.
      this.margin = (short)(Engine.min(this.engine.screenSize.x, this.engine.screenSize.y) >> 3);
      this.cursorSprite = new Sequencer(this.tileSet, 0, 0);
      // The cursor starts at the world centre (160, 160); resetView copies this into playerPos and
      // scrolls the view there.
      this.playerX = 160;
      this.playerY = 160;
      this.cursorSprite.play(0, -1);
      this.resetView();
      this.missSprite = new Sequencer(this.tileSet, 0, 0);
      this.missed = false;
      return true;
   }

   /**
    * Releases the units, sprites and caches loaded for the scene. Setting mode to -1 sends every
    * later mode switch to its default branch.
    */
   public final void unloadResources() {
      for(int i = 0; i < this.unitCount; ++i) {
         this.units[i].dispose();
      }

      this.dispose();
      this.units = null;
      this.placed = null;
      this.cursorSprite = null;
      this.missSprite = null;
      this.tileSet = null;
      GameState.arrowFont = null;
      SpriteFrame.freeCache(0);
      SpriteFrame.freeCache(3);
      this.spriteSheet = null;
      if (this.ballCount > 0 && this.balls != null) {
         for(int i = 0; i < this.balls.length; ++i) {
            this.balls[i] = null;
         }

         this.balls = null;
      }

      this.mode = -1;
      System.gc();
   }

   public final void update(int elapsed) {
      super.update(elapsed);
      // The animations advance by Engine.frameDelta, while units and balls use the elapsed
      // argument.
      this.cursorSprite.update(Engine.frameDelta);
      this.missSprite.update(Engine.frameDelta);
      Engine.sequencer.update(Engine.frameDelta);
      // A one-shot cursor animation, such as the one started on a press, falls back to the looping
      // animation 0 once it ends.
      if (this.cursorSprite.isDone()) {
         this.cursorSprite.play(0, -1);
      }

      Unit hit = null;

      for(int i = 0; i < this.unitCount; ++i) {
         this.units[i].update(elapsed);
      }

      // The balls travel their wave paths over and over.
      for(byte i = 0; i < this.ballCount; ++i) {
         this.balls[i].seek(elapsed);
      }

      boolean movedY = true;
      boolean movedX = true;
      // Key 5 triggers a capture; input is ignored entirely while active is false.
      boolean pressed = this.active && Engine.isKeyPressed(5);
      // Keys 3, 7 and 13 move left and 4, 9 and 15 move right; together with the vertical checks,
      // 7, 9, 13 and 15 are the four diagonals. With speedLevel 6 the velocity is -1500, inside
      // the +/-4000 clamp.
      if (this.active && (Engine.isButtonHeld(3) || Engine.isButtonHeld(7) || Engine.isButtonHeld(13))) {
         this.playerVel.x = -this.speedLevel * 250;
         // This only matters if speedLevel is negative, which turns the velocity to the opposite
         // sign.
         if (this.playerVel.x > 0) {
            this.playerVel.x = 0;
         }

         if (this.playerVel.x < -4000) {
            this.playerVel.x = -4000;
         }
      } else if (this.active && (Engine.isButtonHeld(4) || Engine.isButtonHeld(9) || Engine.isButtonHeld(15))) {
         this.playerVel.x = this.speedLevel * 250;
         if (this.playerVel.x < 0) {
            this.playerVel.x = 0;
         }

         if (this.playerVel.x > 4000) {
            this.playerVel.x = 4000;
         }
      } else {
         movedX = false;
      }

      if (this.active && (Engine.isButtonHeld(1) || Engine.isButtonHeld(7) || Engine.isButtonHeld(9))) {
         this.playerVel.y = -this.speedLevel * 250;
         if (this.playerVel.y > 0) {
            this.playerVel.y = 0;
         }

         if (this.playerVel.y < -4000) {
            this.playerVel.y = -4000;
         }
      } else if (this.active && (Engine.isButtonHeld(2) || Engine.isButtonHeld(13) || Engine.isButtonHeld(15))) {
         this.playerVel.y = this.speedLevel * 250;
         if (this.playerVel.y < 0) {
            this.playerVel.y = 0;
         }

         if (this.playerVel.y > 4000) {
            this.playerVel.y = 4000;
         }
      } else {
         movedY = false;
      }

      if (pressed) {
         this.captured = null;
         this.capturedIndex = -1;

         int index;
         // The first unchecked unit in units order whose rectangle holds the cursor wins; the
         // right and bottom edges are excluded.
         for(index = 0; index < this.unitCount; ++index) {
            hit = this.units[index];
            if (!hit.checked) {
               Point cursor = new Point(this.playerX, this.playerY);
               int left = hit.getX(0);
               int top = hit.getY(0);
               if (cursor.x >= left && cursor.x < left + hit.width && cursor.y >= top && cursor.y < top + hit.height) {
                  break;
               }
            }
         }

         // A full pass without a break leaves hit pointing at the last unit tested, so it must be
         // cleared here.
         if (index == this.unitCount) {
            hit = null;
         }

         if (hit != null) {
            // Every successful capture spends one ball; a miss here does not change GameState.totalScore.
            --GameState.totalScore;
            this.engine.playSoundEffect(hit.highlighted ? 15 : 18);
            this.captured = hit;
            this.capturedIndex = index;
            hit.checked = true;
            Sprite effect = new Sprite(600, 200, false);
            this.targetX = this.playerX;
            this.targetY = this.playerY;
            // The capture animation plays once at the capture point; paint hides the cursor until
            // it finishes.
            Engine.sequencer.play(0, 1);
            Engine.sequencer.setFrame(0);
            hit.startEffect(effect);
            effect.rewind();
            // allCaptured is recomputed from scratch, so it is true only when no unchecked unit
            // remains.
            this.allCaptured = true;

            for(int i = 0; i < this.unitCount; ++i) {
               if (!this.units[i].checked) {
                  this.allCaptured = false;
                  break;
               }
            }
         } else {
            this.missed = true;
            this.engine.playSoundEffect(27);
            this.missX = this.playerX;
            this.missY = this.playerY;
            this.missSprite.play(2, 1);
            this.missSprite.setFrame(0);
         }

         this.cursorSprite.play(1, 1);
         this.cursorSprite.setFrame(0);
      }

      // The step does not depend on elapsed: a velocity of 1500 adds 375000, about 5.7 pixels, on
      // every update.
      this.playerPos.x += this.playerVel.x * 250;
      this.playerPos.y += this.playerVel.y * 250;
      // Shift binds more loosely than subtraction, so the limit is (contentWidth - 2) << 16,
      // meaning 318 pixels; y stops at 315. Hitting an edge also zeroes the velocity on that axis.
      if (this.playerPos.x < 0) {
         this.playerPos.x = 0;
         this.playerVel.x = 0;
      } else if (this.playerPos.x > this.contentWidth - 2 << 16) {
         this.playerPos.x = this.contentWidth - 2 << 16;
         this.playerVel.x = 0;
      }

      if (this.playerPos.y < 0) {
         this.playerPos.y = 0;
         this.playerVel.y = 0;
      } else if (this.playerPos.y > this.contentHeight - 5 << 16) {
         this.playerPos.y = this.contentHeight - 5 << 16;
         this.playerVel.y = 0;
      }

      this.playerX = this.playerPos.x >> 16;
      this.playerY = this.playerPos.y >> 16;
      if (movedY || movedX || pressed) {
         this.playerActed = true;
      }

      // Friction applies only on axes with no key held. With elapsed 50: 320 * 50 >> 8 = 62, and
      // 1500 >> 8 = 5, so the velocity drops by 310 to 1190, which is under 4096 and is zeroed. A
      // held-key speed of 1500 therefore stops at once; a change of sign is zeroed as well.
      if (!movedX) {
         boolean positive = this.playerVel.x > 0;
         this.playerVel.x -= (this.playerVel.x >> 8) * (this.friction * elapsed >> 8);
         if (Engine.abs(this.playerVel.x) < 4096 || positive != this.playerVel.x > 0) {
            this.playerVel.x = 0;
         }
      }

      if (!movedY) {
         boolean positive = this.playerVel.y > 0;
         this.playerVel.y -= (this.playerVel.y >> 8) * (this.friction * elapsed >> 8);
         if (Engine.abs(this.playerVel.y) < 4096 || positive != this.playerVel.y > 0) {
            this.playerVel.y = 0;
         }
      }

      if (this.playerActed) {
         Point camera = this.scroll;
         // When the cursor comes within margin of an edge, the view re-centres on it along that
         // axis only.
         if (this.playerX < camera.x + this.margin || this.playerX > camera.x + this.width - this.margin) {
            this.scrollTo(this.playerX - (this.width >> 1), camera.y);
         }

         if (this.playerY < camera.y + this.margin || this.playerY > camera.y + this.height - this.margin) {
            this.scrollTo(camera.x, this.playerY - (this.height >> 1));
         }

         // Scrolling forces a full redraw, and the dirty rectangle is recomputed for the new
         // scroll.
         if (this.hasMoved()) {
            Engine.redrawFlag = 1;
            this.updateBounds();
         }
      }
   }

   /**
    * Has two regimes. When Engine.redrawFlag is 0, drawing is clipped to a dirty rectangle: the
    * cursor bounds, joined with the captured unit while its effect runs. Otherwise the whole view
    * is clipped and drawn. Layers go background colour, tiled fill, drawCalls tiles, placed units,
    * balls, then the miss, cursor and capture animations. Exactly one clip push is undone at the
    * end.
    */
   public final void paint(Painter painter) {
      int left = this.getX(0);
      int top = this.getY(0);
      int clipDepth = painter.clipDepth;
      if (Engine.redrawFlag == 0) {
         // The unit rectangle is {x, y, width, height} in screen coordinates, matching the layout
         // of bounds.
         if (this.capturedIndex != -1 && !this.units[this.capturedIndex].effect.isFinished()) {
            int[] unitRect = new int[4];
            unitRect[0] = this.units[this.capturedIndex].position.x - this.scroll.x + left;
            unitRect[1] = this.units[this.capturedIndex].position.y - this.scroll.y + top;
            unitRect[2] = this.units[this.capturedIndex].width;
            unitRect[3] = this.units[this.capturedIndex].height;
            int[] clip = Painter.unionRects(this.bounds, unitRect);
            painter.pushClip(clip[0], clip[1], clip[2], clip[3]);
         } else if (this.width > 0 && this.height > 0 && GameState.hasBalls != 0 && Engine.currentScene.roundState != 5 && Engine.currentScene.roundState != 2 && Engine.currentScene.roundState != 6 && Engine.currentScene.roundState != 1) {
            painter.pushClip(this.bounds[0], this.bounds[1], this.bounds[2], this.bounds[3]);
         }

         int viewX = left - painter.offsetX;
         int viewY = top - painter.offsetY;
         int clipX = painter.graphics.getClipX();
         int clipY = painter.graphics.getClipY();
         int clipWidth = painter.graphics.getClipWidth();
         int clipHeight = painter.graphics.getClipHeight();
         int newX;
         int newY;
         int newWidth;
         int newHeight;
         // The graphics clip is narrowed to its overlap with the view. With the view at (0, 20)
         // sized 240x280 and the clip (10, 0, 100, 100), the result is (10, 20, 100, 80); disjoint
         // rectangles give an empty clip.
         if (Painter.rectsOverlap(viewX, viewY, this.width, this.height, clipX, clipY, clipWidth, clipHeight)) {
            newX = Engine.max(viewX, clipX);
            newY = Engine.max(viewY, clipY);
            newWidth = Engine.min(viewX + this.width, clipX + clipWidth) - newX;
            newHeight = Engine.min(viewY + this.height, clipY + clipHeight) - newY;
         } else {
            newHeight = 0;
            newWidth = 0;
            newY = 0;
            newX = 0;
         }

         painter.graphics.setClip(newX, newY, newWidth, newHeight);
      }

      if (this.backgroundColor != -1) {
         painter.setRgbColor(new Color(this.backgroundColor));
         painter.fillRect(left, top, this.width, this.height);
      }

      if (Engine.redrawFlag != 0 && this.width > 0 && this.height > 0) {
         painter.pushClip(left, top, this.width, this.height);
      }

      // Reversed by the opposite translate just before the clip is popped.
      painter.translate(left - this.scroll.x, top - this.scroll.y);
      if (this.backgroundTile != -1) {
         this.fillTiled(painter.graphics, this.spriteSheet, this.backgroundTile, left, top, this.width, this.height);
      }

      if (this.mode == 3) {
         this.fillTiled(painter.graphics, GameState.digitSheet, 0, left, top, this.width, this.height);
      }

      for(int i = 0; i < this.drawCount; ++i) {
         // The clip test uses the tile's world rectangle, while the frame is painted at the screen
         // position computed below.
         if (painter.intersectsClip(this.drawCalls[i][indexX], this.drawCalls[i][indexY], this.drawCalls[i][indexX] + this.spriteSheet.getFrameWidth(this.drawCalls[i][indexType]), this.drawCalls[i][indexY] + this.spriteSheet.getFrameHeight(this.drawCalls[i][indexType]))) {
            int tileX = this.drawCalls[i][indexX] - this.scroll.x + left;
            int tileY = this.drawCalls[i][indexY] - this.scroll.y + top;
            this.spriteSheet.paintFrame(painter.graphics, this.drawCalls[i][indexType], tileX, tileY, 0, 0, 0);
         }
      }

      // placed is sorted by sortY, so units lower in the world are drawn over those above them.
      for(int i = 0; i < this.placedCount; ++i) {
         Entity entity = this.placed[i];
         if (entity.visible) {
            int entityX = entity.getX(0);
            int entityY = entity.getY(0);
            if (painter.intersectsClip(entityX, entityY, entityX + entity.width, entityY + entity.height)) {
               entity.paint(painter);
            }
         }
      }

      if (this.mode != 0 && this.mode == 1) {
         for(byte i = 0; i < this.ballCount; ++i) {
            this.balls[i].paint(painter);
         }
      }

      // For a partial redraw, the cursor layer is clipped to the fresh dirty rectangle intersected
      // with the view.
      if (Engine.redrawFlag == 0 && GameState.hasBalls != 0 && Engine.currentScene.roundState != 5 && Engine.currentScene.roundState != 2 && Engine.currentScene.roundState != 6 && Engine.currentScene.roundState != 1) {
         this.updateBounds();
         int boundsX = this.bounds[0];
         int boundsY = this.bounds[1];
         int boundsWidth = this.bounds[2];
         int boundsHeight = this.bounds[3];
         int newX;
         int newY;
         int newWidth;
         int newHeight;
         if (Painter.rectsOverlap(left, top, this.width, this.height, boundsX, boundsY, boundsWidth, boundsHeight)) {
            newX = Engine.max(left, boundsX);
            newY = Engine.max(top, boundsY);
            newWidth = Engine.min(left + this.width, boundsX + boundsWidth) - newX;
            newHeight = Engine.min(top + this.height, boundsY + boundsHeight) - newY;
         } else {
            newHeight = 0;
            newWidth = 0;
            newY = 0;
            newX = 0;
         }

         Engine.graphicsContext.setClip(newX, newY, newWidth, newHeight);
      }

      // The tile set is switched to palette 0 only for the cursor sprites, then restored, so units
      // drawn earlier keep palette 1 in mode 0 scenes.
      int palette = this.tileSet.getPalette();
      if (palette == 1) {
         this.tileSet.setPalette(0);
      }

      this.missSprite.offsetX = this.missX - this.scroll.x + left;
      this.missSprite.offsetY = this.missY - this.scroll.y + top;
      this.missSprite.draw();
      this.cursorSprite.offsetX = this.playerX - this.scroll.x + left;
      this.cursorSprite.offsetY = this.playerY - this.scroll.y + top;
      // While a capture animation runs, only it is drawn at the capture point, and the cursor is
      // hidden.
      if (Engine.sequencer.isDone()) {
         this.cursorSprite.draw();
      }

      if (palette == 1) {
         this.tileSet.setPalette(1);
      }

      Engine.sequencer.offsetX = this.targetX - this.scroll.x + left;
      Engine.sequencer.offsetY = this.targetY - this.scroll.y + top;
      Engine.sequencer.draw();
      painter.translate(this.scroll.x - left, this.scroll.y - top);
      // Pops the one clip pushed above, whichever branch pushed it.
      if (painter.clipDepth > clipDepth) {
         painter.popClip();
      }
   }

   // Area around the cursor or the capture animation that needs redrawing.
   private void updateBounds() {
      // The miss animation takes priority, then the cursor glyph. After a full capture the glyph
      // sits at the centre of the view, matching resetTarget.
      if (!this.missSprite.isDone()) {
         this.bounds[0] = this.playerX - this.scroll.x + this.getX(0) + this.tileSet.getFrameX(35);
         this.bounds[1] = this.playerY - this.scroll.y + this.getY(0) + this.tileSet.getFrameY(35);
         this.bounds[2] = this.tileSet.getFrameWidth(35);
         this.bounds[3] = this.tileSet.getFrameHeight(33) - this.tileSet.getFrameY(35);
         return;
      }

      if (!Engine.sequencer.isDone()) {
         // The size comes from the capture animation's current tile in Engine.buttonSheet.
         this.bounds[2] = Engine.buttonSheet.getFrameWidth(Engine.sequencer.getTile());
         this.bounds[3] = Engine.buttonSheet.getFrameHeight(Engine.sequencer.getTile());
         if (this.allCaptured) {
            this.bounds[0] = this.getX(this.width >> 1) + Engine.buttonSheet.getFrameX(Engine.sequencer.getTile());
            this.bounds[1] = this.getY(this.height >> 1) + Engine.buttonSheet.getFrameY(Engine.sequencer.getTile());
            return;
         }

         this.bounds[0] = this.playerX - this.scroll.x + this.getX(0) + Engine.buttonSheet.getFrameX(Engine.sequencer.getTile());
         this.bounds[1] = this.playerY - this.scroll.y + this.getY(0) + Engine.buttonSheet.getFrameY(Engine.sequencer.getTile());
         return;
      }

      // Default case: the idle cursor glyph, frame 34 of tileSet, offset from the cursor's screen
      // position.
      this.bounds[0] = this.playerX - this.scroll.x + this.getX(0) + this.tileSet.getFrameX(34);
      this.bounds[1] = this.playerY - this.scroll.y + this.getY(0) + this.tileSet.getFrameY(34);
      this.bounds[2] = this.tileSet.getFrameWidth(34);
      this.bounds[3] = this.tileSet.getFrameHeight(34);
   }

   /**
    * Repeats one frame over the area, with the pattern shifted by the scroll as described below.
    */
   private void fillTiled(Graphics graphics, SpriteFrame sheet, int frame, int x, int y, int areaWidth, int areaHeight) {
      int tileWidth = sheet.getFrameWidth(frame);
      int tileHeight = sheet.getFrameHeight(frame);

      // Tiling starts at a negative offset of scroll mod tile size, so the pattern scrolls with
      // the camera. With scroll.x=50 and tile width 32, it starts 18 px left of x.
      for(int tileX = x - this.scroll.x % tileWidth; tileX < x + areaWidth; tileX += tileWidth) {
         for(int tileY = y - this.scroll.y % tileHeight; tileY < y + areaHeight; tileY += tileHeight) {
            sheet.paintFrame(graphics, frame, tileX, tileY, 0, 0, 0);
         }
      }
   }

   private Unit tryPlace(byte frame, Point pos, boolean flip) {
      return this.tryPlaceFrom(this.spriteSheet, frame, pos, flip);
   }

   private Unit tryPlaceFrom(SpriteFrame sheet, byte frame, Point pos, boolean flip) {
      // Only the position is tested against the world, with the view size as slack: pos.x must lie
      // between -width and contentWidth, exclusive, and pos.y likewise.
      if (!(pos.x + this.width > 0 && pos.y + this.height > 0 && pos.x < this.contentWidth && pos.y < this.contentHeight)) {
         return null;
      }

      Unit unit = new Unit(sheet, frame, pos, flip);
      // Difficulty 1 keeps units at least 10 pixels apart, difficulty 2 keeps them 5 apart, and
      // any other value keeps them 1 apart, by growing only the candidate's box.
      int padding = this.difficulty == 1 ? 10 : (this.difficulty == 2 ? 5 : 1);
      this.spacing.set(padding, padding);
      // getBounds is relative to the unit, so it is shifted by pos into world space. unitBox and
      // placedBox are replaced by each call and are not reused between calls.
      this.unitBox = unit.getBounds();
      this.unitBox[0] += pos.x;
      this.unitBox[1] += pos.y;
      this.unitBox[2] += pos.x;
      this.unitBox[3] += pos.y;
      // sortY is the top of the unpadded world box and fixes the unit's drawing order.
      unit.sortY = this.unitBox[1];
      this.unitBox[0] -= this.spacing.x;
      this.unitBox[1] -= this.spacing.y;
      this.unitBox[2] += this.spacing.x;
      this.unitBox[3] += this.spacing.y;
      int i = 0;

      while(i < this.placedCount) {
         Unit other = this.placed[i++];
         this.placedBox = other.getBounds();
         this.placedBox[0] += other.position.x;
         this.placedBox[1] += other.position.y;
         this.placedBox[2] += other.position.x;
         this.placedBox[3] += other.position.y;
         if (Engine.overlapsRects(this.unitBox, this.placedBox)) {
            return null;
         }
      }

      // Named units are checked with their own depth, position.y plus depthOffset, against the
      // candidate's sortY.
      for(int j = 0; j < this.unitCount; ++j) {
         Unit other = this.units[j];
         if (collides(other, other.position.y + other.depthOffset(), unit, unit.sortY)) {
            return null;
         }
      }

      return this.insertSorted(unit);
   }

   // Keeps placed units ordered by their depth for drawing.
   private Unit insertSorted(Unit unit) {
      // Returns the unit after inserting it into placed. The capacity is not checked here.
      if (this.placedCount == 0) {
         this.placed[this.placedCount++] = unit;
         return unit;
      }

      int index;
      // The scan stops at the first entry with a greater sortY, so equal values keep insertion
      // order. Inserting 20 into [10, 20, 20, 30] puts it at index 3.
      for(index = 0; index < this.placedCount && unit.sortY >= this.placed[index].sortY; ++index) {
      }

      // Shifts entries from placedCount down to index.
      for(int i = this.placedCount; i > index; --i) {
         this.placed[i] = this.placed[i - 1];
      }

      this.placed[index] = unit;
      ++this.placedCount;
      return unit;
   }

   /**
    * Places a single unit: up to five random points, each used as the unit's top-left corner,
    * until tryPlaceFrom accepts one.
    */
   private void scatter(byte frame, byte count, boolean flip) {
      byte remaining = 1;

      while(true) {
         byte current = remaining;
         remaining = (byte)(current - 1);
         if (current <= 0) {
            return;
         }

         for(byte attempt = 0; attempt < 5; ++attempt) {
            this.scratchPoint.x = Engine.randomInt(this.contentWidth);
            this.scratchPoint.y = Engine.randomInt(this.contentHeight);
            if (this.tryPlaceFrom(this.spriteSheet, frame, this.scratchPoint, flip) != null) {
               break;
            }
         }
      }
   }

   private Unit addNamedUnit(String name, byte frame) {
      return this.addNamedUnitFrom(name, this.tileSet, frame);
   }

   /**
    * The unit's label comes from Engine.getOptionText and its frame from Engine.unitFrames, both
    * looked up by the same id.
    */
   public final Unit addItemUnit(byte id) {
      return this.addNamedUnitFrom(Engine.getOptionText(id), this.tileSet, Engine.unitFrames[id]);
   }

   /**
    * Unlike tryPlaceFrom, this does not give up: it samples positions until the unit clashes with
    * no placed unit, then adds it to both placed and units. With a base box of [-4, -10, 16, 0] in
    * a 320-pixel world, x is randomInt(298) + 4. The 2 and 5 pixels kept free match the cursor's
    * right and bottom limits in update.
    */
   public final Unit addNamedUnitFrom(String name, SpriteFrame sheet, byte frame) {
      Unit unit = new Unit(name, sheet, frame);
      int[] base = unit.getBaseBounds();
      boolean free;

      do {
         unit.position.x = Engine.randomInt(this.contentWidth - (base[2] - base[0]) - 2) - base[0];
         unit.position.y = Engine.randomInt(this.contentHeight - (base[3] - base[1]) - 5) - base[1];
         unit.sortY = unit.position.y + unit.depthOffset();
         free = true;
         int i = 0;

         while(i < this.placedCount) {
            Unit other = this.placed[i++];
            int[] box = unit.getBounds();
            int[] otherBox = other.getBounds();
            Point topLeft = new Point();
            Point bottomRight = new Point();
            Point otherTopLeft = new Point();
            Point otherBottomRight = new Point();
            topLeft.x = unit.position.x + box[0];
            topLeft.y = unit.position.y + box[1];
            bottomRight.x = unit.position.x + box[2];
            bottomRight.y = unit.position.y + box[3];
            otherTopLeft.x = other.position.x + otherBox[0];
            otherTopLeft.y = other.position.y + otherBox[1];
            otherBottomRight.x = other.position.x + otherBox[2];
            otherBottomRight.y = other.position.y + otherBox[3];
            // A position is rejected when the bounding boxes overlap, or when collides finds the
            // new unit's base behind one of the other unit's parts.
            if (Engine.overlaps(topLeft.x, topLeft.y, bottomRight.x, bottomRight.y, otherTopLeft.x, otherTopLeft.y, otherBottomRight.x, otherBottomRight.y) || collides(unit, unit.sortY, other, other.position.y + other.height)) {
               free = false;
               break;
            }
         }
      } while(!free);

      this.insertSorted(unit);
      this.units[this.unitCount++] = unit;
      return unit;
   }

   // The names are the unit names 62 + unit id (Engine.unitFrames): frame 22 is unit 20, 15 is unit 25.
   private void addStandardUnits(boolean withExtra) {
      this.addNamedUnit(Engine.getString(82), (byte)22);
      this.addNamedUnit(Engine.getString(84), (byte)30);
      this.addNamedUnit(Engine.getString(86), (byte)32);
      this.addNamedUnit(Engine.getString(85), (byte)31);
      this.addNamedUnit(Engine.getString(87), (byte)15);
      if (withExtra) {
         // The sixth unit uses a frame from 25 upward chosen at random, and that frame is recorded
         // in chosenType.
         this.chosenType = (byte)(25 + Engine.randomInt(5));
         this.addNamedUnit(Engine.getString(83), this.chosenType);
      }
   }

   /**
    * Adds frame 8 pieces down the left edge at x = 0 and flipped ones down the right edge,
    * stepping down by random gaps. It then scatters frame 7 pieces and, when withBottom is set,
    * one frame 9 piece near the bottom. Any piece that tryPlaceFrom rejects is skipped, so the
    * edges can have gaps.
    */
   private void addBorders(boolean withBottom) {
      Point pos = new Point();
      int borderWidth = this.tileSet.getFrameWidth(8);
      int borderHeight = this.tileSet.getFrameHeight(8);
      pos.y = -borderHeight;

      // y starts one piece height above the world, so the first piece can land at the very top;
      // the column stops once a piece would pass contentHeight - borderHeight.
      while((pos.y += Engine.randomRange(borderHeight, this.contentHeight)) < this.contentHeight - borderHeight) {
         this.tryPlaceFrom(this.tileSet, (byte)8, pos, false);
      }

      pos.x = this.contentWidth - borderWidth;
      pos.y = -borderHeight;

      while((pos.y += Engine.randomRange(borderHeight, this.contentHeight)) < this.contentHeight - borderHeight) {
         this.tryPlaceFrom(this.tileSet, (byte)8, pos, true);
      }

      byte remaining = (byte)Engine.randomRange(3, 7);

      while(true) {
         byte current = remaining;
         remaining = (byte)(current - 1);
         if (current <= 0) {
            break;
         }

         for(byte attempt = 0; attempt < 5; ++attempt) {
            pos.x = Engine.randomInt(this.contentWidth);
            pos.y = Engine.randomInt(this.contentHeight + this.tileSet.getFrameHeight(7));
            boolean flip = Engine.randomInt(2) == 1;
            if (this.tryPlaceFrom(this.tileSet, (byte)7, pos, flip) != null) {
               break;
            }
         }
      }

      if (withBottom) {
         boolean flip = Engine.randomInt(2) == 1;
         int bottomWidth = this.tileSet.getFrameWidth(9);
         int bottomHeight = this.tileSet.getFrameHeight(9);

         for(byte attempt = 0; attempt < 5; ++attempt) {
            pos.x = Engine.randomInt(this.contentWidth - bottomWidth);
            // The bottom piece's y is sampled around contentHeight - bottomHeight / 2, so it hangs
            // partly past the bottom edge.
            pos.y = this.contentHeight - (bottomHeight >> 1) - Engine.randomInt(bottomHeight);
            if (this.tryPlaceFrom(this.tileSet, (byte)9, pos, flip) != null) {
               return;
            }
         }
      }
   }

   /**
    * Returns false whenever unitDepth is greater than otherDepth. Otherwise it tests the unit's
    * base box against the other unit's parts: its whole frame when it has none, part 0 when it has
    * one, and only parts 1 onward when it has more.
    */
   private static boolean collides(Unit unit, int unitDepth, Unit other, int otherDepth) {
      if (unitDepth > otherDepth) {
         return false;
      }

      int[] box = unit.getBaseBounds();
      box[0] += unit.position.x;
      box[1] += unit.position.y;
      box[2] += unit.position.x;
      box[3] += unit.position.y;
      byte parts = other.getPartCount();
      if (parts == 0) {
         int[] otherBox = new int[]{other.position.x, other.position.y, other.position.x + other.width, other.position.y + other.height};
         return Engine.overlapsRects(box, otherBox);
      }

      if (parts == 1) {
         int[] part = other.getPartBounds((byte)0);
         part[0] += other.position.x;
         part[1] += other.position.y;
         part[2] += other.position.x;
         part[3] += other.position.y;
         return Engine.overlapsRects(box, part);
      }

      for(byte p = 1; p < parts; ++p) {
         int[] part = other.getPartBounds(p);
         part[0] += other.position.x;
         part[1] += other.position.y;
         part[2] += other.position.x;
         part[3] += other.position.y;
         if (Engine.overlapsRects(box, part)) {
            return true;
         }
      }

      return false;
   }

   private int baseUnitCount() {
      if (this.difficulty == 1) {
         return 30;
      } else {
         return this.difficulty == 2 ? 52 : 67;
      }
   }

   /**
    * Moves the cursor to the centre of the current view, in both pixel and 16.16 form, and leaves
    * the velocity unchanged.
    */
   public final void centerPlayer() {
      Point camera = this.scroll;
      this.playerX = camera.x + (this.width >> 1);
      this.playerY = camera.y + (this.height >> 1);
      this.playerPos.x = camera.x + (this.width >> 1) << 16;
      this.playerPos.y = camera.y + (this.height >> 1) << 16;
   }

   /**
    * The reverse of centerPlayer: puts the 16.16 position at playerX, playerY, stops the cursor
    * and scrolls the view so the cursor is at its centre.
    */
   public final void resetView() {
      this.playerPos.x = this.playerX << 16;
      this.playerPos.y = this.playerY << 16;
      this.playerVel.set(0, 0);
      this.scrollTo(this.playerX - (this.width >> 1), this.playerY - (this.height >> 1));
   }

   /**
    * Starts capture animation 1 at the view centre, which updateBounds also uses for the dirty
    * rectangle when allCaptured is set.
    */
   public final void resetTarget() {
      this.targetX = this.scroll.x + (this.width >> 1);
      this.targetY = this.scroll.y + (this.height >> 1);
      Engine.sequencer.play(1, 1);
      Engine.sequencer.setFrame(0);
   }
}
