/*
 * Creates Images and opens resource streams. Long resource names are shortened to 32 characters
 * before lookup.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ResourceLoader {
   // Names longer than 32 characters have their base name cut so the whole name is 32 characters
   public static final Image loadImage(String name) throws IOException {
      if (name.length() > 32) {
         // The name is split at the first dot, so "a.b.png" keeps "b.png" as its extension; the
         // name needs a dot. Example: a 40-character name has an excess of 8, the base loses its
         // last 8 characters, and the result is 32 long.
         String extension = name.substring(name.indexOf('.') + 1);
         int excess = name.length() - 32;
         String baseName = name.substring(0, name.indexOf('.'));
         name = baseName.substring(0, baseName.length() - excess);
         name = (new StringBuffer()).append(name).append(".").append(extension).toString();
      }

      return Image.createImage(name);
   }

   public static final Image loadImageBytes(byte[] data, int offset, int length) {
      return Image.createImage(data, offset, length);
   }

   public static final Image createBlankImage(int width, int height) {
      return Image.createImage(width, height);
   }

   public static final InputStream openResource(Class owner, String name) {
      if (name.length() > 32) {
         String extension = name.substring(name.indexOf('.') + 1);
         int excess = name.length() - 32;
         String baseName = name.substring(0, name.indexOf('.'));
         name = baseName.substring(0, baseName.length() - excess);
         name = (new StringBuffer()).append(name).append(".").append(extension).toString();
      }

      // Lookup is always relative to ResourceLoader; this returns null when no resource has that
      // name.
      return ResourceLoader.class.getResourceAsStream(name);
   }
}
