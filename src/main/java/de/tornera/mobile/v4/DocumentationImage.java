/*
 * Shrinks a bitmap so its longer side is at most 1600 pixels and writes it as JPEG at quality 82.
 */
package de.tornera.mobile.v4;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;

public final class DocumentationImage {
  private DocumentationImage() {}
  /**
   * For example, 4000×3000 gives factor 0.4 and an output of 1600×1200, while smaller images keep
   * their size.
   */
  public static File compress(Bitmap source, File output) throws Exception { Bitmap image = source; int width=image.getWidth(), height=image.getHeight(); float factor=Math.min(1f, 1600f/Math.max(width,height)); if (factor<1f) image=Bitmap.createScaledBitmap(image,Math.round(width*factor),Math.round(height*factor),true); try (FileOutputStream stream=new FileOutputStream(output)) { image.compress(Bitmap.CompressFormat.JPEG,82,stream); } return output; }
}
