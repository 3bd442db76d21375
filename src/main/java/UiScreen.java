/*
 * Runs a small menu screen for a MIDlet. It loads images, five string tables and two bitmap fonts
 * from the packed "/OSData" resource, paints a table of rectangle, text and image elements plus
 * soft-key labels, and maps key bits to result codes. openScreen pushes a screen id and calls
 * handleInput in state 1, which loads the resources and makes the screen live in state 3. paint
 * draws only in state 3, and only when dirtyFlags is set and the screen is not paused. Leaving a
 * screen unloads its images and fonts through loadPack with load false and ends in state 4. The
 * pack stream and its offset table exist only during one loadPack call.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class UiScreen
{
   /**
    * 1 means resources load on the next handleInput, 2 means they are released, 3 means the screen
    * is live, 4 means it was closed, and -1 means no screen has opened yet.
    */
   private int state = -1;
   /**
    * Ids of opened screens, with historyTop at the newest; popScreen only moves the index down.
    */
   private int[] historyStack = new int[2];
   private int historyTop = -1;
   private int screenId = -1;
   private int languageIndex = -1;
   private boolean pending = false;
   private String pendingUrl = null;
   private String vodafoneUrl = null;
   private MIDlet midlet = null;
   private boolean paused = false;
   private Image[] images = null;
   private Image[] altImages = null;
   private InputStream dataStream;
   private int dataLength;
   /**
    * Start offsets of the pack entries, read from its header. Entry n+1 marks the end of entry n,
    * so resource n needs n+1 entries.
    */
   private int[] offsets;
   private int packMask;
   /**
    * Records which of bits 2, 4 and 8 currently hold data; loadPack skips a load when every
    * requested bit is set.
    */
   private int loadedMask;
   private boolean packLoaded;
   private int screenWidth = 0;
   private int screenHeight = 0;
   /**
    * Any nonzero value makes paint run; bit 1 also makes paintLayout draw the layout rows. paint
    * resets it to zero.
    */
   private int dirtyFlags = 0;
   private boolean rendering = false;
   private int[][] layoutA = null;
   private int[][] layoutB = null;
   private int[][] spareLayout = null;
   /**
    * activeLayout and drawn are set only while paintLayout runs, so that type-4 elements can reach
    * other rows.
    */
   private int[][] activeLayout = null;
   private boolean[] drawn = null;
   private String[][] strings = null;
   private String appName = null;
   /**
    * Total text height from the last measureText call, read right after that call.
    */
   private int lineHeight = 0;
   private PicFont normalPicFont = null;
   private PicFont smallPicFont = null;
   private int spareG = 0;
   private int spareH = 0;
   private int spareI = 0;
   private int spareJ = 0;
   private int[][] spareTable = null;
   private int lastCommand = -1;
   private static final String unusedKey = null;
   private int menuIndex = 0;
   private int cursorX = 0;
   private int cursorY = 0;
   private int pressedKeys = 0;
   private int spareR = 0;
   private int lastKey = 0;
   private boolean needsRedraw = false;
   private boolean inputLocked = false;
   private boolean loading = false;
   private static Font defaultFont = null;

   /**
    * Screen ids outside 1 to 3 keep the previous packMask.
    */
   public final void openScreen(int id, int language)
   {
      this.screenId = id;
      this.languageIndex = language;
      // Bit 1 makes the first paint draw the whole layout.
      this.dirtyFlags |= 1;
      ++this.historyTop;
      this.historyStack[this.historyTop] = this.screenId;
      // languageIndex selects the string table in getText, so it must lie within the five tables
      // that loadStrings reads.
      if(this.languageIndex < 0 || this.languageIndex >= 5)
      {
         this.languageIndex = 0;
      }

      // packMask bits: 1 and 4 load images (4 adds the bar and a per-screen picture), 2 loads the
      // string tables and 8 loads both fonts. 12 means bar images plus fonts.
      switch(this.screenId)
      {
      case 1:
      case 2:
         this.packMask = 12;
         break;
      case 3:
         this.packMask = 1;
      }

      this.state = 1;
      // In state 1 this loads the pack and sets state 3; key bits of 0 trigger no navigation.
      this.handleInput(0);
   }

   public UiScreen(Canvas canvas, MIDlet midlet, int screenW, int screenH)
   {
      this.midlet = midlet;
      this.vodafoneUrl = this.midlet.getAppProperty("Vodafone-Url");
      this.appName = this.midlet.getAppProperty("MIDlet-Name");
      if(this.appName == null)
      {
         this.appName = "MIDlet Name NOT Found";
      }
      else
      {
         // A name that starts with "Trial" loses its first five characters; otherwise it loses its
         // last five. trim then removes the leftover space, so "Game Trial" becomes "Game".
         int trialIndex = this.appName.indexOf("Trial");
         if(trialIndex != -1)
         {
            if(trialIndex == 0)
            {
               this.appName = this.appName.substring("Trial".length());
            }
            else
            {
               this.appName = this.appName.substring(0, this.appName.length() - "Trial".length());
            }

            this.appName = this.appName.trim();
         }
      }

      this.screenWidth = 240;
      this.screenHeight = 320;
      // With a width of 240 this is 210, which leaves 15 pixels on each side of a box placed at x
      // 15.
      int boxWidth = this.screenWidth - 30;
      // Each row is a chain of elements: a type, its parameters and a carry-over flag word.
      this.layoutA = new int[][]{{3, 0, 0, 0, 20, 0, 0}, {1, 15, 110, boxWidth, 20, -7816439, 5, 5, 32, 0, 1000, 0, 7, 0, 0, 0, 0, 106, -9924328}, {3, 0, 23, 134, 20, 1, 0}, {2, 100, 120, 120, 20, 0, 0, 7, 2, 0, 0, 0, 20, 9, 1}};
      this.layoutB = new int[][]{{3, 0, 0, 0, 20, 0, 0}, {1, 15, 110, boxWidth, 20, -7816439, 5, 5, 32, 0, 1000, 0, 7, 0, 0, 0, 0, 94, -9924328, 7, 1, 0, 0, 0, 20, -7816439, 2, 2, 0, 0, 2, 1}, {3, 0, 23, 128, 20, 1, 0}, {2, 80, 118, 120, 20, 0, 1, 7, 2, 0, 0, 0, 20, 1, 0}};
      // Mask 2 reads only the string tables, so it can run before the PicFonts exist. It also
      // leaves packMask at 2 until a screen opens.
      this.loadPack(2, true);
      this.normalPicFont = new PicFont(this);
      this.smallPicFont = new PicFont(this);
      // drawText moves down by leading plus lineHeight at each '\n', so a negative leading packs
      // the lines closer together.
      this.normalPicFont.renderer.leading = -8;
      this.normalPicFont.renderer.letterSpacing = -1;
      this.normalPicFont.renderer.spaceWidth = 5;
      this.smallPicFont.renderer.leading = -5;
      this.smallPicFont.renderer.letterSpacing = 0;
      this.smallPicFont.renderer.spaceWidth = 5;
   }

   public final void setPaused(boolean paused)
   {
      this.paused = paused;
      this.dirtyFlags |= 1;
   }

   /**
    * Runs only when packMask has bit 1 or 4. Unloading nulls every slot. Loading keeps slots 0 and
    * 2 once read, but slot 1 is read again each time for screen 1 or 2.
    */
   private void updateImages()
   {
      if((this.packMask & 4) != 0 || (this.packMask & 1) != 0)
      {
         if(!this.packLoaded)
         {
            if(this.images == null)
            {
               return;
            }

            for(int index = 0; index < this.images.length; ++index)
            {
               this.images[index] = null;
            }

            // loadedMask never gets bit 1, so a mask of 1 never counts as already loaded in
            // loadPack.
            this.loadedMask &= -1 ^ 4;
         }
         else
         {
            if(this.images == null)
            {
               this.images = new Image[3];
            }

            if(this.images[0] == null)
            {
               this.images[0] = this.loadImage(0);
            }

            if((this.packMask & 4) != 0)
            {
               if(this.images[2] == null)
               {
                  this.images[2] = this.loadImage(1);
               }

               switch(this.screenId)
               {
               case 1:
                  this.images[1] = this.loadImage(5);
                  break;
               case 2:
                  this.images[1] = this.loadImage(6);
               }

               this.loadedMask |= 4;
            }
         }
      }
   }

   /**
    * The tables load once and are never released; table i comes from resource 9 + i. A table that
    * fails to parse is stored as null.
    */
   private void loadStrings()
   {
      if((this.packMask & 2) != 0 && this.packLoaded)
      {
         if(this.strings != null)
         {
            return;
         }

         this.strings = new String[5][];

         for(int index = 0; index < this.strings.length; ++index)
         {
            this.strings[index] = parseStrings(this.readResource(index + 9, false));
         }

         this.loadedMask |= 2;
      }
   }

   /**
    * Needs the pack stream and offsets to be open, which holds only inside loadPack.
    */
   private Image loadImage(int resourceId)
   {
      byte[] data;
      return Image.createImage(data = this.readResource(resourceId, false), 0, data.length);
   }

   private void reloadPack(boolean load)
   {
      this.loadPack(this.packMask, load);
   }

   /**
    * With load true it returns early when every bit of mask is already loaded; otherwise it opens
    * the pack, reads the offset table, runs each loader and closes the stream. With load false it
    * always runs, skips the stream, and the loaders release their data instead.
    */
   private void loadPack(int mask, boolean load)
   {
      if(!load || (this.loadedMask & mask) != mask)
      {
         if(load)
         {
            String packName = "/OSData";

            try
            {
               // Header: 16-bit entry count followed by 32-bit little-endian offsets.
               InputStream stream;
               (stream = this.getClass().getResourceAsStream(packName)).markSupported();
               // available() at open is taken as the pack length; readResource subtracts a later
               // available() from it to find the stream position.
               this.dataLength = stream.available();
               int low = stream.read() & 255;
               int high = stream.read() & 255;
               // For example, the bytes 0x0E, 0x00 give 14 entries.
               int count = low + (high << 8);
               stream.available();
               this.offsets = new int[count];

               for(int index = 0; index < count; ++index)
               {
                  int byte0 = stream.read() & 255;
                  int byte1 = stream.read() & 255;
                  int offset = byte0 + (byte1 << 8);
                  int byte2 = stream.read() & 255;
                  offset += byte2 << 16;
                  int byte3 = stream.read() & 255;
                  // For example, the bytes 0x10, 0x02, 0x00, 0x00 give 16 + 512 = 528.
                  offset += byte3 << 24;
                  this.offsets[index] = offset;
               }

               this.dataStream = stream;
            }
            catch(Exception e)
            {
               ;
            }
         }

         // Set before updateImages, the font step and loadStrings, because all three read packMask
         // and packLoaded.
         this.packMask = mask;
         this.packLoaded = load;
         this.updateImages();
         if((this.packMask & 8) != 0)
         {
            if(!this.packLoaded)
            {
               this.normalPicFont.release();
               this.smallPicFont.release();
               this.loadedMask &= -1 ^ 8;
            }
            else
            {
               if(this.normalPicFont.charTable == null)
               {
                  // With positionOnly true, the stream is left at the start of the font data, so
                  // PicFont.load reads it straight from dataStream, with getResourceSize as its
                  // byte count.
                  this.readResource(7, true);
                  this.normalPicFont.load(this.dataStream, this.getResourceSize(7));
               }

               if(this.smallPicFont.charTable == null)
               {
                  this.readResource(8, true);
                  this.smallPicFont.load(this.dataStream, this.getResourceSize(8));
               }

               this.loadedMask |= 8;
            }
         }

         // readResource only skips forward, and in this order the loaders read ids in rising
         // order: 0, 1, 5 or 6, then 7 and 8, then 9 to 13.
         this.loadStrings();
         if(load)
         {
            // Closing here and dropping offsets means every load reopens the pack and reads its
            // header again.
            this.closeStream();
            this.offsets = null;
         }
      }
   }

   /**
    * For example, the bytes 02 00, 03 00 'a' 'b' 'c', 01 00 'x' give {"abc", "x"}. Any error, such
    * as a length running past the data, turns the whole table into null.
    */
   private static String[] parseStrings(byte[] data)
   {
      try
      {
         // 16-bit count, then per string a 16-bit length and UTF-8 bytes.
         int pos = 0;
         int count = data[pos++] & 255;
         count += (data[pos++] & 255) << 8;
         String[] result = new String[count];

         for(int index = 0; index < count; ++index)
         {
            int length = (data[pos++] & 255) + ((data[pos++] & 255) << 8);
            result[index] = new String(data, pos, length, "UTF-8");
            pos += length;
         }

         return result;
      }
      catch(Exception e)
      {
         return null;
      }
   }

   // Moves the pack stream to the resource and, unless positionOnly is set, reads it.
   private byte[] readResource(int resourceId, boolean positionOnly)
   {
      byte[] data = null;

      try
      {
         // The size excludes the first byte at the offset, which is read and dropped. Offsets 100
         // and 150, with 5000 in the pack and 4900 available, mean the stream is at 100 and then
         // 49 bytes are read.
         int offset = this.offsets[resourceId];
         int size = this.offsets[resourceId + 1] - offset - 1;
         int available = this.dataStream.available();
         int streamPos = this.dataLength - available;
         // skip may stop short (a buffered stream stops at the end of its buffer), so it is repeated.
         while(offset - streamPos > 0)
         {
            streamPos += (int)this.dataStream.skip(offset - streamPos);
         }

         this.dataStream.read();
         // With positionOnly the result is always null. An exception before allocation also gives
         // null, while a short read still returns the full-size array.
         if(!positionOnly)
         {
            data = new byte[size];
            this.readBytes(data, 0, size);
         }
      }
      catch(Exception e)
      {
         ;
      }

      return data;
   }

   private int getResourceSize(int resourceId)
   {
      // This uses the same one-byte adjustment as readResource.
      return this.offsets[resourceId + 1] - this.offsets[resourceId] - 1;
   }

   /**
    * Reads until length bytes are in or the stream ends, as one read may return fewer; returns the
    * count read, or -1 on any exception.
    */
   private int readBytes(byte[] buffer, int offset, int length)
   {
      try
      {
         int count = 0;
         int read;
         while(count < length && (read = this.dataStream.read(buffer, offset + count, length - count)) > 0)
         {
            count += read;
         }

         return count;
      }
      catch(Exception e)
      {
         return -1;
      }
   }

   private void closeStream()
   {
      try
      {
         // The reference is dropped only after close succeeds.
         if(this.dataStream != null)
         {
            this.dataStream.close();
            this.dataStream = null;
         }
      }
      catch(Exception e)
      {
         ;
      }
   }

   public final void paint(Graphics graphics)
   {
      // dirtyFlags is cleared even in states other than 3, so changes made while no screen is live
      // are not drawn later.
      if(!this.paused && this.dirtyFlags != 0)
      {
         if(!this.rendering)
         {
            // rendering keeps a nested paint call from drawing over a pass that is still running.
            this.rendering = true;
            if(this.state == 3)
            {
               switch(this.screenId)
               {
               case 1:
                  this.paintLayout(graphics, this.layoutA);
                  break;
               case 2:
                  this.paintLayout(graphics, this.layoutB);
                  break;
               case 3:
                  this.paintLayout(graphics, null);
               }
            }

            this.rendering = false;
            this.dirtyFlags = 0;
         }
      }
   }

   /**
    * Bit 1 of dirtyFlags redraws every row. drawn marks rows already painted through a type-4
    * reference, so those rows are not painted twice in one pass. Screen 3 has no layout (null) and
    * draws no rows.
    */
   private void paintLayout(Graphics graphics, int[][] layout)
   {
      this.setClipToScreen(graphics);
      if((this.dirtyFlags & 1) != 0 && layout != null)
      {
         this.activeLayout = layout;
         this.drawn = new boolean[layout.length];

         for(int index = 0; index < layout.length; ++index)
         {
            if(!this.drawn[index])
            {
               this.drawn[index] = true;
               this.paintElements(graphics, this.activeLayout[index], 0, 0, 0, 0);
            }
         }

         this.drawn = null;
      }

      // The bar and its labels are drawn on every paint outside screen 3, even when bit 1 is
      // clear, and they need images[2], which only packMask bit 4 loads.
      if(this.screenId != 3)
      {
         this.setClipToScreen(graphics);
         // Anchor 36 holds bit 32, so the bar's bottom sits 5 pixels above the screen bottom.
         drawImageAligned(graphics, this.images[2], 5, this.screenHeight - 5, 36);
         int leftLabel = -1;
         int rightLabel = -1;
         switch(this.screenId)
         {
         case 1:
            leftLabel = 8;
            rightLabel = 7;
            break;
         case 2:
            leftLabel = 6;
            rightLabel = 7;
         }

         // With a width of 240: (230 / 2) >> 1 = 57, plus 5 = 62. The second label mirrors this at
         // 240 - 62 = 178.
         int labelX = 5 + ((this.screenWidth - 10) / 2 >> 1);
         int barHeight = this.images[2].getHeight();
         // Anchor 3 in drawText centres each label both ways on the middle of the bar.
         int labelY = this.screenHeight - 5 - (barHeight >> 1);
         if(leftLabel != -1)
         {
            this.drawText(graphics, 1, this.getText(leftLabel), labelX, labelY, 3);
         }

         if(rightLabel != -1)
         {
            int rightX = this.screenWidth - labelX;
            this.drawText(graphics, 1, this.getText(7), rightX, labelY, 3);
         }
      }

   }

   private void setClipToScreen(Graphics graphics)
   {
      graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
   }

   // Draws a chain of elements; the flag word after each element selects which of
   // x, y, width and height are handed on to the next element.
   private void paintElements(Graphics graphics, int[] element, int baseX, int baseY, int baseWidth, int baseHeight)
   {
      while(true)
      {
         int type = element[0];

         // length counts the element's values including its type. The value at index length, if
         // present, is the flag word, and the next element starts after it.
         int length;
         switch(type)
         {
         case 0:
            length = 6;
            break;
         case 1:
            length = 12;
            break;
         case 2:
            length = 7;
            break;
         case 3:
            length = 7;
            break;
         case 4:
            length = 2;
            break;
         case 5:
            length = 6;
            break;
         default:
            length = 0;
         }

         int carryFlags = 0;
         int x = baseX;
         int y = baseY;
         int width = baseWidth;
         int height = baseHeight;
         boolean hasNext = length < element.length;
         if(hasNext)
         {
            carryFlags = element[length];
         }

         switch(type)
         {
         case 0:
         case 5:
            x = baseX + element[1];
            y = baseY + element[2];
            width = baseWidth + element[3];
            if(type == 0)
            {
               height = baseHeight + element[4];
            }
            else
            {
               // For type 5, element[4] is a bottom edge: with y 30 and element[4] 100, the height
               // is 70 plus baseHeight.
               height = baseHeight + (element[4] - y);
            }

            // A result of -1 stands for the full screen size, so -1 on a zero base gives full
            // width or height.
            if(width == -1)
            {
               width = this.screenWidth;
            }

            if(height == -1)
            {
               height = this.screenHeight;
            }

            graphics.setColor(element[5]);
            graphics.fillRect(x, y, width, height);
            if(hasNext)
            {
               // Moving y below the rectangle lets a carried y stack the next element beneath it.
               y += height;
            }
            break;
         case 1:
         {
            width = baseWidth + element[3];
            int minHeight = baseHeight + element[4];
            x = baseX + element[1];
            y = baseY + element[2];
            if(width == -1)
            {
               width = this.screenWidth;
            }

            if(minHeight == -1)
            {
               minHeight = this.screenHeight;
            }

            String text = this.getText(element[10]);
            // Padding is taken from both sides of the box width.
            int textWidth = width - (element[6] << 1);
            if(width != 0)
            {
               text = this.wrapText(element[11], text, textWidth);
            }

            this.measureText(element[11], text);
            // For example, a minimum of 20, a text height of 14 and a padding of 5 give max(20,
            // 24) = 24.
            height = Math.max(minHeight, this.lineHeight + (element[7] << 1));
            int boxAnchor = element[8];
            // Anchor 32 makes y the bottom edge and 2 makes it the middle. With 32, the y +=
            // height step below brings y back to the given value, so the next element starts
            // there.
            if((boxAnchor & 32) != 0)
            {
               y -= height;
            }
            else if((boxAnchor & 2) != 0)
            {
               y -= height >> 1;
            }

            graphics.setColor(element[5]);
            graphics.fillRect(x, y, width, height);
            int textAnchor = element[9];
            this.drawText(graphics, element[11], text, x + element[6], y + element[7], textAnchor);
            if(hasNext)
            {
               y += height;
            }
            break;
         }
         case 2:
         {
            x = baseX + element[1];
            y = baseY + element[2];
            width = baseWidth + element[3];
            String text = this.getText(element[5]);
            if(width != 0)
            {
               text = this.wrapText(element[6], text, width);
            }

            this.drawText(graphics, element[6], text, x, y, element[4]);
            if(hasNext)
            {
               // Only a following element needs the height, so the text is measured only then.
               this.measureText(element[6], text);
               y += this.lineHeight;
            }
            break;
         }
         case 3:
         {
            Image[] source = this.images;
            if(element[1] == 1)
            {
               source = null;
            }

            x = baseX + element[2];
            y = baseY + element[3];
            // A nonzero transform uses drawRegion, and the anchor offsets are taken from the
            // image's own size before the transform; zero uses drawImageAligned.
            if(element[6] != 0)
            {
               Image image = source[element[5]];
               int anchor = element[4];
               int transform = element[6];
               int drawX = x;
               int drawY = y;
               if(image != null)
               {
                  if((anchor & 1) != 0)
                  {
                     drawX -= image.getWidth() >> 1;
                  }

                  if((anchor & 8) != 0)
                  {
                     drawX -= image.getWidth();
                  }

                  if((anchor & 2) != 0)
                  {
                     drawY -= image.getHeight() >> 1;
                  }

                  if((anchor & 32) != 0)
                  {
                     drawY -= image.getHeight();
                  }

                  graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, drawX, drawY, 0);
               }
            }
            else
            {
               drawImageAligned(graphics, source[element[5]], x, y, element[4]);
            }
            break;
         }
         case 4:
         {
            int rowIndex = element[1];
            // Marking the row stops paintLayout from drawing it a second time later in the same
            // pass.
            this.drawn[rowIndex] = true;
            this.paintElements(graphics, this.activeLayout[rowIndex], baseX, baseY, baseWidth, baseHeight);
            break;
         }
         }

         if(length >= element.length)
         {
            return;
         }

         int[] rest = new int[element.length - length - 1];
         System.arraycopy(element, length + 1, rest, 0, rest.length);
         // For example, flags 7 keep x, y and width and zero the height, so the next element is
         // offset from them with a height base of 0.
         if((carryFlags & 1) == 0)
         {
            x = 0;
         }

         if((carryFlags & 2) == 0)
         {
            y = 0;
         }

         if((carryFlags & 4) == 0)
         {
            width = 0;
         }

         if((carryFlags & 8) == 0)
         {
            height = 0;
         }

         baseHeight = height;
         baseWidth = width;
         baseY = y;
         baseX = x;
         element = rest;
      }
   }

   /**
    * Key bit 1 or 4 pops screen 1 and returns 1; on screen 2 it stores the URL from the JAD
    * property and returns 2, and the next call in state 3 opens it, clears it and returns 2 again.
    * Bit 2 pops either screen and returns 3. Anything else, and any call while paused, returns 0.
    */
   public final int handleInput(int keys)
   {
      if(!this.paused)
      {
         switch(this.state)
         {
         case 1:
            this.reloadPack(true);
            this.state = 3;
            break;
         case 2:
            this.reloadPack(false);
            this.state = 4;
            break;
         case 3:
            if(this.pendingUrl != null)
            {
               if(this.pendingUrl != null && this.pendingUrl.length() > 0)
               {
                  try
                  {
                     String url = this.pendingUrl;
                     // A failed request is ignored, and pendingUrl is still cleared below, so each
                     // URL is tried once.
                     this.midlet.platformRequest(url);
                  }
                  catch(Exception e)
                  {
                     ;
                  }
               }

               this.pendingUrl = null;
               return 2;
            }

            switch(this.screenId)
            {
            case 1:
               if((keys & 1) == 0 && (keys & 4) == 0)
               {
                  if((keys & 2) != 0)
                  {
                     this.popScreen();
                     return 3;
                  }
                  break;
               }

               this.popScreen();
               return 1;
            case 2:
               if((keys & 1) == 0 && (keys & 4) == 0)
               {
                  if((keys & 2) != 0)
                  {
                     this.popScreen();
                     return 3;
                  }
                  break;
               }

               // If the property was missing this is null, so 2 is returned but nothing is opened
               // on the next call.
               this.pendingUrl = this.vodafoneUrl;
               return 2;
            }
            break;
         }

         return 0;
      }
      else
      {
         return 0;
      }
   }

   private void popScreen()
   {
      // The unload runs at once through handleInput in state 2, which leaves state 4.
      --this.historyTop;
      this.state = 2;
      this.handleInput(0);
   }

   private String getText(int id)
   {
      return this.resolveString(id, this.languageIndex, true);
   }

   public final String getString(int id, int table)
   {
      return this.resolveString(id, table, false);
   }

   private String resolveString(int id, int table, boolean raw)
   {
      // Id 1000 gives the app name in either mode.
      if(id == 1000)
      {
         return this.appName;
      }
      else if(raw)
      {
         // The raw entry keeps its '|' markers; getText uses this mode, so drawText skips the
         // markers and wrapText may break at them.
         return this.strings[table][id];
      }
      else
      {
         // Strips the '|' break markers.
         String text = this.strings[table][id];
         String separator = "|";
         String replacement = "";

         for(int index = text.indexOf(separator); index != -1; index = text.indexOf(separator))
         {
            // For example, "Play|Now" becomes "PlayNow".
            text = new StringBuffer().append(text.substring(0, index)).append(replacement).append(text.substring(index + separator.length())).toString();
         }

         return text;
      }
   }

   private void drawText(Graphics graphics, int fontId, String text, int x, int y, int anchor)
   {
      BitmapFontRenderer font = this.getFont(fontId);
      int oldColor = graphics.getColor();
      // measure must run first, because it sets maxLineWidth, totalHeight and the start and end
      // indexes read below. The anchor bits follow the MIDP Graphics values: 8 right, 1 horizontal
      // centre, 32 bottom, 2 vertical centre.
      font.measure(text);
      if((anchor & 8) != 0)
      {
         x -= font.maxLineWidth;
      }
      else if((anchor & 1) != 0)
      {
         x -= font.maxLineWidth >> 1;
      }

      if((anchor & 32) != 0)
      {
         y -= font.totalHeight;
      }
      else if((anchor & 2) != 0)
      {
         y -= font.totalHeight >> 1;
      }

      int penX = x;
      int penY = y;
      // A negative index means the whole string.
      int start = font.startIndex >= 0 ? font.startIndex : 0;
      int end = font.endIndex >= 0 ? font.endIndex : text.length();
      // The whole string is drawn in one colour, the first palette entry.
      graphics.setColor(font.colors[0][0]);

      for(int index = start; index < end; ++index)
      {
         char ch = text.charAt(index);
         if(ch != '|')
         {
            // Control characters other than space and newline fall through and are drawn as
            // glyphs.
            if(ch <= ' ')
            {
               if(ch == ' ')
               {
                  penX += font.spaceWidth;
                  continue;
               }

               if(ch == '\n')
               {
                  penX = x;
                  penY += font.leading + font.lineHeight;
                  continue;
               }
            }

            font.drawChar(graphics, ch, penX, penY);
            penX += font.glyphWidth(ch) + font.letterSpacing;
         }
      }

      graphics.setColor(oldColor);
   }

   // Inserts line breaks so that each line fits into maxWidth.
   private String wrapText(int fontId, String text, int maxWidth)
   {
      BitmapFontRenderer font = this.getFont(fontId);
      int length = text.length();
      String result = new String(text);
      int breakIndex;

      for(int start = 0; start < length; start = breakIndex + 1)
      {
         // A break at start means nothing fits from there, so the rest is kept on one line and
         // start moves past the end. Without this the loop would not advance.
         if((breakIndex = font.findBreak(result, start, maxWidth)) == start && result.charAt(breakIndex) != '\n')
         {
            breakIndex = length;
         }

         int resume = breakIndex;
         // A break at the very end of the text inserts nothing.
         if(breakIndex < length)
         {
            char ch = result.charAt(breakIndex);
            // A space, newline or '|' at the break is replaced by '\n'; any other character keeps
            // its place and gets a '\n' before it, so later breaks are found in result. For
            // example, "ab cd" broken at 2 gives "ab\ncd".
            if(ch == ' ' || ch == '\n' || ch == '|')
            {
               ++resume;
            }

            result = new StringBuffer().append(result.substring(0, breakIndex)).append('\n').append(result.substring(resume)).toString();
            length = result.length();
         }
      }

      return result;
   }

   private void measureText(int fontId, String text)
   {
      this.getFont(fontId).measure(text);
      this.lineHeight = this.getFont(fontId).totalHeight;
   }

   /**
    * Font 0 is normalPicFont; every other id gives smallPicFont.
    */
   private BitmapFontRenderer getFont(int fontId)
   {
      return fontId == 0 ? this.normalPicFont.renderer : this.smallPicFont.renderer;
   }

   private static void drawImageAligned(Graphics graphics, Image image, int x, int y, int anchor)
   {
      // A null image is skipped, and any exception from drawing is ignored. Anchor 20 shifts
      // nothing, since it has none of bits 1, 2, 8 or 32.
      if(image != null)
      {
         try
         {
            if((anchor & 1) != 0)
            {
               x -= image.getWidth() >> 1;
            }

            if((anchor & 8) != 0)
            {
               x -= image.getWidth();
            }

            if((anchor & 2) != 0)
            {
               y -= image.getHeight() >> 1;
            }

            if((anchor & 32) != 0)
            {
               y -= image.getHeight();
            }

            graphics.drawImage(image, x, y, 0);
         }
         catch(Exception e)
         {
            ;
         }

      }
   }
}
