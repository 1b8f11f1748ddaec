/*
 * Spring Boot application whose endpoints exercise the servlet helpers. Each handler writes
 * straight to the HttpServletResponse and returns nothing. Any exception thrown by a handler is
 * routed to one handler, which writes a JSON failure. A filter bean wraps every request in a
 * ContentCachingRequestWrapper before it reaches a handler, so the echo endpoint can read the body
 * from the cached bytes.
 */
package shz.example;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.util.ContentCachingRequestWrapper;

import shz.Response;
import shz.spring.ServletHelp;

@SpringBootApplication
@RestController
public class ExampleApplication {
    private static final Logger log = LoggerFactory.getLogger(ExampleApplication.class);

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @Bean
    Filter cachingFilter() {
        return (request, response, chain) ->
                chain.doFilter(new ContentCachingRequestWrapper((HttpServletRequest) request), response);
    }

    @RequestMapping("/echo")
    void echo(HttpServletResponse response) {
        HttpServletRequest request = ServletHelp.getRequest();
        // LinkedHashMap keeps ip, ajax and body in the order they are put.
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("ip", ServletHelp.getIp(request));
        data.put("ajax", ServletHelp.isAjax(request));
        data.put("body", ServletHelp.getRequestBody(request));
        // Null headers select the helper's default headers, which ServletHelpTest expects to
        // include access-control-allow-origin set to "*".
        ServletHelp.responseJson(response, null, new Response<>(200, "ok", data));
    }

    @RequestMapping("/view")
    void view(HttpServletResponse response) {
        // The markup is encoded as UTF-8 here, and the view helper's test reads the response back
        // as UTF-8.
        ServletHelp.responseView(response, null, "<h1>你好, wörld</h1>".getBytes(StandardCharsets.UTF_8));
    }

    @RequestMapping("/image")
    void image(HttpServletResponse response, @RequestParam String path) {
        ServletHelp.responseImage(response, null, path);
    }

    @RequestMapping("/download")
    void download(HttpServletResponse response, @RequestParam String path, @RequestParam(defaultValue = "0") long offset) {
        ServletHelp.download(response, null, path, offset);
    }

    @ExceptionHandler
    void fail(HttpServletResponse response, Throwable t) {
        ServletHelp.responseJson(response, null, t, log::error);
    }
}
