package app.labels;

/**
 * A side of a rectangle where a label may be placed. This is given a value from 
 * this class.
 */
class Anchor
{
   /**
    * Constant for a top anchor.
    */
   public static byte TOP = 0;
   
   /**
    * Constant for a right anchor.
    */
   public static byte RIGHT = 1;
   
   /**
    * Constant for a bottom anchor.
    */
   public static byte BOTTOM = 2;
   
   /**
    * Constant for a left anchor.
    */
   public static byte LEFT = 3;
   
   /**
    * The position of the anchor.
    */
   private double offset;
   
   /**
    * The side of the anchor.
    */
   private byte side;

   /**
    * Constructs a new anchor for the given arguments.
    */
   Anchor(double offset, byte side)
   {
      // Side should be one of the four constants above; nothing here checks it.
      this.side = side;
      this.offset = offset;
   }

   /**
    * Returns the side of this anchor.
    */
   public byte getSide()
   {
      return side;
   }

   /**
    * Sets the side of this anchor to the given value.
    */
   public void setSide(byte side)
   {
      this.side = side;
   }

   /**
    * Returns the offset of this anchor.
    */
   public double getOffset()
   {
      return offset;
   }

   /**
    * Sets the offset of this anchor to the given value.
    */
   public void setOffset(double offset)
   {
      // The offset has no range check.
      this.offset = offset;
   }
}
