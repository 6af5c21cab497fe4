/*
 * Stand-in for HttpHelper of the private library that package com.xxx.util.core.filter.request
 * comes from; no registry serves it. Only the member that this project calls.
 */
package com.xxx.util.core.filter.request;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletRequest;

import org.springframework.util.StreamUtils;

public class HttpHelper {

    /**
     * Reads the request body into a String.
     */
    public static String getBodyString(ServletRequest request) throws IOException {
        return StreamUtils.copyToString(request.getInputStream(), StandardCharsets.UTF_8);
    }
}
