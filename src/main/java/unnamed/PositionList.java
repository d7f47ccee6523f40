package unnamed;

/**
 *
 * Used to store positions of equal hash keys
 * while encoding to the PNG format
 */
class PositionList {

  private int[] positions;
  private int count;

  private final PngEncoder owner;

  /**
   * The Constructor
   * 
   */
  public PositionList(PngEncoder owner) {
    this.owner = owner;
    count = 0;
    positions = new int[75];
  }

  /**
   * Adds a value to the list
   * 
   */
  public void add(int position) {

    // expand position array
    // when needed 
    if (positions.length <= count + 1) {
      int[] newPositions = new int[positions.length + 75];
      
      int len = positions.length;
      for (int i = 0; i < len; i++) {
        newPositions[i] = positions[i];
      }

      positions = null;
      
      // assign new array
      positions = newPositions;
      
      // run the garbage collector
      System.gc();
    } // end if

    // add the new item 
    positions[++count] = position;
  }
  
  /** 
   * Returns the position at the specified index location
   * or -1 if the index is greater than the number of positions
   * 
   */
  public int get(int index) {
    if (count >= index) {
      return positions[index];
    }

    return -1;
  }

  /** 
   * Returns the number of stored positions
   *
   */
  public int size() {
    return count;
  }
}
