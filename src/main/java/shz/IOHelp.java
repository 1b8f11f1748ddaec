/*
 * Stream helpers: build readers and buffered file streams, close quietly, and copy from a reader
 * to a writer or from an input stream to an output stream. The byte copy supports an offset, a
 * length limit, progress callbacks and a stop check. A file that cannot be opened is rethrown as
 * an unchecked PRException, while the copy methods throw IOException. No method here closes the
 * streams it copies between.
 */
package shz;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.function.BooleanSupplier;
import java.util.function.LongConsumer;

public final class IOHelp {

    public static BufferedReader getBr(InputStream is, Charset charset) {
        return new BufferedReader(new InputStreamReader(is, charset));
    }

    public static BufferedInputStream getBis(File file) {
        try {
            return new BufferedInputStream(new FileInputStream(file));
        } catch (FileNotFoundException ex) {
            // A missing or unopenable file surfaces as PRException.
            throw PRException.of(ex);
        }
    }

    public static void close(Closeable closeable) {
        // Accepts null and drops any IOException thrown by close.
        if (closeable != null) try {
            closeable.close();
        } catch (IOException ignore) {
        }
    }

    public static void read(BufferedReader br, Writer writer) throws IOException {
        char[] buffer = new char[1024];
        // Copies until end of stream, then flushes once.
        for (int n; (n = br.read(buffer)) != -1; ) writer.write(buffer, 0, n);
        writer.flush();
    }

    /**
     * 跳过offset个字节后按bufferSize分块复制length个字节（为0时复制其余全部）
     *
     * @param progress 每块写出后得到已复制的字节数，null时不通知
     * @param stop     每块读取前询问是否停止，null时不停止
     */
    public static void read(InputStream is, long offset, long length, OutputStream os, int bufferSize,
                            LongConsumer progress, BooleanSupplier stop) throws IOException {
        // skip may return fewer bytes than asked, so the loop repeats; for offset 10, skips of 8
        // and then 2 reach it. When skip returns 0, for example past the end, the loop stops and
        // fewer bytes may have been skipped.
        for (long skipped; offset > 0 && (skipped = is.skip(offset)) > 0; ) offset -= skipped;
        byte[] buffer = new byte[bufferSize];
        // A length of 0 or less means unbounded. Example: length 2500 with bufferSize 1024 reads
        // at most 1024, 1024, then 452.
        long remaining = length > 0 ? length : Long.MAX_VALUE, total = 0;
        for (int n; remaining > 0 && (stop == null || !stop.getAsBoolean())
                && (n = is.read(buffer, 0, (int) Math.min(bufferSize, remaining))) != -1; ) {
            os.write(buffer, 0, n);
            remaining -= n;
            total += n;
            // progress receives the running total, not the size of the chunk.
            if (progress != null) progress.accept(total);
        }
        os.flush();
    }
}
