/*
 * File helpers: one identifies a stream's type from its first four bytes; the other resolves a
 * path to a regular file.
 */
package shz;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class FileHelp {

    /**
     * 按文件头判断类型（jpg、png、gif、bmp、pdf），未知时为"*"，流的位置不变
     */
    public static String getFileType(InputStream is) {
        byte[] head = new byte[4];
        try {
            // The stream must support mark and reset, as BufferedInputStream does. The loop keeps
            // reading because one read may return fewer than 4 bytes; if the stream is shorter
            // than 4 bytes, the remaining slots stay zero.
            is.mark(head.length);
            int n = 0, r;
            while (n < head.length && (r = is.read(head, n, head.length - n)) > 0) n += r;
            is.reset();
        } catch (IOException ex) {
            throw PRException.of(ex);
        }
        // ISO_8859_1 maps each byte to exactly one char, so the header compares char by char with
        // the literals below.
        String s = new String(head, StandardCharsets.ISO_8859_1);
        if (s.startsWith("\u00FF\u00D8\u00FF")) return "jpg";
        if (s.equals("\u0089PNG")) return "png";
        if (s.equals("GIF8")) return "gif";
        if (s.startsWith("BM")) return "bmp";
        if (s.equals("%PDF")) return "pdf";
        return "*";
    }

    public static File findFile(String path) {
        File file = new File(path);
        // Returns null both for directories and for paths that do not exist.
        return file.isFile() ? file : null;
    }
}
