/*
 * The engine. FinalFantasy makes one DataReader, shows it and runs it on its own thread. It is a
 * full-screen Canvas that ticks the current screen, commits its state change, paints it with the
 * soft-key bar and the timed message, and switches screens on the codes update returns. It also
 * keeps the key state as bit masks, reads the resource packs, the text banks and the save records,
 * draws and measures text, and plays sounds and vibration. Nearly everything is static, because the
 * screens call it without a reference.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class DataReader extends Canvas implements Runnable {
   /**
    * Milliseconds between two ticks of the main loop.
    */
   public static final int FRAME_TIME = 60;
   public static DataReader instance;
   public static MIDlet midlet;
   public static Display display;
   public static int screenWidth;
   public static int screenHeight;
   /**
    * Screens draw into it what they keep from frame to frame.
    */
   public static Image backBuffer;
   public static Graphics bufferGraphics;
   /**
    * Ticks run so far.
    */
   public static int frameCount;
   /**
    * Above zero while the MIDlet is paused: no tick runs and no sound plays.
    */
   public static int pauseDepth;
   public static boolean destroyed;
   public static GameCanvas currentScreen;
   public static GameScreen titleScreen;
   public static GameScreen2 menuScreen;
   public static FrameRunner frameRunner;
   /**
    * True while a tick is queued on the display thread and has not run yet.
    */
   public static boolean tickQueued;
   /**
    * When on, the title menu lists the saves of pack "ss". The application property
    * Special-Saves turns it on.
    */
   public static boolean specialSaves;

   public DataReader(MIDlet owner, Display owned) {
      instance = this;
      midlet = owner;
      display = owned;
      this.setFullScreenMode(true);
      screenWidth = this.getWidth();
      screenHeight = this.getHeight();
      backBuffer = Image.createImage(screenWidth, screenHeight);
      bufferGraphics = backBuffer.getGraphics();
      font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      lineHeight = font.getHeight();
      specialSaves = "on".equals(owner.getAppProperty("Special-Saves"));
      frameRunner = new FrameRunner(this);
      readLanguages();
      setLanguage(0);
      GameCanvas.initSheetCache();
      GameCanvas.loadOptions();
      // Option 3 is not restored by loadOptions, so the channels start from its current value.
      int label = GameCanvas.optionLabels[3][1 + GameCanvas.optionValues[3] * 2];
      GameCanvas.musicChannelOn = label == 299 || label == 297;
      GameCanvas.soundOn = label == 299 || label == 298;
      setVibration(GameCanvas.optionValues[4] == 1);
      GameCanvas.musicOn = true;
      titleScreen = new GameScreen();
      currentScreen = titleScreen;
   }

   /**
    * The main loop: one tick every FRAME_TIME ms, run on the display thread through frameRunner so
    * that it never overlaps key events or paint.
    */
   public void run() {
      while(!destroyed) {
         long start = System.currentTimeMillis();
         if (pauseDepth <= 0 && !tickQueued) {
            tickQueued = true;
            display.callSerially(frameRunner);
         }

         long rest = FRAME_TIME - (System.currentTimeMillis() - start);
         try {
            Thread.sleep(rest > 10L ? rest : 10L);
         } catch (InterruptedException ex) {
         }
      }

   }

   /**
    * One frame: takes the keys pressed since the last tick, runs the toggle keys and the message
    * timer, updates the current screen, commits its state and acts on the code it returned.
    */
   public static void tick() {
      tickQueued = false;
      if (pauseDepth > 0 || destroyed || currentScreen == null) {
         return;
      }

      keysPressed = keysLatched;
      keysLatched = 0L;
      ++frameCount;
      if (pressed(1024L, 1024L)) {
         GameCanvas.toggleAudio();
      }

      if (pressed(2048L, 2048L)) {
         GameCanvas.toggleVibration();
      }

      GameCanvas.tickWarning();
      // The options screen blanks for two ticks while option 6 changes the language, then every
      // menu is built again in it.
      if (GameCanvas.transitionTimer > 0 && --GameCanvas.transitionTimer == 0) {
         currentScreen.applyLanguage();
      }

      currentScreen.updateTimer();
      int code = currentScreen.update();
      currentScreen.applyStateChange();
      if (currentScreen == titleScreen) {
         if (code == 2) {
            // The loaded party is the live game now; the party menu opens on it.
            enterMenu();
         }
      } else if (code == 4) {
         currentScreen.setTimerRunning(false);
         GameCanvas.setSoftKeys(-1, -1);
         GameScreen.mainMenu = null;
         currentScreen = titleScreen;
      } else if (code > 0) {
         // Every other code asks for the field map, which this code does not hold, so the party
         // menu opens again.
         enterMenu();
      }

      instance.repaint();
   }

   /**
    * True when record 3 holds a suspended game. The title menu then has an entry that erases it.
    */
   public static boolean hasContinue() {
      return GameCanvas.savedSlots != null && GameCanvas.savedSlots[3] != null && GameCanvas.savedSlots[3].members[0].hp != 0;
   }

   /**
    * Writes record 3 empty and reads it back, so the suspended game is gone.
    */
   public static void saveGame() {
      GameCanvas.saveSlot(null, 3);
      GameCanvas.savedSlots[3] = GameCanvas.loadSlot(3);
   }

   /**
    * Drops the title menu, which is then built again for the saves there are now.
    */
   public static void clearSlot() {
      GameScreen.mainMenu = null;
      titleScreen.nextState = 24;
   }

   /**
    * Makes the party menu the current screen, from its first state.
    */
   public static void enterMenu() {
      if (menuScreen == null) {
         menuScreen = new GameScreen2();
      }

      currentScreen = menuScreen;
      menuScreen.onEnter();
      menuScreen.setTimerRunning(true);
   }

   protected void paint(Graphics g) {
      if (currentScreen != null) {
         g.setClip(0, 0, screenWidth, screenHeight);
         currentScreen.paint(g);
         g.setClip(0, 0, screenWidth, screenHeight);
         setTextColor(0);
         GameCanvas.paintSoftKeys(g);
         GameCanvas.paintWarning(g);
      }
   }

   /**
    * Stops the loop and every sound. Only the first call counts until the MIDlet is shown again.
    */
   public static void pause() {
      ++pauseDepth;
      GameCanvas.musicOn = false;
      stopMusic();
   }

   protected void showNotify() {
      if (pauseDepth > 0) {
         pauseDepth = 0;
         GameCanvas.musicOn = true;
         GameCanvas.fullRedraw = true;
      }

   }

   protected void hideNotify() {
      keysDown = 0L;
   }

   /**
    * Ends the loop, the sounds and the record store.
    */
   public static void destroy() {
      destroyed = true;
      stopMusic();
      try {
         if (records != null) {
            records.closeRecordStore();
         }
      } catch (Exception ex) {
      }

      records = null;
   }

   /**
    * Ends the MIDlet through the host.
    */
   public static void exit(int reason) {
      destroy();
      midlet.notifyDestroyed();
   }

   /**
    * A marker piece of a sheet sets an event flag of the live game.
    */
   public static void triggerEvent(int id) {
      GameCanvas.playerData.eventFlags[id] = true;
   }

   // ---------------------------------------------------------------------------------------------
   // Keys

   /**
    * Keys down now, keys pressed since the last tick and keys pressed during this tick. Bit n is
    * keypad digit n; then star, pound, fire, clear, left soft key, left, right, up, down and the
    * right soft key.
    */
   public static long keysDown;
   public static long keysLatched;
   public static long keysPressed;

   /**
    * The bit of a key code, 0 for keys the game does not use.
    */
   public long keyBit(int keyCode) {
      if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
         return 1L << keyCode - KEY_NUM0;
      } else if (keyCode == KEY_STAR) {
         return 1024L;
      } else if (keyCode == KEY_POUND) {
         return 2048L;
      } else if (keyCode == -6) {
         return 16384L;
      } else if (keyCode == -7) {
         return 524288L;
      } else if (keyCode == -8) {
         return 8192L;
      }

      int action = 0;
      try {
         action = this.getGameAction(keyCode);
      } catch (IllegalArgumentException ex) {
      }

      switch(action) {
      case UP:
         return 131072L;
      case DOWN:
         return 262144L;
      case LEFT:
         return 32768L;
      case RIGHT:
         return 65536L;
      case FIRE:
         return 4096L;
      default:
         return 0L;
      }
   }

   protected void keyPressed(int keyCode) {
      long bit = this.keyBit(keyCode);
      keysDown |= bit;
      keysLatched |= bit;
   }

   protected void keyReleased(int keyCode) {
      keysDown &= ~this.keyBit(keyCode);
   }

   /**
    * The first mask is for a screen held upright, the second for one turned on its side, whose
    * keypad is turned too.
    */
   public static long mask(long upright, long turned) {
      return screenWidth > screenHeight ? turned : upright;
   }

   /**
    * True when one of the keys was pressed since the last tick.
    */
   public static boolean pressed(long upright, long turned) {
      return (keysPressed & mask(upright, turned)) != 0L;
   }

   /**
    * True while one of the keys is down, or when it was tapped since the last tick.
    */
   public static boolean held(long upright, long turned) {
      return ((keysDown | keysPressed) & mask(upright, turned)) != 0L;
   }

   /**
    * With ready true, keys held or pressed until now are dropped, so a screen that has just
    * loaded starts from fresh input.
    */
   public static void setReady(boolean ready) {
      if (ready) {
         keysDown = 0L;
         keysLatched = 0L;
         keysPressed = 0L;
      }

   }

   /**
    * The name of the key that steps to the previous member (28, keypad 1) or the next (29,
    * keypad 3).
    */
   public static byte[] keyLabel(int id) {
      return encode(instance.getKeyName(id == 28 ? KEY_NUM1 : KEY_NUM3));
   }

   public static boolean isInputActive() {
      return keysDown != 0L;
   }

   // ---------------------------------------------------------------------------------------------
   // Packs

   /**
    * The open pack: its name, the first entry of each of its files and the file read last.
    */
   public static String currentPack;
   public static int[] packOffsets;
   public static int packFile = -1;
   public static int[] entryStarts;
   public static byte[] fileData;
   /**
    * The entry openEntry chose, and the read position in it.
    */
   public static byte[] streamData;
   public static int streamPos;

   /**
    * A pack of count entries is stored in files NAME0, NAME1, ...; file k holds entries
    * offsets[k] to offsets[k + 1] - 1.
    */
   public static void openPack(String name, int count, int[] offsets) {
      currentPack = name;
      packOffsets = offsets;
      packFile = -1;
      fileData = null;
   }

   /**
    * Drops the pack's data. currentPack keeps its name, so sheets cached from it stay valid.
    */
   public static void closePack() {
      packOffsets = null;
      packFile = -1;
      fileData = null;
      streamData = null;
   }

   /**
    * A copy of the entry's bytes. A file starts with one 4-byte length per entry, then the
    * entries in order.
    */
   public static byte[] readEntry(int index) {
      int file = 0;
      while(packOffsets[file + 1] <= index) {
         ++file;
      }

      if (file != packFile) {
         fileData = readResource("/" + currentPack + file);
         packFile = file;
         int count = packOffsets[file + 1] - packOffsets[file];
         entryStarts = new int[count + 1];
         entryStarts[0] = 4 * count;
         for(int entry = 0; entry < count; ++entry) {
            entryStarts[entry + 1] = entryStarts[entry] + readInt(fileData, 4 * entry);
         }
      }

      int entry = index - packOffsets[file];
      byte[] data = new byte[entryStarts[entry + 1] - entryStarts[entry]];
      System.arraycopy(fileData, entryStarts[entry], data, 0, data.length);
      return data;
   }

   /**
    * Makes the entry the source of the stream reads below.
    */
   public static void openEntry(int index) {
      streamData = readEntry(index);
      streamPos = 0;
   }

   public static byte readByte() {
      return streamData[streamPos++];
   }

   public static short readUnsignedByte() {
      return (short)(streamData[streamPos++] & 255);
   }

   public static short readShort() {
      return (short)readUnsignedShort();
   }

   public static int readUnsignedShort() {
      int value = readShort(streamData, streamPos) & 65535;
      streamPos += 2;
      return value;
   }

   public static int readInt() {
      int value = readInt(streamData, streamPos);
      streamPos += 4;
      return value;
   }

   public static byte[] readBytes(int length) {
      byte[] data = new byte[length];
      System.arraycopy(streamData, streamPos, data, 0, length);
      streamPos += length;
      return data;
   }

   /**
    * Little-endian, signed.
    */
   public static int readShort(byte[] data, int pos) {
      return (short)(data[pos] & 255 | (data[pos + 1] & 255) << 8);
   }

   public static int readInt(byte[] data, int pos) {
      return data[pos] & 255 | (data[pos + 1] & 255) << 8 | (data[pos + 2] & 255) << 16 | (data[pos + 3] & 255) << 24;
   }

   /**
    * The whole resource, or null when it is missing.
    */
   public static byte[] readResource(String name) {
      InputStream in = DataReader.class.getResourceAsStream(name);
      if (in == null) {
         return null;
      }

      ByteArrayOutputStream out = new ByteArrayOutputStream();
      try {
         byte[] buffer = new byte[1024];
         int length;
         while((length = in.read(buffer)) > 0) {
            out.write(buffer, 0, length);
         }

         in.close();
      } catch (IOException ex) {
         return null;
      }

      return out.toByteArray();
   }

   // ---------------------------------------------------------------------------------------------
   // Records

   public static RecordStore records;

   /**
    * Opens the store, making records 1 to 5 for slots 0 to 4 when it is new.
    */
   public static RecordStore openStore() throws Exception {
      if (records == null) {
         records = RecordStore.openRecordStore("game", true);
         while(records.getNumRecords() < 5) {
            records.addRecord(new byte[0], 0, 0);
         }
      }

      return records;
   }

   /**
    * The record's bytes, or null when the store cannot be read.
    */
   public static ByteArrayInputStream openRecord(int slot) {
      try {
         byte[] data = openStore().getRecord(slot + 1);
         return new ByteArrayInputStream(data == null ? new byte[0] : data);
      } catch (Exception ex) {
         return null;
      }
   }

   public static void writeRecord(int slot, ByteArrayOutputStream stream) {
      try {
         byte[] data = stream.toByteArray();
         openStore().setRecord(slot + 1, data, 0, data.length);
      } catch (Exception ex) {
      }

   }

   // ---------------------------------------------------------------------------------------------
   // Texts

   public static int[] languageIds;
   public static byte[][] languageNames;
   public static int language;
   /**
    * Open text banks of the current language, each a table from text id to bytes.
    */
   public static Hashtable[] banks = new Hashtable[16];
   public static byte[][] params = new byte[10][];
   public static Font font;
   public static int lineHeight;
   public static int[] textColors = new int[]{16777215, 8421504, 8454016, 16744576, 16776960};
   public static int textColor = 16777215;

   /**
    * Resource "/l": a count byte, then each language's name as a length byte and its bytes.
    */
   public static void readLanguages() {
      byte[] data = readResource("/l");
      int count = data[0];
      languageIds = new int[count];
      languageNames = new byte[count][];
      int pos = 1;
      for(int index = 0; index < count; ++index) {
         languageIds[index] = index;
         languageNames[index] = new byte[data[pos]];
         System.arraycopy(data, pos + 1, languageNames[index], 0, languageNames[index].length);
         pos += 1 + languageNames[index].length;
      }

   }

   /**
    * Loads bank 0 of the language; other banks are opened when needed.
    */
   public static void setLanguage(int id) {
      language = id;
      for(int bank = 0; bank < banks.length; ++bank) {
         banks[bank] = null;
      }

      openBank(0);
   }

   /**
    * Resource "/t" + language + "_" + bank: a 16-bit count, then each text as a 16-bit id, a
    * 16-bit length and its bytes.
    */
   public static void openBank(int bank) {
      byte[] data = readResource("/t" + language + "_" + bank);
      Hashtable texts = new Hashtable();
      int count = readShort(data, 0) & 65535;
      int pos = 2;
      for(int index = 0; index < count; ++index) {
         int id = readShort(data, pos) & 65535;
         byte[] text = new byte[readShort(data, pos + 2) & 65535];
         System.arraycopy(data, pos + 4, text, 0, text.length);
         texts.put(new Integer(id), text);
         pos += 4 + text.length;
      }

      banks[bank] = texts;
   }

   public static void closeBank(int bank) {
      banks[bank] = null;
   }

   public static void setParam(int index, int textId) {
      params[index] = getText(textId);
   }

   public static void setParamText(int index, String text) {
      params[index] = encode(text);
   }

   /**
    * The text from an open bank, with each "{n}" replaced by parameter n. A text that no open bank
    * holds is empty.
    */
   public static byte[] getText(int id) {
      Integer key = new Integer(id);
      byte[] text = null;
      for(int bank = 0; bank < banks.length && text == null; ++bank) {
         if (banks[bank] != null) {
            text = (byte[])banks[bank].get(key);
         }
      }

      if (text == null) {
         return new byte[0];
      }

      ByteArrayOutputStream out = new ByteArrayOutputStream(text.length);
      for(int index = 0; index < text.length; ++index) {
         if (text[index] == 123 && index + 2 < text.length && text[index + 2] == 125 && params[text[index + 1] - 48] != null) {
            byte[] param = params[text[index + 1] - 48];
            out.write(param, 0, param.length);
            index += 2;
         } else {
            out.write(text[index]);
         }
      }

      return out.toByteArray();
   }

   public static byte[] encode(String text) {
      byte[] data = new byte[text.length()];
      for(int index = 0; index < data.length; ++index) {
         data[index] = (byte)text.charAt(index);
      }

      return data;
   }

   public static String toText(byte[] text) {
      char[] chars = new char[text.length];
      for(int index = 0; index < chars.length; ++index) {
         chars[index] = (char)(text[index] & 255);
      }

      return new String(chars);
   }

   /**
    * Colour of the text drawn next: 0 normal, 1 greyed, 2 better, 3 worse, 4 highlighted.
    */
   public static void setTextColor(int mode) {
      textColor = textColors[mode];
   }

   public static int textWidth(byte[] text) {
      return font.stringWidth(toText(text));
   }

   public static int textWidthId(int id) {
      return textWidth(getText(id));
   }

   /**
    * Room left below a text line inside a panel row.
    */
   public static int textPadding() {
      return font.getHeight() - font.getBaselinePosition();
   }

   /**
    * Draws one line; the anchor may centre it vertically, which drawString cannot.
    */
   public static void drawRange(Graphics g, byte[] text, int x, int y, int start, int end, int anchor) {
      String line = toText(text).substring(start, end);
      if ((anchor & 1) != 0) {
         x -= font.stringWidth(line) / 2;
      } else if ((anchor & 8) != 0) {
         x -= font.stringWidth(line);
      }

      if ((anchor & 2) != 0) {
         y -= lineHeight / 2;
      } else if ((anchor & 32) != 0) {
         y -= lineHeight;
      }

      g.setFont(font);
      g.setColor(textColor);
      g.drawString(line, x, y, 20);
   }

   public static void drawBytes(Graphics g, byte[] text, int x, int y, int anchor) {
      drawRange(g, text, x, y, 0, text.length, anchor);
   }

   public static void drawTextId(Graphics g, int id, int x, int y, int anchor) {
      drawBytes(g, getText(id), x, y, anchor);
   }

   public static void drawNumber(Graphics g, int number, int x, int y, int anchor) {
      drawBytes(g, encode("" + number), x, y, anchor);
   }

   /**
    * Draws the text from start and underlines the character at cursor, if any.
    */
   public static void drawTextCursor(Graphics g, byte[] text, int x, int y, int start, int cursor, int anchor) {
      drawRange(g, text, x, y, start, text.length, anchor);
      if (cursor >= start && cursor < text.length) {
         int left = x + textWidth(subBytes(text, start, cursor));
         int width = textWidth(subBytes(text, cursor, cursor + 1));
         g.fillRect(left, y + lineHeight / 2, width, 1);
      }

   }

   public static byte[] subBytes(byte[] text, int start, int end) {
      byte[] part = new byte[end - start];
      System.arraycopy(text, start, part, 0, part.length);
      return part;
   }

   /**
    * Breaks the text into lines no wider than width, at spaces and at line breaks. Entries 0 to 2
    * are the line count, the widest line and the height; then each line has the offset where it
    * ends (the space or break after it is skipped) and its width.
    */
   public static short[] layoutLines(byte[] text, int width) {
      short[] lines = new short[3 + 2 * (text.length + 1)];
      int count = 0;
      int widest = 0;
      int start = 0;
      while(start <= text.length) {
         int end = start;
         int next = start;
         // Take words while the line still fits; a word longer than a line stands alone.
         while(next < text.length && text[next] != 10) {
            int wordEnd = next;
            while(wordEnd < text.length && text[wordEnd] != 32 && text[wordEnd] != 10) {
               ++wordEnd;
            }

            if (end > start && textWidth(subBytes(text, start, wordEnd)) > width) {
               break;
            }

            end = wordEnd;
            next = wordEnd < text.length && text[wordEnd] == 32 ? wordEnd + 1 : wordEnd;
         }

         if (next < text.length && text[next] == 10) {
            end = next;
         }

         int lineWidth = textWidth(subBytes(text, start, end));
         lines[3 + 2 * count] = (short)end;
         lines[4 + 2 * count] = (short)lineWidth;
         ++count;
         widest = Math.max(widest, lineWidth);
         start = end + 1;
      }

      short[] result = new short[3 + 2 * count];
      System.arraycopy(lines, 0, result, 0, result.length);
      result[0] = (short)count;
      result[1] = (short)widest;
      result[2] = (short)(count * lineHeight);
      return result;
   }

   public static int countLines(byte[] text, int width) {
      return text.length == 0 ? 0 : layoutLines(text, width)[0];
   }

   public static int countLinesId(int id, int width) {
      return countLines(getText(id), width);
   }

   /**
    * Draws the wrapped text in the box from line first on, as many lines as fit. The anchor
    * places the block of lines in the box and aligns each line.
    */
   public static void drawWrapped(Graphics g, byte[] text, int x, int y, int width, int height, int first, int anchor) {
      if (text.length == 0) {
         return;
      }

      short[] lines = layoutLines(text, width);
      int shown = Math.min(lines[0] - first, Math.max(1, height / lineHeight));
      int top = y;
      if ((anchor & 2) != 0) {
         top = y + (height - shown * lineHeight) / 2;
      } else if ((anchor & 32) != 0) {
         top = y + height - shown * lineHeight;
      }

      int lineX = (anchor & 1) != 0 ? x + width / 2 : ((anchor & 8) != 0 ? x + width : x);
      int lineAnchor = anchor & 9 | 16;
      for(int line = first; line < first + shown; ++line) {
         int start = line == 0 ? 0 : lines[3 + 2 * (line - 1)] + 1;
         drawRange(g, text, lineX, top + (line - first) * lineHeight, start, lines[3 + 2 * line], lineAnchor);
      }

   }

   public static void drawWrappedId(Graphics g, int id, int x, int y, int width, int height, int first, int anchor) {
      drawWrapped(g, getText(id), x, y, width, height, first, anchor);
   }

   // ---------------------------------------------------------------------------------------------
   // Sound and vibration

   /**
    * Players by sound code.
    */
   public static Hashtable players = new Hashtable();
   public static boolean vibration;

   /**
    * Plays resource "/CODE.mid", loop 1 for ever and -1 once. A sound the host cannot play is
    * skipped.
    */
   public static void play(int code, int loop) {
      if (pauseDepth > 0) {
         return;
      }

      stop(code);
      try {
         InputStream in = DataReader.class.getResourceAsStream("/" + code + ".mid");
         Player player = Manager.createPlayer(in, "audio/midi");
         player.setLoopCount(loop == 1 ? -1 : 1);
         player.start();
         players.put(new Integer(code), player);
      } catch (Exception ex) {
      }

   }

   public static boolean isPlaying(int code) {
      Player player = (Player)players.get(new Integer(code));
      return player != null && player.getState() == Player.STARTED;
   }

   public static void stop(int code) {
      Player player = (Player)players.remove(new Integer(code));
      if (player != null) {
         player.close();
      }

   }

   /**
    * Stops every sound.
    */
   public static void stopMusic() {
      Enumeration codes = players.keys();
      while(codes.hasMoreElements()) {
         stop(((Integer)codes.nextElement()).intValue());
      }

   }

   /**
    * Applies the two channel flags of option 3: a channel switched off is stopped.
    */
   public static void setAudio(boolean music, boolean effects, boolean unused) {
      if (!music) {
         GameCanvas.stopSound(0);
      }

      if (!effects) {
         GameCanvas.stopSound(1);
      }

   }

   public static void setVibration(boolean on) {
      vibration = on;
   }

   public static void vibrate(int millis) {
      if (vibration) {
         display.vibrate(millis);
      }

   }
}
