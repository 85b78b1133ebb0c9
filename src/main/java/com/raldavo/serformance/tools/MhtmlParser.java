/*
 * Converts an MHTML document into one HTML string, with its other parts written out as numbered
 * files. parseMhtml splits the text into trimmed lines, takes the boundary from the first header
 * declaring one, and reads part after part. A text/html part is decoded into the html buffer, and
 * every other part is saved under baseDir with an index-based name. After all parts, HTML
 * references to each saved location are rewritten to the new name. All working state sits in
 * instance fields cleared by reset, so an instance runs one parse at a time.
 */
package com.raldavo.serformance.tools;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class MhtmlParser {
  /**
   * Prefix joined to each generated file name with no separator added, so "/tmp/page/" plus
   * "0.png" gives "/tmp/page/0.png".
   */
  private String baseDir;
  /**
   * Location of every non-HTML part, empty ones included, in arrival order; a part's position here
   * is its file index.
   */
  private final List<String> contentLocations = new LinkedList<>();
  private final List<String> lines = new LinkedList<>();
  private final List<String> partLines = new LinkedList<>();
  private final StringBuilder html = new StringBuilder();
  private final StringBuilder partBody = new StringBuilder();

  private static final String[] CHARSETS = {"UTF-8", "UTF-16", "UTF-16LE"};

  private void reset() {
    lines.clear();
    partLines.clear();
    contentLocations.clear();
    baseDir = null;
    html.setLength(0);
    partBody.setLength(0);
  }

  private static boolean isCharsetSupported(String charset) {
    try {
      return Charset.isSupported(charset);
    } catch (IllegalCharsetNameException ex) {
      return false;
    }
  }

  /**
   * Takes the first charset whose result contains both '<' and '>'. If none does it returns null,
   * so bytes that do not decode to markup are rejected.
   */
  private static String decodeText(byte[] body) {
    if (body == null) return null;
    String text = null;
    for (String charset : CHARSETS) {
      try {
        text = new String(body, charset);
        if (text.indexOf('<') == -1 || text.indexOf('>') == -1) text = null;
        else break;
      } catch (UnsupportedEncodingException e) {}
    }
    return text;
  }

  /**
   * Drops '=' before a newline or at the end as a soft break, turns '=' plus two hex digits into
   * that byte, and writes any other char, or an '=' without two hex digits, as its low byte. For
   * example, "a=3Db=\nc" becomes "a=bc".
   */
  private static byte[] decodeQuotedPrintable(String body) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (int i = 0; i < body.length(); ++i) {
      char c = body.charAt(i);
      if (c == '=' && (i + 1 == body.length() || body.charAt(i + 1) == '\n')) {
        ++i;
        continue;
      }
      if (c == '=' && i + 2 < body.length()) {
        int hi = Character.digit(body.charAt(i + 1), 16);
        int lo = Character.digit(body.charAt(i + 2), 16);
        if (hi >= 0 && lo >= 0) {
          out.write((hi << 4) | lo);
          i += 2;
          continue;
        }
      }
      out.write(c);
    }
    return out.toByteArray();
  }

  /**
   * Returns null for a missing or empty body, a missing encoding, a bad base64 body, or an
   * encoding outside base64, 7bit, 8bit and quoted-printable.
   */
  private static String decodePart(String body, String encoding, String charset) {
    if (body == null ||
        encoding == null ||
        body.isEmpty()) return null;

    if (encoding.equalsIgnoreCase("base64")) {
      byte[] textBytes;
      try {
        textBytes = Base64.decode(body, 0);
      } catch (IllegalArgumentException ex) {
        return null;
      }
      try {
        // Charset choice: null guesses through decodeText, "unicode" means UTF-16LE, and other
        // supported names decode directly. The empty charset parsePartHeaders passes when none was
        // declared also ends in decodeText, because isCharsetSupported turns the illegal-name
        // exception into false.
        if (charset == null) return decodeText(textBytes);
        else if (charset.equalsIgnoreCase("utf-8")) return new String(textBytes, "UTF-8");
        else if (charset.equalsIgnoreCase("unicode")) return new String(textBytes, "UTF-16LE");
        else if (isCharsetSupported(charset)) return new String(textBytes, Charset.forName(charset));
      } catch (UnsupportedEncodingException ex) {}
      return decodeText(textBytes);
    } else if (encoding.equalsIgnoreCase("7bit") ||
               encoding.equalsIgnoreCase("8bit") ||
               encoding.equalsIgnoreCase("quoted-printable")) {
      byte[] textBytes = encoding.equalsIgnoreCase("quoted-printable") ?
                         decodeQuotedPrintable(body) : body.getBytes();
      try {
        return new String(textBytes, charset);
      } catch (UnsupportedEncodingException ex) {
        return decodeText(textBytes);
      }
    }
    return null;
  }

  /**
   * Writes the body to path, decoded as base64 or quoted-printable, or as the string's
   * default-charset bytes for any other encoding. Returns false on empty arguments, a bad base64
   * body or an I/O error.
   */
  private static boolean saveBase64File(String body, String encoding, String path) {
    if (body == null ||
        body.isEmpty() ||
        encoding == null ||
        path == null ||
        path.isEmpty()) return false;

    try (FileOutputStream fileStream = new FileOutputStream(path)) {
      byte[] data = encoding.equalsIgnoreCase("base64") ? Base64.decode(body, 0) :
                    encoding.equalsIgnoreCase("quoted-printable") ? decodeQuotedPrintable(body) : body.getBytes();
      fileStream.write(data, 0, data.length);
      fileStream.close();
      return true;
    } catch (IllegalArgumentException | IOException ex) {}
    return false;
  }

  /**
   * Index plus the text from the last dot of the location: index 2 with "images/logo.png" gives
   * "2.png", and with "images/logo" gives "2".
   */
  private String buildFileName(int index, String contentLocation) {
    if (contentLocation == null || contentLocation.isEmpty()) return null;
    int dotPos = contentLocation.lastIndexOf('.');
    return (dotPos >= 0) ? String.valueOf(index) + contentLocation.substring(dotPos) :
                           String.valueOf(index);
  }

  private void replaceReference(String ref, String fileName) {
    if (html.length() == 0 ||
        ref == null ||
        ref.isEmpty() ||
        fileName == null ||
        fileName.isEmpty()) return;

    if (ref.startsWith("file:///")) ref = ref.substring(8);
    ref = ref.replace('\\', '/');
    int fnPos = ref.lastIndexOf('/');
    String refFileName = (fnPos == -1) ? ref :
                                         ref.substring(fnPos + 1);

    int valuePos = html.indexOf(refFileName);
    while (valuePos != -1) {
      int posb = valuePos + refFileName.length();
      char closingChar = html.charAt(valuePos + refFileName.length());
      if (closingChar == ' ' ||
          closingChar == '"' ||
          closingChar == '\'') {

        // search for the beginning of the attribute value quote
        if (closingChar == ' ') closingChar = '=';
        char openingChar = html.charAt(valuePos);
        while (valuePos > 0 &&
               openingChar != closingChar &&
               openingChar != '<') openingChar = html.charAt(--valuePos);
        if (openingChar == closingChar) {
          ++valuePos;

          String refBase = html.substring(valuePos, posb - refFileName.length()).replace('\\', '/');
          if (refBase.startsWith("file:///")) refBase = refBase.substring(8);
          refBase = refBase.replace('\\', '/');

          if (ref.startsWith("file:///")) ref = ref.substring(8);
          ref = ref.replace('\\', '/');

          if (ref.compareTo(refBase + refFileName) == 0) {
            html.replace(valuePos, posb, fileName);
            posb = valuePos + fileName.length();
          }
        }
      }

      valuePos = html.indexOf(refFileName, posb);
    }
  }

  /**
   * Cuts at \n, \r or \r\n and trims each line. "a\r\nb\nc" yields ["a", "b"], as a final segment
   * with no line break after it is not added.
   */
  private static void splitLines(String text, List<String> list) {
    list.clear();
    int posb = 0;
    while (true) {
      int posn = text.indexOf('\n', posb);
      int posr = text.indexOf('\r', posb);
      int pos = Math.max(posn, posr);
      if (pos == -1) break;
      posn = (posn < 0) ? posr : posn;
      posr = (posr < 0) ? posn : posr;
      pos = Math.min(posn, posr);
      list.add(text.substring(posb, pos).trim());
      posb = pos + 1;
      if (text.charAt(pos) == '\r' && posb < text.length() && text.charAt(posb) == '\n') ++posb;
    }
  }

  /**
   * Removes lines from the front until one has boundary="...", then returns the quoted value with
   * "--" prefixed, so boundary="XYZ" gives "--XYZ"; an unquoted value is passed over.
   */
  private static String findBoundary(List<String> lines) {
    while (!lines.isEmpty()) {
      String line = lines.remove(0);
      if (line == null || line.isEmpty()) continue;

      final String BOUNDARY_STR = "boundary=";
      final String BASE_BOUNDARY = "--";
      int posb = line.indexOf(BOUNDARY_STR);
      if (posb < 0) continue;

      int quotePos = line.indexOf('"', posb);
      posb = quotePos + 1;
      int pose = line.indexOf('"', posb);
      if (quotePos < 0 || pose < 0 || quotePos == pose) continue;

      return BASE_BOUNDARY + line.substring(posb, pose);
    }
    return null;
  }

  /**
   * Moves lines into dest up to the next boundary, which is consumed; the closing boundary empties
   * source so the caller's loop ends. An empty part returns false, which also ends parsing.
   */
  private static boolean readPart(List<String> source, List<String> dest, String boundary) {
    if (source == null || dest == null || boundary == null) return false;

    final String PART_END = boundary + "--";
    dest.clear();

    while (!source.isEmpty()) {
      String line = source.remove(0);
      if (line.compareTo(boundary) == 0) break;
      if (line.compareTo(PART_END) == 0) {
        source.clear();
        break;
      }
      dest.add(line);
    }
    return !dest.isEmpty();
  }

  /**
   * Header lines run to the first empty line, and the rest is the body, rejoined with '\n'.
   * Missing headers stay empty strings, so without a transfer encoding an HTML part decodes to
   * null while another part is saved as raw bytes. Returns false only when saving a non-HTML part
   * fails.
   */
  private boolean parsePartHeaders(List<String> part) {
    if (part == null) return false;

    final String CONTENT_TYPE = "content-type:";
    final String CONTENT_TRANSFER_ENCODING = "content-transfer-encoding:";
    final String CONTENT_LOCATION = "content-location:";
    final String HTML_TYPE = "text/html";
    final String CHARSET = "charset=";
    final String QUOTE = "\"";
    final String WHITESPACE = " ";
    final String ZERO_STR = "";

    partBody.setLength(0);
    boolean isBody = false;
    String contentType = ZERO_STR;
    String location = ZERO_STR;
    String encoding = ZERO_STR;
    String charset = ZERO_STR;

    while (!part.isEmpty()) {
      String line = part.remove(0);

      if (isBody) {
        if (partBody.length() > 0) partBody.append('\n');
        partBody.append(line);
        continue;
      } else if(!isBody && line.isEmpty()) {
        isBody = true;
        continue;
      } else if (line.regionMatches(true, 0, CONTENT_TYPE, 0, CONTENT_TYPE.length())) {
        final int MIME_SEPARATOR = ';';

        // read content type
        int typeEnd = line.indexOf(MIME_SEPARATOR);
        if (typeEnd < 0) typeEnd = line.length();
        contentType = line.substring(CONTENT_TYPE.length(), typeEnd).trim();

        // read charset
        final int charsetPos = line.toLowerCase(Locale.ROOT).indexOf(CHARSET);
        if (charsetPos < 0) continue;
        final int QUOTE_POS = charsetPos + CHARSET.length();
        // Only a quoted value is taken: charset="utf-8" gives utf-8, while charset=utf-8 leaves
        // charset empty.
        int posb = line.indexOf(QUOTE, QUOTE_POS) + 1;
        int pose = line.indexOf(QUOTE, posb);
        if (posb > 0 && pose > 0 && posb < pose) {
          charset = line.substring(posb, pose);
        }
      } else if (line.regionMatches(true, 0, CHARSET, 0, CHARSET.length())) {
        final int QUOTE_POS = CHARSET.length();
        int posb = line.indexOf(QUOTE, QUOTE_POS) + 1;
        int pose = line.indexOf(QUOTE, posb);
        if (posb > 0 && pose > 0 && posb < pose) {
          charset = line.substring(posb, pose);
        }
      } else if (line.regionMatches(true, 0, CONTENT_TRANSFER_ENCODING, 0, CONTENT_TRANSFER_ENCODING.length())) {
        // The value is everything after the first space, so "Content-Transfer-Encoding: base64"
        // gives base64; with no space the encoding stays empty.
        int posb = line.indexOf(WHITESPACE) + 1;
        if (posb > 0) {
          encoding = line.substring(posb);
        }
      } else if (line.regionMatches(true, 0, CONTENT_LOCATION, 0, CONTENT_LOCATION.length())) {
        location = line.substring(CONTENT_LOCATION.length(), line.length()).trim();
      }
    } // while

    // Each HTML part clears the buffer first, so with several HTML parts the last one wins.
    if (contentType.equalsIgnoreCase(HTML_TYPE)) {
      html.setLength(0);
      String text = decodePart(partBody.toString(), encoding, charset);
      if (text != null) html.append(text);
      partBody.setLength(0);
    } else {
      contentLocations.add(location);
      if (!saveBase64File(partBody.toString(),
                          encoding,
                          baseDir + buildFileName(contentLocations.size() - 1, location))) return false;
    }

    return true;
  }

  /**
   * Returns the rewritten HTML, empty if no HTML part decoded, or null for empty arguments, a
   * missing boundary or a failed save.
   */
  public String parseMhtml(String text, String pathToRoot) {
    reset();
    if (text == null ||
        text.isEmpty() ||
        pathToRoot == null ||
        pathToRoot.isEmpty()) return null;
    baseDir = pathToRoot;

    splitLines(text.toString(), lines);
    String boundary = findBoundary(lines);
    if (boundary == null) return null;
    while (!lines.isEmpty() && lines.remove(0).compareTo(boundary) != 0);

    while (readPart(lines, partLines, boundary)) {
      if (!parsePartHeaders(partLines)) return null;
    }

    for (String contentLocation : contentLocations) {
      // indexOf finds the first equal entry, so a repeated location is rewritten using its first
      // occurrence's file name.
      replaceReference(contentLocation, buildFileName(contentLocations.indexOf(contentLocation), contentLocation));
    }
    return html.toString();
  }
}
