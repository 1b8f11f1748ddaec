/*
 * Static servlet helpers that take the current request and response from Spring's thread-bound
 * request attributes. They read client details and the request body, and write JSON, HTML, image
 * or file-download responses. Each writer first runs initHeaders, then adjusts the content type
 * and streams the payload. I/O failures are rethrown wrapped by PRException.of. The error variant
 * of responseJson turns a throwable into a failure Response, sets the status from it and forces
 * the connection to close before writing.
 */
package shz.spring;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.util.ContentCachingRequestWrapper;

import shz.FileHelp;
import shz.Help;
import shz.IOHelp;
import shz.PRException;
import shz.RegexHelp;
import shz.Response;
import shz.ToMap;
import shz.Validator;
import shz.msg.FailureMsg;
import shz.msg.ServerFailure;

public final class ServletHelp {

    private ServletHelp() {
        // Throws, so the class cannot be instantiated even through reflection.
        throw new IllegalStateException();
    }

    public static HttpServletRequest getRequest() {
        // The attributes are null on a thread not bound to a request, and then null is returned.
        // The cast assumes the attributes are servlet-based.
        ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        if (attributes == null) return null;
        return attributes.getRequest();
    }

    public static HttpServletResponse getResponse() {
        ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        if (attributes == null) return null;
        return attributes.getResponse();
    }

    /**
     * 获取客户端IP
     */
    public static String getIp(HttpServletRequest request) {
        String ip;
        // Headers are tried in a fixed order. The first one that is present, non-empty and not
        // "unknown" is returned as it is, even if it lists several comma-separated hops.
        if (isIp(ip = request.getHeader("x-forwarded-for"))) return ip;
        if (isIp(ip = request.getHeader("proxy-client-ip"))) return ip;
        if (isIp(ip = request.getHeader("wl-proxy-client-ip"))) return ip;
        if (isIp(ip = request.getHeader("http_client_ip"))) return ip;
        if (isIp(ip = request.getHeader("http_x_forwarded_for"))) return ip;
        ip = request.getRemoteAddr();
        // Only the remote address is cut at the first comma, so "a, b" becomes "a".
        if (ip != null && ip.contains(",")) ip = ip.substring(0, ip.indexOf(",")).trim();
        return ip;
    }

    private static boolean isIp(String ip) {
        return ip != null && ip.length() > 0 && !"unknown".equalsIgnoreCase(ip);
    }

    /**
     * 判断是否为Ajax请求
     */
    public static boolean isAjax(HttpServletRequest request) {
        String header = request.getHeader("accept");
        // An Accept header naming application/json, or an X-Requested-With header containing
        // XMLHttpRequest, counts as Ajax.
        if (header != null && header.contains("application/json")) return true;

        header = request.getHeader("x-requested-with");
        return header != null && header.contains("XMLHttpRequest");
    }

    public static String getRequestBody(HttpServletRequest request) {
        if (request == null) return null;
        String header = request.getHeader("content-type");
        // JSON bodies are read from the input stream in the request's declared encoding, with
        // UTF-8 when none is declared.
        if (header != null && header.contains("application/json")) {
            try {
                StringWriter sw = new StringWriter();
                IOHelp.read(IOHelp.getBr(request.getInputStream(), request.getCharacterEncoding() == null ? StandardCharsets.UTF_8 : Charset.forName(request.getCharacterEncoding())), sw);
                return sw.toString();
            } catch (IOException ex) {
                throw PRException.of(ex);
            }
        }

        String queryString = request.getQueryString();
        if (Validator.nonBlank(queryString)) {
            String[] array = queryString.split("&");
            // Each pair is split at the first = only, so "a=1&b&c=x=y" becomes
            // {"a":"1","b":"","c":"x=y"}. Values are not URL-decoded.
            return JSON.toJSONString(ToMap.explicitCollect(Arrays.stream(array).map(s -> s.split("=", 2)), kv -> kv[0], kv -> kv.length > 1 ? kv[1] : "", array.length));
        }

        // Reached for non-JSON requests with a blank query string. Here the request must be a
        // ContentCachingRequestWrapper, and only bytes the wrapper has already cached are
        // returned.
        ContentCachingRequestWrapper requestWrapper = (ContentCachingRequestWrapper) request;
        try {
            return new String(requestWrapper.getContentAsByteArray(), requestWrapper.getCharacterEncoding());
        } catch (UnsupportedEncodingException ex) {
            throw PRException.of(ex);
        }
    }

    public static void responseJson(HttpServletResponse response, Map<String, String> headers, Response<?> result) {
        initHeaders(response, headers);
        String contentType = response.getContentType();
        // With no content type yet, JSON in UTF-8 is set. An existing non-JSON type keeps its
        // header, and a JSON one is added beside it.
        if (Validator.isBlank(contentType)) response.setHeader("content-type", "application/json; charset=utf-8");
        else if (!contentType.contains("application/json")) response.addHeader("content-type", "application/json");

        try (PrintWriter writer = response.getWriter()) {
            writer.write(JSON.toJSONString(result));
            writer.flush();
        } catch (IOException ex) {
            throw PRException.of(ex);
        }
    }

    public static void initHeaders(HttpServletResponse response, Map<String, String> headers) {
        // When the caller gives headers, they are set as given and no defaults are added.
        // Otherwise JSON and permissive CORS defaults are written only where the header is still
        // blank, so values set earlier survive.
        if (!Validator.nonBlank(headers)) {
            if (Validator.isBlank(response.getHeader("content-type")))
                response.setHeader("content-type", "application/json; charset=utf-8");
            if (Validator.isBlank(response.getHeader("access-control-allow-origin")))
                response.setHeader("access-control-allow-origin", "*");
            if (Validator.isBlank(response.getHeader("access-control-allow-headers")))
                response.setHeader("access-control-allow-headers", "*");
            if (Validator.isBlank(response.getHeader("access-control-allow-methods")))
                response.setHeader("access-control-allow-methods", "GET, HEAD, POST, PUT, PATCH, DELETE, OPTIONS, TRACE, CONNECT");
            if (Validator.isBlank(response.getHeader("access-control-allow-credentials")))
                response.setHeader("access-control-allow-credentials", "true");
            if (Validator.isBlank(response.getHeader("connection")))
                response.setHeader("connection", "keep-alive");
        } else headers.forEach(response::setHeader);
    }


    public static void responseJson(HttpServletResponse response, Map<String, String> headers, Throwable t, Consumer<String> errorConsumer) {
        FailureMsg fail = FailureMsg.fail(t);
        // Only server-side failures are reported to errorConsumer, formatted from the failure's
        // code and message as code:N,msg:text.
        if (fail instanceof ServerFailure && errorConsumer != null)
            errorConsumer.accept(Help.format("code:%d,msg:%s", fail.code(), fail.msg()));

        Response<?> result = Response.fail(fail);
        response.setStatus(result.getCode());
        String connection = response.getHeader("connection");
        // Set before the JSON write because initHeaders only fills blank headers, so close is kept
        // instead of being replaced by keep-alive.
        if (connection != null && connection.contains("keep-alive")) response.setHeader("connection", "close");
        else response.addHeader("connection", "close");
        responseJson(response, headers, result);
    }

    public static void responseView(HttpServletResponse response, Map<String, String> headers, byte[] bytes) {
        initHeaders(response, headers);
        String contentType = response.getContentType();
        // A blank or JSON content type is replaced with HTML in UTF-8. Any other non-HTML type
        // keeps its header and gets an added text/html one.
        if (Validator.isBlank(contentType) || contentType.contains("application/json"))
            response.setHeader("content-type", "text/html; charset=utf-8");
        else if (!contentType.contains("text/html")) response.addHeader("content-type", "text/html");

        try (PrintWriter writer = response.getWriter()) {
            // Group 2 captures the charset token: "text/html; charset=utf-8" gives "utf-8", which
            // is upper-cased before lookup. With no charset, the bytes are decoded as UTF-8.
            String charset = RegexHelp.find(response.getContentType(), 0, "(\"|;)\\s*charset=\\s*([\\w-]+)", 2);
            String msg;
            if (Validator.isBlank(charset)) msg = new String(bytes, StandardCharsets.UTF_8);
            else msg = new String(bytes, Charset.forName(charset.toUpperCase(Locale.ENGLISH)));
            writer.write(msg);
            writer.flush();
        } catch (IOException ex) {
            throw PRException.of(ex);
        }
    }

    public static void responseImage(HttpServletResponse response, Map<String, String> headers, String type, InputStream is) {
        initHeaders(response, headers);
        // A missing type is detected from the stream only when the stream supports mark. Otherwise
        // jpg is assumed.
        if (Validator.isBlank(type)) type = is.markSupported() ? FileHelp.getFileType(is) : "jpg";
        try (OutputStream os = response.getOutputStream()) {
            response.setContentType(getContentType(type));
            ImageIO.write(ImageIO.read(is), type, os);
        } catch (IOException ex) {
            throw PRException.of(ex);
        } finally {
            // The input stream is closed even when decoding or writing fails.
            IOHelp.close(is);
        }
    }

    public static String getContentType(String type) {
        switch (type) {
            case "doc":
            case "docx":
                return "application/msword";
            case "xls":
            case "xlsx":
                return "application/vnd.ms-excel";
            case "pdf":
                return "application/pdf";
            case "ppt":
                return "application/vnd.ms-powerpoint";
            case "img":
                return "application/x-img";
            case "bmp":
                return "application/x-bmp";
            case "jpg":
            case "jpeg":
                return "image/jpeg";
            case "gif":
                return "image/gif";
            case "png":
                return "image/png";
            case "svg":
                return "text/html";
            default:
                // Unlisted types, including the "*" that download falls back to, map to a binary
                // stream type.
                return "application/octet-stream;charset=ISO8859-1";
        }
    }

    public static void responseImage(HttpServletResponse response, String type, String path) {
        // A path that FileHelp.findFile cannot resolve throws NullPointerException before any
        // header is written.
        responseImage(response, null, type, IOHelp.getBis(Objects.requireNonNull(FileHelp.findFile(path))));
    }

    public static void download(HttpServletResponse response, Map<String, String> headers, String type, String filename, InputStream is, long offset) {
        initHeaders(response, headers);
        if (Validator.isBlank(type)) type = is.markSupported() ? FileHelp.getFileType(is) : "*";

        try {
            // The length is the bytes available minus offset, floored at zero. For example, 1000
            // available with offset 200 gives 800, and offset 1200 gives 0.
            response.setContentLength((int) Math.max(is.available() - offset, 0));
            response.setContentType(getContentType(type));
            // The filename goes into the header exactly as passed.
            response.setHeader("Content-Disposition", "attachment; filename=" + filename);
            IOHelp.read(is, offset, 0L, response.getOutputStream(), 1024, null, null);
        } catch (IOException ex) {
            throw PRException.of(ex);
        }
    }

    public static void download(HttpServletResponse response, String type, String path, long offset) {
        File file;
        // The file is located through FileHelp.findFile, and a missing file throws
        // NullPointerException. The file's own name becomes the attachment filename.
        download(response, null, type, (file = Objects.requireNonNull(FileHelp.findFile(path))).getName(), IOHelp.getBis(file), offset);
    }
}
