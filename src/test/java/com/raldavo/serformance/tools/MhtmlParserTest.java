/*
 * Feeds MhtmlParser.parseMhtml hand-built MHTML text and a target folder, then checks the HTML it
 * returns and the files it writes. The mhtml helper wraps one HTML part's headers and body in a
 * multipart/related message. After the HTML it adds a base64 PNG part whose Content-Location the
 * HTML refers to. The parser saves such referenced parts as numbered files in the folder and
 * rewrites each reference to the saved file's name. Each test takes its folder from the
 * TemporaryFolder rule and passes its path with a trailing slash.
 */
package com.raldavo.serformance.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.util.Base64;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MhtmlParserTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The header declares the boundary without its leading dashes. Each delimiter line adds two
     * dashes in front, and the closing line also adds two after. A blank CRLF line separates every
     * part's headers from its body.
     */
    private static String mhtml(String htmlHeaders, String htmlBody) {
        return "MIME-Version: 1.0\r\n"
                + "Content-Type: multipart/related;\r\n"
                + "\tboundary=\"----=_NextPart_01\"\r\n"
                + "\r\n"
                + "------=_NextPart_01\r\n"
                + htmlHeaders
                + "\r\n"
                + htmlBody + "\r\n"
                + "------=_NextPart_01\r\n"
                + "Content-Type: image/png\r\n"
                + "Content-Transfer-Encoding: base64\r\n"
                + "Content-Location: file:///C:/mail/logo.png\r\n"
                + "\r\n"
                + Base64.encodeToString(new byte[] {1, 2, 3}, Base64.NO_WRAP) + "\r\n"
                + "------=_NextPart_01--\r\n";
    }

    /** The HTML part is decoded in its charset and its references point at the saved parts. */
    @Test
    public void decodesHtmlAndSavesReferencedParts() throws Exception {
        String dir = folder.getRoot().getPath() + "/";

        // The img src equals the PNG part's Content-Location, which is what lets the parser swap
        // it for the saved file's name.
        String sevenBit = new MhtmlParser().parseMhtml(mhtml("Content-Type: text/html; charset=\"us-ascii\"\r\n"
                + "Content-Transfer-Encoding: 7bit\r\n", "<p>Hello <img src=\"file:///C:/mail/logo.png\"></p>"), dir);
        // The first saved part is named 0.png in the folder, and the rewritten HTML refers to it
        // by that bare name.
        assertEquals("<p>Hello <img src=\"0.png\"></p>", sevenBit);
        // The file holds the base64-decoded bytes {1, 2, 3}, not the encoded text.
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(dir, "0.png").toPath()));

        // Encoding ü as a single ISO-8859-1 byte and then in base64 checks two steps. The parser
        // must undo the base64 and then decode with the charset given on the folded, tab-indented
        // header line. UTF-8 decoding would mangle that byte.
        String latin1 = Base64.encodeToString("<p>Pr\u00fcfung</p>".getBytes(StandardCharsets.ISO_8859_1), Base64.NO_WRAP);
        assertEquals("<p>Pr\u00fcfung</p>", new MhtmlParser().parseMhtml(mhtml("Content-Type: text/html;\r\n"
                + "\tcharset=\"iso-8859-1\"\r\nContent-Transfer-Encoding: base64\r\n", latin1), dir));
    }

    /** Quoted-printable and multi-line 7bit HTML parts, with or without a charset, keep their text. */
    @Test
    public void decodesQuotedPrintableAndMultiLineHtml() {
        String dir = folder.getRoot().getPath() + "/";

        // In quoted-printable, "=3D" decodes to "=" and "=" before CRLF is a soft line break. So
        // "Hello =\r\nworld" becomes "Hello world".
        assertEquals("<p class=\"note\">Hello world</p>", new MhtmlParser().parseMhtml(mhtml(
                "Content-Type: text/html; charset=\"utf-8\"\r\nContent-Transfer-Encoding: quoted-printable\r\n",
                "<p class=3D\"note\">Hello =\r\nworld</p>"), dir));
        // A 7bit part with no charset keeps its text, and its CRLF line break comes back as "\n".
        assertEquals("<p>Hello\nworld</p>", new MhtmlParser().parseMhtml(mhtml(
                "Content-Type: text/html\r\nContent-Transfer-Encoding: 7bit\r\n", "<p>Hello\r\nworld</p>"), dir));
    }

    /** A stylesheet part in quoted-printable is saved decoded, and the page still opens. */
    @Test
    public void savesAQuotedPrintablePart() throws Exception {
        String dir = folder.getRoot().getPath() + "/";
        // A second layout with a short boundary "b1" and a stylesheet as the referenced part.
        String page = "MIME-Version: 1.0\r\nContent-Type: multipart/related; boundary=\"b1\"\r\n\r\n--b1\r\n"
                + "Content-Type: text/html\r\nContent-Transfer-Encoding: 7bit\r\n\r\n<link href=\"file:///C:/mail/s.css\"><p>Hi</p>\r\n"
                + "--b1\r\nContent-Type: text/css\r\nContent-Transfer-Encoding: quoted-printable\r\n"
                + "Content-Location: file:///C:/mail/s.css\r\n\r\np { color: =\r\nred; font: \"A=3DB\" }\r\n--b1--\r\n";

        // The link's href is rewritten to 0.css, the first saved part.
        assertEquals("<link href=\"0.css\"><p>Hi</p>", new MhtmlParser().parseMhtml(page, dir));
        // The saved stylesheet is decoded, with the soft break joined and "=3D" turned into "=".
        // It is read back as UTF-8.
        assertEquals("p { color: red; font: \"A=B\" }", new String(Files.readAllBytes(new File(dir, "0.css").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void textWithoutBoundaryIsNotParsed() {
        // A message with no multipart boundary yields null instead of its HTML.
        assertNull(new MhtmlParser().parseMhtml("MIME-Version: 1.0\r\nContent-Type: text/html\r\n\r\n<p>x</p>\r\n",
                folder.getRoot().getPath() + "/"));
    }
}
