/**
 * Holds one frame's source rectangle, destination offset and anchor; the constructor takes width
 * before sourceY.
 */
public class FrameInfo
{
   public int sourceX;
   public int sourceY;
   public int width;
   public int height;
   public int destX;
   public int destY;
   public int anchor;

   public FrameInfo(int aSourceX, int aWidth, int aSourceY, int aHeight, int aDestX, int aDestY, int aAnchor) {
      this.sourceX = aSourceX;
      this.sourceY = aSourceY;
      this.width = aWidth;
      this.height = aHeight;
      this.destX = aDestX;
      this.destY = aDestY;
      this.anchor = aAnchor;
   }
}
