/*
 * Tests ServletHelp with Spring mock requests and responses. It covers reading the current request
 * and response from RequestContextHolder, detecting the client IP and ajax requests from headers,
 * turning a JSON body, query string or cached body into text, and writing JSON, HTML, image and
 * file-download responses. The mocks are instance fields, and JUnit creates a new test instance
 * per method, so each test starts from fresh mocks.
 */
package shz.spring;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.util.ContentCachingRequestWrapper;

import shz.Response;

class ServletHelpTest {
    final MockHttpServletRequest request = new MockHttpServletRequest();
    final MockHttpServletResponse response = new MockHttpServletResponse();

    @Test
    void requestAndResponseOfRequestContext() {
        // Binds the mocks to the current thread; resetting in finally keeps them from leaking, and
        // afterwards both getters must return null.
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request, response));
        try {
            assertSame(request, ServletHelp.getRequest());
            assertSame(response, ServletHelp.getResponse());
        } finally {
            RequestContextHolder.resetRequestAttributes();
        }
        assertNull(ServletHelp.getRequest());
        assertNull(ServletHelp.getResponse());
    }

    @Test
    void ipFromProxyHeadersElseRemoteAddress() {
        request.setRemoteAddr("10.0.0.9");
        assertEquals("10.0.0.9", ServletHelp.getIp(request));
        // With these three headers present, the expected value shows proxy-client-ip chosen over
        // the others. Without any header, the remote address is used.
        request.addHeader("http_x_forwarded_for", "10.0.0.5");
        request.addHeader("proxy-client-ip", "10.0.0.2");
        request.addHeader("x-forwarded-for", "unknown");
        assertEquals("10.0.0.2", ServletHelp.getIp(request));
    }

    @Test
    void ajaxByAcceptOrRequestedWith() {
        assertFalse(ServletHelp.isAjax(request));
        // Either x-requested-with or an accept of application/json alone marks a request as ajax.
        request.addHeader("x-requested-with", "XMLHttpRequest");
        assertTrue(ServletHelp.isAjax(request));
        MockHttpServletRequest json = new MockHttpServletRequest();
        json.addHeader("accept", "application/json");
        assertTrue(ServletHelp.isAjax(json));
    }

    @Test
    void requestBodyOfJsonQueryOrCache() throws Exception {
        request.addHeader("content-type", "application/json");
        request.setCharacterEncoding("UTF-8");
        request.setContent("{\"a\":\"é\"}".getBytes(StandardCharsets.UTF_8));
        assertEquals("{\"a\":\"é\"}", ServletHelp.getRequestBody(request));
        // No charset is declared here, yet the UTF-8 "é" must still decode correctly.
        MockHttpServletRequest noCharset = new MockHttpServletRequest();
        noCharset.addHeader("content-type", "application/json");
        noCharset.setContent("{\"a\":\"é\"}".getBytes(StandardCharsets.UTF_8));
        assertEquals("{\"a\":\"é\"}", ServletHelp.getRequestBody(noCharset));

        MockHttpServletRequest query = new MockHttpServletRequest();
        query.setQueryString("b=2&a=1");
        // Query parameters become a JSON object of strings, in query order.
        assertEquals("{\"b\":\"2\",\"a\":\"1\"}", ServletHelp.getRequestBody(query));
        query.setQueryString("a=&b&t=YWJj==");
        // "a=" and a bare "b" both map to "". The trailing '=' characters in t's value are kept,
        // so only the first '=' separates name from value.
        assertEquals("{\"a\":\"\",\"b\":\"\",\"t\":\"YWJj==\"}", ServletHelp.getRequestBody(query));

        MockHttpServletRequest form = new MockHttpServletRequest("POST", "/");
        form.setContent("plain body".getBytes(StandardCharsets.UTF_8));
        // The body is drained through the wrapper's stream first, so it can come only from the
        // wrapper's cache.
        ContentCachingRequestWrapper wrapper = new ContentCachingRequestWrapper(form);
        while (wrapper.getInputStream().read() != -1) ;
        assertEquals("plain body", ServletHelp.getRequestBody(wrapper));
    }

    @Test
    void jsonWithDefaultOrGivenHeaders() throws Exception {
        // With null headers, the default access-control-allow-origin of "*" and a JSON content
        // type are expected, with fields written as code, data, msg.
        ServletHelp.responseJson(response, null, new Response<>(200, "ok", "data"));
        assertEquals("*", response.getHeader("access-control-allow-origin"));
        assertTrue(response.getContentType().contains("application/json"));
        assertEquals("{\"code\":200,\"data\":\"data\",\"msg\":\"ok\"}", response.getContentAsString());

        MockHttpServletResponse given = new MockHttpServletResponse();
        // Given headers replace the defaults, so no CORS header appears, but the JSON content type
        // is still set.
        ServletHelp.responseJson(given, Collections.singletonMap("x-a", "1"), new Response<>(200, "ok", null));
        assertEquals("1", given.getHeader("x-a"));
        assertNull(given.getHeader("access-control-allow-origin"));
        assertTrue(given.getContentType().contains("application/json"));
    }

    @Test
    void jsonOfThrowable() throws Exception {
        AtomicReference<String> logged = new AtomicReference<>();
        // For a throwable, the expected result is status 500, connection: close, a body with no
        // data key, and the summary line "code:500,msg:boom" sent to the consumer.
        ServletHelp.responseJson(response, null, new IllegalStateException("boom"), logged::set);
        assertEquals(500, response.getStatus());
        assertEquals("close", response.getHeader("connection"));
        assertEquals("{\"code\":500,\"msg\":\"boom\"}", response.getContentAsString());
        assertEquals("code:500,msg:boom", logged.get());
    }

    @Test
    void viewOfUtf8Text() throws Exception {
        String html = "<p>héllo 世界</p>";
        ServletHelp.responseView(response, null, html.getBytes(StandardCharsets.UTF_8));
        assertTrue(response.getContentType().startsWith("text/html"));
        // The body must round-trip non-ASCII text when decoded as UTF-8.
        assertEquals(html, response.getContentAsString(StandardCharsets.UTF_8));
    }

    @Test
    void imageDetectedAndWhole() throws Exception {
        // A 3x2 image with one set pixel, so the pixel check verifies the content and not only the
        // size.
        BufferedImage image = new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB);
        image.setRGB(2, 1, 0x12ab34);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        // Nine zero bytes are appended after the PNG data. The type must still be detected from
        // the bytes, and the written output must still decode with the same size and pixel.
        png.write(new byte[9]);
        ServletHelp.responseImage(response, null, null, new ByteArrayInputStream(png.toByteArray()));
        assertTrue(response.getContentType().startsWith("image/png"));
        byte[] written = response.getContentAsByteArray();
        // content-length may be absent; when it is present, it must equal the number of bytes
        // written.
        assertTrue(response.getHeader("content-length") == null || response.getContentLength() == written.length);
        BufferedImage read = ImageIO.read(new ByteArrayInputStream(written));
        assertEquals(3, read.getWidth());
        assertEquals(2, read.getHeight());
        assertEquals(0x12ab34, read.getRGB(2, 1) & 0xffffff);
    }

    @Test
    void downloadFromOffset(@TempDir Path dir) throws Exception {
        byte[] bytes = new byte[3000];
        // Each byte holds its index modulo 256, so any shift from a wrong offset shows as a
        // mismatch.
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) i;
        Path file = Files.write(dir.resolve("data.bin"), bytes);
        // With offset 10, the expected body is bytes 10 to 2999 (2990 bytes), with a matching
        // content length, an attachment filename taken from the file name, and an octet-stream
        // type.
        ServletHelp.download(response, null, file.toString(), 10);
        byte[] written = response.getContentAsByteArray();
        assertArrayEquals(Arrays.copyOfRange(bytes, 10, bytes.length), written);
        assertEquals(written.length, response.getContentLength());
        assertEquals("attachment; filename=data.bin", response.getHeader("Content-Disposition"));
        assertTrue(response.getContentType().startsWith("application/octet-stream"));
    }
}
