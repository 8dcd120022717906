/*
 * Data for a map area whose scripts run when the player enters it.
 */
package unnamed;

public final class Trigger {
  public byte id;
  public byte kind;
  public short x;
  public short y;
  public short width;
  public short height;
  public String[][] scripts;
  public boolean active;
}
