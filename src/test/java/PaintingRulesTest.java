import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules that every screen's painting rests on: how sprites decode, flip, clip and tint, how a
 * sheet's sizes are read, and the stat panel with no state set. Each case paints on the display
 * thread, between the game's own ticks.
 */
public class PaintingRulesTest {
   static Image image;
   static final int[] pixels = new int[64];

   @BeforeClass
   public static void start() throws Exception {
      Harness.start();
      image = Image.createImage(8, 8);
   }

   interface Painting {
      void paint(Graphics g) throws Exception;
   }

   /**
    * Clears the image to black, paints on the display thread and reads the 8 x 8 pixels back.
    */
   static void paint(final Painting painting) throws Throwable {
      final Throwable[] failure = new Throwable[1];
      final boolean[] done = new boolean[1];
      DataReader.display.callSerially(new Runnable() {
         public void run() {
            try {
               Graphics g = image.getGraphics();
               g.setColor(0);
               g.fillRect(0, 0, 8, 8);
               painting.paint(g);
               image.getRGB(pixels, 0, 8, 0, 0, 8, 8);
            } catch (Throwable e) {
               failure[0] = e;
            }

            done[0] = true;
         }
      });
      Harness.waitFor("the painting", new Harness.Condition() {
         public boolean met() {
            return done[0];
         }
      });
      if (failure[0] != null) {
         throw failure[0];
      }
   }

   static int at(int x, int y) {
      return pixels[y * 8 + x] & 16777215;
   }

   static final int[] COLORS = new int[]{0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00};

   /**
    * A one-frame run-length sprite, 2 wide, whose rows are the pixels given as palette indexes,
    * each stored as a run of one.
    */
   static Sprite compressed(int[] indexes) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      out.write(0x30 | 1);
      out.write(4);
      for(int i = 0; i < 4; ++i) {
         for(int shift = 0; shift < 32; shift += 8) {
            out.write((0xFF000000 | COLORS[i]) >>> shift);
         }
      }

      out.write(2);
      out.write(0);
      out.write(indexes.length / 2);
      out.write(0);
      out.write(indexes.length);
      out.write(0);
      for(int i = 0; i < indexes.length; ++i) {
         out.write(indexes[i]);
      }

      Sprite sprite = new Sprite();
      sprite.read(out.toByteArray(), 0);
      return sprite;
   }

   static void assertRow(int y, int[] indexes) {
      for(int x = 0; x < indexes.length; ++x) {
         assertEquals("pixel " + x + ", " + y, indexes[x] < 0 ? 0 : COLORS[indexes[x]], at(x, y));
      }
   }

   @Test
   public void compressedSpritesFlipAndStopAtTheClippedRows() throws Throwable {
      final Sprite sprite = compressed(new int[]{0, 1, 2, 3});
      paint(new Painting() {
         public void paint(Graphics g) {
            sprite.paintClipped(g, 0, 0, 2, 2, 0, 0, 0, 0);
            sprite.paintClipped(g, 0, 0, 2, 2, 1, 2, 0, 0);
            sprite.paintClipped(g, 0, 0, 2, 2, 2, 4, 0, 0);
            // Only the top row, into a scratch buffer of just that row.
            Sprite.setScratchSize(2);
            sprite.paintClipped(g, 0, 0, 2, 1, 0, 0, 4, 0);
         }
      });
      assertRow(0, new int[]{0, 1, 1, 0, 2, 3});
      assertRow(1, new int[]{2, 3, 3, 2, 0, 1});
      assertRow(4, new int[]{0, 1});
      assertRow(5, new int[]{-1, -1});
   }

   @Test
   public void cachedSpritesShowAPngFrameAndKeepASharedTint() throws Throwable {
      // A one-frame PNG sprite: type 0, the PNG's length, no extra palette rows, the PNG.
      java.awt.image.BufferedImage red = new java.awt.image.BufferedImage(1, 1, java.awt.image.BufferedImage.TYPE_INT_RGB);
      red.setRGB(0, 0, 0xFF0000);
      ByteArrayOutputStream png = new ByteArrayOutputStream();
      javax.imageio.ImageIO.write(red, "png", png);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      out.write(1);
      for(int shift = 0; shift < 32; shift += 8) {
         out.write(png.size() >>> shift);
      }

      out.write(0);
      out.write(0);
      png.writeTo(out);
      final Sprite pngSprite = new Sprite();
      pngSprite.direct = false;
      // A grey raw pixel in a shared cached sprite, tinted by 64 on each channel.
      final Sprite grey = new Sprite();
      grey.direct = false;
      grey.shared = true;
      final byte[] raw = new byte[]{0x21, 1, 64, 64, 64, -1, 1, 0, 1, 0, 0};
      paint(new Painting() {
         public void paint(Graphics g) {
            pngSprite.read(out.toByteArray(), 0);
            pngSprite.paintAt(g, 0, 0, 20);
            grey.read(raw, 0);
            grey.applyTint(1, 1, 64, 0, false);
            grey.paintAt(g, 1, 0, 20);
         }
      });
      assertEquals(0xFF0000, at(0, 0));
      assertEquals(0x808080, at(1, 0));
   }

   @Test
   public void aSheetReadsWidePieceHeights() throws Throwable {
      // Flag 0x200: one 4 x 200 piece whose height is a short, one cell of that piece, one frame
      // of one 3-tick step, then the trailing byte.
      final byte[] data = new byte[]{0, 2, 1, 0, 0, 4, -56, 0, 1, 0, 0, 1, 0, 0, 0, 0, 1, 1, 0, 3, 0};
      final SpriteSheet sheet = new SpriteSheet();
      paint(new Painting() {
         public void paint(Graphics g) {
            DataReader.streamData = data;
            DataReader.streamPos = 0;
            sheet.load();
         }
      });
      assertEquals(200, sheet.frameHeight[0]);
      assertEquals(200, sheet.cellHeight[0]);
      assertEquals(4, sheet.cellWidth[0]);
      assertEquals(3, sheet.getFrameDuration(0));
      assertEquals(data.length, DataReader.streamPos);
   }

   @Test
   public void theHeaderPaintsWithNoStatePanelSet() throws Throwable {
      paint(new Painting() {
         public void paint(Graphics g) {
            GameCanvas.clearPanels();
            GameCanvas.panelCount = 0;
            GameCanvas.setTitleData(DataReader.getText(308));
            GameCanvas.paintHeader(g);
         }
      });
      assertEquals(658100, at(4, 4));
   }
}
