/**
 * A sprite placed in the scene world of a LevelScene, drawn from one sheet frame, possibly
 * mirrored, and kept in depth order by sortY. Clutter is made with a position; a named target
 * (one the player looks for) gets a name and is placed by the scene afterwards. Its box (width x
 * height) has its top-left at position, which is in world coordinates.
 */
public final class Unit extends Entity {
   public String name;
   public boolean checked;
   public boolean highlighted;
   public byte iconFrame;
   public SpriteFrame sheet;
   private boolean flip;
   int sortY;

   public Unit(SpriteFrame sheet, byte frame, Point pos, boolean flip) {
      this.sheet = sheet;
      this.iconFrame = frame;
      this.flip = flip;
      this.width = sheet.getFrameWidth(frame);
      this.height = sheet.getFrameHeight(frame);
      // Callers reuse their Point for the next try, so the position is copied.
      this.position = new Point(pos);
   }

   public Unit(String name, SpriteFrame sheet, byte frame) {
      this(sheet, frame, new Point(), false);
      this.name = name;
   }

   // Box relative to position: {left, top, right, bottom}. A new array, as callers shift it.
   public final int[] getBounds() {
      return new int[]{0, 0, this.width, this.height};
   }

   // Footprint: the whole box (a placeholder block stands on all of it), so the placement of a
   // named unit keeps all of it inside the cursor's reach.
   public final int[] getBaseBounds() {
      return getBounds();
   }

   // Depth baseline relative to position: a quarter of the height above the bottom.
   public final int depthOffset() {
      return this.height - (this.height >> 2);
   }

   // A unit has no separate collision parts, so collides tests the whole box.
   public final byte getPartCount() {
      return 0;
   }

   public final int[] getPartBounds(byte part) {
      return new int[]{0, 0, this.width, this.height};
   }

   public final void paint(Painter painter) {
      // The frame is drawn so that its box starts at position; flag 1 mirrors it left/right.
      this.sheet.paintFrame(painter.graphics, this.iconFrame, this.position.x - this.sheet.getFrameX(this.iconFrame) + painter.offsetX, this.position.y - this.sheet.getFrameY(this.iconFrame) + painter.offsetY, this.flip ? 1 : 0, 0, 0);
   }
}
