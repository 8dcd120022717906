/*
 * Startup screen. init loads up to four logo images and may raise a warning. While the warning is
 * up, update checks key presses against a fixed sequence; otherwise it shows each logo for 30
 * updates and then hands over to the RPG scene. paint draws the warning text or the current logo
 * on a white 240x320 screen. init must run before paint or update, since both read the arrays it
 * creates.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScene extends Scene {
  private Image[] logos;
  private byte logoCount;
  private byte logoIndex;
  private int frameTimer;
  private boolean showWarning;
  private short[] keySequence;
  private byte keyIndex;

  public final void paint(Graphics g) {
    g.setClip(0, 0, 240, 320);
    g.setColor(0xFFFFFF);
    g.fillRect(0, 0, 240, 320);
    // The warning replaces the logos entirely until it is dismissed.
    if (this.showWarning) {
      g.setColor(0xFF0000);
      g.drawString("\u8BF7\u52FF\u4F7F\u7528\u6A21\u62DF\u5668\u8FD0\u884C\u6E38\u620F\uFF01", 120, 160, Graphics.HCENTER | Graphics.BOTTOM);
      g.drawString("\u6309\u4EFB\u610F\u952E\u9000\u51FA\uFF01", 120, 160, Graphics.HCENTER | Graphics.TOP);
      return;
    }
    // Once logoIndex passes the last logo, only the white fill is drawn.
    if (this.logoIndex < this.logoCount) {
      g.drawImage(this.logos[this.logoIndex], 120, 160, Graphics.HCENTER | Graphics.VCENTER);
    }
  }

  public final void update() {
    if (this.showWarning) {
      if (KeyState.getKeys() != 0) {
        // a wrong key in the sequence exits, the full sequence dismisses the warning
        if (KeyState.getKeys() == this.keySequence[this.keyIndex++]) {
          if (this.keyIndex == this.keySequence.length) {
            this.showWarning = false;
          }
        } else {
          this.owner.exit();
        }
        KeyState.clearKeys();
      }
    } else if (++this.frameTimer >= 30) {
      this.logoIndex++;
      this.frameTimer = 0;
      if (this.logoIndex >= this.logoCount) this.owner.setScene(this.owner.rpgGame);
    }
  }

  public final void init() {
    this.logoIndex = 0;
    this.logoCount = 0;
    this.frameTimer = 0;
    this.logos = new Image[4];

    // Successful loads are packed from index 0 by logoCount, so a file that fails to load is
    // skipped and leaves no gap.
    for (int i = 0; i < 4; i++) {
      try {
        this.logos[this.logoCount] = Image.createImage("/logo" + (i + 1) + ".png");
        if (this.logos[this.logoCount] != null) {
          this.logoCount++;
        }
      } catch (Exception e) {}
    }

    // a total heap of exactly 8000000 bytes is taken as a sign of an emulator
    if (!this.showWarning) {
      this.showWarning = Runtime.getRuntime().totalMemory() == 8000000L;
    }

    // The key sequence restarts from its first entry each time init raises the warning.
    if (this.showWarning) {
      this.keySequence = new short[]{1, 4, 2, 4, 8};
      this.keyIndex = 0;
      this.showWarning = true;
    }
  }

  public final void dispose() {
    // Releases the images and sequence; paint and update must not run on this scene again before
    // init.
    this.logos = null;
    this.keySequence = null;
  }
}
